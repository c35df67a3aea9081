/*
 * Keeps a session record, an installation id and a pending transfer fingerprint in private
 * SharedPreferences, each value encrypted with AES-GCM under an Android Keystore key that is
 * created the first time it is needed. put and get do the encryption, and each value is stored as
 * Base64 IV, a dot, then Base64 ciphertext. The session record joins its six fields with newlines.
 * The clear methods differ in scope: clear drops only the session, clearAccountData also drops the
 * transfer, and clearAll empties the file, installation id included, but leaves the Keystore key
 * in place.
 */
package com.syrebex.preview.mobile.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AndroidKeystoreSessionStore implements SecureSessionStore {
  private static final String ALIAS = "konspekt_mobile_v5_session";
  private static final String VALUE = "encrypted_session";
  private static final String DEVICE = "encrypted_installation_id";
  private static final String TRANSFER = "encrypted_transfer";
  private final SharedPreferences preferences;

  public AndroidKeystoreSessionStore(Context context) {
    preferences = context.getSharedPreferences("konspekt_mobile_v5_secure", Context.MODE_PRIVATE);
  }

  @Override
  public void saveSession(String sessionToken, String userId, String applicationId, String deviceId, long bindingGeneration, long trustedEpochMillis) throws Exception {
    if (sessionToken == null || sessionToken.isBlank()) throw new IllegalArgumentException("SESSION_REQUIRED");
    // Text fields are Base64 so they can never contain the newline separator. A null userId,
    // applicationId or deviceId throws in encode.
    put(VALUE, encode(sessionToken) + "\n" + encode(userId) + "\n" + encode(applicationId) + "\n" + encode(deviceId) + "\n" + bindingGeneration + "\n" + trustedEpochMillis);
  }

  @Override
  public Session readSession() throws Exception {
    String stored = get(VALUE);
    if (stored == null) return null;
    // The -1 limit keeps trailing empty fields. A record with fewer than five fields throws an
    // index error, and a non-numeric number field throws NumberFormatException.
    String[] fields = stored.split("\n", -1);
    // Older entries have no binding generation field; they default to generation 1.
    if (fields.length == 5) return new Session(text(fields[0]), text(fields[1]), text(fields[2]), text(fields[3]), 1L, Long.parseLong(fields[4]));
    return new Session(text(fields[0]), text(fields[1]), text(fields[2]), text(fields[3]), Long.parseLong(fields[4]), Long.parseLong(fields[5]));
  }

  /**
   * The id is generated once and then reused, and only clearAll removes it so that a new one is
   * created on the next call.
   */
  public String installationId() throws Exception {
    String existing = get(DEVICE);
    if (existing != null) return existing;
    String created = UUID.randomUUID().toString();
    put(DEVICE, created);
    return created;
  }

  public void savePendingTransfer(String transferFingerprint) throws Exception {
    put(TRANSFER, transferFingerprint);
  }

  public String readPendingTransfer() throws Exception {
    return get(TRANSFER);
  }

  public void clearPendingTransfer() {
    // commit writes synchronously, so the removal is on disk before the method returns.
    preferences.edit().remove(TRANSFER).commit();
  }

  @Override
  public void clear() {
    preferences.edit().remove(VALUE).commit();
  }

  public void clearAccountData() {
    preferences.edit().remove(VALUE).remove(TRANSFER).commit();
  }

  public void clearAll() {
    preferences.edit().clear().commit();
  }

  private void put(String key, String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher chooses a new one for each encryption, and getIV below
    // reads it back to be stored.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    preferences.edit().putString(key, encode(cipher.getIV()) + "." + encode(encrypted)).commit();
  }

  private String get(String key) throws Exception {
    String stored = preferences.getString(key, null);
    if (stored == null) return null;
    // Standard Base64 never contains '.', so the first dot always separates IV and ciphertext; a
    // value with no dot throws an index error on parts[1].
    String[] parts = stored.split("\\.", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag makes doFinal throw if the stored ciphertext or IV was altered, or if the
    // key has changed since the value was written.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, decode(parts[0])));
    return new String(cipher.doFinal(decode(parts[1])), StandardCharsets.UTF_8);
  }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build();
      generator.init(spec);
      generator.generateKey();
    }
    // Keystore entries have no password, hence the null.
    return (SecretKey) store.getKey(ALIAS, null);
  }

  private static byte[] decode(String value) {
    return Base64.decode(value, Base64.NO_WRAP);
  }

  private static String encode(String value) {
    return encode(value.getBytes(StandardCharsets.UTF_8));
  }

  private static String encode(byte[] value) {
    return Base64.encodeToString(value, Base64.NO_WRAP);
  }

  /**
   * Reverses encode(String) for the session's text fields.
   */
  private static String text(String value) {
    return new String(decode(value), StandardCharsets.UTF_8);
  }
}
