/*
 * Drives the app's sign-in screens in code: registration with two legal consents, e-mail code
 * verification, login and a two-step password reset. Every screen starts with base(), which
 * rebuilds the window and replaces the content and message fields that the input, button and error
 * helpers then write into. Network calls go through run(), which allows one request at a time on a
 * single background thread and hands the result back on the UI thread. A successful login stores
 * the session, and any pending device transfer, in the session store, then opens MainActivity and
 * closes this activity. Legal document texts are read once from an app asset and shown in a
 * dialog.
 */
package com.syrebex.preview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrebex.preview.mobile.access.RefreshFailure;
import com.syrebex.preview.mobile.auth.AuthFlowStateMachine;
import com.syrebex.preview.mobile.compat.Streams;
import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthActivity extends Activity {
    private static final int DARK = Color.rgb(34, 52, 66);
    private static final int BLUE = Color.rgb(95, 143, 198);
    private static final int LINK = Color.rgb(38, 111, 154);
    private static final int MUTED = Color.rgb(103, 116, 127);
    private static final int BORDER = Color.rgb(188, 207, 220);
    /**
     * One worker thread, so requests run in order; run()'s busy flag also keeps at most one
     * request pending at a time, and onDestroy shuts the thread down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Tracks which auth screen is active and builds the legal-acceptance payload from the document
     * ids that loadDocuments hands it.
     */
    private final AuthFlowStateMachine flow = new AuthFlowStateMachine();
    /**
     * Legal documents from the asset, keyed by their code field; filled on the UI thread in
     * loadDocuments and read by id() and showDocuments.
     */
    private final Map<String, JSONObject> documents = new HashMap<>();
    private MobileV5ApiClient api;
    private AndroidKeystoreSessionStore sessions;
    /**
     * Obtained from the session store before anything else; if that fails, the activity shows only
     * a fatal message and never creates api.
     */
    private String installationId;
    /**
     * Carried between screens so each form can prefill the address; each screen-switch link copies
     * the trimmed field text here first.
     */
    private String email = "";
    // Kept after registration so the user can be logged in right after e-mail verification.
    private volatile String registrationPassword;
    /**
     * Set on the worker thread once verifyEmail succeeds, so a repeated tap after a failed login
     * skips the code check and retries only the login.
     */
    private volatile boolean registrationEmailVerified;
    /**
     * True from the start of run() until its result is posted back; the render methods that check
     * it refuse to switch screens while a request is in flight.
     */
    private volatile boolean busy;
    /**
     * Both this and message are replaced on each base() call; helpers append to whichever card is
     * current, so text set on message must come after the render call that rebuilds it.
     */
    private LinearLayout content;
    private TextView message;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        sessions = new AndroidKeystoreSessionStore(this);
        try { installationId = sessions.installationId(); }
        catch (Exception error) { showFatal("Не удалось подготовить защищённый идентификатор установки"); return; }
        String endpoint = "https://auth.service.example";
        if (endpoint.isBlank()) { showFatal("Авторизация пока не настроена"); return; }
        api = new MobileV5ApiClient(URI.create(endpoint), sessions);
        // Optional extras: email prefills the form, and a screen value of login opens the login
        // form; any other value, or none, opens registration.
        email = getIntent().getStringExtra("email");
        if (email == null) email = "";
        String screen = getIntent().getStringExtra("screen");
        if ("login".equals(screen)) renderLogin(); else renderRegister();
        // Runs after the first screen is drawn, so a failure here replaces that screen with the
        // fatal message.
        loadDocuments();
    }

    /**
     * Rebuilds the whole window: a tinted frame, a scroll view with margins, and a white rounded
     * card holding icon, brand, title and an empty error line. It must run before input(),
     * primary() and the other helpers, which add views to the new content.
     */
    private void base(String title) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(238, 243, 247));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(30));
        GradientDrawable card = rounded(Color.WHITE, 20, BORDER, 1); content.setBackground(card);
        ImageView icon = new ImageView(this); icon.setImageResource(R.drawable.konspekt_test_icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        content.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(90)));
        TextView brand = text("КОНСПЕКТ ПРО", 28, true); brand.setGravity(Gravity.CENTER); brand.setTextColor(Color.rgb(24,48,70));
        content.addView(brand);
        TextView heading = text(title, 24, true); heading.setTextColor(DARK); heading.setPadding(0, dp(18), 0, dp(12));
        content.addView(heading);
        // Reserves one line even when empty so the form does not jump when an error appears; the
        // colour starts red, and error() resets it because success messages may set green.
        message = text("", 14, false); message.setTextColor(Color.rgb(174, 45, 45)); message.setMinHeight(dp(18));
        content.addView(message);
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollParams.setMargins(dp(14), dp(18), dp(14), dp(18));
        root.addView(scroll, scrollParams);
        setContentView(root);
    }

    /**
     * A stroke is added only when strokeDp is positive; primary() passes 0, so its button has a
     * plain fill.
     */
    private GradientDrawable rounded(int color, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) shape.setStroke(dp(strokeDp), strokeColor); return shape;
    }

    private TextView text(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sizeSp); view.setTextColor(DARK);
        view.setPadding(0, dp(4), 0, dp(8)); if (bold) view.setTypeface(null, Typeface.BOLD); return view;
    }

    /**
     * Adds a bold label and a 56dp single-line field to the current card and returns the field;
     * the email flag selects the e-mail keyboard variation.
     */
    private EditText input(String label, String hint, boolean email) {
        TextView labelView = text(label, 16, true); labelView.setPadding(0, dp(9), 0, dp(6)); content.addView(labelView);
        EditText edit = new EditText(this); edit.setHint(hint); edit.setSingleLine(true); edit.setTextSize(17);
        edit.setTextColor(DARK); edit.setHintTextColor(Color.rgb(151,162,170)); edit.setPadding(dp(15), 0, dp(15), 0);
        edit.setBackground(rounded(Color.rgb(252,254,255), 13, BORDER, 1));
        edit.setInputType(email ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_TEXT);
        content.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56))); return edit;
    }

    private EditText passwordInput(String label, boolean forNewPassword) {
        TextView labelView = text(label, 16, true); labelView.setPadding(0, dp(9), 0, dp(6)); content.addView(labelView);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        EditText edit = new EditText(this); edit.setSingleLine(true); edit.setTextSize(17); edit.setTextColor(DARK);
        edit.setPadding(dp(15), 0, dp(15), 0); edit.setBackground(rounded(Color.rgb(252,254,255), 13, BORDER, 1));
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        if (forNewPassword) {
            // Caps typing at 20 characters, matching the upper bound in validateNewPassword; login
            // fields are left uncapped.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            // Autofill hints need API 26 (O) or later, so older devices skip them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) edit.setAutofillHints(new String[]{"newPassword"});
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) edit.setAutofillHints(new String[]{View.AUTOFILL_HINT_PASSWORD});
        ImageButton reveal = new ImageButton(this); reveal.setImageResource(R.drawable.ic_password_eye);
        reveal.setScaleType(ImageView.ScaleType.CENTER); reveal.setPadding(dp(13), dp(13), dp(13), dp(13));
        reveal.setBackground(rounded(Color.WHITE, 13, BLUE, 1)); reveal.setContentDescription("Показать пароль");
        // Toggles between masked and plain password text.
        reveal.setOnClickListener(ignored -> {
            // A non-null transformation means the text is masked; clearing it shows plain text,
            // and restoring the password transformation masks it again.
            boolean hidden = edit.getTransformationMethod() != null;
            edit.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            // Moves the cursor back to the end after the swap, and updates the icon and
            // accessibility label to match the new state.
            edit.setSelection(edit.length()); reveal.setImageResource(hidden ? R.drawable.ic_password_eye_off : R.drawable.ic_password_eye);
            reveal.setContentDescription(hidden ? "Скрыть пароль" : "Показать пароль");
        });
        // The field takes the remaining width by weight 1; the 58dp square reveal button sits 10dp
        // to its right.
        row.addView(edit, new LinearLayout.LayoutParams(0, dp(58), 1));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(58), dp(58)); iconParams.setMarginStart(dp(10));
        row.addView(reveal, iconParams); content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
        TextView hint = text(forNewPassword ? "От 8 до 20 символов. Можно использовать буквы, цифры, пробелы и специальные символы." : "Введите пароль, указанный при регистрации.", 13, false);
        hint.setTextColor(MUTED); hint.setPadding(0, dp(7), 0, dp(4)); content.addView(hint);
        return edit;
    }

    private Button primary(String title) {
        Button button = new Button(this); button.setText(title); button.setTextSize(16); button.setTextColor(Color.WHITE);
        button.setTypeface(null, Typeface.BOLD); button.setAllCaps(false); button.setBackground(rounded(BLUE, 13, BLUE, 0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)); params.setMargins(0, dp(13), 0, 0);
        content.addView(button, params); return button;
    }

    private Button linkButton(String title) {
        Button button = new Button(this); button.setText(title); button.setTextSize(15); button.setTextColor(LINK);
        button.setAllCaps(false); button.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)); params.setMargins(0, dp(3), 0, 0);
        content.addView(button, params); return button;
    }

    /**
     * Adds a checkbox beside a label in which only linkText is clickable and opens showDocuments
     * for the given codes; the checkbox is returned so the caller can read its state. With prefix
     * "Принимаю " (9 chars), the span covers indexes 9 to 9 plus the link length.
     */
    private CheckBox legalRow(String prefix, String linkText, String... codes) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); rowParams.setMargins(0, dp(10), 0, 0);
        CheckBox box = new CheckBox(this); box.setButtonTintList(ColorStateList.valueOf(BLUE));
        row.addView(box, new LinearLayout.LayoutParams(dp(38), dp(44)));
        TextView label = text(prefix + linkText, 15, false); label.setLineSpacing(0, 1.16f);
        SpannableString full = new SpannableString(prefix + linkText);
        full.setSpan(new ClickableSpan() { @Override public void onClick(View widget) { showDocuments(codes); } },
                prefix.length(), prefix.length() + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps; the transparent
        // highlight hides the selection flash.
        label.setText(full); label.setMovementMethod(LinkMovementMethod.getInstance());
        label.setLinkTextColor(LINK); label.setHighlightColor(Color.TRANSPARENT);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); content.addView(row, rowParams); return box;
    }

    private void renderRegister() {
        if (busy) return;
        // Resets any half-finished registration so an earlier password or verified flag never
        // carries into a new sign-up.
        registrationPassword = null;
        registrationEmailVerified = false;
        flow.showRegister();
        base("Регистрация"); EditText emailInput = input("E-mail", "name@example.com", true);
        EditText passwordInput = passwordInput("Пароль", true);
        emailInput.setText(email);
        CheckBox agreement = legalRow("Принимаю ", "Пользовательское соглашение и публичную оферту.", "user_agreement_offer");
        CheckBox privacy = legalRow("Даю согласие на обработку персональных данных и принимаю ", "Политику конфиденциальности.", "privacy_policy", "personal_data_consent");
        primary("Зарегистрироваться").setOnClickListener(v -> {
            try {
                // Throws IllegalArgumentException for lengths outside 8 to 20; the catch below
                // shows messageFor's text, and no request is sent.
                validateNewPassword(passwordInput.getText().toString());
                // flow.registration builds the legal-acceptance JSON from the e-mail, the password
                // and both checkbox states; any exception it throws is shown through the same
                // catch.
                JSONObject legal = new JSONObject(flow.registration(emailInput.getText().toString(), passwordInput.getText().toString(), agreement.isChecked(), privacy.isChecked()));
                // The e-mail is trimmed, but the password is sent exactly as typed.
                email=emailInput.getText().toString().trim(); JSONObject body=new JSONObject().put("email",email).put("password",passwordInput.getText().toString()).put("legalAcceptances",legal);
                run(() -> api.register(body.toString()), response -> {
                    // The password is kept only after the server accepts the registration, so
                    // renderVerify can log in without asking for it again.
                    registrationPassword = body.optString("password");
                    passwordInput.setText("");
                    flow.registered();
                    renderVerify();
                });
            } catch (Exception error) { error(messageFor(error)); }
        });
        linkButton("Уже зарегистрированы? Войти").setOnClickListener(v -> { email=emailInput.getText().toString().trim(); renderLogin(); });
    }

    /**
     * Shows the code form for email. Its main button verifies the code and then logs in, both
     * within one background task; when no registration password is held, the task returns an empty
     * string and the user is sent to the login form instead.
     */
    private void renderVerify() {
        base("Подтверждение e-mail"); TextView hint = text("Подтвердите адрес "+email+". Введите код из письма или нажмите «Получить новый код». Если письма нет, проверьте «Спам».", 15, false);
        hint.setTextColor(MUTED); content.addView(hint);
        EditText code = input("Шестизначный код", "000000", false); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // The six-digit check is skipped once the address is verified, so an empty field still
        // allows retrying the login step.
        primary("Подтвердить и войти").setOnClickListener(v -> { String value=code.getText().toString(); if (!registrationEmailVerified && !value.matches("\\d{6}")) { error("Введите шестизначный код"); return; } run(() -> {
            if (!registrationEmailVerified) { api.verifyEmail(new JSONObject().put("email",email).put("code",value).toString()); registrationEmailVerified = true; }
            // An empty result means verification succeeded but there is no password to log in
            // with; the UI callback checks for it.
            if (registrationPassword == null) return "";
            return api.login(new JSONObject().put("email",email).put("password",registrationPassword).put("installationId",installationId).put("deviceName",deviceName()).toString()); }, result -> {
                code.setText("");
                // renderLogin must come first because base() replaces message; setting the text
                // earlier would write to the discarded screen.
                if (result.isEmpty()) { renderLogin(); message.setText("Почта подтверждена. Войдите с паролем, указанным при регистрации."); }
                else completeLogin(result);
            }); });
        linkButton("Получить новый код").setOnClickListener(v -> {
            // After verification there is nothing to resend, so the button only explains how to
            // retry the login.
            if (registrationEmailVerified) { message.setText("Почта уже подтверждена. Нажмите «Подтвердить и войти», чтобы повторить вход."); return; }
            run(() -> api.resendEmailCode(new JSONObject().put("email",email).toString()), ignored -> message.setText("Новый код отправлен. Если письма нет, проверьте «Спам»."));
        });
        linkButton("Вернуться ко входу").setOnClickListener(v -> renderLogin());
    }

    /**
     * Parses the login response; user and session objects carrying token, id, applicationId and
     * deviceId are required, and any missing key or store failure lands in the catch, leaving the
     * user on this screen.
     */
    private void completeLogin(String loginResponse) {
        try {
            JSONObject body=new JSONObject(loginResponse), user=body.getJSONObject("user"), session=body.getJSONObject("session");
            // A missing generation defaults to 1.
            long generation=session.optLong("deviceBindingGeneration",1L);
            sessions.saveSession(session.getString("token"),user.getString("id"),user.getString("applicationId"),session.getString("deviceId"),generation,System.currentTimeMillis());
            // A transfer-required status also stores the transfer token and both device
            // descriptions; any other status clears a previously stored transfer so a stale one
            // does not linger.
            if ("device_transfer_required".equals(body.optString("status"))) sessions.savePendingTransfer(new JSONObject().put("email",email).put("transferToken",body.getString("transferToken")).put("expiresAt",body.optString("expiresAt")).put("createdAt",System.currentTimeMillis()).put("activeDevice",body.getJSONObject("activeDevice")).put("currentDevice",body.getJSONObject("currentDevice")).toString());
            else sessions.clearPendingTransfer();
            registrationPassword=null;
            // finish() removes this activity, so Back from MainActivity does not return to the
            // auth forms.
            flow.loggedIn(); startActivity(new Intent(this, MainActivity.class)); finish();
        } catch (Exception error) { error("Не удалось безопасно сохранить сессию. Повторите вход."); }
    }

    private void renderLogin() {
        if (busy) return;
        // Clears registration state before building the login form, as renderRegister does.
        registrationPassword = null;
        registrationEmailVerified = false;
        flow.showLogin(); base("Вход"); EditText emailInput=input("E-mail","name@example.com",true); EditText passwordInput=passwordInput("Пароль",false); emailInput.setText(email);
        // On success this performs the same session storage as completeLogin, written inline, and
        // clears the password field.
        primary("Войти").setOnClickListener(v -> { email=emailInput.getText().toString().trim(); JSONObject body=new JSONObject(); try { body.put("email",email).put("password",passwordInput.getText().toString()).put("installationId",installationId).put("deviceName",deviceName()); } catch (Exception ignored) {} run(() -> api.login(body.toString()), result -> {
            try { JSONObject response=new JSONObject(result), user=response.getJSONObject("user"), session=response.getJSONObject("session"); long generation=session.optLong("deviceBindingGeneration",1L); sessions.saveSession(session.getString("token"), user.getString("id"), user.getString("applicationId"), session.getString("deviceId"), generation, System.currentTimeMillis()); if ("device_transfer_required".equals(response.optString("status"))) sessions.savePendingTransfer(new JSONObject().put("email",email).put("transferToken",response.getString("transferToken")).put("expiresAt",response.optString("expiresAt")).put("createdAt",System.currentTimeMillis()).put("activeDevice",response.getJSONObject("activeDevice")).put("currentDevice",response.getJSONObject("currentDevice")).toString()); else sessions.clearPendingTransfer(); passwordInput.setText(""); flow.loggedIn(); startActivity(new Intent(this, MainActivity.class)); finish(); } catch (Exception error) { error("Не удалось безопасно сохранить сессию"); }
        }, error -> {
            // Matched exactly on the error message: a login with an unverified address moves to
            // the verification screen and keeps the typed password, so verification can finish the
            // login.
            if ("EMAIL_NOT_VERIFIED".equals(error.getMessage())) {
                registrationPassword = body.optString("password");
                passwordInput.setText("");
                registrationEmailVerified = false;
                flow.registered();
                renderVerify();
                // Set after renderVerify because base() replaces message.
                message.setText("Регистрация не завершена. Подтвердите почту, чтобы войти.");
            } else error(messageFor(error));
        }); });
        // Password reset starts from the e-mail currently typed here.
        linkButton("Забыли пароль?").setOnClickListener(v -> { email=emailInput.getText().toString().trim(); passwordInput.setText(""); renderPasswordResetRequest(); });
        linkButton("Создать аккаунт").setOnClickListener(v -> { email=emailInput.getText().toString().trim(); renderRegister(); });
    }

    /**
     * Sends the reset request for the trimmed e-mail and moves to the confirm screen on any
     * successful response; email keeps the address that the confirm step will send.
     */
    private void renderPasswordResetRequest() {
        if (busy) return;
        base("Восстановление пароля");
        EditText emailInput = input("E-mail", "name@example.com", true);
        emailInput.setText(email);
        TextView hint = text("Если аккаунт существует, мы отправим на его адрес шестизначный код.", 14, false);
        hint.setTextColor(MUTED);
        content.addView(hint);
        primary("Получить код").setOnClickListener(v -> {
            email = emailInput.getText().toString().trim();
            JSONObject body = new JSONObject();
            try { body.put("email", email); } catch (Exception ignored) {}
            run(() -> api.requestPasswordReset(body.toString()), ignored -> renderPasswordResetConfirm());
        });
        linkButton("Вернуться ко входу").setOnClickListener(v -> renderLogin());
    }

    /**
     * Validates locally in a fixed order (code format, new password length, then equality) and
     * stops at the first failure; only then is the confirmation sent with the stored email.
     */
    private void renderPasswordResetConfirm() {
        base("Новый пароль");
        TextView hint = text("Код действует 15 минут. Если письма нет, проверьте «Спам». После изменения войдите с новым паролем.", 14, false);
        hint.setTextColor(MUTED);
        content.addView(hint);
        EditText code = input("Шестизначный код", "000000", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        EditText newPassword = passwordInput("Новый пароль", true);
        EditText repeatPassword = passwordInput("Повторите новый пароль", true);
        primary("Изменить пароль").setOnClickListener(v -> {
            String value = code.getText().toString();
            String firstPassword = newPassword.getText().toString();
            String secondPassword = repeatPassword.getText().toString();
            if (!value.matches("\\d{6}")) { error("Введите шестизначный код"); return; }
            try { validateNewPassword(firstPassword); } catch (Exception rejected) { error(messageFor(rejected)); return; }
            if (!firstPassword.equals(secondPassword)) { error("Новые пароли не совпадают"); return; }
            JSONObject body = new JSONObject();
            try { body.put("email", email).put("code", value).put("newPassword", firstPassword); } catch (Exception ignored) {}
            run(() -> api.confirmPasswordReset(body.toString()), ignored -> {
                code.setText("");
                newPassword.setText("");
                repeatPassword.setText("");
                renderLogin();
                // Green is applied after renderLogin, because base() builds a fresh message that
                // starts red.
                message.setTextColor(Color.rgb(32, 116, 72));
                message.setText("Пароль изменён. Войдите с новым паролем.");
            });
        });
        linkButton("Отправить код повторно").setOnClickListener(v -> {
            JSONObject body = new JSONObject();
            try { body.put("email", email); } catch (Exception ignored) {}
            // The resend uses the address from the request step, since this screen has no e-mail
            // field.
            run(() -> api.requestPasswordReset(body.toString()), ignored -> message.setText("Новый код отправлен"));
        });
        linkButton("Вернуться ко входу").setOnClickListener(v -> renderLogin());
    }

    /**
     * Reads the bundled documents asset, expecting a versions array whose entries carry code and
     * id, and passes the three required document ids to flow. A missing asset, malformed JSON or a
     * missing required code ends in showFatal.
     */
    private void loadDocuments() {
        try (InputStream input = getAssets().open("registration-documents.json")) {
            JSONArray versions = new JSONObject(new String(Streams.readFully(input), StandardCharsets.UTF_8)).getJSONArray("versions");
            for (int index = 0; index < versions.length(); index++) {
                JSONObject item = versions.getJSONObject(index); documents.put(item.getString("code"), item);
            }
            flow.legalVersions(new AuthFlowStateMachine.LegalVersions(id("user_agreement_offer"), id("privacy_policy"), id("personal_data_consent")));
        } catch (Exception error) { showFatal("Не удалось открыть документы приложения. Установите актуальную версию."); }
    }

    /**
     * Throws NullPointerException when code is not in documents, and JSONException when the entry
     * lacks id; loadDocuments catches both.
     */
    private String id(String code) throws Exception { return documents.get(code).getString("id"); }

    /**
     * Builds one HTML page with a heading and body for each known code; codes absent from
     * documents are skipped silently. The body comes from htmlContent, else html, else
     * contentHtml, else empty.
     */
    private void showDocuments(String... codes) {
        if (documents.isEmpty()) { error("Документы ещё загружаются"); return; }
        StringBuilder html = new StringBuilder("<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>body{font:16px/1.55 Arial,sans-serif;color:#263845;padding:8px}h2{font-size:22px}table{max-width:100%}</style></head><body>");
        for (String code:codes){ JSONObject item=documents.get(code); if(item!=null){html.append("<h2>").append(item.optString("title")).append("</h2>").append(item.optString("htmlContent", item.optString("html", item.optString("contentHtml"))));}}
        html.append("</body></html>");
        Dialog dialog = new Dialog(this);
        LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(dp(20),dp(18),dp(20),dp(18)); sheet.setBackground(rounded(Color.WHITE,22,Color.WHITE,0));
        TextView title = text("Документы", 21, true); sheet.addView(title);
        WebView documentView = new WebView(this); documentView.setBackgroundColor(Color.WHITE); documentView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
        sheet.addView(documentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button close = new Button(this); close.setText("Назад к регистрации"); close.setTextColor(Color.WHITE); close.setAllCaps(false); close.setTypeface(null,Typeface.BOLD); close.setBackground(rounded(BLUE,12,BLUE,0));
        LinearLayout.LayoutParams closeParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(50)); closeParams.setMargins(0,dp(12),0,0); sheet.addView(close,closeParams);
        dialog.setContentView(sheet);
        Window window=dialog.getWindow();
        // The transparent window background lets the sheet's rounded corners show, and a dim
        // amount of 0.48 darkens the form behind.
        if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);WindowManager.LayoutParams attrs=window.getAttributes();attrs.dimAmount=.48f;window.setAttributes(attrs);}
        close.setOnClickListener(c->dialog.dismiss());
        dialog.show();
        // The size is set after show(); on a 1080x2400 pixel screen the sheet becomes 993x2064.
        // Blur behind needs API 31 (S) or later.
        if(window!=null){window.setLayout((int)(getResources().getDisplayMetrics().widthPixels*.92),(int)(getResources().getDisplayMetrics().heightPixels*.86));if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);window.getAttributes().setBlurBehindRadius(dp(18));}}
    }

    /**
     * Accepts 8 to 20 characters inclusive; null, 7 or 21 characters throw with code
     * INVALID_PASSWORD, which messageFor maps to the length message.
     */
    private void validateNewPassword(String password) {
        if (password == null || password.length() < 8 || password.length() > 20) throw new IllegalArgumentException("INVALID_PASSWORD");
    }

    /**
     * Work runs on the network thread and may throw; Done and Failed run on the UI thread.
     */
    private interface Work { String run() throws Exception; }
    private interface Done { void accept(String response); }
    private interface Failed { void accept(Exception error); }

    /**
     * Default failure handling shows messageFor's text in the error line.
     */
    private void run(Work work, Done done) { run(work, done, error -> error(messageFor(error))); }
    /**
     * Drops the call when a request is already running; otherwise it clears the error line and
     * runs work on the network thread.
     */
    private void run(Work work, Done done, Failed failed) {
        if (busy) return; busy = true; message.setText("");
        network.execute(() -> {
            // busy is cleared before the callback runs, because callbacks such as renderLogin
            // check busy and would otherwise return without switching screens. Callbacks are
            // skipped once the activity is finishing or destroyed.
            try { String response = work.run(); runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) done.accept(response); }); }
            catch (Exception error) { runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) failed.accept(error); }); }
        });
    }

    /**
     * Plain IOExceptions (transport failures) get RefreshFailure's text; API errors and other
     * exceptions are matched on their message code. ACCOUNT_EXISTS must match exactly and the rest
     * by substring; a null message becomes "null" and falls through to
     * AuthFlowStateMachine.verificationMessage.
     */
    private String messageFor(Exception error) {
        if (error instanceof IOException && !(error instanceof MobileV5ApiClient.ApiException)) return RefreshFailure.forAction(this, error, "Не удалось выполнить вход. Повторите попытку.");
        String code = String.valueOf(error.getMessage());
        if (code.equals("ACCOUNT_EXISTS")) return "Этот e-mail уже зарегистрирован. Войдите или восстановите пароль.";
        if (code.contains("INVALID_CREDENTIALS")) return "Неверный e-mail или пароль";
        if (code.contains("INVALID_PASSWORD")) return "Пароль должен содержать от 8 до 20 символов";
        if (code.contains("TWO_LEGAL_ACCEPTANCES_REQUIRED")) return "Для регистрации примите оба обязательных документа";
        if (code.contains("EMAIL_NOT_VERIFIED")) return "Подтвердите e-mail шестизначным кодом";
        if (code.contains("RATE_LIMITED")) return "Слишком много запросов. Повторите через минуту";
        return AuthFlowStateMachine.verificationMessage(code);
    }
    /**
     * message is null until the first base() call.
     */
    private void error(String text) { if (message != null) { message.setTextColor(Color.rgb(174, 45, 45)); message.setText(text); } }
    /**
     * Avoids repeating the maker when the model name already starts with it, ignoring case: maker
     * "Maker" with model "Maker M1" gives "Maker M1", and with model "M1" it also gives "Maker
     * M1".
     */
    private String deviceName() {
        String manufacturer=String.valueOf(Build.MANUFACTURER).trim(); String model=String.valueOf(Build.MODEL).trim();
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) return model;
        return (manufacturer + " " + model).trim();
    }
    /**
     * Rounds half up: at density 2.75, 13dp is 35.75, plus 0.5, truncated to 36 pixels.
     */
    private int dp(int value) { return (int)(value*getResources().getDisplayMetrics().density+.5f); }
    /**
     * Replaces the entire window content with one bold message, leaving no form to use.
     */
    private void showFatal(String value) { TextView view=text(value,18,true); view.setPadding(dp(24),dp(40),dp(24),dp(24)); setContentView(view); }
    @Override protected void onDestroy() {
        // Drops the held password; shutdownNow interrupts a running request, and run's callbacks
        // already skip a destroyed activity.
        registrationPassword = null;
        network.shutdownNow(); super.onDestroy();
    }
}
