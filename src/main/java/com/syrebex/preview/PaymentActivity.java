/*
 * Hosts a card-payment page loaded from app assets in a WebView and exposes a JavaScript bridge
 * through which the page prepares the checkout, submits a card cryptogram, finishes a 3-D Secure
 * challenge, polls status and closes. Each bridge call runs its network work on a named background
 * thread against the API client. Server results pass through handle, which turns them into a JSON
 * payload that send hands to a window callback. The checkout id and two idempotency keys live in
 * instance state and, once a binding is submitted, in private shared preferences, so an
 * interrupted binding is resumed with the same keys rather than repeated. The busy flag keeps
 * bridge operations from overlapping, and awaiting3ds controls back navigation and which URLs may
 * load.
 */
package com.syrebex.preview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrebex.preview.mobile.access.RefreshFailure;
import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentActivity extends Activity {
    /**
     * Card cryptogram packets must be 32 to 8192 characters of the standard or URL-safe base64
     * alphabet; anything else is rejected in startBinding before any network call.
     */
    private static final Pattern CRYPTOGRAM=Pattern.compile("^[A-Za-z0-9+/=_-]{32,8192}$");
    /**
     * Format for the card-token consent version that prepare accepts from the public payment
     * configuration.
     */
    private static final Pattern CONSENT=Pattern.compile("^[A-Za-z0-9._:-]{4,64}$");
    private WebView web; private MobileV5ApiClient api; private JSONObject access,payment;
    private SharedPreferences pendingStore; private String pendingOwner;
    private JSONArray legalIds,legalDocuments; private String checkoutId,checkoutKey,bindingKey,attemptId,transactionId;
    /**
     * busy is set on the bridge thread and cleared in each worker's finally block.
     * returningFromThreeDs is set on the UI thread and consumed by send on a worker.
     * pendingOperation is volatile because send writes it on one worker and prepare reads it on
     * another.
     */
    private boolean busy,awaiting3ds,paymentCompleted,returningFromThreeDs,bindingSubmitted; private volatile JSONObject pendingOperation;
    /**
     * Written on the UI thread in onPageStarted and read from bridge threads by fromOwnPage, hence
     * volatile.
     */
    private volatile String currentUrl;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE blocks screenshots and hides the window in the recent-apps preview while
        // card details are on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.rgb(238,243,247));
        getWindow().setNavigationBarColor(Color.rgb(238,243,247));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        try {
            AndroidKeystoreSessionStore sessions=new AndroidKeystoreSessionStore(this);
            // Without a stored session the activity finishes at once; any exception in this block,
            // including preference access, ends it the same way.
            if(sessions.readSession()==null||"https://admin.service.example".isBlank()) throw new Exception();
            api=new MobileV5ApiClient(URI.create("https://admin.service.example"),sessions);
            pendingStore=getSharedPreferences("konspekt_payment_pending",MODE_PRIVATE);
            // Scoping the pending record to an application-and-user pair keeps one account from
            // resuming another account's binding on the same device.
            pendingOwner=sessions.readSession().applicationId()+":"+sessions.readSession().userId();
        } catch (Exception cannotStart) { finish(); return; }
        // Restores the checkout and 3-D Secure progress after the activity is recreated;
        // bindingSubmitted is not saved here but rebuilt from the pending record below.
        if(state!=null){ checkoutId=state.getString("checkoutId"); attemptId=state.getString("attemptId"); transactionId=state.getString("transactionId");
            checkoutKey=state.getString("checkoutKey"); bindingKey=state.getString("bindingKey"); awaiting3ds=state.getBoolean("awaiting3ds");
            paymentCompleted=state.getBoolean("paymentCompleted"); }
        // A binding submitted before the process died is resumed with its original idempotency keys
        if(!paymentCompleted) try {
            String stored=pendingStore.getString(pendingOwner,null);
            // A stored record overrides the bundle values, and bindingSubmitted makes prepare ask
            // for a status check instead of offering a new payment.
            if(stored!=null){
                JSONObject pending=new JSONObject(stored);
                checkoutId=pending.getString("checkoutId"); checkoutKey=pending.getString("checkoutKey");
                bindingKey=pending.getString("bindingKey"); bindingSubmitted=true;
            }
        } catch (Exception ignored) {}
        // New keys are made only when neither the bundle nor the pending record supplied one, so
        // retries of the same checkout reuse their keys.
        if(checkoutKey==null) checkoutKey="android-card-checkout-"+UUID.randomUUID();
        if(bindingKey==null) bindingKey="android-card-binding-"+UUID.randomUUID();
        web=new WebView(this); WebSettings settings=web.getSettings(); settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false); settings.setDatabaseEnabled(false); settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true); settings.setSaveFormData(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); settings.setTextZoom(100);
        web.setBackgroundColor(Color.rgb(238,243,247));
        web.setWebChromeClient(new WebChromeClient());
        // The bridge appears to page script as window.AndroidPayment; every bridge method first
        // checks fromOwnPage.
        web.addJavascriptInterface(new Bridge(),"AndroidPayment");
        web.setWebViewClient(new WebViewClient(){
            @Override public void onPageStarted(WebView view,String url,Bitmap favicon){
                currentUrl=url;
            }
            @Override public void onPageFinished(WebView view,String url){
                // The script reads the text of the return element and passes it to resumeThreeDs;
                // when the element is missing it passes an empty string, which fails JSON parsing
                // there and is reported as three_ds_error.
                if(isReturn(url)){
                    // Makes the next paymentOperation reload the local page instead of running
                    // script on the return page.
                    returningFromThreeDs=true;
                    view.evaluateJavascript("AndroidPayment.resumeThreeDs(document.getElementById('konspekt-pwa-3ds-return')?.textContent||'')",null);
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                Uri uri=request.getUrl();
                // Returning true cancels the navigation. file URLs always load; any other URL is
                // cancelled unless a 3-D Secure challenge is pending and the scheme is https. For
                // example, an https link when awaiting3ds is false is cancelled.
                return "file".equalsIgnoreCase(uri.getScheme())
                        ? false
                        : (!awaiting3ds||!"https".equalsIgnoreCase(uri.getScheme()));
            }
        });
        setContentView(web); web.loadUrl("file:///android_asset/payment.html");
    }

    /**
     * Saves the same keys that onCreate reads back; busy, access and the prepared configuration
     * are rebuilt by prepare instead.
     */
    @Override protected void onSaveInstanceState(Bundle state){ super.onSaveInstanceState(state); state.putString("checkoutId",checkoutId);
        state.putString("attemptId",attemptId); state.putString("transactionId",transactionId); state.putString("checkoutKey",checkoutKey);
        state.putString("bindingKey",bindingKey); state.putBoolean("awaiting3ds",awaiting3ds); state.putBoolean("paymentCompleted",paymentCompleted); }

    /**
     * commit is synchronous, and this runs before startCardBinding, so a crash during the request
     * still leaves the record. If the write fails it throws before bindingSubmitted is set, so
     * startBinding reports a pre-payment error rather than reconciliation.
     */
    private void persistPending() throws Exception {
        JSONObject pending=new JSONObject().put("checkoutId",checkoutId).put("checkoutKey",checkoutKey).put("bindingKey",bindingKey);
        if(!pendingStore.edit().putString(pendingOwner,pending.toString()).commit()) throw new Exception("PENDING_SAVE_FAILED");
        bindingSubmitted=true;
    }
    private void clearPending(){ pendingStore.edit().remove(pendingOwner).commit(); bindingSubmitted=false; }
    /**
     * After a bank rejection the next startBinding creates a new checkout, because checkoutId is
     * null, under fresh keys, so the server does not treat it as a repeat of the rejected one.
     */
    private void resetRejectedAttempt(){ clearPending(); checkoutId=null; attemptId=null; transactionId=null; awaiting3ds=false;
        checkoutKey=UUID.randomUUID().toString(); bindingKey=UUID.randomUUID().toString(); }
    /**
     * Deep-copies the access object through a string round trip, then adopts the contract's price
     * and trial length. For example, trialDays 7 gives trialOffer {available:true,durationDays:7},
     * and 0 gives available:false. It throws if the contract lacks trialDays or price, or access
     * lacks plan.
     */
    static JSONObject accessWithContract(JSONObject currentAccess,JSONObject contract) throws Exception {
        int trialDays=contract.getInt("trialDays");
        JSONObject updated=new JSONObject(currentAccess.toString()).put("price",contract.getJSONObject("price"));
        updated.getJSONObject("plan").put("trialDays",trialDays);
        return updated.put("trialOffer",new JSONObject().put("available",trialDays>0).put("durationDays",trialDays));
    }
    /**
     * Accepts only https URLs on the service host with exactly the 3-D Secure return path; query
     * and fragment are ignored, and unparsable input gives false.
     */
    private boolean isReturn(String value){ try {
        URI expected=URI.create("https://admin.service.example"), actual=URI.create(value); return "https".equalsIgnoreCase(actual.getScheme())
                && expected.getHost().equalsIgnoreCase(actual.getHost()) && "/pwa/payments/3ds-return".equals(actual.getPath()); } catch(Exception e){ return false; } }
    /**
     * The current page counts as ours when it is an asset URL with no ".." segment or the 3-D
     * Secure return page.
     */
    private boolean fromOwnPage(){ String url=currentUrl;
        return url!=null&&((url.startsWith("file:///android_asset/")&&!url.contains(".."))||isReturn(url)); }

    /**
     * The payload JSON is inlined as a script object literal, and the optional call means a
     * callback the page has not defined is silently skipped.
     */
    private void send(final String callback,final JSONObject payload){
        // After the 3-D Secure return page the local page is reloaded and the result is delivered once it is prepared
        if("paymentOperation".equals(callback)&&returningFromThreeDs){
            // The result waits in pendingOperation until the reloaded page calls prepare, which
            // delivers it after paymentPrepared.
            pendingOperation=payload; returningFromThreeDs=false; runOnUiThread(()->web.loadUrl("file:///android_asset/payment.html")); return;
        }
        runOnUiThread(()->web.evaluateJavascript("window."+callback+"?.("+payload.toString()+")",null));
    }
    /**
     * Builds {ok:false,message}; falls back to an empty object if building it throws.
     */
    private JSONObject fail(String message){ try { return new JSONObject().put("ok",false).put("message",message); } catch(Exception e){ return new JSONObject(); } }
    private JSONObject fail(String message,String state){ try { return fail(message).put("state",state); } catch(Exception e){ return fail(message); } }

    /**
     * Used only while no binding has been submitted. Specific server error codes are checked
     * first, then HTTP status 401, 429 and 500 or above, then a generic message; non-API failures
     * go to RefreshFailure with a default text.
     */
    private String beforePaymentMessage(Exception failure){
        if(failure instanceof MobileV5ApiClient.ApiException api){
            String code=api.getMessage();
            if("TRIAL_ALREADY_ACTIVE".equals(code)||"SUBSCRIPTION_ALREADY_ACTIVE".equals(code)||"MANUAL_ACCESS_ACTIVE".equals(code)) return "Новая оплата не начата. Откройте личный кабинет и проверьте срок доступа. Если срок уже закончился, напишите в поддержку.";
            if("CHECKOUT_LEGAL_VERSIONS_STALE".equals(code)||"CHECKOUT_LEGAL_ACCEPTANCE_REQUIRED".equals(code)) return "Условия подписки обновились. Закройте окно оплаты, откройте его снова и ознакомьтесь с условиями.";
            if(api.status==401) return "Сеанс завершён. Войдите в аккаунт снова. Оплата не начата.";
            if(api.status==429) return "Слишком много попыток. Подождите минуту и попробуйте снова.";
            if(api.status>=500) return "Сервис оплаты временно недоступен. Деньги не списаны. Попробуйте позже.";
            return "Оплата не начата. Проверьте статус подписки в личном кабинете. Если ошибка повторится, напишите в поддержку.";
        }
        return RefreshFailure.forAction(this,failure,"Оплата не начата. Закройте окно и повторите попытку.");
    }


    /**
     * Trial days currently offered: plan.trialDays when there is no trialOffer, durationDays when
     * the offer is available, otherwise 0. For example,
     * {trialOffer:{available:false,durationDays:14}} gives 0.
     */
    private static int offeredTrialDays(JSONObject currentAccess){
        JSONObject trial=currentAccess.optJSONObject("trialOffer");
        return trial==null||trial.optBoolean("available",false)?trial==null?currentAccess.optJSONObject("plan").optInt("trialDays",0):trial.optInt("durationDays",0):0;
    }
    /**
     * The different defaults (-1 against -2) mean a missing amount never counts as a match. For
     * example, 49900 RUB with 7 trial days on both sides matches, while a contract with trialDays
     * 0 does not and leads to terms_changed.
     */
    private static boolean sameTerms(JSONObject currentAccess,JSONObject contract){ JSONObject price=currentAccess.optJSONObject("price"), nextPrice=contract.optJSONObject("price");
        return price!=null&&nextPrice!=null&&price.optLong("amountKopecks",-1)==nextPrice.optLong("amountKopecks",-2)&&price.optString("currency").equals(nextPrice.optString("currency"))&&offeredTrialDays(currentAccess)==contract.optInt("trialDays",-2); }
    /**
     * Runs on worker threads. For "active", checkout flags are checked in the order failed,
     * pending, then success; "active" with none of them falls through to the generic
     * still-checking message.
     */
    private void handle(final JSONObject result) throws Exception {
        if(result==null) throw new Exception();
        String status=result.optString("status");
        if("active".equals(status)){ JSONObject checkout=result.optJSONObject("checkout");
            if(checkout!=null&&checkout.optBoolean("paymentFailed")){
                send("paymentOperation",fail("Результат оплаты требует проверки. Не повторяйте оплату; обратитесь в поддержку, если статус не изменится","reconciliation_required")); return;
            }
            if(checkout!=null&&checkout.optBoolean("paymentPending")){
                send("paymentOperation",fail("Статус оплаты уточняется. Не повторяйте операцию","payment_pending")); return;
            }
            if(checkout!=null&&(checkout.optBoolean("trialStarted")||checkout.optBoolean("paymentSucceeded"))){
                // If refreshing access fails, the previously loaded access is reported instead.
                JSONObject nextAccess=access; try { nextAccess=new JSONObject(api.access()); access=nextAccess; } catch(Exception ignored){}
                // The pending record is cleared only on success, so every other outcome can still
                // be resumed or checked after a restart.
                clearPending();
                paymentCompleted=true; JSONObject success=new JSONObject().put("ok",true).put("state","success").put("message","Подписка оформлена").put("checkout",checkout);
                if(nextAccess!=null) success.put("access",nextAccess);
                send("paymentOperation",success); runOnUiThread(()->setResult(RESULT_OK)); return;
            }
        }
        if("three_ds_required".equals(status)){
            JSONObject challenge=result.optJSONObject("threeDs"); if(challenge==null) throw new Exception();
            // The challenge md is kept as transactionId so resumeThreeDs can require the returned
            // md to match it.
            attemptId=result.getString("attemptId"); transactionId=challenge.getString("md"); awaiting3ds=true;
            send("paymentOperation",new JSONObject().put("ok",true).put("state",status).put("threeDs",challenge)); return;
        }
        // Only auth_rejected discards the checkout and keys; other statuses keep them so a status
        // check or retry refers to the same binding.
        if("auth_rejected".equals(status)) resetRejectedAttempt();
        String message="auth_rejected".equals(status) ? "Банк отклонил проверку карты. Доступ не изменён"
                : "reconciliation_required".equals(status) ? "Проверяем отмену резервирования. Не повторяйте операцию"
                : "Проверка карты продолжается. Не повторяйте операцию";
        send("paymentOperation",new JSONObject().put("ok",false).put("state",status).put("message",message));
    }

    /**
     * Back is ignored during a 3-D Secure challenge; after completion it closes with RESULT_OK.
     */
    @Override public void onBackPressed(){ if(paymentCompleted){ setResult(RESULT_OK); finish(); } else if(!awaiting3ds) super.onBackPressed(); }

    /**
     * The interface is removed before destroy so no script call reaches the bridge during
     * teardown.
     */
    @Override protected void onDestroy(){ if(web!=null){ web.removeJavascriptInterface("AndroidPayment"); web.destroy(); } super.onDestroy(); }

    public final class Bridge {
        /**
         * Loads and validates the public payment configuration (enabled, expected provider, test
         * or live mode), then the user's access, which must have a plan id and a positive price in
         * RUB. A 404 API error is reported as payment not yet available.
         */
        @JavascriptInterface public void prepare(){ if(!fromOwnPage()) return; new Thread(()->{ try {
            JSONObject configuration=new JSONObject(api.paymentPublicConfig()); JSONObject card=configuration.optJSONObject("payment");
            if(card==null||!card.optBoolean("enabled")||!"cloudpayments".equals(card.optString("provider"))||(!"test".equals(card.optString("mode"))&&!"live".equals(card.optString("mode"))))
                throw new IllegalStateException();
            String publicId=card.optString("publicId"),consentVersion=card.optString("cardTokenConsentVersion");
            // publicId must be 4 to 128 letters, digits, dots, underscores or hyphens.
            if(!publicId.matches("^[A-Za-z0-9._-]{4,128}$")||!CONSENT.matcher(consentVersion).matches()) throw new IllegalStateException();
            JSONObject currentAccess=new JSONObject(api.access()); JSONObject plan=currentAccess.optJSONObject("plan"), price=currentAccess.optJSONObject("price");
            if(plan==null||price==null||plan.optString("id").isBlank()||price.optLong("amountKopecks",0)<=0||!"RUB".equals(price.optString("currency")))
                throw new IllegalStateException();
            // access and payment are stored only after validation passes; startBinding does
            // nothing until both are set.
            access=currentAccess; payment=card; legalIds=configuration.optJSONArray("legalVersionIds"); if(legalIds==null) legalIds=new JSONArray();
            // Failure to load legal documents is not fatal: the page gets an empty list.
            try { legalDocuments=new JSONObject(api.documents()).optJSONArray("items"); } catch(Exception ignored){ legalDocuments=new JSONArray(); }
            if(legalDocuments==null) legalDocuments=new JSONArray();
            send("paymentPrepared",new JSONObject().put("ok",true).put("payment",payment).put("legalVersionIds",legalIds).put("legalDocuments",legalDocuments).put("access",access));
            // After a restart with a submitted binding and no queued result, the page is told to
            // check status rather than pay again.
            if(bindingSubmitted&&pendingOperation==null)
                send("paymentOperation",fail("Результат операции уточняется. Повторите проверку, а не оплату.","reconciliation_required"));
            // Delivers a result queued by send after the 3-D Secure return, now that the page is
            // ready for it.
            JSONObject queued=pendingOperation; if(queued!=null){ pendingOperation=null; send("paymentOperation",queued); }
        } catch(MobileV5ApiClient.ApiException failure){ send("paymentPrepared",fail(failure.status==404
                ? "Оплата пока недоступна" : "Не удалось проверить условия подписки")); }
        catch(IOException offline){ send("paymentPrepared",fail("Для оформления подписки подключитесь к интернету")); }
        catch(Exception failure){ send("paymentPrepared",fail("Не удалось проверить условия подписки. Закройте экран и повторите попытку. Если ошибка повторяется, обратитесь в поддержку.")); }}, "payment-prepare").start(); }

        @JavascriptInterface public void startBinding(final String packet,final String consentVersion){
            // busy is set before the worker starts and cleared in its finally block, so
            // overlapping calls are dropped rather than queued.
            if(!fromOwnPage()||busy||access==null||payment==null) return;
            String value=packet==null?"":packet;
            // The consent version from the page must equal the one in the prepared configuration.
            if(!CRYPTOGRAM.matcher(value).matches()||!payment.optString("cardTokenConsentVersion").equals(consentVersion)){ send("paymentOperation",fail("Проверьте реквизиты карты")); return; }
            busy=true; new Thread(()->{ try {
                // A checkout is created only once per attempt and under checkoutKey, so a repeated
                // create returns the same checkout.
                if(checkoutId==null){ JSONObject intent=new JSONObject().put("planId",access.getJSONObject("plan").getString("id")).put("legalVersionIds",legalIds).put("recurringConsent",true);
                    JSONObject created=new JSONObject(api.createCardCheckout(intent.toString(),checkoutKey));
                    JSONObject contract=created.getJSONObject("contract"); checkoutId=contract.getString("checkoutId");
                    // If the server's terms differ, access adopts them and the flow stops before
                    // binding; checkoutId is kept, so after the user consents again the next call
                    // skips creation.
                    if(!sameTerms(access,contract)){ JSONObject nextAccess=accessWithContract(access,contract); access=nextAccess; send("paymentOperation",new JSONObject().put("ok",false).put("state","terms_changed").put("message","Условия изменились. Подтвердите согласие заново").put("access",nextAccess)); return; }
                }
                JSONObject binding=new JSONObject().put("checkoutId",checkoutId).put("cardCryptogramPacket",packet)
                        .put("tokenStorageConsent",true)
                        .put("consentVersion",consentVersion);
                persistPending();
                // The pending record is saved before the request; any failure after that is
                // reported as reconciliation_required, since the server may already have received
                // the binding.
                JSONObject response=new JSONObject(api.startCardBinding(binding.toString(),bindingKey)); handle(response.optJSONObject("result"));
            } catch(Exception failure){ send("paymentOperation",fail(bindingSubmitted ? "Не удалось получить результат. Повторите проверку; повторная оплата не нужна."
                : beforePaymentMessage(failure),bindingSubmitted?"reconciliation_required":"error")); } finally { busy=false; } },"payment-binding").start(); }

        /**
         * Runs only while a challenge is pending and an attempt id exists.
         */
        @JavascriptInterface public void resumeThreeDs(final String payload){ if(!fromOwnPage()||busy||!awaiting3ds||attemptId==null) return; busy=true; new Thread(()->{ try {
            JSONObject challenge=new JSONObject(payload); String md=challenge.optString("md"), paRes=challenge.optString("paRes");
            // md must equal the stored transaction id and be 1 to 20 digits; paRes must be
            // non-empty, at most 16384 characters and free of NUL.
            if(!md.equals(transactionId)||!md.matches("^[0-9]{1,20}$")||paRes.isEmpty()||paRes.length()>16384||paRes.indexOf(0)>=0) throw new Exception();
            JSONObject request=new JSONObject().put("attemptId",attemptId).put("MD",md).put("PaRes",paRes);
            // awaiting3ds is cleared before handle, which may set it again if another challenge
            // follows. The catch also clears it, which lets back navigation work again.
            JSONObject response=new JSONObject(api.continueCardBinding(request.toString(),bindingKey)); awaiting3ds=false; handle(response.optJSONObject("result"));
        } catch(Exception failure){ awaiting3ds=false; send("paymentOperation",fail("Не удалось получить подтверждение завершения 3-D Secure. Проверьте статус в личном кабинете; если доступ не появился, повторите позже","three_ds_error")); } finally { busy=false; } },"payment-3ds").start(); }

        /**
         * Needs a checkout id. A response without a result throws, and the user is asked to check
         * again rather than pay again.
         */
        @JavascriptInterface public void checkStatus(){ if(!fromOwnPage()||busy||checkoutId==null) return; busy=true; new Thread(()->{ try {
            JSONObject response=new JSONObject(api.cardBindingStatus(checkoutId)); handle(response.getJSONObject("result"));
        } catch(Exception failure){ send("paymentOperation",fail("Не удалось проверить результат. Повторите проверку позже; повторная оплата не нужна.","reconciliation_required")); } finally { busy=false; } },"payment-status").start(); }

        /**
         * Reports RESULT_OK when payment completed; otherwise the activity closes with whatever
         * result was already set.
         */
        @JavascriptInterface public void close(){ if(!fromOwnPage()) return; runOnUiThread(()->{ if(paymentCompleted) setResult(RESULT_OK); finish(); }); }
    }
}
