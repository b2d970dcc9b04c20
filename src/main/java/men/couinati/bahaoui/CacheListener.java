/*
 * Called synchronously from AudioCacheMap.setStatus, after the new status is stored.
 */
package men.couinati.bahaoui;

/**
 * Told of every status change of an item in an AudioCacheMap.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
