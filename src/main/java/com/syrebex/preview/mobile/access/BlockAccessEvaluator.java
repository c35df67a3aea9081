/*
 * Decides whether a block may be opened: the block list must have unique non-null ids, the target
 * must exist and not be hidden, and every root reached by walking parent links must be marked free
 * or paid in the verified snapshot, with paid roots also needing paid access.
 */
package com.syrebex.preview.mobile.access;

import com.syrebex.preview.mobile.security.OfflineSnapshotVerifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BlockAccessEvaluator {
    public record Block(String id, Set<String> parentIds, boolean hidden) {}

    public static boolean canOpen(String blockId, Collection<Block> blocks, OfflineSnapshotVerifier.Verified verified) {
        Map<String, Block> byId = new HashMap<>();
        for (Block b : blocks) {
            // A null or repeated id rejects the whole request instead of keeping one copy.
            if (b.id() == null || byId.put(b.id(), b) != null) return false;
        }
        Block target = byId.get(blockId);
        if (target == null || target.hidden()) return false;
        Set<String> leaves = new HashSet<>();
        if (!collect(blockId, byId, new HashSet<>(), leaves)) return false;
        for (String root : leaves) {
            String access = verified.snapshot().rootAccess().get(root);
            if (access == null) return false;
            if ("paid".equals(access) && !verified.paidAccess()) return false;
            // Any label other than "paid" or "free" denies access.
            if (!"paid".equals(access) && !"free".equals(access)) return false;
        }
        return true;
    }

    // Walks up to the root blocks; fails on cycles or missing parents.
    private static boolean collect(String id, Map<String, Block> byId, Set<String> stack, Set<String> roots) {
        if (!stack.add(id)) return false;
        Block b = byId.get(id);
        if (b == null) return false;
        if (b.parentIds() == null || b.parentIds().isEmpty()) { roots.add(id); return true; }
        for (String parent : b.parentIds())
            if (!collect(parent, byId, new HashSet<>(stack), roots)) return false;
        return true;
    }
}
