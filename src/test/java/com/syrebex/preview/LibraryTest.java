/*
 * Robolectric tests of library code below the screens. They cover the API client, both against the
 * backend reached after StandIns.install and against a GrantServer. They also cover the error
 * codes PublicationStream throws for malformed bundles, strict snapshot decoding, and the record
 * description and hash helpers.
 */
package com.syrebex.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syrebex.preview.mobile.data.JsonSnapshotDecoder;
import com.syrebex.preview.mobile.data.OfflineAccessSnapshot;
import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.mobile.net.PublicationStore;
import com.syrebex.preview.mobile.net.PublicationStream;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;
import com.syrebex.preview.stubs.AndroidKeyStoreStandIn;
import com.syrebex.preview.stubs.StandIns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The client reads the build's API base URL and the keystore session from sign-in. access()
   * carries a price in roubles, and readerGrant is refused with 403 and the code as its message. A
   * null session store and a parent-path document name both throw IllegalArgumentException.
   */
  @Test public void theApiClientGetsAccessAndARefusedReaderGrantFromTheBackend() throws Exception {
    StandIns.install();
    Accounts.signIn(context, Accounts.register(context, true), null);
    MobileV5ApiClient api = new MobileV5ApiClient(URI.create(BuildConfig.MOBILE_V5_API_BASE_URL), new AndroidKeystoreSessionStore(context));
    assertEquals("RUB", new JSONObject(api.access()).getJSONObject("price").getString("currency"));
    MobileV5ApiClient.ApiException refused = assertThrows(MobileV5ApiClient.ApiException.class, api::readerGrant);
    assertEquals(403, refused.status);
    assertEquals("READER_GRANT_REFUSED", refused.getMessage());
    assertThrows(IllegalArgumentException.class, () -> new MobileV5ApiClient(URI.create("http://backend.example"), null));
    assertThrows(IllegalArgumentException.class, () -> api.paymentDocument("../receipts"));
  }

  @Test public void downloadPublicationKeepsOnlyThePublishedFields() throws Exception {
    AndroidKeyStoreStandIn.install();
    // Installing the keystore first lets saveSession store token-1 for device-1, generation 1,
    // before the client is built from the same store.
    new AndroidKeystoreSessionStore(context).saveSession("token-1", "user-1", "app", "device-1", 1, 0);
    try (GrantServer server = new GrantServer()) {
      // The bundle holds an unknown top-level field, a content.notes entry and a size beyond the
      // range of long. The expected file keeps revision, hash and blocks with the size digits
      // unchanged. It lifts catalogs out of content and drops the rest, and 90 comes back as the
      // revision.
      server.bundle = "{\"revision\":90,\"hash\":\"h\",\"blocks\":[{\"id\":\"a\",\"size\":12345678901234567890}],\"secret\":1,"
          + "\"content\":{\"notes\":[1],\"catalogs\":{\"main\":{\"roots\":[\"a\"]}}}}";
      File file = new File(context.getFilesDir(), "published-materials.json");
      MobileV5ApiClient api = new MobileV5ApiClient(server.base(), new AndroidKeystoreSessionStore(context));
      assertEquals(90, api.downloadPublication(file));
      try (var input = PublicationStore.open(file)) {
        assertEquals("{\"revision\":90,\"hash\":\"h\",\"blocks\":[{\"id\":\"a\",\"size\":12345678901234567890}],\"catalogs\":{\"main\":{\"roots\":[\"a\"]}}}",
            new String(input.readAllBytes(), UTF_8));
      }
      // A refusal on the content-bundle path surfaces as an ApiException carrying that status, 404
      // here.
      server.refusals.put("content-bundle", 404);
      assertEquals(404, assertThrows(MobileV5ApiClient.ApiException.class, () -> api.downloadPublication(file)).status);
    }
  }

  @Test public void publicationStreamRefusesMalformedBundles() throws Exception {
    File file = new File(context.getCacheDir(), "bundle.json");
    // Each bundle breaks one rule: a repeated top-level field, a repeated content field, missing
    // content, a negative revision, blocks that are not an array, or a fractional revision. Each
    // maps to the message its IOException must carry.
    Map<String, String> bundles = Map.of(
        "{\"revision\":1,\"revision\":2,\"blocks\":[],\"content\":{\"catalogs\":{}}}", "DUPLICATE_BUNDLE_FIELD",
        "{\"revision\":1,\"blocks\":[],\"content\":{\"catalogs\":{},\"catalogs\":{}}}", "DUPLICATE_CONTENT_FIELD",
        "{\"revision\":1,\"blocks\":[]}", "INCOMPLETE_PUBLICATION",
        "{\"revision\":-1,\"blocks\":[],\"content\":{\"catalogs\":{}}}", "INVALID_PUBLICATION_REVISION",
        "{\"revision\":1,\"blocks\":{},\"content\":{\"catalogs\":{}}}", "INVALID_PUBLICATION_BLOCKS",
        "{\"revision\":1.5,\"blocks\":[],\"content\":{\"catalogs\":{}}}", "INVALID_PUBLICATION");
    // Map.of has no fixed order, but each entry is checked on its own.
    for (Map.Entry<String, String> bundle : bundles.entrySet())
      assertEquals(bundle.getValue(), assertThrows(IOException.class, () -> PublicationStream.write(new ByteArrayInputStream(bundle.getKey().getBytes(UTF_8)), file)).getMessage());
  }

  @Test public void snapshotPayloadsDecodeStrictly() throws Exception {
    JSONObject payload = GrantServer.payload(86, false);
    // rootAccess now lists intro twice, first free and then paid, and the decoded map keeps the
    // later entry.
    payload.getJSONArray("rootAccess").put(new JSONObject().put("blockId", "intro").put("mode", "paid"));
    OfflineAccessSnapshot snapshot = new JsonSnapshotDecoder().decode(payload.toString().getBytes(UTF_8));
    assertEquals(Map.of("intro", "paid", "course", "paid"), snapshot.rootAccess());
    // JSON null for paidAccessUntil decodes to Java null.
    assertNull(snapshot.paidAccessUntil());
    assertEquals(1, snapshot.deviceBindingGeneration());
    // Decoding without snapshotId throws, so the field is required.
    payload.remove("snapshotId");
    assertThrows(JSONException.class, () -> new JsonSnapshotDecoder().decode(payload.toString().getBytes(UTF_8)));
  }

  @Test public void recordHelpersDescribeAndHash() {
    // Names in the ";"-separated string pair with values by position, giving Owner[a=1, b=2]; an
    // empty name list gives Owner[], and fewer values than names throws.
    assertEquals("Owner[a=1, b=2]", ObjectMethodsSupport.describeRecord(new Object[] { 1, 2 }, Owner.class, "a;b"));
    assertEquals("Owner[]", ObjectMethodsSupport.describeRecord(new Object[0], Owner.class, ""));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ObjectMethodsSupport.describeRecord(new Object[] { 1 }, Owner.class, "a;b"));
    // The hash repeats for equal inputs and changes with the class; a null value array gives just
    // the class's hashCode.
    assertEquals(ObjectMethodsSupport.hashRecord(Owner.class, new Object[] { 1 }), ObjectMethodsSupport.hashRecord(Owner.class, new Object[] { 1 }));
    assertTrue(ObjectMethodsSupport.hashRecord(Owner.class, new Object[] { 1 }) != ObjectMethodsSupport.hashRecord(String.class, new Object[] { 1 }));
    assertEquals(Owner.class.hashCode(), ObjectMethodsSupport.hashRecord(Owner.class, null));
  }

  /**
   * Empty class used only for its simple name and hashCode.
   */
  private static final class Owner {}
}
