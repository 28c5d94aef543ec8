package app.offline.engine;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds and organizes collections of asset IDs.
 *
 * This class encapsulates the logic for managing pending and deleted asset ID sets,
 * ensuring thread-safe operations on them.
 */
public final class AssetIdHolder {
    /**
     * Each set is guarded by its own monitor, and no method holds both at once, so there is no
     * lock order to keep. Callers get no atomic view across the two sets. Iteration follows
     * insertion order.
     */
    public final Set<String> deletedAssetIds = new LinkedHashSet<>();
    public final Set<String> pendingAssetIds = new LinkedHashSet<>();

    /**
     * Clears both pending and deleted asset ID sets.
     */
    public final void clearAll() {
        // The sets are cleared one after the other, so a concurrent reader can briefly see pending
        // empty while deleted still holds IDs.
        synchronized (pendingAssetIds) {
            pendingAssetIds.clear();
        }
        synchronized (deletedAssetIds) {
            deletedAssetIds.clear();
        }
    }

    /**
     * Marks an asset as pending and removes it from the deleted set.
     *
     * @param assetId the ID of the asset to mark as pending
     */
    public final void markPending(String assetId) {
        // Clearing the deleted mark first means a re-queued asset stops reporting isDeleted once
        // it is pending again.
        removeFromDeleted(assetId);
        synchronized (pendingAssetIds) {
            pendingAssetIds.add(assetId);
        }
    }

    /**
     * Unmarks an asset as pending and removes it from the deleted set.
     *
     * @param assetId the ID of the asset to unmark as pending
     */
    public final void unmarkPending(String assetId) {
        // Unmarking also drops any deleted mark, so the ID ends up in neither set.
        removeFromDeleted(assetId);
        synchronized (pendingAssetIds) {
            pendingAssetIds.remove(assetId);
        }
    }

    /**
     * Marks an asset as deleted.
     *
     * @param assetId the ID of the asset to mark as deleted
     */
    public final void markDeleted(String assetId) {
        // The pending set is left alone, so an ID can be pending and deleted at the same time.
        synchronized (deletedAssetIds) {
            deletedAssetIds.add(assetId);
        }
    }

    /**
     * Removes an asset from the deleted set (used when the engine reports the asset as deleted).
     *
     * @param assetId the ID of the asset to remove
     */
    public final void removeAsset(String assetId) {
        // Only the deleted set changes; a pending mark for the same ID stays.
        removeFromDeleted(assetId);
    }

    /**
     * Checks if an asset is marked as pending.
     *
     * @param assetId the ID of the asset to check
     * @return true if the asset is marked as pending, false otherwise
     */
    public final boolean isPending(String assetId) {
        synchronized (pendingAssetIds) {
            return pendingAssetIds.contains(assetId);
        }
    }

    /**
     * Checks if an asset is marked as deleted.
     *
     * @param assetId the ID of the asset to check
     * @return true if the asset is marked as deleted, false otherwise
     */
    public final boolean isDeleted(String assetId) {
        synchronized (deletedAssetIds) {
            return deletedAssetIds.contains(assetId);
        }
    }

    /**
     * Removes an asset from the deleted set if present.
     * Thread-safe operation.
     *
     * @param assetId Asset ID to remove from deleted set
     */
    public final void removeFromDeleted(String assetId) {
        synchronized (deletedAssetIds) {
            deletedAssetIds.remove(assetId);
        }
    }
}
