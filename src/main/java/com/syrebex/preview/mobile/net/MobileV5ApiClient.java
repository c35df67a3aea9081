/*
 * Wraps the mobile v5 HTTP API. Each public method maps to a path under /api/mobile/v5/ and
 * returns the raw JSON response text. Most methods delegate to the private request methods. These
 * open an HttpURLConnection, add the bearer token when the SecureSessionStore holds a session, and
 * may add an Idempotency-Key. They write any JSON body and turn a status of 400 or above into
 * ApiException. downloadPublication and asset open their own connections: the first streams the
 * content bundle into a file through PublicationStream, and the second returns raw bytes with
 * their media type. Every path starts with a slash, so resolving it against base replaces any path
 * that base carries.
 */
package com.syrebex.preview.mobile.net;

import android.text.TextUtils;

import com.syrebex.preview.mobile.compat.Streams;
import com.syrebex.preview.mobile.security.SecureSessionStore;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class MobileV5ApiClient {
    private final URI base;
    private final SecureSessionStore sessions;

    public MobileV5ApiClient(URI base, SecureSessionStore sessions) {
        if (!"https".equalsIgnoreCase(base.getScheme()) && !isLoopback(base)) {
            throw new IllegalArgumentException("HTTPS_REQUIRED");
        }
        this.base = base;
        this.sessions = sessions;
    }

    public String usage(String body) throws Exception {
        // Passing false means no Idempotency-Key header. Passing true (as in updatePushPermission)
        // makes a fresh random key on every call, so calling the method again is a new key; only
        // the overloads taking a String let a caller reuse one.
        return request("POST", "usage", body, false);
    }
    public String currentSession() throws Exception { return request("GET", "session", null, false); }
    public String updatePushPermission(String body) throws Exception { return request("POST", "push-permission", body, true); }

    public String registrationLegal() throws Exception {
        return request("GET", "legal/registration", null, false);
    }

    public String access() throws Exception {
        return request("GET", "access", null, false);
    }

    public String contentBundle() throws Exception {
        return request("GET", "content-bundle", null, false);
    }

    public long downloadPublication(File destination) throws Exception {
        // This is the same endpoint as contentBundle, but the body is streamed to disk instead of
        // being held as a String.
        HttpURLConnection c = (HttpURLConnection) base.resolve("/api/mobile/v5/content-bundle").toURL().openConnection();
        try {
            c.setRequestMethod("GET");
            c.setConnectTimeout(10_000);
            c.setReadTimeout(60_000);
            // Redirects are not followed, so a 3xx response fails the 200 check below and becomes
            // an ApiException.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", "application/json");
            var session = sessions.readSession();
            if (session != null) {
                c.setRequestProperty("Authorization", "Bearer " + session.token());
            }
            int status = c.getResponseCode();
            // Only exactly 200 is accepted; 204 or any redirect is treated as an error.
            if (status != 200) {
                String error;
                try (var stream = c.getErrorStream()) {
                    if (stream == null) {
                        error = "";
                    } else {
                        var buffer = new byte[8192];
                        // Only one read of at most 8192 bytes is made, so the error text can be a
                        // prefix of the body. A read of -1 or 0 gives "".
                        var count = stream.read(buffer);
                        error = count > 0 ? new String(buffer, 0, count, StandardCharsets.UTF_8) : "";
                    }
                }
                throw new ApiException(status, error);
            }
            try (var input = c.getInputStream()) {
                // The returned value is the publication revision that PublicationStream parsed
                // from the body.
                return PublicationStream.write(input, destination);
            }
        } finally {
            c.disconnect();
        }
    }

    public String devices() throws Exception {
        return request("GET", "devices", null, false);
    }

    public String paymentHistory(int page, int limit) throws Exception {
        // Both ints are appended as decimal text; page 2 and limit 20 give
        // payments?page=2&limit=20.
        return request("GET", "payments?page=" + page + "&limit=" + limit, null, false);
    }

    public String documents() throws Exception {
        return request("GET", "documents", null, false);
    }

    public String notifications(int page, int limit) throws Exception {
        return request("GET", "notifications?page=" + page + "&limit=" + limit, null, false);
    }

    public String markNotificationRead(String id) throws Exception {
        // The id is form-encoded so characters such as '/' or '?' cannot change the path; "a/b"
        // becomes "a%2Fb".
        return request("POST", "notifications/" + URLEncoder.encode(id, "UTF-8") + "/read", "{}", true);
    }

    public String markAllNotificationsRead() throws Exception {
        return request("POST", "notifications/read-all", "{}", true);
    }

    public String acceptDocumentUpdate(String body) throws Exception {
        return request("POST", "legal/updates/accept", body, true);
    }

    public String readerGrant() throws Exception {
        // This posts to the same endpoint as offlineSnapshot, differing only in the body it sends.
        return request("POST", "offline-snapshot", "{\"readerGrant\":1}", true);
    }

    public String materialManifest() throws Exception {
        return request("GET", "content-bundle?sync=manifest", null, false);
    }

    public String materialParts(String planId, List<String> codes) throws Exception {
        // Codes are joined with commas, so ["a","b"] gives ids=a,b, and an empty list gives ids=
        // with nothing after it.
        return request("GET", "content-bundle?sync=parts&plan=" + planId + "&ids=" + TextUtils.join(",", codes), null, false);
    }

    public String offlineSnapshot() throws Exception {
        return request("POST", "offline-snapshot", "{}", true);
    }

    public String login(String body) throws Exception { return request("POST", "login", body, false); }
    public String register(String body) throws Exception { return request("POST", "register", body, false); }
    public String verifyEmail(String body) throws Exception { return request("POST", "email/verify", body, false); }
    public String resendEmailCode(String body) throws Exception { return request("POST", "email/resend", body, false); }
    public String requestPasswordReset(String body) throws Exception { return request("POST", "password-reset/request", body, false); }
    public String confirmPasswordReset(String body) throws Exception { return request("POST", "password-reset/confirm", body, false); }
    public String logout() throws Exception { return request("POST", "logout", "{}", true); }
    public String requestEmailChange(String body) throws Exception { return request("POST", "email-change/request", body, true); }
    public String confirmEmailChange(String body) throws Exception { return request("POST", "email-change/confirm", body, true); }
    public String changePassword(String body) throws Exception { return request("POST", "password/change", body, true); }

    public String requiredLegal(String context) throws Exception {
        return request("GET", "legal/required?context=" + URLEncoder.encode(context, "UTF-8"), null, false);
    }

    public String paymentDocument(String receiptId) throws Exception {
        // The check wants exactly 36 characters, each a hex digit or a hyphen; it does not check
        // where the hyphens sit. Null is rejected before any connection opens.
        if (receiptId == null || !receiptId.matches("[0-9a-fA-F-]{36}")) {
            throw new IllegalArgumentException("RECEIPT_ID_INVALID");
        }
        return request("GET", "payment-documents/" + receiptId, null, false);
    }

    public String acceptLegal(String body) throws Exception {
        return request("POST", "legal/accept", body, true);
    }

    public String startTrial(String body) throws Exception {
        return request("POST", "subscription/trial", body, true);
    }

    public String createCardCheckout(String body) throws Exception {
        return request("POST", "payments/checkout", body, true);
    }

    public String createCardCheckout(String body, String idempotencyKey) throws Exception {
        // The caller supplies the key, so a retry with the same key can be recognised by the
        // server; a null or blank key sends no header.
        return request("POST", "payments/checkout", body, idempotencyKey);
    }

    public String paymentPublicConfig() throws Exception {
        return request("GET", "payments/card-binding/config", null, false);
    }

    public String cardBindingStatus(String checkoutId) throws Exception {
        return request("GET", "payments/card-binding/status?checkoutId=" + URLEncoder.encode(checkoutId, "UTF-8"), null, false);
    }

    public String startCardBinding(String body, String idempotencyKey) throws Exception {
        return request("POST", "payments/card-binding/start", body, idempotencyKey);
    }

    public String continueCardBinding(String body, String idempotencyKey) throws Exception {
        return request("POST", "payments/card-binding/3ds", body, idempotencyKey);
    }

    public String confirmCardBinding(String body) throws Exception {
        return request("POST", "payments/checkout/confirm", body, true);
    }

    public String purchase(String body) throws Exception {
        return request("POST", "subscription/purchase", body, true);
    }

    public String setAutoRenew(String body) throws Exception {
        return request("POST", "subscription/auto-renew", body, true);
    }

    public String payNow() throws Exception {
        return request("POST", "subscription/pay-now", "{}", true);
    }

    public String requestDeviceTransferCode(String body) throws Exception {
        return request("POST", "device-transfer/request-code", body, true);
    }

    public String confirmDeviceTransferSession(String body) throws Exception {
        return request("POST", "device-transfer/confirm-session", body, true);
    }

    public String confirmDeviceTransfer(String body) throws Exception {
        return request("POST", "device-transfer/confirm", body, true);
    }

    public String requestDeletion(String body) throws Exception {
        return request("POST", "account/deletion", body, true);
    }

    public String cancelDeletion() throws Exception {
        return request("POST", "account/deletion/cancel", "{}", true);
    }

    public Asset asset(String path) throws Exception {
        // The asset path goes in as an encoded query parameter, not as a path segment.
        HttpURLConnection c = (HttpURLConnection) base
                .resolve("/api/mobile/v5/asset?path=" + URLEncoder.encode(path, "UTF-8"))
                .toURL()
                .openConnection();
        c.setRequestMethod("GET");
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setRequestProperty("Accept", "*/*");
        var session = sessions.readSession();
        if (session != null) c.setRequestProperty("Authorization", "Bearer " + session.token());
        try {
            int status = c.getResponseCode();
            // Only statuses of 400 or above are errors here; any lower status is read as the asset
            // body. Unlike downloadPublication, the whole error body is kept.
            if (status >= 400) {
                var stream = c.getErrorStream();
                var error = stream == null ? "" : new String(Streams.readFully(stream), StandardCharsets.UTF_8);
                throw new ApiException(status, error);
            }
            // Parameters after ';' are dropped, so "image/png; charset=binary" gives "image/png".
            // A missing header becomes the text "null" through String.valueOf.
            var contentType = String.valueOf(c.getContentType()).split(";")[0].trim();
            try (var stream = c.getInputStream()) {
                return new Asset(
                        Streams.readFully(stream),
                        contentType
                );
            }
        } finally {
            c.disconnect();
        }
    }

    private String request(String method, String path, String body, boolean idempotent) throws Exception {
        // A true flag is turned into a random UUID key; a false flag is turned into null, which
        // suppresses the header.
        return request(method, path, body, idempotent ? UUID.randomUUID().toString() : null);
    }

    private String request(String method, String path, String body, String idempotencyKey) throws Exception {
        // The path may carry a query string; "payments?page=1&limit=20" resolves to
        // /api/mobile/v5/payments?page=1&limit=20.
        HttpURLConnection c = (HttpURLConnection) base.resolve("/api/mobile/v5/" + path).toURL().openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10_000);
            // Every path starting with content-bundle (contentBundle, materialManifest,
            // materialParts) gets 60 seconds to read; all others get 20.
            c.setReadTimeout(path.startsWith("content-bundle") ? 60_000 : 20_000);
            c.setRequestProperty("Accept", "application/json");
            var session = sessions.readSession();
            if (session != null) c.setRequestProperty("Authorization", "Bearer " + session.token());
            // A blank key is treated the same as no key.
            if (idempotencyKey != null && !idempotencyKey.isBlank()) {
                c.setRequestProperty("Idempotency-Key", idempotencyKey);
            }
            // A null body means no output stream is opened; POST callers with no payload pass "{}"
            // so a body is still sent.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (var out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The body must be fully written and closed before this call, because the request
            // completes here.
            int status = c.getResponseCode();
            // Successful statuses use the input stream and errors use the error stream, which can
            // be null and then gives "".
            try (var stream = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                var response = stream == null ? "" : new String(Streams.readFully(stream), StandardCharsets.UTF_8);
                // The exception is thrown only after the error body has been read, so ApiException
                // carries the server payload.
                if (status >= 400) throw new ApiException(status, response);
                return response;
            }
        } finally {
            c.disconnect();
        }
    }

    private static boolean isLoopback(URI u) {
        var h = u.getHost();
        // Only these two exact host strings count as loopback.
        return "127.0.0.1".equals(h) || "localhost".equalsIgnoreCase(h);
    }

    /**
     * This extends IOException, so code catching IOException also catches API errors. getMessage()
     * holds the extracted error code, and status and responseBody keep the raw details.
     */
    public static final class ApiException extends IOException {
        public final int status;
        public final String responseBody;

        public ApiException(int status, String body) {
            super(errorCode(body));
            this.status = status;
            this.responseBody = body;
        }

        private static String errorCode(String body) {
            // The regex takes the first "message" or "code" string value anywhere in the text,
            // nested or not. For example {"code":"EMAIL_TAKEN"} gives EMAIL_TAKEN. A missing
            // field, a non-string value or a null body gives MOBILE_API_ERROR.
            var matcher = Pattern.compile("\\\"(?:message|code)\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"").matcher(body == null ? "" : body);
            return matcher.find() ? matcher.group(1) : "MOBILE_API_ERROR";
        }
    }

    /**
     * As a record component, the byte array is exposed as the same reference, so changes through
     * bytes() are seen by every holder.
     */
    public record Asset(byte[] bytes, String contentType) {}
}
