/*
 * Operations that a bound client and the service share on cached items, each keyed by a URL
 * string. In AudioCacheMap, reads on an unknown URL give defaults, and setters add it.
 */
package men.couinati.bahaoui;

/**
 * Cached audio items keyed by their URL. The service implements it by forwarding every call to
 * the AudioCacheMap it holds.
 */
public interface AudioCacheStore {
    boolean hasItem(String uri);
    boolean isSaved(String uri);
    /**
     * Folder that downloaded files go to.
     */
    String getCacheDirPath();
    /**
     * In AudioCacheMap this only computes the target path; setPath is what stores it.
     */
    String generatePath(String uri);
    String getFilePath(String uri);
    String getFileName(String uri);
    CacheItem getItem(String uri);
    void setStatus(String uri, CacheStatus status);
    CacheStatus getStatus(String uri);
    void setDownloaded(String uri, boolean downloaded);
    void setPath(String uri, String path);
    void updateItem(String uri, int time);
    void updateItem(String uri, int time, CacheStatus status);
    void setListener(CacheListener listener);
}
