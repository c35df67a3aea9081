/*
 * Records app visits as timed events. resume starts a visit with a random id, sends "open" and
 * schedules a "pulse" on the main looper every 120 seconds while the visit lasts. pause cancels
 * the pulse, sends "close" and ends the visit. Each event carries a sequence number that restarts
 * for each visit, and is sent on a background thread where failures are dropped.
 */
package com.syrebex.preview.mobile.net;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Best-effort visit intervals. */
public final class AppUsageTracker {
    /**
     * One daemon thread shared by all trackers runs the sends in submission order and does not
     * keep the process alive.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-usage");
        thread.setDaemon(true);
        return thread;
    });
    private final MobileV5ApiClient api;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable pulse = new Runnable() {
        @Override public void run() {
            if (visit == null) return;
            emit("pulse");
            handler.postDelayed(this, 120_000);
        }
    };
    private String visit;
    private int sequence;

    public AppUsageTracker(MobileV5ApiClient apiClient) { api = apiClient; }

    public void resume() {
        if (visit != null) return;
        visit = UUID.randomUUID().toString();
        sequence = 0;
        emit("open");
        handler.postDelayed(pulse, 120_000);
    }

    public void pause() {
        if (visit == null) return;
        handler.removeCallbacks(pulse);
        emit("close");
        visit = null;
    }

    private void emit(String kind) {
        String body = "{\"kind\":\"" + kind + "\",\"visitId\":\"" + visit + "\",\"sequence\":" + (++sequence) + "}";
        NETWORK.execute(() -> { try { api.usage(body); } catch (Exception ignored) { /* Non-critical telemetry. */ } });
    }
}
