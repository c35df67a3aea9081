/*
 * Gives a test MainActivity already built for a signed-in account, with its single visible
 * BookmarkWebView and the KonspektNative interface, so tests call the bridge directly and read its
 * answers from the last script the page evaluated.
 */
package com.syrebex.preview;

import static com.syrebex.preview.stubs.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import com.syrebex.preview.stubs.Screens;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity for a signed-in account, driven as its page would drive it. */
final class ReaderPage {
  final String email;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final BookmarkWebView web;
  final MainActivity.Bridge bridge;

  ReaderPage(String email) {
    this.email = email;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = Screens.views(activity, BookmarkWebView.class).get(0);
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("KonspektNative");
  }

  /**
   * The account is registered and signed in before the activity is built, so setup sees the
   * session.
   */
  static ReaderPage signedIn() throws Exception {
    String email = Accounts.register(RuntimeEnvironment.getApplication(), true);
    Accounts.signIn(RuntimeEnvironment.getApplication(), email, null);
    return new ReaderPage(email);
  }

  /** Waits for the page callback's reply to this id that carries the key, and returns it. */
  JSONObject reply(String callback, String id, String key) throws Exception {
    // Matches e.g. window.konspektPdfNativeResult("download", and the JSON is the rest without the
    // final ")".
    String prefix = "window." + callback + "(" + JSONObject.quote(id) + ",";
    JSONObject[] found = new JSONObject[1];
    await(() -> {
      String script = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
      if (!script.startsWith(prefix)) return false;
      try { found[0] = new JSONObject(script.substring(prefix.length(), script.length() - 1)); } catch (Exception e) { throw new AssertionError(e); }
      // The wait goes on while the newest answer lacks the key, so a progress answer does not end
      // a wait for ok. The recorded script is never cleared, so repeating the same call returns
      // the same answer.
      return found[0].has(key);
    });
    return found[0];
  }

  JSONObject reply(String id) throws Exception { return reply("konspektNativeResult", id, "ok"); }
}
