/*
 * Declares what a bound client of the audio cache can do by key: look up an item, its file path,
 * file name and cache state; start, cancel or delete its download; and set its size, downloaded
 * flag and status, with StatusListener receiving each key's new status.
 */
package uk.dralarix.charles.stanley;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound caller.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    String getFilePath(String key);

    String getFileName(String key);

    boolean download(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent playOnDownloadIntent);

    String getCacheDirectory();

    void setCurrentFile(String key);

    void updateItemStatus(String key, int minimumValid, CacheItem.Status newStatus);

    void setItemSize(String key, int size);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemStatus(String key, CacheItem.Status status);

    boolean containsItem(String key);

    boolean isCached(String key);

    void cancelDownload(String key);

    boolean deleteFile(String key);
}
