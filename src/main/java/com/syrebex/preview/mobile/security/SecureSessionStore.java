/*
 * Declares the session contract: a Session record holding the token, user, application, device,
 * binding generation and a trusted time in milliseconds, plus operations to save, read and clear
 * it.
 */
package com.syrebex.preview.mobile.security;

/** Stores the signed-in session for the API client, the access controller and the bridges. */
public interface SecureSessionStore {
  record Session(String token, String userId, String applicationId, String deviceId, long deviceBindingGeneration, long trustedEpochMillis) {}

  void saveSession(String token, String userId, String applicationId, String deviceId, long deviceBindingGeneration, long trustedEpochMillis) throws Exception;

  Session readSession() throws Exception;

  void clear();
}
