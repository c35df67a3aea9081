/*
 * Immutable value holding decoded offline access state: user and device identity with its binding
 * generation, validity instants, account and subscription state, content and policy versions, and
 * a block-id-to-mode access map. The record performs no validation, so null fields and past expiry
 * instants are stored as given.
 */
package com.syrebex.preview.mobile.data;

import java.time.Instant;
import java.util.Map;

public record OfflineAccessSnapshot(
        int formatVersion, String keyId, String applicationId, String userId, String deviceId, long deviceBindingGeneration, Instant issuedAt,
        Instant lastVerifiedAt, Instant offlineValidUntil, Instant policyValidUntil, String accountState,
        String subscriptionState, boolean hasPaidAccess, Instant paidAccessUntil, long contentRevision,
        long accessPolicyVersion, Map<String, String> rootAccess, String snapshotId) {
    // Without an explicit binding generation, the snapshot is treated as generation 1.
    public OfflineAccessSnapshot(int formatVersion, String keyId, String applicationId, String userId, String deviceId, Instant issuedAt,
                                Instant lastVerifiedAt, Instant offlineValidUntil, Instant policyValidUntil, String accountState,
                                String subscriptionState, boolean hasPaidAccess, Instant paidAccessUntil, long contentRevision,
                                long accessPolicyVersion, Map<String, String> rootAccess, String snapshotId) {
        // Delegates to the canonical constructor, inserting the generation between deviceId and
        // issuedAt; every other argument keeps its order.
        this(formatVersion, keyId, applicationId, userId, deviceId, 1, issuedAt, lastVerifiedAt, offlineValidUntil, policyValidUntil,
                accountState, subscriptionState, hasPaidAccess, paidAccessUntil, contentRevision, accessPolicyVersion,
                rootAccess, snapshotId);
    }
}
