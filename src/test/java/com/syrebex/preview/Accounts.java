/*
 * Creates and signs in accounts through MobileV5ApiClient at a fixed auth URI, using the same
 * client and session store the app uses. register posts the two legal acceptances and, when asked,
 * confirms the address with the code read from StandIns.outbox. signIn logs in and saves the
 * returned session the way a real sign-in would, so later code finds a stored session.
 */
package com.syrebex.preview;

import android.content.Context;

import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;
import com.syrebex.preview.stubs.StandIns;

import java.net.URI;
import java.util.UUID;

import org.json.JSONObject;

/** Accounts in the backend stand-in, made through the app's own API client. */
final class Accounts {
  static final String PASSWORD = "secret123";

  /**
   * A random UUID gives each call its own address, so tests never share an account.
   */
  static String email() { return "u" + UUID.randomUUID() + "@example.com"; }

  static MobileV5ApiClient auth(Context context) {
    return new MobileV5ApiClient(URI.create("https://auth.service.example"), new AndroidKeystoreSessionStore(context));
  }

  /** Registers and, when asked, confirms the e-mail with the code from the stand-in's outbox. */
  static String register(Context context, boolean verified) throws Exception {
    String email = email();
    auth(context).register(new JSONObject().put("email", email).put("password", PASSWORD).put("legalAcceptances", new JSONObject()
        .put("agreementAndOfferAccepted", true).put("personalDataAccepted", true)).toString());
    // Verification must come after registration, because the code is read from the outbox for that
    // address.
    if (verified) auth(context).verifyEmail(new JSONObject().put("email", email).put("code", StandIns.outbox(email)).toString());
    return email;
  }

  /** Logs in from this installation, or another one, and stores the session as AuthActivity does. */
  static JSONObject signIn(Context context, String email, String installation) throws Exception {
    AndroidKeystoreSessionStore sessions = new AndroidKeystoreSessionStore(context);
    JSONObject reply = new JSONObject(auth(context).login(new JSONObject().put("email", email).put("password", PASSWORD)
        .put("installationId", installation == null ? sessions.installationId() : installation).put("deviceName", "Test phone").toString()));
    JSONObject user = reply.getJSONObject("user"), session = reply.getJSONObject("session");
    // The current clock is saved as the trusted time.
    sessions.saveSession(session.getString("token"), user.getString("id"), user.getString("applicationId"),
        session.getString("deviceId"), session.getLong("deviceBindingGeneration"), System.currentTimeMillis());
    return reply;
  }
}
