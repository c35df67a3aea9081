/*
 * Manages a reader's offline access on Android. It fetches a signed reader grant, checks it with
 * OfflineSnapshotVerifier against the stored session, and keeps the grant, the accepted snapshot,
 * the installed content revision and the active publication slot in one private SharedPreferences
 * file. refresh runs on its own thread under a static lock. It rebuilds the publication from a
 * base file plus a server delta through MaterialDelta, and switches slots only after a second
 * grant agrees with the first. state, account and refreshStatus read the cached state
 * synchronously, while the account, renewal, device and transfer calls each start a thread and
 * pass a JSON string to a callback.
 */
package com.syrebex.preview.mobile.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syrebex.preview.mobile.data.JsonSnapshotDecoder;
import com.syrebex.preview.mobile.data.OfflineAccessSnapshot;
import com.syrebex.preview.mobile.net.MaterialDelta;
import com.syrebex.preview.mobile.net.MobileV5ApiClient;
import com.syrebex.preview.mobile.net.PublicationStore;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;
import com.syrebex.preview.mobile.security.OfflineSnapshotVerifier;
import com.syrebex.preview.mobile.security.SecureSessionStore;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies reader snapshots locally and keeps the trusted time from moving backward. */
public final class AndroidContentAccessController {
    /**
     * Receives progress from refresh as a stage name with done and total counts. refresh first
     * sends seed or ready with zero counts, then forwards MaterialDelta's progress.
     */
    public interface Listener { void update(String stage, long done, long total); }
    /**
     * SNAPSHOT holds the last accepted signed token and LOCAL_REV the revision of the installed
     * publication. GRANT holds the latest verified reader token, which state and account read
     * before SNAPSHOT. SLOT selects the file that publicationFile returns.
     */
    private static final String SNAPSHOT = "signed_snapshot";
    private static final String LOCAL_REV = "installed_revision";
    private static final String OFFER = "server_offer";
    private static final String DEVICES = "devices";
    private static final String ACCOUNT = "subscription_account";
    /**
     * Revision written to LOCAL_REV whenever refresh uses the bundled seed, rather than an
     * installed publication, as the delta base.
     */
    private static final long SEED_REV = 86L;
    private static final String SLOT = "publication_slot";
    private static final String GRANT = "local_reader_grant";
    /**
     * Static, so refreshes from every controller instance in the process run one at a time.
     */
    private static final Object refreshLock = new Object();
    private final Context context; private final SharedPreferences cache; private final SecureSessionStore sessions;
    private final MobileV5ApiClient api; private final OfflineSnapshotVerifier verifier; private final JsonSnapshotDecoder decoder = new JsonSnapshotDecoder();
    /**
     * online and lastRefreshFailure are written by worker threads and read from other threads,
     * hence volatile. The listener starts as a no-op, so refresh can report progress before
     * setListener is called. transferring limits transfer-code requests to one in flight.
     */
    private volatile boolean online; private volatile RefreshFailure lastRefreshFailure; private Listener listener = (s,d,t) -> {}; private final AtomicBoolean transferring = new AtomicBoolean();

    /**
     * Keeps the application context rather than the caller's context. The keys go to the verifier,
     * which checks snapshot tokens.
     */
    public AndroidContentAccessController(Context context, SecureSessionStore sessions, MobileV5ApiClient api, Map<String, PublicKey> keys) {
        this.context = context.getApplicationContext();
        cache = context.getSharedPreferences("konspekt_mobile_v5_access", Context.MODE_PRIVATE);
        this.sessions = sessions; this.api = api; verifier = new OfflineSnapshotVerifier(keys);
    }
    public void setListener(Listener l) { listener = l; }
    /**
     * Maps SLOT to a file in the files directory. Values a and b name the two slots that refresh
     * alternates between, and seed names a file refresh never writes. Any other value, including
     * the default legacy, names the single older file. For example, after a premium switch SLOT is
     * seed, so isFile is false and the next refresh builds from the bundled asset.
     */
    public File publicationFile() {
        String slot = cache.getString(SLOT, "legacy");
        String name = "a".equals(slot) ? "material-slot-a.json" :
            "b".equals(slot) ? "material-slot-b.json" : "seed".equals(slot) ? "no-cached-seed.json" : "published-materials.json";
        return new File(context.getFilesDir(), name);
    }

    /** Refreshes the account, the reader grant and the published materials on a background thread. */
    public void refresh(long requested, Consumer<Boolean> done) {
        // All work runs off the caller's thread. done is called on this worker thread with whether
        // a new publication was installed.
        new Thread(() -> {
            // Held for the whole refresh, so two refreshes cannot interleave their preference
            // commits or slot swaps.
            synchronized (refreshLock) {
                boolean changed = false;
                // step names the stage recorded in RefreshFailure. partial tracks the assembled
                // file so that finally can delete it unless it has become the live slot.
                SecureSessionStore.Session session = null; String step = "account"; File partial = null;
                try {
                    SecureSessionStore.Session owner = sessions.readSession();
                    session = owner;
                    if (owner == null) { throw new IOException("SESSION_EXPIRED"); }
                    // refreshAccount may rewrite the stored device id and generation. The
                    // checkOwner call afterwards compares against the session read before it, so a
                    // changed generation ends the refresh with SESSION_CHANGED.
                    refreshAccount(); checkOwner(owner); step = "snapshot";
                    // by is the freshly verified reader token, and incoming is its payload, the
                    // target state of this refresh.
                    String by = readerToken(owner); OfflineAccessSnapshot incoming = decodePayload(by);
                    String current = cache.getString(SNAPSHOT, null); long have = cache.getLong(LOCAL_REV, -1);
                    File current0 = publicationFile();
                    // When LOCAL_REV is absent, the revision is taken from the cached snapshot,
                    // but only if the publication file exists.
                    if (have < 0 && current != null && current0.isFile()) have = decodePayload(current).contentRevision();
                    // True when a publication exists and either no snapshot is cached, or the
                    // saved snapshot lacked paid access and the incoming one has it. For example,
                    // free saved with paid incoming gives true, while paid saved gives false
                    // whatever incoming says.
                    boolean premiumEpoch = current0.isFile()
                        && (current == null || !decodePayload(current).hasPaidAccess() && incoming.hasPaidAccess());
                    // Without a usable publication the bundled seed is the base for the delta.
                    boolean seed = premiumEpoch || !current0.isFile();
                    // The new grant is stored before any download, so state can use its blocks at
                    // once. LOCAL_REV becomes SEED_REV when the seed is the base; otherwise it
                    // keeps the revision found above.
                    SharedPreferences.Editor grant = cache.edit().putString(GRANT, by).putLong(LOCAL_REV, seed ? SEED_REV : have);
                    // Until a new slot is installed, publicationFile names a missing file and no
                    // snapshot is cached.
                    if (premiumEpoch) grant.putString(SLOT, "seed").remove(SNAPSHOT);
                    // Checked just before the commit, so a grant fetched under a session that has
                    // since changed is not written.
                    checkOwner(owner);
                    if (!grant.commit()) { throw new IOException("GRANT_SAVE_FAILED"); }
                    online = true; lastRefreshFailure = null;
                    listener.update(premiumEpoch ? "seed" : "ready", 0, 0);
                    // Shortcut: a publication is installed, and the caller asked for no particular
                    // revision or for the installed one. If revision and policy then match,
                    // nothing is downloaded, only SNAPSHOT is refreshed, and done receives false.
                    if (!seed && current != null && (requested <= 0 || requested == have)) {
                        OfflineAccessSnapshot saved = decodePayload(current);
                        if (have == incoming.contentRevision() && samePolicy(saved, incoming)) {
                            if (!cache.edit().putString(SNAPSHOT, by).commit()) { throw new IOException("SNAPSHOT_SAVE_FAILED"); } return; }
                    }
                    step = "content";
                    // The scratch location is keyed by user, device and binding generation through
                    // MaterialDelta.key.
                    File scratch = new File(new File(context.getCacheDir(), "material-sync"), MaterialDelta.key(owner.userId()+":"+owner.deviceId()+":"+owner.deviceBindingGeneration()));
                    // Each manifest or parts request and each progress callback calls checkOwner
                    // first, so a session change aborts the download midway. The base stream is
                    // the bundled snapshot.json asset when seed is true, otherwise the installed
                    // publication.
                    MaterialDelta.Result file = MaterialDelta.assemble(new MaterialDelta.Transport() {
                        public String manifest() throws Exception { checkOwner(owner); return api.materialManifest(); }
                        public String parts(String digest, List<String> missing) throws Exception { checkOwner(owner); return api.materialParts(digest, missing); }
                    }, () -> seed ? context.getAssets().open("snapshot.json") : PublicationStore.open(current0), scratch, incoming.contentRevision(), (stage, d, t) -> {
                        checkOwner(owner); listener.update(stage, d, t);
                    });
                    // From here partial holds the assembled file, and finally deletes it if any
                    // later step fails.
                    partial = file.file; step = "verification";
                    // A second grant is fetched after the download. It must match the first in
                    // policy and blocks and carry the revision actually assembled, otherwise the
                    // content and the grant would disagree.
                    String signed = readerToken(owner); OfflineAccessSnapshot fresh = decodePayload(signed);
                    if (!samePolicy(incoming, fresh) || !grantBlocks(by).toString().equals(grantBlocks(signed).toString())
                        || fresh.contentRevision() != file.revision) {
                        checkOwner(owner);
                        // On a mismatch the newer grant is still saved for state to use, but the
                        // assembled file is discarded and SLOT is unchanged.
                        if (!cache.edit().putString(GRANT, signed).commit()) { throw new IOException("GRANT_SAVE_FAILED"); }
                        throw new IOException("SNAPSHOT_REVISION_MISMATCH"); }
                    step = "storage"; checkOwner(owner);
                    // Slot a becomes b, and any other value, including b, legacy or seed, becomes
                    // a. The rename therefore never targets the file that publicationFile
                    // currently returns.
                    String nextSlot = "a".equals(cache.getString(SLOT, "legacy")) ? "b" : "a";
                    File live = new File(context.getFilesDir(), "material-slot-"+nextSlot+".json");
                    // A false return aborts with PUBLICATION_SAVE_FAILED, and finally deletes
                    // partial.
                    if (!partial.renameTo(live)) { throw new IOException("PUBLICATION_SAVE_FAILED"); }
                    checkOwner(owner);
                    // Slot, revision, snapshot and grant are committed together, so the new slot
                    // is only ever seen with the token that describes it.
                    if (!cache.edit().putString(SLOT, nextSlot).putLong(LOCAL_REV, file.revision)
                        .putString(SNAPSHOT, signed).putString(GRANT, signed).commit()) {
                        throw new IOException("SNAPSHOT_SAVE_FAILED"); }
                    // Clearing partial stops finally from deleting the file now installed as live.
                    partial = null; online = true; lastRefreshFailure = null; changed = true;
                    // The old publication is deleted only after the commit succeeds, so a failed
                    // commit leaves it in place.
                    if (!current0.equals(live) && current0.isFile()) current0.delete();
                    MaterialDelta.clear(scratch);
                } catch (Exception exception) {
                    // An authorization failure (status 401 or 403, or a REVOKED or BLOCKED
                    // message) removes the cached grant and snapshot, but only if the same session
                    // is still stored.
                    if (exception instanceof MobileV5ApiClient.ApiException api && (api.status == 401 || api.status == 403
                        || api.getMessage().contains("REVOKED") || api.getMessage().contains("BLOCKED")) && session != null) {
                        try { checkOwner(session); cache.edit().remove(GRANT).remove(SNAPSHOT).commit(); } catch (Exception ignored) {}
                    }
                    // Other failures keep the cached data. online becomes false, and the failure,
                    // tagged with the current step, feeds refreshStatus and account.
                    online = false; lastRefreshFailure = RefreshFailure.from(exception, step);
                    Log.w("KonspektAccess", "Refresh " + step + " failed: " + lastRefreshFailure.code);
                } catch (LinkageError error) {
                    online = false; lastRefreshFailure = RefreshFailure.from(error, step);
                } finally {
                    // Removes any leftover assembled file on a failure path. done then receives
                    // changed whether the refresh failed or not.
                    if (partial != null && partial.isFile()) partial.delete();
                    if (done != null) done.accept(changed);
                }
            }
        }, "mobile-v5-access-refresh").start();
    }

    /**
     * Throws SESSION_CHANGED when the stored session is gone, or its token or binding generation
     * differs from the expected one. The device id is not compared.
     */
    private void checkOwner(SecureSessionStore.Session expected) throws Exception {
        SecureSessionStore.Session actual = sessions.readSession();
        if (actual == null || !expected.token().equals(actual.token())
            || expected.deviceBindingGeneration() != actual.deviceBindingGeneration()) {
            throw new IOException("SESSION_CHANGED");
        }
    }

    /**
     * Verifies the grant at the current time, with a floor equal to the larger of the session's
     * trusted time and reader_trusted_ms. It then raises reader_trusted_ms to the snapshot's
     * lastVerifiedAt only if that is later. For example, a stored 1000 with lastVerifiedAt 900
     * stays 1000.
     */
    private String readerToken(SecureSessionStore.Session session) throws Exception {
        JSONObject response = new JSONObject(api.readerGrant());
        String token = response.getJSONObject("snapshot").getString("token");
        OfflineAccessSnapshot snapshot = decodePayload(token);
        verifier.verify(token, new OfflineSnapshotVerifier.Expected(session.applicationId(), session.userId(),
            session.deviceId(), session.deviceBindingGeneration(), snapshot.contentRevision()), Instant.now(),
            Instant.ofEpochMilli(Math.max(session.trustedEpochMillis(), cache.getLong("reader_trusted_ms", 0))), decoder);
        // A token without a version 1 readerGrant containing blocks is rejected, even when
        // verification passed.
        if (grantBlocks(token) == null) throw new IOException("SNAPSHOT_READER_GRANT_MISSING");
        // Checked before saving, so a grant fetched for a replaced session does not raise the
        // trusted time.
        checkOwner(session);
        if (!cache.edit().putLong("reader_trusted_ms", Math.max(cache.getLong("reader_trusted_ms", 0), snapshot.lastVerifiedAt().toEpochMilli())).commit()) {
            throw new IOException("TRUSTED_TIME_SAVE_FAILED");
        }
        return token;
    }
    /**
     * Decodes only the token's middle segment, which must exist after a dot. Returns null unless
     * readerGrant has version 1; otherwise it returns the blocks object, which is itself null when
     * absent.
     */
    private JSONObject grantBlocks(String token) throws Exception {
        byte[] raw = android.util.Base64.decode(token.split("\\.")[1], android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        JSONObject grant = new JSONObject(new String(raw, java.nio.charset.StandardCharsets.UTF_8)).optJSONObject("readerGrant");
        return grant == null || grant.optInt("version") != 1 ? null : grant.optJSONObject("blocks");
    }

    /**
     * Compares the fields that decide what a snapshot unlocks. Timestamps and subscription state
     * are not compared, so grants that differ only in those count as the same.
     */
    private static boolean samePolicy(OfflineAccessSnapshot saved, OfflineAccessSnapshot fresh) {
        return saved.contentRevision() == fresh.contentRevision()
            && saved.accessPolicyVersion() == fresh.accessPolicyVersion()
            && saved.hasPaidAccess() == fresh.hasPaidAccess()
            && saved.rootAccess().equals(fresh.rootAccess())
            && saved.userId().equals(fresh.userId())
            && saved.deviceBindingGeneration() == fresh.deviceBindingGeneration();
    }

    /**
     * revision comes from SNAPSHOT, the last accepted token, not from GRANT. Any error, such as a
     * malformed cached token, yields a fixed not-ok reply.
     */
    public String refreshStatus(boolean changed, long requestId) {
        try {
            JSONObject out = new JSONObject().put("ok", online).put("changed", changed)
                .put("offline", lastRefreshFailure != null && lastRefreshFailure.offline)
                .put("requestId", requestId);
            String snapshot = cache.getString(SNAPSHOT, null);
            if (snapshot != null) out.put("revision", decodePayload(snapshot).contentRevision());
            RefreshFailure failure = lastRefreshFailure;
            if (failure != null) out.put("code", failure.code).put("stage", failure.stage)
                .put("message", failure.message());
            return out.toString();
        }
        catch (Exception exception) { return "{\"ok\":false,\"offline\":false}"; }
    }

    /** Reloads access and session data from the server and caches it as both offer and account. */
    private void refreshAccount() throws Exception {
        // Both server replies must parse before anything is stored. A device id or generation
        // changed on the server is written into the stored session, and a running refresh then
        // fails its next checkOwner.
        JSONObject access = new JSONObject(api.access());
        JSONObject current = new JSONObject(api.currentSession()).getJSONObject("session");
        JSONObject user = current.getJSONObject("user");
        SecureSessionStore.Session old = sessions.readSession();
        String deviceId = current.getString("deviceId");
        long generation = current.getLong("deviceBindingGeneration");
        if (old != null && (!deviceId.equals(old.deviceId()) || generation != old.deviceBindingGeneration())) {
            sessions.saveSession(old.token(), old.userId(), old.applicationId(), deviceId, generation, old.trustedEpochMillis());
        }
        access.put("email", user.getString("email"));
        access.put("refreshedAt", Instant.now().toString());
        // The same JSON goes under both keys. apply writes asynchronously and, unlike the commits
        // in refresh, its result is not checked.
        cache.edit().putString(OFFER, access.toString()).putString(ACCOUNT, access.toString()).apply();
    }

    /** Turns auto-renewal off and reloads the account. */
    public void cancelAutoRenew(Consumer<String> done) {
        // An exception that is not an ApiException counts as offline and clears online. An
        // ApiException means the server answered, so online is left unchanged. done always
        // receives a JSON string.
        new Thread(() -> {
            JSONObject out = new JSONObject();
            try {
                api.setAutoRenew("{\"enabled\":false}");
                refreshAccount(); online = true; out.put("ok", true).put("account", new JSONObject(account()));
            } catch (Exception exception) {
                boolean offline = !(exception instanceof MobileV5ApiClient.ApiException);
                if (offline) { online = false; }
                try { out.put("ok", false).put("offline", offline).put("message", offline
                    ? "Подключитесь к интернету и повторите попытку"
                    : "Не удалось отменить автопродление. Повторите попытку позже"); }
                catch (Exception ignored) {}
            }
            if (done != null) done.accept(out.toString());
        }, "mobile-v5-cancel-renewal").start();
    }

    /** Turns auto-renewal back on and reloads the account. */
    public void resumeAutoRenew(Consumer<String> done) {
        // Same flow as cancellation with enabled true. An ApiException whose message contains
        // PAYMENT_METHOD_REQUIRED gets its own message about the saved card.
        new Thread(() -> {
            JSONObject out = new JSONObject();
            try {
                api.setAutoRenew("{\"enabled\":true}");
                refreshAccount(); online = true; out.put("ok", true).put("account", new JSONObject(account()));
            } catch (Exception exception) {
                boolean offline = !(exception instanceof MobileV5ApiClient.ApiException);
                if (offline) { online = false; }
                String message;
                try {
                    message = offline ? "Подключитесь к интернету и повторите попытку"
                        : exception instanceof MobileV5ApiClient.ApiException api
                        && String.valueOf(api.getMessage()).contains("PAYMENT_METHOD_REQUIRED")
                        ? "Сохранённая карта недоступна. Привяжите карту заново."
                        : "Не удалось возобновить автопродление. Повторите попытку позже";
                    out.put("ok", false).put("offline", offline).put("message", message);
                } catch (Exception ignored) {}
            }
            if (done != null) done.accept(out.toString());
        }, "mobile-v5-resume-renewal").start();
    }

    /**
     * Returns the cached account JSON. While offline it also adds the last failure and an
     * entitlement built from the stored token. That token is verified with its own lastVerifiedAt
     * as the time and no trusted-time floor, and any error gives offline true.
     */
    public String account() {
        try {
            JSONObject out = new JSONObject(cache.getString(ACCOUNT, "{}"));
            if (!online) {
                SecureSessionStore.Session session = sessions.readSession();
                // GRANT is preferred, and SNAPSHOT is the fallback when no grant is stored.
                String signed = cache.getString(GRANT, cache.getString(SNAPSHOT, null));
                RefreshFailure failure = lastRefreshFailure;
                if (failure != null) {
                    out.put("connectionCode", failure.code).put("connectionMessage", failure.message());
                }
                if (session == null || signed == null) return out.put("offline", true).toString();
                OfflineAccessSnapshot parsed = decodePayload(signed);
                OfflineSnapshotVerifier.Verified verified = verifier.verify(signed,
                    new OfflineSnapshotVerifier.Expected(session.applicationId(), session.userId(), session.deviceId(),
                    session.deviceBindingGeneration(), parsed.contentRevision()), parsed.lastVerifiedAt(), null, decoder);
                JSONObject entitlement = new JSONObject().put("state", verified.snapshot().subscriptionState())
                    .put("hasPaidAccess", verified.snapshot().hasPaidAccess());
                if (verified.snapshot().paidAccessUntil() != null) {
                    entitlement.put("accessEndsAt", verified.snapshot().paidAccessUntil().toString());
                }
                // indefinite is added only for manual subscriptions, and is true when no end date
                // exists.
                if ("manual".equals(verified.snapshot().subscriptionState())) {
                    entitlement.put("indefinite", verified.snapshot().paidAccessUntil() == null);
                }
                out.put("entitlement", entitlement);
            }
            return out.put("offline", !online).toString();
        }
        catch (Exception exception) { return "{\"offline\":true}"; }
    }

    /**
     * Returns checking, locked, entitled or free for one block. A missing session or token, an
     * unaccepted revision or any error returns checking.
     */
    public String state(String blockId, long requestedRevision, String graphJson) {
        try {
            SecureSessionStore.Session session = sessions.readSession(); String signed = cache.getString(GRANT, cache.getString(SNAPSHOT, null));
            if (session == null || signed == null) return "checking";
            OfflineAccessSnapshot saved = decodePayload(signed);
            OfflineSnapshotVerifier.Expected expectation = new OfflineSnapshotVerifier.Expected(session.applicationId(),
                session.userId(), session.deviceId(), session.deviceBindingGeneration(), saved.contentRevision());
            OfflineSnapshotVerifier.Verified verified;
            try {
                verified = verifier.verify(signed, expectation, Instant.now(), Instant.ofEpochMilli(Math.max(
                    session.trustedEpochMillis(), cache.getLong("reader_trusted_ms", 0))), decoder);
            } catch (Exception exception) {
                // An expired snapshot is verified again at its own lastVerifiedAt and kept as a
                // result without paid access, so free blocks still resolve. Any other verification
                // failure propagates and gives checking.
                if ("SNAPSHOT_EXPIRED".equals(exception.getMessage())) {
                    OfflineSnapshotVerifier.Verified stale = verifier.verify(signed, expectation, saved.lastVerifiedAt(), null, decoder);
                    verified = new OfflineSnapshotVerifier.Verified(stale.snapshot(), false);
                } else { throw exception; }
            }
            // A requested revision other than the token's passes only when it equals LOCAL_REV and
            // the token carries grant blocks. For example, with token 12 and LOCAL_REV 11, a
            // request for 11 with blocks passes and a request for 10 returns checking.
            if (requestedRevision != saved.contentRevision() && (requestedRevision != cache.getLong(LOCAL_REV, -1)
                || grantBlocks(signed) == null)) return "checking";
            JSONObject grant = grantBlocks(signed);
            if (grant != null) {
                // A block missing from the grant reads as empty and is locked. free always passes
                // this check, and paid passes only with verified paid access.
                String grantAccess = grant.optString(blockId, "");
                if (!"free".equals(grantAccess) && (!"paid".equals(grantAccess) || !verified.paidAccess())) return "locked";
            }
            // A graph refusal returns checking when the saved snapshot claims paid access that
            // verification did not confirm, as after expiry. Otherwise it returns locked.
            if (!BlockAccessEvaluator.canOpen(blockId, graph(graphJson), verified)) return saved.hasPaidAccess() && !verified.paidAccess() ? "checking" : "locked";
            // entitled whenever verified paid access exists, even for a free block.
            return verified.paidAccess() ? "entitled" : "free";
        } catch (Exception exception) { Log.e("KonspektAccess", "Block access evaluation failed", exception); return "checking"; }
    }

    public boolean isOnline() { return online; }

    /** Updates the email in the cached account and offer. */
    public void updateAccountEmail(String email) {
        try {
            // A null or blank email is ignored. Both cached documents start from empty objects if
            // absent, and errors are dropped.
            if (email == null || email.isBlank()) return;
            JSONObject account = new JSONObject(cache.getString(ACCOUNT, "{}"));
            JSONObject offer = new JSONObject(cache.getString(OFFER, "{}"));
            account.put("email", email);
            offer.put("email", email);
            cache.edit().putString(ACCOUNT, account.toString()).putString(OFFER, offer.toString()).apply();
        } catch (Exception ignored) {}
    }

    public String offer() { return cache.getString(OFFER, "{}"); }
    /**
     * Adds any pending transfer from a keystore-backed session store. Other store types add
     * nothing, and any error returns an empty object.
     */
    public String cachedDevices() {
        try {
            JSONObject devices = new JSONObject(cache.getString(DEVICES, "{}"));
            if (sessions instanceof AndroidKeystoreSessionStore store) {
                String pending = store.readPendingTransfer();
                if (pending != null) devices.put("pendingTransfer", new JSONObject(pending));
            }
            return devices.toString();
        } catch (Exception ignored) { return "{}"; }
    }
    /**
     * Caches the server reply with offline false. On failure it returns the cached list with
     * offline true and leaves online unchanged, and a cache parse failure falls back to an empty
     * object.
     */
    public void loadDevices(Consumer<String> done) {
        new Thread(() -> {
            JSONObject out = new JSONObject();
            try {
                out = new JSONObject(api.devices());
                if (sessions instanceof AndroidKeystoreSessionStore store) {
                    String pending = store.readPendingTransfer();
                    if (pending != null) out.put("pendingTransfer", new JSONObject(pending));
                }
                out.put("offline", false); cache.edit().putString(DEVICES, out.toString()).apply(); online = true;
            } catch (Exception ignored) {
                try { out = new JSONObject(cache.getString(DEVICES, "{}")).put("offline", true); } catch (Exception ignored2) { out = new JSONObject(); }
            }
            if (done != null) done.accept(out.toString());
        }, "mobile-v5-devices").start();
    }
    /**
     * Returns an empty string when no transfer is pending, the store is not keystore-backed, or
     * reading fails.
     */
    public String pendingTransfer() {
        try { return sessions instanceof AndroidKeystoreSessionStore store ? Objects.requireNonNullElse(store.readPendingTransfer(), "") : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Maps a transfer API error to a reply. A 401, TRANSFER_INVALID, too many attempts or
     * DEVICE_TRANSFER_REQUIRED requires login again and marks the pending transfer closed.
     */
    private void transferFailure(JSONObject out, JSONObject pending, MobileV5ApiClient.ApiException failure) throws Exception {
        String code = failure.getMessage();
        boolean restart = failure.status == 401 || "TRANSFER_INVALID".equals(code)
            || "TRANSFER_CODE_ATTEMPTS_EXCEEDED".equals(code) || "DEVICE_TRANSFER_REQUIRED".equals(code);
        String message = restart ? "Попытка переноса завершена. Войдите заново, чтобы получить новый код."
            : "TRANSFER_CODE_INVALID".equals(code) ? "Код не совпал. Введите код из самого последнего письма."
            : "RATE_LIMITED".equals(code) ? "Код уже запрашивался. Вы можете ввести его сейчас."
            : "Не удалось связаться со службой подтверждения. Повторите попытку.";
        out.put("ok", false).put("loginRequired", restart).put("message", message);
        if (restart) pending.put("transferClosed", true);
        // Keeps any later stored resendAt, but at least one second from now. For example, a stored
        // value five seconds ahead stays, and a missing one reads as 0 and becomes now plus 1000.
        if ("RATE_LIMITED".equals(code)) {
            long earliest = System.currentTimeMillis() + 1_000;
            long wait = Math.max(pending.optLong("resendAt"), earliest);
            pending.put("resendAt", wait); out.put("resendAt", wait);
        }
        // Throws ClassCastException unless the session store is keystore-backed.
        AndroidKeystoreSessionStore store = (AndroidKeystoreSessionStore) sessions;
        // The updated transfer is saved only if the stored one still has the same transferToken,
        // so a transfer started in the meantime is not overwritten.
        if (new JSONObject(store.readPendingTransfer()).optString("transferToken")
            .equals(pending.optString("transferToken"))) {
            store.savePendingTransfer(pending.toString());
        }
    }

    public void requestTransferCode(Consumer<String> done) {
        new Thread(() -> {
            JSONObject out = new JSONObject();
            // Admits one request at a time. A call made while another is in flight returns without
            // calling done.
            if (!transferring.compareAndSet(false, true)) {
                return;
            }
            try {
                AndroidKeystoreSessionStore store = (AndroidKeystoreSessionStore) sessions;
                JSONObject pending = new JSONObject(store.readPendingTransfer());
                try {
                    JSONObject reply = new JSONObject(api.requestDeviceTransferCode(new JSONObject()
                        .put("transferToken", pending.getString("transferToken")).toString()));
                    // The code expiry comes from the server, and a resend is allowed 60 seconds
                    // from now. Both are saved to the pending transfer and returned.
                    long until = Instant.parse(reply.getString("expiresAt")).toEpochMilli();
                    long resend = System.currentTimeMillis() + 60_000;
                    pending.put("codeUntil", until).put("resendAt", resend);
                    store.savePendingTransfer(pending.toString());
                    out.put("ok", true).put("email", pending.optString("email"))
                        .put("codeUntil", until).put("resendAt", resend);
                } catch (MobileV5ApiClient.ApiException apiFailure) {
                    transferFailure(out, pending, apiFailure);
                }
            } catch (Exception failure) {
                try {
                    out.put("ok", false).put("message", "Отправка не подтверждена. Проверьте почту. "
                        + RefreshFailure.forAction(context, failure, "Повторите попытку."));
                } catch (Exception ignored) {
                }
            } finally {
                transferring.set(false);
            }
            if (done != null) {
                done.accept(out.toString());
            }
        }, "mobile-v5-device-transfer-code").start();
    }

    /**
     * Sends the code with the stored transferToken. An authenticated reply replaces the session,
     * using now as the trusted time, and clears the cached snapshot and devices. Any other status
     * clears the session and the transfer and asks for login.
     */
    public void confirmTransfer(String code, Consumer<String> done) {
        new Thread(() -> {
            JSONObject out = new JSONObject();
            try {
                if (!(sessions instanceof AndroidKeystoreSessionStore store)) throw new IllegalStateException();
                String pendingBody = store.readPendingTransfer();
                if (pendingBody == null) throw new IllegalStateException();
                JSONObject pending = new JSONObject(pendingBody);
                JSONObject request = new JSONObject().put("transferToken", pending.getString("transferToken")).put("code", code);
                JSONObject result = new JSONObject(api.confirmDeviceTransferSession(request.toString()));
                if ("authenticated".equals(result.optString("status"))) {
                    JSONObject user = result.getJSONObject("user"); JSONObject session = result.getJSONObject("session");
                    long generation = session.getLong("deviceBindingGeneration");
                    store.saveSession(session.getString("token"), user.getString("id"), user.getString("applicationId"),
                        session.getString("deviceId"), generation, System.currentTimeMillis());
                    store.clearPendingTransfer();
                    cache.edit().remove(SNAPSHOT).remove(DEVICES).apply(); out.put("ok", true);
                } else {
                    store.clear(); store.clearPendingTransfer();
                    out.put("ok", false).put("loginRequired", true).put("message", "Перенос уже подтверждён. Войдите ещё раз");
                }
            } catch (MobileV5ApiClient.ApiException failure) {
                // API errors go through transferFailure with the pending transfer read again now.
                // Other errors, including a store that is not keystore-backed, are reported as
                // offline.
                try { transferFailure(out, new JSONObject(((AndroidKeystoreSessionStore) sessions).readPendingTransfer()), failure); }
                catch (Exception ignored) {}
            } catch (Exception failure) {
                try { out.put("ok", false).put("offline", true).put("message", RefreshFailure.forAction(context, failure, "Не удалось подтвердить перенос.")); }
                catch (Exception ignored) {}
            }
            if (done != null) done.accept(out.toString());
        }, "mobile-v5-device-transfer").start();
    }

    /**
     * Requires exactly three dot-separated parts; the -1 limit keeps empty trailing parts in the
     * count. The middle part is decoded as unpadded URL-safe Base64 and is not verified here.
     */
    private OfflineAccessSnapshot decodePayload(String token) throws Exception {
        String[] parts = token.split("\\.", -1); if (parts.length != 3) throw new IllegalArgumentException();
        return decoder.decode(android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
    }
    /**
     * A parents array takes precedence over a single parent string, so an empty array yields no
     * parents. visible defaults to true, so the third argument is true only for items with visible
     * false.
     */
    private static List<BlockAccessEvaluator.Block> graph(String json) throws Exception {
        JSONArray source = new JSONArray(json); List<BlockAccessEvaluator.Block> result = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) { JSONObject item = source.getJSONObject(i); Set<String> parents = new HashSet<>();
            JSONArray array = item.optJSONArray("parents"); if (array != null) for (int j = 0; j < array.length(); j++) parents.add(array.getString(j));
            else if (!item.optString("parent").isBlank()) parents.add(item.getString("parent"));
            result.add(new BlockAccessEvaluator.Block(item.getString("id"), parents, !item.optBoolean("visible", true)));
        }
        return result;
    }
}
