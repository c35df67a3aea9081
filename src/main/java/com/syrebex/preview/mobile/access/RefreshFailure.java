/*
 * Maps a failed refresh to a code, the stage it failed in, and whether it looks like lost
 * connectivity, then to Russian user text. The from method checks exception types first, then the
 * message text, and finally falls back to a code chosen by stage. The forAction method reuses from
 * with stage "connection" and asks ConnectivityManager whether any network is active, choosing
 * between no-network and server-unreachable text.
 */
package com.syrebex.preview.mobile.access;

import android.content.Context;
import android.net.ConnectivityManager;

import com.syrebex.preview.mobile.net.MobileV5ApiClient;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class RefreshFailure {
    private RefreshFailure(String code, String stage, boolean offline) { this.code = code; this.stage = stage; this.offline = offline; }
    public static RefreshFailure from(Throwable t, String stage) {
        // A 401 becomes SESSION_EXPIRED; a 503, for example, becomes SERVER_HTTP_503, which
        // message() shows with its default text.
        if (t instanceof MobileV5ApiClient.ApiException a) return new RefreshFailure(a.status == 401 ? "SESSION_EXPIRED" : "SERVER_HTTP_" + a.status, stage, false);
        if (t instanceof SSLException) return new RefreshFailure("TLS_ERROR", stage, false);
        // Timeouts and socket errors set offline, so message() returns the server-unreachable text
        // whatever the code.
        if (t instanceof SocketTimeoutException) return new RefreshFailure("NETWORK_TIMEOUT", stage, true);
        if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof SocketException) return new RefreshFailure("NETWORK_UNAVAILABLE", stage, true);
        if (t instanceof LinkageError) return new RefreshFailure("ANDROID_COMPATIBILITY", stage, false);
        // String.valueOf turns a null message into "null", so the checks below need no null test
        // and fall through to the stage default.
        String message = String.valueOf(t.getMessage());
        if (message.contains("ENOSPC") || message.contains("No space") || message.equals("MATERIAL_DISK_FULL")) return new RefreshFailure("LOCAL_STORAGE_ERROR", stage, false);
        if (message.equals("SESSION_EXPIRED")) return new RefreshFailure(message, stage, false);
        // The pattern must match the whole message, so only exact SNAPSHOT_ codes in capitals and
        // underscores, or CLOCK_ROLLBACK, pass through as the code.
        if (message.matches("SNAPSHOT_[A-Z_]+|CLOCK_ROLLBACK")) return new RefreshFailure(message, stage, false);
        // An unrecognised error counts as a storage failure only when the stage is "storage".
        return new RefreshFailure("storage".equals(stage) ? "LOCAL_STORAGE_ERROR" : "RESPONSE_PROCESSING_ERROR", stage, false);
    }
    public static String forAction(Context c, Exception e, String fallback) {
        RefreshFailure f = from(e, "connection");
        if (f.offline) {
            ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
            // With no active network the no-network text is shown; a null manager falls back to
            // the server-unreachable text.
            return cm != null && cm.getActiveNetwork() == null ? "Нет подключения к сети. Включите Wi-Fi или мобильный интернет и повторите попытку."
                : "Нет связи с сервером. Возможно, в мобильной сети доступны только сервисы из «белого списка». Подключитесь к Wi-Fi или повторите попытку в другой сети.";
        }
        if ("TLS_ERROR".equals(f.code)) return "Не удалось установить защищённое соединение. Проверьте дату и время телефона.";
        // Other failures, session expiry included, return the caller's fallback.
        return fallback;
    }
    public String message() {
        if (offline) return "Нет связи с сервером. Возможно, в мобильной сети доступны только сервисы из «белого списка». Подключитесь к Wi-Fi или повторите попытку в другой сети.";
        // Codes without a case, such as TLS_ERROR or SERVER_HTTP_ codes, get the generic retry
        // text.
        return switch (code) {
            case "SESSION_EXPIRED" -> "Сеанс завершён. Войдите в аккаунт заново.";
            case "CLOCK_ROLLBACK" -> "Дата или время телефона расходятся с данными сервера. Включите автоматическую дату и время, затем повторите обновление.";
            case "LOCAL_STORAGE_ERROR" -> "Не удалось сохранить материалы на телефоне. Проверьте свободное место.";
            default -> "Не удалось проверить или сохранить данные приложения. Повторите обновление. Если ошибка повторится, напишите в поддержку и укажите время попытки.";
        };
    }
    public final String code, stage; public final boolean offline;
}
