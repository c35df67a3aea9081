/*
 * Checks a three-part, dot-separated, base64url-encoded signed token holding an offline access
 * snapshot, then returns the decoded snapshot and a paid-access flag. The checks run in a fixed
 * order: structure, then an ES256 header with a known key id, then the ECDSA signature over the
 * first two parts. Only after that is the payload decoded through the caller's decoder and matched
 * to the expected application, user, device, binding generation and content revision. Time checks
 * come last. Every rejection throws IllegalArgumentException with a code string.
 */
package com.syrebex.preview.mobile.security;

import android.util.Base64;

import com.syrebex.preview.mobile.data.OfflineAccessSnapshot;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OfflineSnapshotVerifier {
  /**
   * The furthest that offlineValidUntil may lie past lastVerifiedAt.
   */
  private static final Duration MAX_AGE = Duration.ofDays(7);
  /**
   * Added to now before the rollback checks, so timestamps up to two minutes ahead of the device
   * clock are accepted.
   */
  private static final Duration CLOCK_SKEW_TOLERANCE = Duration.ofMinutes(2);
  /**
   * Finds the first "alg" string value by pattern and does not parse the header as JSON; KID does
   * the same for "kid".
   */
  private static final Pattern ALG = Pattern.compile("\\\"alg\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
  private static final Pattern KID = Pattern.compile("\\\"kid\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");
  private final Map<String, PublicKey> keys;
  /**
   * Map.copyOf takes a fixed copy, so later changes to the caller's map have no effect.
   */
  public OfflineSnapshotVerifier(Map<String, PublicKey> trustedKeys) { keys = Map.copyOf(trustedKeys); }

  public interface PayloadDecoder { OfflineAccessSnapshot decode(byte[] payload) throws Exception; }
  public record Expected(String applicationId, String userId, String deviceId, long deviceBindingGeneration, long contentRevision) {
    public Expected(String applicationId, String userId, String deviceId, long contentRevision) { this(applicationId, userId, deviceId, 1, contentRevision); }
  }
  public record Verified(OfflineAccessSnapshot snapshot, boolean paidAccess) {}

  public Verified verify(String token, Expected expected, Instant now, Instant highWatermark, PayloadDecoder decoder) throws Exception {
    // The -1 limit keeps empty parts, so "a.b." gives three parts and the empty last one is
    // rejected by decode.
    String[] parts = token == null ? new String[0] : token.split("\\.", -1);
    if (parts.length != 3) throw failure("SNAPSHOT_INVALID");
    String header = new String(decode(parts[0]), StandardCharsets.UTF_8);
    String algorithm = field(ALG, header), keyId = field(KID, header);
    if (!"ES256".equals(algorithm) || keyId == null || keyId.isBlank()) throw failure("SNAPSHOT_HEADER_INVALID");
    PublicKey key = keys.get(keyId);
    if (key == null) throw failure("SNAPSHOT_KEY_UNKNOWN");
    byte[] rawSignature = decode(parts[2]);
    // An ES256 signature is a raw 32-byte r followed by a 32-byte s.
    if (rawSignature.length != 64) throw failure("SNAPSHOT_SIGNATURE_INVALID");
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    // The signature covers the encoded header and payload text as received, joined by a dot, not
    // the decoded bytes.
    verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
    if (!verifier.verify(rawToDer(rawSignature))) throw failure("SNAPSHOT_SIGNATURE_INVALID");
    OfflineAccessSnapshot snapshot = decoder.decode(decode(parts[1]));
    // The key id inside the signed payload must equal the one in the header.
    if (snapshot.formatVersion() != 1 || !keyId.equals(snapshot.keyId())) throw failure("SNAPSHOT_FORMAT_INVALID");
    if (!expected.applicationId().equals(snapshot.applicationId())) throw failure("SNAPSHOT_APPLICATION_MISMATCH");
    if (!expected.userId().equals(snapshot.userId())) throw failure("SNAPSHOT_USER_MISMATCH");
    if (!expected.deviceId().equals(snapshot.deviceId())) throw failure("SNAPSHOT_DEVICE_MISMATCH");
    if (expected.deviceBindingGeneration() != snapshot.deviceBindingGeneration()) throw failure("SNAPSHOT_BINDING_MISMATCH");
    if (expected.contentRevision() != snapshot.contentRevision()) throw failure("SNAPSHOT_REVISION_MISMATCH");
    if (snapshot.issuedAt().isAfter(snapshot.lastVerifiedAt())) throw failure("SNAPSHOT_WINDOW_INVALID");
    Instant current = now.plus(CLOCK_SKEW_TOLERANCE);
    // For example, with now at 10:00, current is 10:02, so a lastVerifiedAt of 10:01 passes but
    // 10:03 is treated as CLOCK_ROLLBACK; a null highWatermark skips that part of the check.
    if (current.isBefore(snapshot.issuedAt()) || current.isBefore(snapshot.lastVerifiedAt()) || highWatermark != null && current.isBefore(highWatermark)) throw failure("CLOCK_ROLLBACK");
    // No tolerance is applied here, and a validity end equal to now already counts as expired.
    if (!snapshot.offlineValidUntil().isAfter(now) || !snapshot.policyValidUntil().isAfter(now)) throw failure("SNAPSHOT_EXPIRED");
    // For example, with lastVerifiedAt at noon on day 1, any offlineValidUntil after noon on day 8
    // is rejected.
    if (snapshot.offlineValidUntil().isAfter(snapshot.lastVerifiedAt().plus(MAX_AGE))) throw failure("SNAPSHOT_WINDOW_INVALID");
    // A null paidAccessUntil leaves the offline window unbounded by paid access.
    if (snapshot.paidAccessUntil() != null && snapshot.offlineValidUntil().isAfter(snapshot.paidAccessUntil())) throw failure("SNAPSHOT_ACCESS_BOUND_INVALID");
    return new Verified(snapshot, "active".equals(snapshot.accountState()) && snapshot.hasPaidAccess());
  }

  private static String field(Pattern pattern, String text) { Matcher matcher = pattern.matcher(text); return matcher.find() ? matcher.group(1) : null; }
  /**
   * Padding '=' and other characters are rejected, as is a length where the remainder mod 4 is 1,
   * which no Base64 text can have; the empty string fails the '+' in the pattern, and any decode
   * error is rethrown with the same code.
   */
  private static byte[] decode(String value) { try { if (!value.matches("[A-Za-z0-9_-]+") || value.length() % 4 == 1) throw failure("SNAPSHOT_INVALID"); return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); } catch (Exception error) { throw failure("SNAPSHOT_INVALID"); } }
  private static IllegalArgumentException failure(String code) { return new IllegalArgumentException(code); }
  // Converts a raw 64-byte R||S ECDSA signature into the DER SEQUENCE that Signature expects.
  private static byte[] rawToDer(byte[] raw) { byte[] r = integer(raw, 0), s = integer(raw, 32); byte[] der = new byte[2 + r.length + s.length]; der[0] = 0x30; der[1] = (byte) (r.length + s.length); System.arraycopy(r, 0, der, 2, r.length); System.arraycopy(s, 0, der, 2 + r.length, s.length); return der; }
  // Encodes one 32-byte half as a DER INTEGER: leading zeros stripped, a zero byte added when the high bit is set.
  private static byte[] integer(byte[] raw, int offset) { int start = offset; while (start < offset + 31 && raw[start] == 0) start++; boolean pad = (raw[start] & 0x80) != 0; int length = offset + 32 - start + (pad ? 1 : 0); byte[] value = new byte[2 + length]; value[0] = 0x02; value[1] = (byte) length; System.arraycopy(raw, start, value, 2 + (pad ? 1 : 0), offset + 32 - start); return value; }
}
