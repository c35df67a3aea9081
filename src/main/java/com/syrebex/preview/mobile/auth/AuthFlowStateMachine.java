/*
 * Tracks which authentication screen a mobile client shows and builds the legal-consent fields of
 * a registration request. The transition methods are meant to be called in flow order (registered,
 * emailVerified, loggedIn), but none checks the current screen, so any call jumps directly.
 * legalVersions must be set before registration is called.
 */
package com.syrebex.preview.mobile.auth;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AuthFlowStateMachine {
    public enum Screen { REGISTER, VERIFY_EMAIL, LOGIN, COMPLETE }
    /**
     * Holds three legal document version ids; complete is true only when none is null, empty or
     * whitespace-only.
     */
    public record LegalVersions(String agreementId, String privacyId, String consentId) {
        private static boolean present(String value) { return value != null && !value.isBlank(); }

        public boolean complete() { return present(agreementId) && present(privacyId) && present(consentId); }
    }

    private Screen screen = Screen.REGISTER;
    private LegalVersions legal;

    public static boolean available(boolean migrationEnabled) { return migrationEnabled; }

    public Screen screen() { return screen; }

    public void showLogin() { screen = Screen.LOGIN; }

    public void showRegister() { screen = Screen.REGISTER; }

    public void legalVersions(LegalVersions value) { legal = value; }

    public Map<String, Object> registration(String email, String password, boolean agreement, boolean privacy) {
        // Checks run in a fixed order, so with both acceptances missing and no legal versions the
        // caller gets TWO_LEGAL_ACCEPTANCES_REQUIRED, not LEGAL_VERSIONS_UNAVAILABLE.
        if (!agreement || !privacy) throw new IllegalArgumentException("TWO_LEGAL_ACCEPTANCES_REQUIRED");
        if (legal == null || !legal.complete()) throw new IllegalArgumentException("LEGAL_VERSIONS_UNAVAILABLE");
        if (email == null || email.isBlank() || password == null || password.isBlank()) throw new IllegalArgumentException("CREDENTIALS_REQUIRED");
        // LinkedHashMap keeps keys in insertion order when iterated or serialized.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("agreementAndOfferAccepted", true);
        body.put("personalDataAccepted", true);
        body.put("agreementVersionId", legal.agreementId());
        body.put("privacyVersionId", legal.privacyId());
        body.put("personalDataConsentVersionId", legal.consentId());
        return body;
    }

    public void registered() { screen = Screen.VERIFY_EMAIL; }

    public void emailVerified() { screen = Screen.LOGIN; }

    public void loggedIn() { screen = Screen.COMPLETE; }

    public static String verificationMessage(String code) {
        // A null code throws NullPointerException from the string switch; any unrecognized code
        // falls to the generic retry message.
        return switch (code) {
            case "EMAIL_VERIFICATION_INVALID", "CODE_INVALID" -> "Неверный код";
            case "EMAIL_VERIFICATION_EXPIRED", "CODE_EXPIRED" -> "Срок действия кода истёк";
            case "TOO_MANY_ATTEMPTS", "CODE_ATTEMPTS_EXCEEDED", "RATE_LIMITED" -> "Слишком много попыток. Попробуйте позже";
            default -> "Временная ошибка. Попробуйте ещё раз";
        };
    }
}
