/*
 * Robolectric tests that drive MainActivity through ReaderPage: its JavaScript bridge, page
 * replies found by request id, started intents and the WebView client. StandIns.install runs
 * before every test, and usage() reads the visits the backend recorded. The tests cover the
 * redirect when there is no session and a page load with its open and close visits. They also
 * cover licence refusals, auto-renew and payment, a device transfer, a session taken by another
 * phone, bookmarks and their files, and intercepted image and audio requests.
 */
package com.syrebex.preview;

import static com.syrebex.preview.stubs.Screens.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.EditText;

import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;
import com.syrebex.preview.mobile.security.SecureSessionStore;
import com.syrebex.preview.stubs.Screens;
import com.syrebex.preview.stubs.StandIns;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before public void standIns() throws Exception { StandIns.install(); }

  /**
   * Fetches every recorded visit from /stub/usage and keeps only this email's items, in the
   * backend's order.
   */
  private static JSONArray usage(String email) throws Exception {
    JSONArray all = new JSONObject(StandIns.call("GET", "/stub/usage", null)).getJSONArray("items"), mine = new JSONArray();
    for (int i = 0; i < all.length(); i++) if (email.equals(all.getJSONObject(i).getString("email"))) mine.put(all.getJSONObject(i));
    return mine;
  }

  @Test public void withoutASessionTheAuthScreenOpens() {
    // With no saved session, setup ends the activity and starts AuthActivity instead.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(activity.isFinishing());
    assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void signedInTheReaderPageLoadsAndVisitsReachTheBackend() throws Exception {
    ReaderPage page = ReaderPage.signedIn();
    assertEquals("file:///android_asset/reader.html", shadowOf(page.web).getLastLoadedUrl());
    assertNotNull("alert() needs a WebChromeClient", shadowOf(page.web).getWebChromeClient());
    // 86 is the served publication's revision; state() below is asked about the same revision.
    assertEquals(86, new JSONObject(page.bridge.publication()).getLong("revision"));
    // A failed poll counts as not yet ready, so await keeps trying. The first item is the open
    // visit, and pausing adds the close visit.
    await(() -> { try { return usage(page.email).length() == 1; } catch (Exception e) { return false; } });
    page.controller.pause();
    await(() -> { try { return usage(page.email).length() == 2; } catch (Exception e) { return false; } });
    JSONArray visits = usage(page.email);
    assertEquals("open", visits.getJSONObject(0).getString("kind"));
    assertEquals("close", visits.getJSONObject(1).getString("kind"));
    // Both visits share one visitId, which ties the close to its open.
    assertEquals(visits.getJSONObject(0).getString("visitId"), visits.getJSONObject(1).getString("visitId"));
  }

  @Test public void refreshSaysWhyTheLicenceRefusedAndKeepsBlocksChecking() throws Exception {
    ReaderPage page = ReaderPage.signedIn();
    // The first argument is the id the page reply is keyed by. The reader grant is refused, so the
    // reply fails at the snapshot stage with SERVER_HTTP_403.
    page.bridge.refresh(7, 0);
    JSONObject status = page.reply("7");
    assertFalse(status.getBoolean("ok"));
    assertEquals("SERVER_HTTP_403", status.getString("code"));
    assertEquals("snapshot", status.getString("stage"));
    String graph = new JSONObject(page.bridge.publication()).getJSONArray("blocks").toString();
    // Without a grant, the intro block reports checking for revision 86 and the publication's
    // block graph.
    assertEquals("checking", page.bridge.state("intro", 86, graph));
    // Account data still loads and carries the same refusal as connectionCode.
    JSONObject account = new JSONObject(page.bridge.account());
    assertEquals(page.email, account.getString("email"));
    assertEquals("SERVER_HTTP_403", account.getString("connectionCode"));
    assertEquals("unpaid", new JSONObject(page.bridge.offer()).getJSONObject("subscription").getString("state"));
  }

  @Test public void autoRenewTurnsOffAndNeedsACardToTurnOn() throws Exception {
    ReaderPage page = ReaderPage.signedIn();
    // The argument keys the page reply. Turning auto-renew off succeeds, and the reply's account
    // shows autoRenew false.
    page.bridge.cancelAutoRenew("off");
    JSONObject off = page.reply("off");
    assertTrue(off.getBoolean("ok"));
    assertFalse(off.getJSONObject("account").getJSONObject("subscription").getBoolean("autoRenew"));
    page.bridge.resumeAutoRenew("on");
    // Turning auto-renew back on fails with this message, because no card is saved.
    assertEquals("Сохранённая карта недоступна. Привяжите карту заново.", page.reply("on").getString("message"));
  }

  @Test public void subscribeOpensPaymentAndAPaidResultRefreshes() throws Exception {
    ReaderPage page = ReaderPage.signedIn();
    page.bridge.subscribe("pay");
    // A paid result from PaymentActivity triggers a refresh whose reply under "pay" carries the
    // same licence refusal.
    ShadowActivity.IntentForResult payment = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(PaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
    shadowOf(page.activity).receiveResult(payment.intent, Activity.RESULT_OK, null);
    assertEquals("SERVER_HTTP_403", page.reply("pay").getString("code"));
  }

  @Test public void devicesAndATransferToThisPhone() throws Exception {
    Activity context = Robolectric.buildActivity(Activity.class).get();
    String email = Accounts.register(context, true);
    Accounts.signIn(context, email, "first-phone");
    // The second sign-in with a null device argument returns a transferToken and both devices,
    // which are saved as a pending transfer before the page opens.
    JSONObject login = Accounts.signIn(context, email, null);
    AndroidKeystoreSessionStore sessions = new AndroidKeystoreSessionStore(context);
    sessions.savePendingTransfer(new JSONObject().put("email", email).put("transferToken", login.getString("transferToken"))
        .put("activeDevice", login.getJSONObject("activeDevice")).put("currentDevice", login.getJSONObject("currentDevice")).toString());
    ReaderPage page = new ReaderPage(email);
    page.bridge.loadDevices("list");
    // Device lists reply through konspektNativeResult under id list, in the devices field.
    JSONObject devices = page.reply("konspektNativeResult", "list", "devices");
    assertEquals(2, devices.getJSONArray("devices").length());
    assertTrue(new JSONObject(page.bridge.cachedDevices()).has("pendingTransfer"));
    page.bridge.requestTransferCode("code");
    assertEquals(email, page.reply("code").getString("email"));
    // The real transfer code is read from this email's outbox.
    String code = StandIns.outbox(email);
    // Picks six digits that differ from the real code: 111111 when the code is 000000, otherwise
    // 000000.
    page.bridge.confirmTransfer("wrong", code.equals("000000") ? "111111" : "000000");
    assertEquals("Код не совпал. Введите код из самого последнего письма.", page.reply("wrong").getString("message"));
    page.bridge.confirmTransfer("right", code);
    assertTrue(page.reply("right").getBoolean("ok"));
    // The confirmed transfer raises the stored binding generation to 2 and clears the pending
    // transfer to an empty string.
    assertEquals(2, sessions.readSession().deviceBindingGeneration());
    assertEquals("", page.bridge.pendingTransfer());
  }

  @Test public void aSessionMovedToAnotherPhoneOpensTheLoginWithTheEmail() throws Exception {
    ReaderPage page = ReaderPage.signedIn();
    // This first refresh and its reply leave the phone with a session to copy below.
    page.bridge.refresh(1, 0);
    page.reply("1");
    AndroidKeystoreSessionStore sessions = new AndroidKeystoreSessionStore(page.activity);
    SecureSessionStore.Session mine = sessions.readSession();
    // A second phone takes the account with the transfer code; this phone keeps its old session.
    String token = Accounts.signIn(page.activity, page.email, "second-phone").getString("transferToken");
    Accounts.auth(page.activity).requestDeviceTransferCode(new JSONObject().put("transferToken", token).toString());
    Accounts.auth(page.activity).confirmDeviceTransferSession(new JSONObject().put("transferToken", token).put("code", StandIns.outbox(page.email)).toString());
    // Rewriting the copy puts back the token and binding generation from before the transfer.
    sessions.saveSession(mine.token(), mine.userId(), mine.applicationId(), mine.deviceId(), mine.deviceBindingGeneration(), mine.trustedEpochMillis());
    page.bridge.refresh(2, 0);
    // The refresh now reports the ended session and starts the auth screen with screen=login.
    assertEquals("Сеанс завершён. Войдите в аккаунт заново.", page.reply("2").getString("message"));
    Intent login = shadowOf(page.activity).getNextStartedActivity();
    assertEquals("login", login.getStringExtra("screen"));
    AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, login).setup().get();
    assertEquals(page.email, Screens.views(auth, EditText.class).get(0).getText().toString());
  }

  @Test public void bookmarksAreStoredAndAddedFromTheSelectionMenu() throws Exception {
    ReaderPage page = ReaderPage.signedIn();
    String mark = "{\"id\":\"b1\",\"blockId\":\"intro\",\"text\":\"Каждый конспект\"}";
    // The bookmarks bridge takes a JSON op: put stores items, list returns them and remove deletes
    // by id. An unknown op such as rename answers ok false.
    assertTrue(new JSONObject(page.bridge.bookmarks("{\"op\":\"put\",\"items\":[" + mark + "]}")).getBoolean("ok"));
    assertEquals("b1", new JSONObject(page.bridge.bookmarks("{\"op\":\"list\"}")).getJSONArray("items").getJSONObject(0).getString("id"));
    page.bridge.bookmarks("{\"op\":\"remove\",\"id\":\"b1\"}");
    assertEquals(0, new JSONObject(page.bridge.bookmarks("{\"op\":\"list\"}")).getJSONArray("items").length());
    assertFalse(new JSONObject(page.bridge.bookmarks("{\"op\":\"rename\"}")).getBoolean("ok"));

    // With selection bookmarking on, the WebView adds its own item to text-selection action modes,
    // so this bare callback is enough.
    page.bridge.bookmarkSelection(true);
    await(() -> true);
    ActionMode mode = page.web.startActionMode(new ActionMode.Callback() {
      public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
      public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
      public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
      public void onDestroyActionMode(ActionMode m) {}
    }, ActionMode.TYPE_PRIMARY);
    // The same id finds and performs the item, and performing it evaluates the page's bookmark
    // add.
    MenuItem add = mode.getMenu().findItem(0x004B5042);
    assertEquals("Добавить в закладки", add.getTitle().toString());
    mode.getMenu().performIdentifierAction(0x004B5042, 0);
    assertEquals("window.KonspektBookmarks?.add()", shadowOf(page.web).getLastEvaluatedJavascript());
  }

  @Test public void bookmarkFilesAreImportedExportedAndShared() throws Exception {
    ReaderPage page = ReaderPage.signedIn();
    ShadowActivity shadow = shadowOf(page.activity);
    File source = new File(page.activity.getCacheDir(), "in.json"), target = new File(page.activity.getCacheDir(), "out.json");
    Files.writeString(source.toPath(), "{\"items\":[]}");

    // Import opens a document picker, and a second transfer is refused while it is pending. The
    // picked file's text then comes back as the import result.
    page.bridge.bookmarkTransfer("import", "{\"op\":\"import\"}");
    ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    page.bridge.bookmarkTransfer("again", "{\"op\":\"import\"}");
    assertEquals("Завершите предыдущую операцию", page.reply("konspektBookmarkTransferResult", "again", "error").getString("error"));
    shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
    assertEquals("{\"items\":[]}", page.reply("konspektBookmarkTransferResult", "import", "text").getString("text"));

    // Export opens a create-document picker and writes the given text into the chosen file.
    page.bridge.bookmarkTransfer("export", "{\"op\":\"export\",\"text\":\"{\\\"items\\\":[1]}\",\"filename\":\"b.json\"}");
    picker = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertTrue(page.reply("konspektBookmarkTransferResult", "export", "ok").getBoolean("ok"));
    assertEquals("{\"items\":[1]}", Files.readString(target.toPath()));

    // Share writes the text to a file and starts an intent whose inner EXTRA_INTENT streams it.
    // The slash becomes a dash (a/b.json gives a-b.json), and the file is typed application/json.
    page.bridge.bookmarkTransfer("share", "{\"op\":\"share\",\"text\":\"[]\",\"filename\":\"a/b.json\"}");
    assertTrue(page.reply("konspektBookmarkTransferResult", "share", "ok").getBoolean("ok"));
    Uri shared = shadow.getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("a-b.json", shared.getLastPathSegment());
    try (InputStream input = page.activity.getContentResolver().openInputStream(shared)) {
      assertEquals("[]", new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("application/json", page.activity.getContentResolver().getType(shared));
  }

  /**
   * Builds a GET request with an optional Range header and passes it straight to the WebView
   * client's shouldInterceptRequest.
   */
  private static WebResourceResponse load(ReaderPage page, String url, String range) {
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return range == null ? Map.of() : Map.of("Range", range); }
    };
    return shadowOf(page.web).getWebViewClient().shouldInterceptRequest(page.web, request);
  }

  @Test public void publishedImagesAndMediaComeThroughThePage() throws Exception {
    ReaderPage page = ReaderPage.signedIn();
    String base = "https://backend.example/api/mobile/v5/asset?path=";
    // The page serves API asset URLs itself; the first four bytes are the PNG signature.
    WebResourceResponse image = load(page, base + "images/cover.png", null);
    assertEquals("image/png", image.getMimeType());
    byte[] bytes = image.getData().readAllBytes();
    assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(bytes, 4));
    // The image is cached under published-images with one .type file, and a second load returns
    // the same bytes.
    assertEquals(1, new File(page.activity.getFilesDir(), "published-images").list((dir, name) -> name.endsWith(".type")).length);
    assertArrayEquals(bytes, load(page, base + "images/cover.png", null).getData().readAllBytes());

    // The range 0-99 is inclusive, so the 206 reply carries exactly 100 bytes and a Content-Range
    // beginning bytes 0-99/.
    WebResourceResponse audio = load(page, base + "audio/sample.wav", "bytes=0-99");
    assertEquals(206, audio.getStatusCode());
    assertEquals("audio/wav", audio.getMimeType());
    assertTrue(audio.getResponseHeaders().get("Content-Range").startsWith("bytes 0-99/"));
    assertEquals(100, audio.getData().readAllBytes().length);

    // A missing asset gives 404; a URL outside the API gives null, which leaves the load to the
    // WebView.
    assertEquals(404, load(page, base + "images/none.png", null).getStatusCode());
    assertNull(load(page, "https://example.org/a.png", null));
  }
}
