/*
 * Serializable value held for each URL. Its fields are package-private, and AudioCacheMap writes
 * them directly.
 */
package men.couinati.bahaoui;

import java.io.Serializable;

/**
 * One cached URL: the path of its file, its status, whether the file is downloaded, and a time.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so a saved file reads back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    String path = "";
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    int time;

    /**
     * The item reported for a URL that is not held.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
