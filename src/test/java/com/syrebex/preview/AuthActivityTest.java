/*
 * Drives AuthActivity under Robolectric through registration, e-mail verification, login, password
 * reset and the legal documents, with StandIns installed before each test. The Screens helpers
 * type into fields, press buttons by label, read the shown text, and wait for conditions, because
 * replies arrive asynchronously. The private methods validateNewPassword and messageFor are called
 * by reflection. AuthFlowStateMachine is tested directly for the order of its registration checks.
 */
package com.syrebex.preview;

import static com.syrebex.preview.stubs.Screens.await;
import static com.syrebex.preview.stubs.Screens.press;
import static com.syrebex.preview.stubs.Screens.show;
import static com.syrebex.preview.stubs.Screens.type;
import static com.syrebex.preview.stubs.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrebex.preview.mobile.auth.AuthFlowStateMachine;
import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;
import com.syrebex.preview.stubs.StandIns;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
  @Before public void standIns() throws Exception { StandIns.install(); }

  private static AuthActivity open(String screen) {
    return Robolectric.buildActivity(AuthActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
        .putExtra("screen", screen)).setup().get();
  }

  private static void register(AuthActivity activity, String email, String password, boolean both) {
    // Fills the visible fields in order with the e-mail and the password.
    type(activity, email, password);
    List<CheckBox> boxes = views(activity, CheckBox.class);
    // The first box is always ticked and the second only when both is true, so false leaves one
    // required document unaccepted.
    boxes.get(0).setChecked(true);
    boxes.get(1).setChecked(both);
    press(activity, "Зарегистрироваться");
  }

  /** Waits for the screen to hand over to MainActivity and checks that the session was stored. */
  private static void signedIn(AuthActivity activity) throws Exception {
    await(activity::isFinishing);
    // The next started activity must be MainActivity, and a session token must now be stored.
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertNotNull(new AndroidKeystoreSessionStore(activity).readSession().token());
  }

  @Test public void registerGoesOnToVerificationAndRefusesBadInput() throws Exception {
    AuthActivity activity = open(null);
    // A seven-character password is refused first, then a missing consent, and only a valid form
    // moves on to verification.
    register(activity, Accounts.email(), "secret1", true);
    assertTrue(show(activity).contains("Пароль должен содержать от 8 до 20 символов"));
    register(activity, Accounts.email(), Accounts.PASSWORD, false);
    assertTrue(show(activity).contains("Для регистрации примите оба обязательных документа"));
    register(activity, Accounts.email(), Accounts.PASSWORD, true);
    await(() -> show(activity).contains("Подтверждение e-mail"));
  }

  @Test public void legalLinkOpensTheBundledDocuments() {
    AuthActivity activity = open(null);
    TextView link = views(activity, TextView.class).stream().filter(v -> v.getText().toString().contains("Политику конфиденциальности")).findFirst().get();
    ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
    Dialog dialog = ShadowDialog.getLatestDialog();
    String html = shadowOf(pageOf(dialog)).getLastLoadDataWithBaseURL().data;
    assertTrue(html.contains("Политика конфиденциальности") && html.contains("Согласие на обработку персональных данных"));
  }

  private static WebView pageOf(Dialog dialog) {
    // The dialog's content view holds one sheet, and the document is the first WebView among its
    // children.
    android.view.ViewGroup sheet = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; i < sheet.getChildCount(); i++) if (sheet.getChildAt(i) instanceof WebView web) return web;
    throw new AssertionError("no document page");
  }

  @Test public void emailCodeConfirmsResendsAndSignsIn() throws Exception {
    AuthActivity activity = open(null);
    String email = Accounts.email();
    register(activity, email, Accounts.PASSWORD, true);
    await(() -> show(activity).contains("Подтверждение e-mail"));
    String first = StandIns.outbox(email);
    // Picks a six-digit code different from the sent one, so the first attempt fails.
    type(activity, first.equals("000000") ? "111111" : "000000");
    press(activity, "Подтвердить и войти");
    await(() -> show(activity).contains("Неверный код"));
    press(activity, "Получить новый код");
    await(() -> show(activity).contains("Новый код отправлен"));
    type(activity, StandIns.outbox(email));
    press(activity, "Подтвердить и войти");
    signedIn(activity);
  }

  @Test public void loginSignsInOrExplainsWhy() throws Exception {
    AuthActivity activity = open("login");
    String email = Accounts.register(activity, true);
    type(activity, email, "wrong-password");
    press(activity, "Войти");
    await(() -> show(activity).contains("Неверный e-mail или пароль"));
    type(activity, email, Accounts.PASSWORD);
    press(activity, "Войти");
    signedIn(activity);
    // A login from this same installation leaves no pending transfer.
    assertEquals(null, new AndroidKeystoreSessionStore(activity).readPendingTransfer());
  }

  @Test public void unverifiedLoginGoesToVerification() throws Exception {
    AuthActivity activity = open("login");
    type(activity, Accounts.register(activity, false), Accounts.PASSWORD);
    press(activity, "Войти");
    await(() -> show(activity).contains("Регистрация не завершена. Подтвердите почту, чтобы войти."));
  }

  @Test public void loginFromASecondInstallationKeepsThePendingTransfer() throws Exception {
    AuthActivity activity = open("login");
    String email = Accounts.register(activity, true);
    // A prior login as first-phone means the activity's login from this installation must store a
    // pending transfer that names first-phone as the active device.
    Accounts.auth(activity).login(new JSONObject().put("email", email).put("password", Accounts.PASSWORD).put("installationId", "first-phone").toString());
    type(activity, email, Accounts.PASSWORD);
    press(activity, "Войти");
    signedIn(activity);
    JSONObject pending = new JSONObject(new AndroidKeystoreSessionStore(activity).readPendingTransfer());
    assertEquals(email, pending.getString("email"));
    assertEquals("first-phone", pending.getJSONObject("activeDevice").getString("deviceId"));
  }

  @Test public void passwordResetChangesThePassword() throws Exception {
    AuthActivity activity = open("login");
    String email = Accounts.register(activity, true);
    // Only the e-mail is typed before asking for a reset code.
    type(activity, email);
    press(activity, "Забыли пароль?");
    press(activity, "Получить код");
    await(() -> show(activity).contains("Новый пароль"));
    press(activity, "Отправить код повторно");
    await(() -> show(activity).contains("Новый код отправлен"));
    type(activity, StandIns.outbox(email), "new-secret", "new-secret");
    press(activity, "Изменить пароль");
    await(() -> show(activity).contains("Пароль изменён. Войдите с новым паролем."));
    type(activity, email, "new-secret");
    press(activity, "Войти");
    signedIn(activity);
  }

  @Test public void newPasswordsAreEightToTwentyCharacters() {
    AuthActivity activity = open(null);
    // The bounds are inclusive: 8 and 20 characters pass, while null, 7 and 21 characters throw
    // IllegalArgumentException.
    for (String accepted : new String[] { "12345678", "12345678901234567890" })
      ReflectionHelpers.callInstanceMethod(activity, "validateNewPassword", ClassParameter.from(String.class, accepted));
    for (String refused : new String[] { null, "1234567", "123456789012345678901" })
      assertThrows(IllegalArgumentException.class, () -> ReflectionHelpers.callInstanceMethod(activity, "validateNewPassword", ClassParameter.from(String.class, refused)));
  }

  @Test public void serverCodesBecomeMessages() {
    AuthActivity activity = open(null);
    String[][] cases = {
        { "ACCOUNT_EXISTS", "Этот e-mail уже зарегистрирован. Войдите или восстановите пароль." },
        { "X_INVALID_CREDENTIALS", "Неверный e-mail или пароль" },
        { "EMAIL_NOT_VERIFIED", "Подтвердите e-mail шестизначным кодом" },
        { "RATE_LIMITED", "Слишком много запросов. Повторите через минуту" },
        { "CODE_EXPIRED", "Срок действия кода истёк" },
        { "SOMETHING_ELSE", "Временная ошибка. Попробуйте ещё раз" } };
    // Each server code arrives as the JSON body of a 400 ApiException; an unknown code gets the
    // generic retry message.
    for (String[] item : cases) assertEquals(item[1], messageFor(activity, new MobileV5ApiClient.ApiException(400, "{\"code\":\"" + item[0] + "\"}")));
    // A plain IOException gets the login-failure message, and a timeout gets a message starting
    // with "Нет ".
    assertEquals("Не удалось выполнить вход. Повторите попытку.", messageFor(activity, new IOException("boom")));
    assertTrue(messageFor(activity, new java.net.SocketTimeoutException()).startsWith("Нет "));
  }

  private static String messageFor(AuthActivity activity, Exception error) {
    return ReflectionHelpers.callInstanceMethod(activity, "messageFor", ClassParameter.from(Exception.class, error));
  }

  @Test public void registrationChecksRunInTheirOrder() {
    AuthFlowStateMachine flow = new AuthFlowStateMachine();
    // Checks run in order: both legal acceptances, then legal versions that are loaded and not
    // blank, then credentials; a version id of " " counts as unavailable.
    assertEquals("TWO_LEGAL_ACCEPTANCES_REQUIRED", assertThrows(IllegalArgumentException.class, () -> flow.registration("", "", true, false)).getMessage());
    assertEquals("LEGAL_VERSIONS_UNAVAILABLE", assertThrows(IllegalArgumentException.class, () -> flow.registration("", "", true, true)).getMessage());
    flow.legalVersions(new AuthFlowStateMachine.LegalVersions("a", " ", "c"));
    assertEquals("LEGAL_VERSIONS_UNAVAILABLE", assertThrows(IllegalArgumentException.class, () -> flow.registration("", "", true, true)).getMessage());
    flow.legalVersions(new AuthFlowStateMachine.LegalVersions("a", "b", "c"));
    assertEquals("CREDENTIALS_REQUIRED", assertThrows(IllegalArgumentException.class, () -> flow.registration("a@b.c", " ", true, true)).getMessage());
    // With valid input, the third legal version id becomes personalDataConsentVersionId.
    assertEquals("c", flow.registration("a@b.c", "secret123", true, true).get("personalDataConsentVersionId"));
  }
}
