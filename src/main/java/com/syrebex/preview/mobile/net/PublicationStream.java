/*
 * Reads the bundle in a single pass with JsonReader and writes the kept fields through JsonWriter,
 * so the whole bundle is never held in memory. It checks the input as it goes: duplicate names are
 * rejected, revision must be non-negative, blocks must be an array and catalogs an object, and
 * nothing may follow the top-level object. Runtime errors from the reader become IOException.
 * Output goes straight to destination, so after a failure the file may hold partial data.
 */
package com.syrebex.preview.mobile.net;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

// Streams the publication bundle into a file, keeping only revision, publishedAt,
// hash, blocks and content.catalogs, and returns the revision.
public final class PublicationStream {
    private PublicationStream() {}

    public static long write(InputStream source, File destination) throws IOException {
        try (var reader = new JsonReader(new InputStreamReader(source, StandardCharsets.UTF_8));
             var writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(
                     new FileOutputStream(destination), StandardCharsets.UTF_8)))) {
            var names = new HashSet<String>();
            // -1 marks "not seen". Negative values are rejected on read, so a negative value at
            // the end means the field was missing.
            var revision = -1L;
            var hasBlocks = false;
            var hasCatalogs = false;
            reader.beginObject();
            writer.beginObject();
            while (reader.hasNext()) {
                var name = reader.nextName();
                // Names are checked even for fields that are skipped, so two "extra" keys also
                // fail.
                if (!names.add(name)) throw new IOException("DUPLICATE_BUNDLE_FIELD");
                switch (name) {
                    case "revision" -> {
                        // A fractional or non-numeric value throws a runtime exception, which
                        // becomes INVALID_PUBLICATION.
                        revision = reader.nextLong();
                        if (revision < 0) throw new IOException("INVALID_PUBLICATION_REVISION");
                        writer.name(name).value(revision);
                    }
                    case "content" -> {
                        reader.beginObject();
                        var contentNames = new HashSet<String>();
                        while (reader.hasNext()) {
                            var contentName = reader.nextName();
                            if (!contentNames.add(contentName)) throw new IOException("DUPLICATE_CONTENT_FIELD");
                            if ("catalogs".equals(contentName)) {
                                if (reader.peek() != JsonToken.BEGIN_OBJECT) throw new IOException("INVALID_PUBLICATION_CATALOGS");
                                // The name is written while the writer is still in the top-level
                                // object, so catalogs comes out as a top-level field, not under
                                // content.
                                writer.name("catalogs");
                                copy(reader, writer, 0);
                                // The flag is set only after the whole catalogs value has been
                                // copied without error.
                                hasCatalogs = true;
                            } else {
                                reader.skipValue();
                            }
                        }
                        // If content is not an object, beginObject above throws
                        // IllegalStateException, which is wrapped as INVALID_PUBLICATION.
                        reader.endObject();
                    }
                    case "blocks" -> {
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) throw new IOException("INVALID_PUBLICATION_BLOCKS");
                        writer.name(name);
                        copy(reader, writer, 0);
                        hasBlocks = true;
                    }
                    case "publishedAt", "hash" -> {
                        writer.name(name);
                        // These fields are optional and are copied as whatever JSON type they
                        // hold, with no check.
                        copy(reader, writer, 0);
                    }
                    default -> reader.skipValue();
                }
            }
            reader.endObject();
            // Completeness is checked only after the whole input is read, so a bundle missing
            // blocks still has every field copied before it fails.
            if (reader.peek() != JsonToken.END_DOCUMENT
                    || revision < 0
                    || !hasBlocks
                    || !hasCatalogs) {
                throw new IOException("INCOMPLETE_PUBLICATION");
            }
            writer.endObject();
            return revision;
        } catch (RuntimeException cause) {
            throw new IOException("INVALID_PUBLICATION", cause);
        }
    }

    private static void copy(JsonReader reader, JsonWriter writer, int depth) throws IOException {
        // The copied value starts at depth 0 and each nested level adds 1, so a value nested more
        // than 100 levels below it is rejected.
        if (depth > 100) throw new IOException("PUBLICATION_TOO_DEEP");
        switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                reader.beginObject();
                writer.beginObject();
                while (reader.hasNext()) {
                    writer.name(reader.nextName());
                    copy(reader, writer, depth + 1);
                }
                reader.endObject();
                writer.endObject();
            }
            case BEGIN_ARRAY -> {
                reader.beginArray();
                writer.beginArray();
                while (reader.hasNext()) copy(reader, writer, depth + 1);
                reader.endArray();
                writer.endArray();
            }
            case STRING -> writer.value(reader.nextString());
            // Numbers are taken as text into BigDecimal, so 12345678901234567890 or 1.10 are
            // written with their digits intact, not cut to long or double.
            case NUMBER -> writer.value(new BigDecimal(reader.nextString()));
            case BOOLEAN -> writer.value(reader.nextBoolean());
            case NULL -> { reader.nextNull(); writer.nullValue(); }
            // This is reached for tokens that cannot begin a value, such as END_DOCUMENT.
            default -> throw new IOException("INVALID_PUBLICATION_TOKEN");
        }
    }
}
