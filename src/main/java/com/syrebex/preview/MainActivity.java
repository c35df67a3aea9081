/*
 * Hosts the reader page and connects it to native services. onCreate first looks for a stored
 * session; if there is none, or reading it throws, it hands over to AuthActivity and finishes.
 * Otherwise it builds the API client, access controller, image cache and usage tracker, then the
 * WebView with its request interceptor and the KonspektNative bridge, and only then loads the
 * bundled reader.html. Synchronous bridge calls return strings directly. Asynchronous ones take an
 * id and answer later through reply, which runs on the UI thread and may send the user back to the
 * login screen.
 */
package com.syrebex.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrebex.preview.mobile.access.AndroidContentAccessController;
import com.syrebex.preview.mobile.compat.Streams;
import com.syrebex.preview.mobile.net.AppUsageTracker;
import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.mobile.net.PublicationStore;
import com.syrebex.preview.mobile.net.PublishedImageCache;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import org.json.JSONObject;

/**
 * The reader: a bundled page in a BookmarkWebView, joined to the access controller, the bookmark
 * and PDF bridges, the published image cache and the usage tracker.
 */
public final class MainActivity extends Activity {
  /**
   * Request code for PaymentActivity; onActivityResult refreshes access only for a result with
   * this code and RESULT_OK.
   */
  private static final int PAYMENT = 7950;
  private BookmarkWebView web;
  private AndroidContentAccessController access;
  private PdfBridge pdf;
  private BookmarkBridge bookmarks;
  private PublishedImageCache images;
  private AppUsageTracker usage;
  /**
   * Id of the page call that opened the payment screen, kept from subscribe until onActivityResult
   * so the refresh after a completed payment answers that same call.
   */
  private String paymentId;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    AndroidKeystoreSessionStore sessions = new AndroidKeystoreSessionStore(this);
    try {
      // Both a missing session and one that throws on reading lead to the login screen before any
      // field below is set, so those fields stay null on that path; onResume and onPause check
      // usage for null, which covers it.
      if (sessions.readSession() == null) { signIn(null); return; }
    } catch (Exception unreadable) { signIn(null); return; }
    URI base = URI.create(BuildConfig.MOBILE_V5_API_BASE_URL);
    MobileV5ApiClient api = new MobileV5ApiClient(base, sessions);
    // Signed grants are checked against a one-entry key map: the key id from BuildConfig mapped to
    // the EC key that publicKey parses.
    access = new AndroidContentAccessController(this, sessions, api, Map.of(BuildConfig.MOBILE_V5_KEY_ID, publicKey()));
    images = new PublishedImageCache(this, base, sessions);
    usage = new AppUsageTracker(api);
    web = new BookmarkWebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Every WebView request goes through the image cache, with its Range header or null when
        // absent; a null return lets the WebView load the resource itself, as
        // shouldInterceptRequest defines.
        return images.intercept(request.getUrl().toString(), request.getRequestHeaders().get("Range"));
      }
    });
    pdf = new PdfBridge(this, web);
    bookmarks = new BookmarkBridge(this, web);
    // Progress is posted to the UI thread before it reaches window.konspektRefreshProgress; the
    // stage goes in as a quoted JSON string, while done and total go in as bare numbers.
    access.setListener((stage, done, total) -> runOnUiThread(() -> web.evaluateJavascript(
        "window.konspektRefreshProgress(" + JSONObject.quote(stage) + "," + done + "," + total + ")", null)));
    // The interface is registered before loadUrl, so the page has KonspektNative from its first
    // script.
    web.addJavascriptInterface(new Bridge(), "KonspektNative");
    setContentView(web);
    web.loadUrl("file:///android_asset/reader.html");
  }

  private static PublicKey publicKey() {
    try {
      // Strips the PEM armour lines and all whitespace so only the Base64 body remains, which is
      // decoded as an X.509 EC public key; any parse failure becomes IllegalStateException and
      // stops onCreate.
      String pem = BuildConfig.MOBILE_V5_PUBLIC_KEY_PEM.replaceAll("-----[A-Z ]+-----|\\s", "");
      return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
    } catch (Exception error) { throw new IllegalStateException("MOBILE_V5_PUBLIC_KEY_INVALID", error); }
  }

  private void signIn(String screen) {
    // Passes the screen to open (null from onCreate, "login" from reply) and whatever email()
    // finds; finishing removes the reader from the back stack.
    startActivity(new Intent(this, AuthActivity.class).putExtra("screen", screen).putExtra("email", email()));
    finish();
  }

  /** The account's e-mail: the cached account's, else the pending transfer's. */
  private String email() {
    // access is still null when onCreate left early, so there is no account to read.
    if (access == null) return null;
    try {
      String cached = new JSONObject(access.account()).optString("email"), pending = access.pendingTransfer();
      // The pending transfer's email is used only when the cached account has none and a transfer
      // is pending: cached "" with pending {"email":"a@b"} gives "a@b". Any exception here, such
      // as unreadable JSON, yields null.
      return cached.isEmpty() && !pending.isEmpty() ? new JSONObject(pending).optString("email") : cached;
    } catch (Exception unreadable) { return null; }
  }

  /** Hands an asynchronous reply to the page; a reply that asks for a new login, or an expired session, opens it. */
  private void reply(String id, String json) {
    runOnUiThread(() -> {
      // A reply that lands after finish is dropped, so no script runs on a closing page and no
      // second login screen opens.
      if (isFinishing()) return;
      // json is inserted without quoting, so it must be a JSON value the page can evaluate; only
      // the id is quoted.
      web.evaluateJavascript("window.konspektNativeResult(" + JSONObject.quote(id) + "," + json + ")", null);
      try {
        JSONObject result = new JSONObject(json);
        // A login is forced when the reply has loginRequired true or the code SESSION_EXPIRED; a
        // reply that is not a JSON object still reaches the page but never triggers this.
        if (result.optBoolean("loginRequired") || "SESSION_EXPIRED".equals(result.optString("code"))) signIn("login");
      } catch (Exception ignored) {}
    });
  }

  private void refresh(String id, long requestId, long revision) {
    // The callback's changed flag and the page's request id go through refreshStatus, and the
    // resulting JSON is answered under id.
    access.refresh(revision, changed -> reply(id, access.refreshStatus(changed, requestId)));
  }

  @Override protected void onResume() {
    super.onResume();
    if (usage != null) usage.resume();
  }

  @Override protected void onPause() {
    if (usage != null) usage.pause();
    super.onPause();
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The PDF and bookmark bridges see every result first, and a true return consumes it; the
    // payment code is checked only after both decline.
    if (pdf.result(request, result, data) || bookmarks.result(request, result, data)) return;
    // After a completed payment, access is refreshed with request id 0 and revision 0, and the
    // answer goes to the id that subscribe stored.
    if (request == PAYMENT && result == RESULT_OK) refresh(paymentId, 0, 0);
  }

  /** The page's calls, handed on to the parts that do the work. */
  public final class Bridge {
    @JavascriptInterface public void pdf(String id, String json) { pdf.command(id, json); }
    @JavascriptInterface public String bookmarks(String json) { return bookmarks.storage(json); }
    @JavascriptInterface public void bookmarkTransfer(String id, String json) { bookmarks.transfer(id, json); }
    @JavascriptInterface public void bookmarkSelection(boolean available) { web.bookmarkSelection(available); }
    /**
     * The numeric request id doubles as the reply id, in decimal form.
     */
    @JavascriptInterface public void refresh(long requestId, long revision) { MainActivity.this.refresh(String.valueOf(requestId), requestId, revision); }
    @JavascriptInterface public String state(String blockId, long revision, String graph) { return access.state(blockId, revision, graph); }
    @JavascriptInterface public String account() { return access.account(); }
    @JavascriptInterface public String offer() { return access.offer(); }
    @JavascriptInterface public boolean isOnline() { return access.isOnline(); }
    @JavascriptInterface public String cachedDevices() { return access.cachedDevices(); }
    @JavascriptInterface public String pendingTransfer() { return access.pendingTransfer(); }
    @JavascriptInterface public void loadDevices(String id) { access.loadDevices(result -> reply(id, result)); }
    @JavascriptInterface public void requestTransferCode(String id) { access.requestTransferCode(result -> reply(id, result)); }
    @JavascriptInterface public void confirmTransfer(String id, String code) { access.confirmTransfer(code, result -> reply(id, result)); }
    @JavascriptInterface public void cancelAutoRenew(String id) { access.cancelAutoRenew(result -> reply(id, result)); }
    @JavascriptInterface public void resumeAutoRenew(String id) { access.resumeAutoRenew(result -> reply(id, result)); }

    /** The installed publication, else the bundled seed. */
    @JavascriptInterface public String publication() {
      File file = access.publicationFile();
      // Falls back to the bundled snapshot.json when no installed publication file exists; any
      // read failure returns the empty object {}.
      try (InputStream input = file.isFile() ? PublicationStore.open(file) : getAssets().open("snapshot.json")) {
        return new String(Streams.readFully(input), StandardCharsets.UTF_8);
      } catch (Exception error) { return "{}"; }
    }

    /** Opens the card payment screen; a completed payment refreshes access and answers this id. */
    @JavascriptInterface public void subscribe(String id) {
      // Bridge methods run off the UI thread, so the id is stored and the activity is started on
      // the UI thread, where onActivityResult later reads paymentId.
      runOnUiThread(() -> { paymentId = id; startActivityForResult(new Intent(MainActivity.this, PaymentActivity.class), PAYMENT); });
    }
  }
}
