package uk.dralarix.charles.stanley;

/**
 * One cached item. The empty item, for a key that is not cached, has no status.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public String filePath = "";
    public int size;
    public boolean downloaded;
    public Status status;

    static CacheItem empty() {
        return new CacheItem();
    }
}
