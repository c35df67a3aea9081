/*
 * Runs a loopback HTTP backend under /api/mobile/v5/ that holds an EC P-256 key and signs compact
 * ES256 grant tokens with it. Tests set its state first: they queue tokens in grants, set refusal
 * statuses, publish a material with its parts and set the bundle text. They then point a client at
 * base(), and handle reads that state on every request. Parts are stored by SHA-256 hex, and the
 * ids that are asked for are recorded in order. close() stops the server.
 */
package com.syrebex.preview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tests' own loopback backend behind the licence check: it signs reader grants with the test's
 * EC key (ES256, compact token) and serves the material manifest, its parts and the bundle.
 */
final class GrantServer implements AutoCloseable {
  static final String KEY_ID = "test-key";
  final KeyPair keys;
  /**
   * offline-snapshot serves these tokens in order; the last one stays queued and is repeated for
   * every later request.
   */
  final Deque<String> grants = new ConcurrentLinkedDeque<>();
  /**
   * Maps a path below the prefix, such as content-bundle, to an HTTP status; any status other than
   * 200 replaces the reply with a REFUSED code.
   */
  final Map<String, Integer> refusals = new ConcurrentHashMap<>();
  /**
   * Part ids in the order they were asked for; writes lock on the list itself, so a test reading
   * it should lock too.
   */
  final List<String> fetched = new ArrayList<>();
  private final HttpServer server;
  /**
   * Part bytes keyed by lowercase SHA-256 hex, so equal parts share one entry.
   */
  private final Map<String, byte[]> parts = new ConcurrentHashMap<>();
  private volatile JSONObject manifest;
  /**
   * Reply for any request that matches no other route.
   */
  volatile String bundle;

  GrantServer() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    keys = generator.generateKeyPair();
    // Port 0 lets the system pick a free loopback port; base() reads the chosen one, so parallel
    // servers never clash.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/mobile/v5/", this::handle);
    server.start();
  }

  URI base() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort()); }

  @Override public void close() { server.stop(0); }

  /** A grant's payload for user-1 on device-1, generation 1, valid for a day. */
  static JSONObject payload(long revision, boolean paid) throws Exception {
    // Times sit 60 seconds in the past and 86,400 seconds ahead, so a grant counts as already
    // issued and still valid when checked.
    Instant now = Instant.now();
    JSONObject blocks = new JSONObject();
    for (String free : new String[] { "intro", "intro-reading", "intro-audio", "intro-draft", "new" }) blocks.put(free, "free");
    for (String locked : new String[] { "course", "course-1", "course-2" }) blocks.put(locked, "paid");
    // paid sets both subscriptionState (active or unpaid) and hasPaidAccess; snapshotId is a fresh
    // UUID, so no two payloads are equal.
    return new JSONObject().put("formatVersion", 1).put("keyId", KEY_ID).put("applicationId", "app").put("userId", "user-1")
        .put("deviceId", "device-1").put("deviceBindingGeneration", 1).put("issuedAt", now.minusSeconds(60).toString())
        .put("lastVerifiedAt", now.minusSeconds(60).toString()).put("offlineValidUntil", now.plusSeconds(86_400).toString())
        .put("policyValidUntil", now.plusSeconds(86_400).toString()).put("accountState", "active").put("subscriptionState", paid ? "active" : "unpaid")
        .put("hasPaidAccess", paid).put("paidAccessUntil", JSONObject.NULL).put("contentRevision", revision).put("accessPolicyVersion", 1)
        .put("rootAccess", new JSONArray("[{\"blockId\":\"intro\",\"mode\":\"free\"},{\"blockId\":\"course\",\"mode\":\"paid\"}]"))
        .put("snapshotId", UUID.randomUUID().toString()).put("readerGrant", new JSONObject().put("version", 1).put("blocks", blocks));
  }

  String sign(JSONObject payload) throws Exception { return sign("{\"alg\":\"ES256\",\"kid\":\"" + KEY_ID + "\"}", payload); }

  /**
   * The header is taken as given, so a test can sign with another alg or kid. Header and payload
   * are each Base64url-encoded without padding and joined by a dot; the signature covers that
   * ASCII string and becomes the third segment.
   */
  String sign(String header, JSONObject payload) throws Exception {
    Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
    String signed = url.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "." + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    // P1363 format yields r and s joined as a raw 64-byte value, the form ES256 tokens carry, not
    // DER.
    Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
    signature.initSign(keys.getPrivate());
    signature.update(signed.getBytes(StandardCharsets.US_ASCII));
    return signed + "." + url.encodeToString(signature.sign());
  }

  static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

  /** Publishes a material file made of literal text (String) and parts (byte[]), and its manifest. */
  String publish(long revision, Object... pieces) throws Exception {
    // Strings are listed literally, while byte arrays are stored under their hash and listed as
    // [hash, length]. All bytes are joined in order for total and sha256. For example, publish(3,
    // "ab", new byte[] {1, 2, 3}) lists ["ab", [hash, 3]] with a total of 5. Any other piece type
    // fails the cast.
    JSONArray sequence = new JSONArray();
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (Object piece : pieces) {
      byte[] bytes = piece instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) piece;
      if (piece instanceof String text) sequence.put(text);
      else { parts.put(sha256(bytes), bytes); sequence.put(new JSONArray().put(sha256(bytes)).put(bytes.length)); }
      all.write(bytes);
    }
    // Replacing manifest makes every later sync=manifest request see only the newest publication.
    manifest = new JSONObject().put("format", 1).put("revision", revision).put("total", all.size()).put("sha256", sha256(all.toByteArray())).put("pieces", sequence);
    return all.toString(StandardCharsets.UTF_8);
  }

  String publishedManifest() { return manifest.toString(); }

  /** The parts reply: the plan and the asked parts, in order, each as [hash, Base64]. */
  String parts(String plan, List<String> ids) throws Exception {
    JSONArray blobs = new JSONArray();
    for (String id : ids) {
      synchronized (fetched) { fetched.add(id); }
      blobs.put(new JSONArray().put(id).put(Base64.getEncoder().encodeToString(parts.get(id))));
    }
    return new JSONObject().put("plan", plan).put("blobs", blobs).toString();
  }

  private void handle(HttpExchange exchange) throws IOException {
    // Without a query string getQuery() is null, and String.valueOf makes it "null", so the query
    // checks below fail and fall through to the bundle.
    String path = exchange.getRequestURI().getPath().substring("/api/mobile/v5/".length()), query = String.valueOf(exchange.getRequestURI().getQuery());
    exchange.getRequestBody().readAllBytes();
    int status = refusals.getOrDefault(path, 200);
    String body;
    // Routes in order: a refusal wins, then fixed access and session replies, the snapshot token,
    // the manifest, parts and finally the bundle. Part ids are everything after the first "ids=",
    // split on commas, so sync=parts&ids=a,b asks for a and b.
    try {
      if (status != 200) body = "{\"code\":\"REFUSED\"}";
      else if (path.equals("access")) body = "{\"plan\":{\"id\":\"monthly\"},\"subscription\":{\"state\":\"active\"}}";
      else if (path.equals("session")) body = "{\"session\":{\"user\":{\"email\":\"reader@example.com\"},\"deviceId\":\"device-1\",\"deviceBindingGeneration\":1}}";
      else if (path.equals("offline-snapshot")) body = new JSONObject().put("snapshot", new JSONObject().put("token", grants.size() > 1 ? grants.poll() : grants.peek())).toString();
      else if (query.equals("sync=manifest")) body = manifest.toString();
      else if (query.startsWith("sync=parts")) body = parts(manifest.getString("sha256"), List.of(query.substring(query.indexOf("ids=") + 4).split(",")));
      else body = bundle;
    } catch (Exception error) { throw new IOException(error); }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    // The reply is sent with a fixed Content-Length, and closing the body ends the exchange.
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }
}
