/*
 * Values of CacheItem.status; a new or unknown item reads as NONE.
 */
package men.couinati.bahaoui;

/**
 * State of one cached item. Broadcasts carry it as its name().
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
