package com.syrebex.preview;

import static com.syrebex.preview.stubs.Screens.await;
import static com.syrebex.preview.stubs.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
  /**
   * PACKET is passed to startBinding unchanged in every test that reaches a bank outcome, unlike
   * "short", which the activity refuses; CONSENT is the consent version the prepare reply must
   * carry.
   */
  private static final String PACKET = "c3RhbmQtaW4tY2FyZC1jcnlwdG9ncmFtLXBhY2tldA==", CONSENT = "card-token-consent-1";
  private ActivityController<PaymentActivity> controller;
  private WebView web;
  private PaymentActivity.Bridge bridge;

  /**
   * The default bank answer is a decline at 49900. A signed-in account is needed because without a
   * stored session PaymentActivity finishes during setup, as the end of
   * aBadPacketIsRefusedAndNoSessionClosesTheScreen shows.
   */
  @Before public void signedIn() throws Exception {
    StandIns.install();
    billing(49900, "decline");
    Context context = RuntimeEnvironment.getApplication();
    Accounts.signIn(context, Accounts.register(context, true), null);
  }

  private static void billing(int price, String outcome) throws Exception {
    StandIns.call("POST", "/stub/billing", new JSONObject().put("priceKopecks", price).put("outcome", outcome).toString());
  }

  /** Shows the bundled page as the WebView would: it starts loading and calls prepare. */
  private void show(ActivityController<PaymentActivity> built) {
    controller = built;
    web = views(controller.get(), WebView.class).get(0);
    bridge = (PaymentActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidPayment");
    // Robolectric's WebView runs no page, so the test fires page start itself with the URL the
    // activity loaded, then calls prepare as the page script would.
    shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
    bridge.prepare();
  }

  private JSONObject open(ActivityController<PaymentActivity> built) throws Exception {
    show(built);
    return next("paymentPrepared");
  }

  private JSONObject next(String callback) throws Exception {
    // The activity's reply is one script of the form window.paymentOperation?.({...}); cutting off
    // this prefix and the final ")" leaves the JSON object.
    String prefix = "window." + callback + "?.(";
    // Also waiting for busy to turn false means the activity has finished the operation before the
    // test calls the bridge again.
    await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix)
        && !ReflectionHelpers.<Boolean>getField(controller.get(), "busy"));
    String script = shadowOf(web).getLastEvaluatedJavascript();
    // Cleared so that the following next cannot match this same reply, as when bind is called
    // twice in a row and both answers are paymentOperation.
    ReflectionHelpers.setField(shadowOf(web), "lastEvaluatedJavascript", null);
    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
  }

  private JSONObject bind() throws Exception {
    bridge.startBinding(PACKET, CONSENT);
    return next("paymentOperation");
  }

  private void paid() {
    assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
  }

  @Test public void prepareCarriesTheConfigAndTheAccess() throws Exception {
    JSONObject prepared = open(Robolectric.buildActivity(PaymentActivity.class).setup());
    assertEquals(CONSENT, prepared.getJSONObject("payment").getString("cardTokenConsentVersion"));
    assertEquals(49900, prepared.getJSONObject("access").getJSONObject("price").getLong("amountKopecks"));
    assertEquals(2, prepared.getJSONArray("legalDocuments").length());
  }

  @Test public void theBankDeclinesAndTheAttemptIsReset() throws Exception {
    open(Robolectric.buildActivity(PaymentActivity.class).setup());
    JSONObject declined = bind();
    assertEquals("auth_rejected", declined.getString("state"));
    assertEquals("Банк отклонил проверку карты. Доступ не изменён", declined.getString("message"));
    // After a decline no checkout id and no pending record are kept, so nothing is left to check
    // when the screen is recreated, unlike the processing case below.
    assertNull(ReflectionHelpers.getField(controller.get(), "checkoutId"));
    assertTrue(controller.get().getSharedPreferences("konspekt_payment_pending", Context.MODE_PRIVATE).getAll().isEmpty());
  }

  @Test public void changedTermsAskForConsentAgainThenTheCardIsBound() throws Exception {
    open(Robolectric.buildActivity(PaymentActivity.class).setup());
    billing(59900, "approve");
    JSONObject changed = bind();
    assertEquals("terms_changed", changed.getString("state"));
    assertEquals(59900, changed.getJSONObject("access").getJSONObject("price").getLong("amountKopecks"));
    assertEquals("success", bind().getString("state"));
    paid();
  }

  @Test public void threeDsResumesFromTheReturnPage() throws Exception {
    open(Robolectric.buildActivity(PaymentActivity.class).setup());
    billing(49900, "3ds");
    // md comes from the threeDs part of the bind reply and is echoed back with the bank's answer
    // in resumeThreeDs.
    String md = bind().getJSONObject("threeDs").getString("md");
    String returnPage = "https://admin.service.example/pwa/payments/3ds-return";
    // The navigation to the bank's return page is played by hand; once it finishes, the activity
    // evaluates a script that calls back into AndroidPayment.resumeThreeDs.
    shadowOf(web).getWebViewClient().onPageStarted(web, returnPage, null);
    shadowOf(web).getWebViewClient().onPageFinished(web, returnPage);
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("AndroidPayment.resumeThreeDs("));
    bridge.resumeThreeDs(new JSONObject().put("md", md).put("paRes", "bank-answer").toString());
    // The activity reloads the bundled page and clears awaiting3ds. The test then plays that
    // page's start and prepare itself, after which the held result arrives as paymentOperation.
    await(() -> "file:///android_asset/payment.html".equals(shadowOf(web).getLastLoadedUrl()) && !ReflectionHelpers.<Boolean>getField(controller.get(), "awaiting3ds"));
    shadowOf(web).getWebViewClient().onPageStarted(web, "file:///android_asset/payment.html", null);
    bridge.prepare();
    assertEquals("success", next("paymentOperation").getString("state"));
    paid();
  }

  @Test public void aPendingBindingIsCheckedAfterTheScreenIsRecreated() throws Exception {
    open(Robolectric.buildActivity(PaymentActivity.class).setup());
    billing(49900, "processing");
    assertEquals("Проверка карты продолжается. Не повторяйте операцию", bind().getString("message"));
    // The processing outcome leaves a pending binding; destroying the screen and building a new
    // one shows that the binding is kept outside the activity instance.
    controller.get().finish();
    controller.destroy();
    show(Robolectric.buildActivity(PaymentActivity.class).setup());
    assertEquals("reconciliation_required", next("paymentOperation").getString("state"));
    bridge.checkStatus();
    assertEquals("success", next("paymentOperation").getString("state"));
    paid();
  }

  @Test public void aBadPacketIsRefusedAndNoSessionClosesTheScreen() throws Exception {
    open(Robolectric.buildActivity(PaymentActivity.class).setup());
    // A malformed packet is refused with the card-details message and leaves the screen open until
    // close finishes it.
    bridge.startBinding("short", CONSENT);
    assertEquals("Проверьте реквизиты карты", next("paymentOperation").getString("message"));
    bridge.close();
    assertTrue(controller.get().isFinishing());

    // Clearing the keystore session store signs the account out, so a fresh PaymentActivity
    // finishes during setup.
    new com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore(controller.get()).clear();
    assertTrue(Robolectric.buildActivity(PaymentActivity.class).setup().get().isFinishing());
  }

  @Test public void termsCompareOnPriceCurrencyAndOfferedTrial() throws Exception {
    JSONObject access = new JSONObject("{\"plan\":{\"trialDays\":7},\"price\":{\"amountKopecks\":49900,\"currency\":\"RUB\"}}");
    JSONObject contract = new JSONObject("{\"trialDays\":7,\"price\":{\"amountKopecks\":49900,\"currency\":\"RUB\"}}");
    assertTrue(sameTerms(access, contract));
    // Differing trial days make the terms differ.
    assertFalse(sameTerms(access, new JSONObject(contract.toString()).put("trialDays", 0)));
    // Both prices being empty still counts as different, so a missing amount never matches.
    assertFalse(sameTerms(new JSONObject(access.toString()).put("price", new JSONObject()), new JSONObject(contract.toString()).put("price", new JSONObject())));
    access.put("trialOffer", new JSONObject("{\"available\":false,\"durationDays\":7}"));
    // A trialOffer with available false gives 0 offered days even though plan.trialDays is 7, so a
    // contract with trialDays 0 now matches.
    assertEquals(0, (int) ReflectionHelpers.callStaticMethod(PaymentActivity.class, "offeredTrialDays", ClassParameter.from(JSONObject.class, access)));
    assertTrue(sameTerms(access, new JSONObject(contract.toString()).put("trialDays", 0)));

    // accessWithContract returns a copy with the contract's trial written into
    // trialOffer.durationDays and plan.trialDays; the input access keeps 7.
    JSONObject updated = PaymentActivity.accessWithContract(access, new JSONObject("{\"trialDays\":0,\"price\":{\"amountKopecks\":1}}"));
    assertEquals("{\"available\":false,\"durationDays\":0}", updated.getJSONObject("trialOffer").toString());
    assertEquals(0, updated.getJSONObject("plan").getInt("trialDays"));
    assertEquals(7, access.getJSONObject("plan").getInt("trialDays"));
  }

  private static boolean sameTerms(JSONObject access, JSONObject contract) {
    return ReflectionHelpers.callStaticMethod(PaymentActivity.class, "sameTerms", ClassParameter.from(JSONObject.class, access), ClassParameter.from(JSONObject.class, contract));
  }

  @Test public void failuresBeforePaymentGetTheirMessage() throws Exception {
    PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
    // Each row is the HTTP status, the error code in the response body and the start of the
    // expected message. X is a code without a row of its own, so those rows check the status
    // alone.
    String[][] cases = {
        { "409", "MANUAL_ACCESS_ACTIVE", "Новая оплата не начата." },
        { "409", "CHECKOUT_LEGAL_VERSIONS_STALE", "Условия подписки обновились." },
        { "401", "X", "Сеанс завершён." },
        { "429", "X", "Слишком много попыток." },
        { "503", "X", "Сервис оплаты временно недоступен." },
        { "400", "X", "Оплата не начата. Проверьте статус" } };
    for (String[] item : cases) {
      String message = ReflectionHelpers.callInstanceMethod(activity, "beforePaymentMessage", ClassParameter.from(Exception.class,
          new MobileV5ApiClient.ApiException(Integer.parseInt(item[0]), "{\"code\":\"" + item[1] + "\"}")));
      assertTrue(message, message.startsWith(item[2]));
    }
    // Anything that is not an ApiException gets the generic message.
    assertEquals("Оплата не начата. Закройте окно и повторите попытку.", ReflectionHelpers.callInstanceMethod(activity, "beforePaymentMessage",
        ClassParameter.from(Exception.class, new IllegalStateException())));
  }
}
