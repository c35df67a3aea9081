/*
 * Turns a UTF-8 JSON payload into an OfflineAccessSnapshot for the offline snapshot verifier. It
 * flattens the rootAccess array into a block-id-to-mode map and reads every other field by key, so
 * a missing key or wrong type throws JSONException and a malformed timestamp throws
 * DateTimeParseException.
 */
package com.syrebex.preview.mobile.data;

import com.syrebex.preview.mobile.security.OfflineSnapshotVerifier;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonSnapshotDecoder implements OfflineSnapshotVerifier.PayloadDecoder {
    @Override public OfflineAccessSnapshot decode(byte[] payload) throws Exception {
        JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        JSONArray root = json.getJSONArray("rootAccess");
        Map<String, String> root_access = new HashMap<>();
        for (int i = 0; i < root.length(); i++) {
            JSONObject item = root.getJSONObject(i);
            // If two entries share a blockId, the later mode overwrites the earlier one.
            root_access.put(item.getString("blockId"), item.getString("mode"));
        }
        // isNull is also true for an absent key, so paidAccessUntil becomes null both for an
        // explicit null and a missing key; Map.copyOf makes the access map unmodifiable.
        return new OfflineAccessSnapshot(
                json.getInt("formatVersion"), json.getString("keyId"), json.getString("applicationId"),
                json.getString("userId"), json.getString("deviceId"), json.getLong("deviceBindingGeneration"), Instant.parse(json.getString("issuedAt")),
                Instant.parse(json.getString("lastVerifiedAt")), Instant.parse(json.getString("offlineValidUntil")),
                Instant.parse(json.getString("policyValidUntil")), json.getString("accountState"), json.getString("subscriptionState"),
                json.getBoolean("hasPaidAccess"), json.isNull("paidAccessUntil") ? null : Instant.parse(json.getString("paidAccessUntil")),
                json.getLong("contentRevision"), json.getLong("accessPolicyVersion"), Map.copyOf(root_access), json.getString("snapshotId"));
    }
}
