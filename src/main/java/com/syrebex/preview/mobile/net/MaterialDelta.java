/*
 * Rebuilds a file described by a manifest of literal text pieces and hashed binary parts, then
 * checks the whole file's SHA-256 against the plan hash. assemble validates the manifest, deletes
 * everything under root except the current plan's directory, and has local collect matching parts
 * from string values of a local JSON document into a scratch file. Parts not collected come from a
 * hash-named cache in the plan directory, or are fetched from the transport in batches of 20,
 * verified and cached. Every piece is then written in manifest order to a staged file, which is
 * returned only if its size and digest match.
 */
package com.syrebex.preview.mobile.net;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rebuilds a material file from a plan, reusing 64 KiB parts found locally and fetching only absent parts. */
public final class MaterialDelta {
    /**
     * Part size limit, also the window used when hashing local strings and the buffer size for the
     * reader and the output stream.
     */
    private static final int PART = 64 * 1024;
    /**
     * Largest allowed manifest total, 192 MiB.
     */
    private static final long MAX = 192L * 1024 * 1024;

    /**
     * assemble expects parts to return JSON with "plan" and a "blobs" array of [hash, base64]
     * pairs in request order.
     */
    public interface Transport { String manifest() throws Exception; String parts(String plan, List<String> parts) throws Exception; }
    /**
     * assemble reports the phases plan, compare, download and verify; done and total are byte
     * counts only in download and verify.
     */
    public interface Progress { void update(String phase, long done, long total) throws Exception; }
    public interface Source { InputStream open() throws IOException; }
    /**
     * hash is the plan hash, which assemble has matched against the digest of file.
     */
    public static final class Result { public final String hash; public final long revision; public final File file; Result(String h, long r, File f) { hash=h; revision=r; file=f; } }

    private static final char[] HEX = "0123456789abcdef".toCharArray();
    /**
     * Lowercase hex, two chars per byte: 0x3F gives high nibble 3 and low nibble 15, so "3f".
     */
    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2]; int o = 0;
        for (byte b : bytes) { int v = b & 255; out[o++] = HEX[v >>> 4]; out[o++] = HEX[v & 15]; }
        return new String(out);
    }
    private static String hash(byte[] bytes, int off, int len) throws Exception { MessageDigest d = MessageDigest.getInstance("SHA-256"); d.update(bytes, off, len); return hex(d.digest()); }
    public static String key(String text) throws Exception { byte[] b = text.getBytes(StandardCharsets.UTF_8); return hash(b, 0, b.length); }

    /**
     * Rebuilds the quoted JSON text of a string so its UTF-8 bytes can be hashed: quote, backslash
     * and named controls get short escapes, other controls below 0x20 and lone surrogates become
     * backslash-u escapes, and everything else is copied.
     */
    static byte[] quoted(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2); out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    // A valid pair is copied together and i skips the low half, so UTF-8 encoding
                    // turns it into one 4-byte character.
                    if (Character.isHighSurrogate(c) && i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1))) {
                        out.append(c).append(value.charAt(++i));
                    } else if (c < 0x20 || Character.isSurrogate(c)) {
                        // Example: U+0001 is written from its nibbles 0, 0, 0, 1 as
                        // backslash-u0001.
                        out.append("\\u").append(HEX[c >>> 12]).append(HEX[(c >>> 8) & 15]).append(HEX[(c >>> 4) & 15]).append(HEX[c & 15]);
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Every validation failure here throws the same IOException message.
     */
    private static void check(boolean ok) throws IOException { if (!ok) throw new IOException("MATERIAL_PLAN_INVALID"); }
    private static byte[] readPart(File file, int size) throws IOException {
        // A file whose length differs from the expected part size is rejected before anything is
        // read.
        check(size > 0 && size <= PART && file.length() == size);
        byte[] out = new byte[size]; try (DataInputStream in = new DataInputStream(new FileInputStream(file))) { in.readFully(out); } return out;
    }
    /**
     * Failed deletions are ignored; for a plain file listFiles returns null, so only the final
     * delete runs.
     */
    public static void clear(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) {
            if (child.isDirectory()) clear(child); else child.delete();
        }
        dir.delete();
    }

    // The material may be up to 192 MiB. Never build a DOM or a second String copy of it.
    // Hash every occurrence of each wanted part during one forward JSON stream and append only
    // the matching part bytes to the random-access file, recording their offsets; assembly later
    // reads them back from this disk file and never retains the whole JSON tree.
    private static void local(Source source, Map<String, Integer> parts, Map<String, Long> found, RandomAccessFile local) throws Exception {
        try (InputStream raw = source.open(); JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8), PART))) {
            // Most recent object key; it is cleared after a considered string, but a short string
            // under another key leaves it set.
            String name = "";
            // Stops early once every wanted part has been found, so the rest of the source is not
            // read.
            while (reader.peek() != JsonToken.END_DOCUMENT && found.size() < parts.size()) {
                switch (reader.peek()) {
                    case BEGIN_OBJECT: reader.beginObject(); break;
                    case END_OBJECT: reader.endObject(); break;
                    case BEGIN_ARRAY: reader.beginArray(); break;
                    case END_ARRAY: reader.endArray(); break;
                    case NAME: name = reader.nextName(); break;
                    case STRING:
                        String value = reader.nextString();
                        // Only long strings and description values are considered for reuse.
                        if (value.length() >= 256 || "description".equals(name)) {
                            byte[] bytes = quoted(value);
                            // Windows start at offset 0 of each quoted value, so a part matches
                            // only on a 64 KiB boundary of one string; a 150,000-byte quoted value
                            // gives windows of 65,536, 65,536 and 18,928 bytes.
                            for (int off = 0; off < bytes.length; off += PART) {
                                int len = Math.min(PART, bytes.length - off);
                                String h = hash(bytes, off, len);
                                // Only the first occurrence of a hash is stored; found maps it to
                                // its offset in the scratch file.
                                if (parts.containsKey(h) && !found.containsKey(h)) {
                                    long at = local.getFilePointer(); local.write(bytes, off, len); found.put(h, at);
                                }
                            }
                            name = "";
                        }
                        break;
                    // Numbers, booleans and nulls are skipped.
                    default: reader.skipValue();
                }
            }
        } catch (IOException error) {
            // Local reuse is optional; only out-of-space errors propagate.
            if (error.getMessage() != null && (error.getMessage().contains("ENOSPC") || error.getMessage().contains("No space"))) throw error;
        }
    }

    /**
     * expected must equal the manifest revision, otherwise the plan is rejected before any disk
     * work.
     */
    public static Result assemble(Transport transport, Source source, File root, long expected, Progress progress) throws Exception {
        progress.update("plan", 0, 0);
        JSONObject manifest = new JSONObject(transport.manifest());
        long revision = manifest.getLong("revision");
        long total = manifest.getLong("total");
        String plan = manifest.getString("sha256");
        JSONArray sequence = manifest.getJSONArray("pieces");
        // Accepts only format 1, a plan hash of 64 lowercase hex chars and at most 500,000 pieces.
        check(manifest.getInt("format") == 1 && revision == expected && total > 0 && total <= MAX && plan.matches("[a-f0-9]{64}") && sequence.length() <= 500_000);
        LinkedHashMap<String, Integer> parts = new LinkedHashMap<>(); long sum = 0;
        for (int i = 0; i < sequence.length(); i++) {
            Object item = sequence.get(i);
            int len;
            // A string piece is literal text measured in UTF-8 bytes; an array piece is [hash,
            // length].
            if (item instanceof String) len = ((String) item).getBytes(StandardCharsets.UTF_8).length;
            else { JSONArray part = (JSONArray) item; String h = part.getString(0); len = part.getInt(1); check(h.matches("[a-f0-9]{64}") && len > 0 && len <= PART); Integer old = parts.put(h, len); check(old == null || old == len); }
            sum += len;
        }
        // Example: pieces "ab" and [h, 10] sum to 12, which must equal total.
        check(sum == total);
        File planDir = new File(root, plan);
        if (!planDir.isDirectory() && !planDir.mkdirs()) throw new IOException("MATERIAL_DISK_FULL");
        // Earlier plan directories and files left in root from earlier runs are deleted, leaving
        // only the current plan's cache.
        File[] children = root.listFiles(); if (children != null) for (File child : children) if (!child.equals(planDir)) clear(child);

        // Both temp files are created after the cleanup, so it cannot remove them.
        File staging = File.createTempFile("reuse-", ".tmp", root), staged = File.createTempFile("material-", ".json", root);
        boolean success = false;
        try (RandomAccessFile reusedParts = new RandomAccessFile(staging, "rw")) {
            Map<String, Long> reused = new HashMap<>(); progress.update("compare", 0, 0); local(source, parts, reused, reusedParts);
            ArrayList<String> missing = new ArrayList<>(); long reusedBytes = 0, requiredBytes = 0;
            // requiredBytes counts each distinct part not found locally once, even if it repeats
            // in the sequence.
            for (Map.Entry<String, Integer> item : parts.entrySet()) if (!reused.containsKey(item.getKey())) {
                requiredBytes += item.getValue();
                // Cached parts are named by their hash. A cache file is trusted only after
                // its exact size and hash are verified, so crashed downloads never become source.
                File cached = new File(planDir, item.getKey());
                if (cached.isFile() && cached.length() == item.getValue() && item.getKey().equals(hash(readPart(cached, item.getValue()), 0, item.getValue()))) reusedBytes += item.getValue();
                else missing.add(item.getKey());
            }
            progress.update("download", reusedBytes, requiredBytes);
            // Batches of 20 hashes: 45 missing parts take requests for 20, 20 and 5.
            for (int off = 0; off < missing.size(); off += 20) {
                List<String> chunk = missing.subList(off, Math.min(off + 20, missing.size()));
                // The response must echo the plan and return exactly one blob per requested hash.
                JSONObject response = new JSONObject(transport.parts(plan, chunk)); JSONArray blobs = response.getJSONArray("blobs"); check(response.getString("plan").equals(plan) && blobs.length() == chunk.size());
                for (int i = 0; i < chunk.size(); i++) {
                    JSONArray blob = blobs.getJSONArray(i); String h = chunk.get(i); check(h.equals(blob.getString(0)));
                    byte[] bytes = Base64.decode(blob.getString(1), Base64.DEFAULT); check(bytes.length == parts.get(h) && h.equals(hash(bytes, 0, bytes.length)));
                    // A part is written under its hash name only after its length and hash match,
                    // so later runs can reuse it.
                    try (FileOutputStream out = new FileOutputStream(new File(planDir, h))) { out.write(bytes); }
                    reusedBytes += bytes.length;
                }
                progress.update("download", reusedBytes, requiredBytes);
            }
            progress.update("verify", reusedBytes, requiredBytes);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileOutputStream out = new FileOutputStream(staged); BufferedOutputStream buffered = new BufferedOutputStream(out, PART)) {
                for (int i = 0; i < sequence.length(); i++) {
                    Object item = sequence.get(i); byte[] bytes;
                    if (item instanceof String) bytes = ((String) item).getBytes(StandardCharsets.UTF_8);
                    else {
                        String h = ((JSONArray) item).getString(0); int len = parts.get(h);
                        // Locally found parts are read back from the scratch file at the offset
                        // local recorded.
                        if (reused.containsKey(h)) { bytes = new byte[len]; reusedParts.seek(reused.get(h)); reusedParts.readFully(bytes); }
                        else bytes = readPart(new File(planDir, h), len);
                    }
                    digest.update(bytes); buffered.write(bytes);
                }
                // The bytes are synced to storage before the size and digest check and before the
                // file is returned.
                buffered.flush(); out.getFD().sync();
            }
            // Final gate: the whole output must hash to the plan id, which catches a wrong local
            // or cached part.
            check(staged.length() == total && hex(digest.digest()).equals(plan));

            success = true; return new Result(plan, revision, staged);
        } finally {
            // The scratch file of locally found parts is deleted on every exit.
            staging.delete();
            // The verified part cache stays on disk; only a failed materialized copy is removed.
            if (!success) staged.delete();
        }
    }
}
