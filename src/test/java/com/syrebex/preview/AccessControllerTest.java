/*
 * Exercises the access controller, the offline grant verifier, the block access evaluator,
 * material delta assembly and refresh failure mapping under Robolectric, against a GrantServer
 * that signs grants and serves published material. Each test starts with a saved session for
 * user-1 on device-1 with binding generation 1, and a controller that trusts only the GrantServer
 * key. refresh() runs one controller refresh and waits up to 20 seconds for its changed flag.
 * grant() writes a signed grant straight into the controller's preferences, and stages records
 * every progress stage in order.
 */
package com.syrebex.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrebex.preview.mobile.access.AndroidContentAccessController;
import com.syrebex.preview.mobile.access.BlockAccessEvaluator;
import com.syrebex.preview.mobile.access.RefreshFailure;
import com.syrebex.preview.mobile.data.JsonSnapshotDecoder;
import com.syrebex.preview.mobile.net.MaterialDelta;
import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;
import com.syrebex.preview.mobile.security.OfflineSnapshotVerifier;
import com.syrebex.preview.stubs.AndroidKeyStoreStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessControllerTest {
  /**
   * Block descriptions; FRESH appears only in revision 87, and the first refresh test expects its
   * part to be the only one fetched.
   */
  private static final String INTRO = "<p>Бесплатный раздел: как устроены конспекты и как ими пользоваться.</p>", FRESH = "<p>Новый блок</p>";
  /**
   * Copy-on-write, so stages added from the listener's thread can be read safely by the test
   * thread.
   */
  private final List<String> stages = new CopyOnWriteArrayList<>();
  private GrantServer server;
  private Context context;
  private AndroidContentAccessController controller;

  @Before public void behindTheLicenceCheck() throws Exception {
    // AndroidKeyStoreStandIn is installed before the session store below is created.
    AndroidKeyStoreStandIn.install();
    context = RuntimeEnvironment.getApplication();
    AndroidKeystoreSessionStore sessions = new AndroidKeystoreSessionStore(context);
    // The trusted time is set one hour back (3_600_000 ms) from the current clock.
    sessions.saveSession("token-1", "user-1", "app", "device-1", 1, System.currentTimeMillis() - 3_600_000);
    server = new GrantServer();
    controller = new AndroidContentAccessController(context, sessions, new MobileV5ApiClient(server.base(), sessions),
        Map.of(GrantServer.KEY_ID, server.keys.getPublic()));
    controller.setListener((stage, done, total) -> stages.add(stage));
  }

  @After public void stop() { server.close(); }

  private boolean refresh() throws Exception {
    CompletableFuture<Boolean> done = new CompletableFuture<>();
    // Revision 0 is passed, the same value MainActivity uses after a payment.
    controller.refresh(0, done::complete);
    return done.get(20, SECONDS);
  }

  /**
   * The controller's preferences file, where the tests read and write the keys local_reader_grant
   * and signed_snapshot.
   */
  private SharedPreferences cache() { return context.getSharedPreferences("konspekt_mobile_v5_access", Context.MODE_PRIVATE); }

  /**
   * Wraps text in double quotes as a JSON string literal without escaping, so text must contain no
   * quotes or backslashes.
   */
  private static byte[] quoted(String text) { return ("\"" + text + "\"").getBytes(UTF_8); }

  private String publishNext() throws Exception {
    // Publishes revision 87 with blocks intro and new, where new lists intro as parent; the
    // returned text is the whole publication the controller is expected to write.
    return server.publish(87, "{\"revision\":87,\"blocks\":[{\"id\":\"intro\",\"title\":\"Введение\",\"description\":", quoted(INTRO),
        "},{\"id\":\"new\",\"parent\":\"intro\",\"title\":\"Новое\",\"description\":", quoted(FRESH), "}],\"catalogs\":{}}");
  }

  private String grant(JSONObject payload) throws Exception {
    String token = server.sign(payload);
    // commit writes synchronously, so the grant is stored before the next controller call.
    cache().edit().putString("local_reader_grant", token).commit();
    return token;
  }

  private static String seedGraph() throws Exception {
    // Reads the blocks array of the bundled seed snapshot as the graph for state().
    try (var input = RuntimeEnvironment.getApplication().getAssets().open("snapshot.json")) {
      return new JSONObject(new String(input.readAllBytes(), UTF_8)).getJSONArray("blocks").toString();
    }
  }

  @Test public void refreshInstallsTheNextRevisionFromTheSeedThenOnlyRenewsTheToken() throws Exception {
    String text = publishNext();
    server.grants.add(server.sign(GrantServer.payload(87, false)));
    // The first refresh moves from the seed to revision 87; the expected stage order is ready,
    // plan, compare, two download reports, then verify.
    assertTrue(refresh());
    assertEquals("material-slot-a.json", controller.publicationFile().getName());
    assertEquals(text, Files.readString(controller.publicationFile().toPath()));
    assertEquals(List.of(GrantServer.sha256(quoted(FRESH))), server.fetched);
    assertEquals(List.of("ready", "plan", "compare", "download", "download", "verify"), stages);
    JSONObject status = new JSONObject(controller.refreshStatus(true, 5));
    assertTrue(status.getBoolean("ok") && status.getBoolean("changed"));
    assertEquals(87, status.getLong("revision"));
    // peek reads the queued grant without removing it; the same token must now be the stored
    // signed_snapshot.
    assertEquals(server.grants.peek(), cache().getString("signed_snapshot", null));

    String renewed = server.sign(GrantServer.payload(87, false));
    server.grants.clear();
    server.grants.add(renewed);
    // A second refresh for the same revision returns false: signed_snapshot is replaced by the
    // renewed token, nothing more is fetched, and slot a stays installed.
    assertFalse(refresh());
    assertEquals(renewed, cache().getString("signed_snapshot", null));
    assertEquals(1, server.fetched.size());
    assertEquals("material-slot-a.json", controller.publicationFile().getName());
  }

  @Test public void aGrantThatChangesDuringTheDownloadInstallsNothing() throws Exception {
    publishNext();
    JSONObject changed = GrantServer.payload(87, false);
    // Two grants are queued, the second marking block new as paid; the refresh must then install
    // nothing, report SNAPSHOT_REVISION_MISMATCH and store no snapshot.
    changed.getJSONObject("readerGrant").getJSONObject("blocks").put("new", "paid");
    server.grants.add(server.sign(GrantServer.payload(87, false)));
    server.grants.add(server.sign(changed));
    assertFalse(refresh());
    assertEquals("SNAPSHOT_REVISION_MISMATCH", new JSONObject(controller.refreshStatus(false, 1)).getString("code"));
    assertFalse(controller.publicationFile().isFile());
    assertNull(cache().getString("signed_snapshot", null));
  }

  @Test public void blockStatesFollowTheGrantAndTheGraph() throws Exception {
    String graph = seedGraph();
    grant(GrantServer.payload(86, false));
    // With an unpaid grant at revision 86, intro-reading is free while the course blocks and
    // intro-draft are locked.
    assertEquals("free", controller.state("intro-reading", 86, graph));
    assertEquals("locked", controller.state("course-1", 86, graph));
    assertEquals("locked", controller.state("course-2", 86, graph));
    assertEquals("locked", controller.state("intro-draft", 86, graph));
    // Asking about a revision other than the grant's gives checking.
    assertEquals("checking", controller.state("intro-reading", 85, graph));
    grant(GrantServer.payload(86, true));
    // A paid grant turns the locked course-2 into entitled.
    assertEquals("entitled", controller.state("course-2", 86, graph));
    Instant now = Instant.now();
    // A grant whose offline and policy windows ended a minute ago still leaves the free block
    // free.
    grant(GrantServer.payload(86, false).put("issuedAt", now.minusSeconds(172_800).toString()).put("lastVerifiedAt", now.minusSeconds(172_800).toString())
        .put("offlineValidUntil", now.minusSeconds(60).toString()).put("policyValidUntil", now.minusSeconds(60).toString()));
    assertEquals("free", controller.state("intro-reading", 86, graph));
  }

  @Test public void offlineAccountCarriesTheEntitlementAndA401DropsTheGrant() throws Exception {
    grant(GrantServer.payload(86, true));
    JSONObject account = new JSONObject(controller.account());
    // account() is built from the stored grant: offline true, an active state and paid access.
    assertTrue(account.getBoolean("offline"));
    assertEquals("active", account.getJSONObject("entitlement").getString("state"));
    assertTrue(account.getJSONObject("entitlement").getBoolean("hasPaidAccess"));

    // A 401 from the offline-snapshot endpoint makes refresh fail, removes the local grant and
    // reports SESSION_EXPIRED.
    server.refusals.put("offline-snapshot", 401);
    assertFalse(refresh());
    assertNull(cache().getString("local_reader_grant", null));
    assertEquals("SESSION_EXPIRED", new JSONObject(controller.refreshStatus(false, 2)).getString("code"));
  }

  @Test public void theVerifierRefusesEachKindOfBadToken() throws Exception {
    OfflineSnapshotVerifier verifier = new OfflineSnapshotVerifier(Map.of(GrantServer.KEY_ID, server.keys.getPublic()));
    // Expected values match the saved session (app, user-1, device-1, generation 1) and revision
    // 86.
    OfflineSnapshotVerifier.Expected expected = new OfflineSnapshotVerifier.Expected("app", "user-1", "device-1", 1, 86);
    Instant now = Instant.now();
    String good = server.sign(GrantServer.payload(86, true)), other = server.sign(GrantServer.payload(86, false));
    // Insertion order is kept, so failures are checked in the order listed.
    Map<String, String> tokens = new java.util.LinkedHashMap<>();
    // Each token maps to the message verify must throw; "a.b", with only two dot-separated parts,
    // must be SNAPSHOT_INVALID.
    tokens.put("a.b", "SNAPSHOT_INVALID");
    tokens.put(server.sign("{\"alg\":\"HS256\",\"kid\":\"test-key\"}", GrantServer.payload(86, true)), "SNAPSHOT_HEADER_INVALID");
    tokens.put(server.sign("{\"alg\":\"ES256\",\"kid\":\"old\"}", GrantServer.payload(86, true)), "SNAPSHOT_KEY_UNKNOWN");
    // Joins the header and payload of the unpaid token to the signature of the paid one, so the
    // signature cannot match.
    tokens.put(other.substring(0, other.lastIndexOf('.')) + good.substring(good.lastIndexOf('.')), "SNAPSHOT_SIGNATURE_INVALID");
    // Each row changes one payload field of a valid paid grant and names the expected error; for
    // example, offlineValidUntil eight days ahead gives SNAPSHOT_WINDOW_INVALID, and
    // paidAccessUntil one hour ahead gives SNAPSHOT_ACCESS_BOUND_INVALID.
    Object[][] changes = {
        { "formatVersion", 2, "SNAPSHOT_FORMAT_INVALID" }, { "applicationId", "x", "SNAPSHOT_APPLICATION_MISMATCH" },
        { "userId", "x", "SNAPSHOT_USER_MISMATCH" }, { "deviceId", "x", "SNAPSHOT_DEVICE_MISMATCH" },
        { "deviceBindingGeneration", 2, "SNAPSHOT_BINDING_MISMATCH" }, { "contentRevision", 87, "SNAPSHOT_REVISION_MISMATCH" },
        { "issuedAt", now.toString(), "SNAPSHOT_WINDOW_INVALID" }, { "offlineValidUntil", now.minusSeconds(1).toString(), "SNAPSHOT_EXPIRED" },
        { "offlineValidUntil", now.plusSeconds(8 * 86_400).toString(), "SNAPSHOT_WINDOW_INVALID" },
        { "paidAccessUntil", now.plusSeconds(3_600).toString(), "SNAPSHOT_ACCESS_BOUND_INVALID" } };
    for (Object[] change : changes) tokens.put(server.sign(GrantServer.payload(86, true).put((String) change[0], change[1])), (String) change[2]);
    // issuedAt and lastVerifiedAt ten minutes ahead of now give CLOCK_ROLLBACK, even with a null
    // fourth argument.
    tokens.put(server.sign(GrantServer.payload(86, true).put("issuedAt", now.plusSeconds(600).toString()).put("lastVerifiedAt", now.plusSeconds(600).toString())), "CLOCK_ROLLBACK");
    for (Map.Entry<String, String> token : tokens.entrySet())
      assertEquals(token.getValue(), assertThrows(IllegalArgumentException.class, () -> verifier.verify(token.getKey(), expected, now, null, new JsonSnapshotDecoder())).getMessage());
    // A fourth-argument instant 600 seconds after now is refused as CLOCK_ROLLBACK, while one 60
    // seconds after now verifies with paid access.
    assertEquals("CLOCK_ROLLBACK", assertThrows(IllegalArgumentException.class, () -> verifier.verify(good, expected, now, now.plusSeconds(600), new JsonSnapshotDecoder())).getMessage());
    assertTrue(verifier.verify(good, expected, now, now.plusSeconds(60), new JsonSnapshotDecoder()).paidAccess());
    // accountState grace still verifies, but without paid access.
    assertFalse(verifier.verify(server.sign(GrantServer.payload(86, true).put("accountState", "grace")), expected, now, null, new JsonSnapshotDecoder()).paidAccess());
  }

  @Test public void blocksOpenOnlyWhenEveryRootAllowsThem() throws Exception {
    OfflineSnapshotVerifier.Verified free = new OfflineSnapshotVerifier.Verified(new JsonSnapshotDecoder().decode(GrantServer.payload(86, false).toString().getBytes(UTF_8)), false);
    OfflineSnapshotVerifier.Verified paid = new OfflineSnapshotVerifier.Verified(free.snapshot(), true);
    // intro and stray both have empty parent sets, and course has null parents; the assertions
    // show intro opens without payment, course needs paid access, and stray never opens.
    BlockAccessEvaluator.Block intro = new BlockAccessEvaluator.Block("intro", Set.of(), false), course = new BlockAccessEvaluator.Block("course", null, false);
    List<BlockAccessEvaluator.Block> graph = List.of(intro, course,
        new BlockAccessEvaluator.Block("a", Set.of("intro"), false), new BlockAccessEvaluator.Block("b", Set.of("intro"), false),
        new BlockAccessEvaluator.Block("shared", Set.of("a", "b"), false), new BlockAccessEvaluator.Block("both", Set.of("a", "course"), false),
        new BlockAccessEvaluator.Block("loop1", Set.of("loop2"), false), new BlockAccessEvaluator.Block("loop2", Set.of("loop1"), false),
        new BlockAccessEvaluator.Block("orphan", Set.of("gone"), false), new BlockAccessEvaluator.Block("hidden", Set.of("intro"), true),
        new BlockAccessEvaluator.Block("stray", Set.of(), false));
    // shared reaches intro through both a and b, so it opens; both also reaches course, so it
    // opens only with paid access.
    assertTrue(BlockAccessEvaluator.canOpen("shared", graph, free));
    assertFalse(BlockAccessEvaluator.canOpen("both", graph, free));
    assertTrue(BlockAccessEvaluator.canOpen("both", graph, paid));
    // Cycles, unknown parents, hidden blocks, stray, and an id absent from the graph stay closed
    // even with paid access.
    for (String denied : new String[] { "loop1", "orphan", "hidden", "stray", "missing" }) assertFalse(denied, BlockAccessEvaluator.canOpen(denied, graph, paid));
    List<BlockAccessEvaluator.Block> repeated = new ArrayList<>(graph);
    repeated.add(intro);
    // Listing intro twice makes the evaluator refuse a block below it.
    assertFalse(BlockAccessEvaluator.canOpen("a", repeated, free));
  }

  @Test public void materialPartsAreCachedAndABadPlanIsRefused() throws Exception {
    // Publishes revision 90 as a JSON array of two quoted parts.
    String text = server.publish(90, "[", quoted("первая часть"), ",", quoted("вторая часть"), "]");
    File root = new File(context.getCacheDir(), "material-sync/test");
    AtomicInteger requests = new AtomicInteger();
    // A one-element array, so the anonymous transport reads manifest changes made later in the
    // test.
    String[] manifest = { server.publishedManifest() };
    MaterialDelta.Transport transport = new MaterialDelta.Transport() {
      public String manifest() { return manifest[0]; }
      public String parts(String plan, List<String> ids) throws Exception { requests.incrementAndGet(); return server.parts(plan, ids); }
    };
    // A source that always yields {}, passed where the current publication is read.
    MaterialDelta.Source empty = () -> new ByteArrayInputStream("{}".getBytes(UTF_8));
    MaterialDelta.Result first = MaterialDelta.assemble(transport, empty, root, 90, (stage, done, total) -> {});
    assertEquals(text, Files.readString(first.file.toPath()));
    // A second assembly of the same revision makes no new parts request, because the parts are
    // kept under root.
    MaterialDelta.assemble(transport, empty, root, 90, (stage, done, total) -> {});
    assertEquals(1, requests.get());
    // Requesting revision 91 against a manifest for 90 is refused as MATERIAL_PLAN_INVALID.
    assertEquals("MATERIAL_PLAN_INVALID", assertThrows(IOException.class, () -> MaterialDelta.assemble(transport, empty, root, 91, (s, d, t) -> {})).getMessage());
    // A manifest total one byte larger than the real text is refused as well.
    manifest[0] = new JSONObject(manifest[0]).put("total", text.getBytes(UTF_8).length + 1).toString();
    assertEquals("MATERIAL_PLAN_INVALID", assertThrows(IOException.class, () -> MaterialDelta.assemble(transport, empty, root, 90, (s, d, t) -> {})).getMessage());
  }

  @Test public void refreshFailuresMapToCodesAndMessages() {
    // Each row gives an error, its code and its offline flag: only timeouts and connection
    // failures count as offline, an ENOSPC message counts as a storage error, and a known code in
    // the message is passed through.
    Object[][] cases = {
        { new MobileV5ApiClient.ApiException(401, ""), "SESSION_EXPIRED", false }, { new MobileV5ApiClient.ApiException(503, ""), "SERVER_HTTP_503", false },
        { new SSLException("x"), "TLS_ERROR", false }, { new SocketTimeoutException(), "NETWORK_TIMEOUT", true },
        { new ConnectException(), "NETWORK_UNAVAILABLE", true }, { new NoClassDefFoundError(), "ANDROID_COMPATIBILITY", false },
        { new IOException("write failed: ENOSPC"), "LOCAL_STORAGE_ERROR", false }, { new IOException("SNAPSHOT_EXPIRED"), "SNAPSHOT_EXPIRED", false },
        { new IOException(), "RESPONSE_PROCESSING_ERROR", false } };
    for (Object[] item : cases) {
      RefreshFailure failure = RefreshFailure.from((Throwable) item[0], "content");
      assertEquals(item[1], failure.code);
      assertEquals(item[2], failure.offline);
    }
    // In the storage context, even a bare IOException is a storage error.
    assertEquals("LOCAL_STORAGE_ERROR", RefreshFailure.from(new IOException(), "storage").code);
    assertTrue(RefreshFailure.from(new ConnectException(), "account").message().startsWith("Нет связи с сервером."));
    assertTrue(RefreshFailure.from(new IOException("CLOCK_ROLLBACK"), "snapshot").message().startsWith("Дата или время телефона"));
    // forAction returns the given fallback text for a bare IOException.
    assertEquals("fallback", RefreshFailure.forAction(context, new IOException(), "fallback"));
  }
}
