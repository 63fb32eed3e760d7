/*
 * Runs as an Android service that keeps track of audio downloads in per-file cache maps. It starts
 * download, load and save work in other services and reacts to the local broadcasts those services
 * send back. Bound callers use the AudioCacheApi methods, and other callers send action intents to
 * onStartCommand; both routes act on the active map in audioCache, which belongs to
 * currentFileName. Maps for the cache files named so far live in the static audioCacheMaps, so
 * they outlive any one service instance. A started download raises a foreground notification and
 * counts in foregroundCount; finishing broadcasts lower the count, and at zero the service saves
 * the map if it changed and leaves the foreground.
 */
package uk.dralarix.charles.stanley;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService manages cached audio downloads, keeping one AudioCacheMap per cache file.
 * Switching to another cache file saves the active map and loads (or creates) the map for the new file.
 * A cache file loaded with MERGE_AND_DELETE is merged with the active map, becomes the active map,
 * and its stored file is then deleted.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Maps cache file names to their maps and is shared by every instance of the service. It stays
     * null until the first putCacheMap call creates a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Holds the keys of downloads this instance started or saw reported as DOWNLOADING. The
     * ArraySet is created on the first add and set back to null once it empties, so null means
     * nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Names the cache file whose map is audioCache. An empty name means none has been chosen yet,
     * and setCurrentFile treats that case as a first selection that keeps the entries gathered so
     * far.
     */
    private String currentFileName = "";
    /**
     * Names a load to start once the outstanding save reports back. The saver receiver starts it
     * and clears it, and loadCache clears it when it starts a load of the same name.
     */
    private String pendingLoadFileName = "";
    /**
     * Names the save that is still outstanding. startSaving sends no second request for this name,
     * and the saver receiver only acts on broadcasts that match it, then resets it to "".
     */
    private String saveFileName;
    /**
     * Names the load that is still outstanding. loadCache skips a repeat request for this name,
     * and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR broadcasts against it.
     */
    private String loadFileName;
    /**
     * Counts showForeground calls not yet matched by a finishing download broadcast. It is clamped
     * at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount;
    /**
     * Stamped on every status change and on a successful merge. isCacheChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when a save of saveFileName is confirmed. For example, a change at 5000 ms and
     * a save at 6000 ms leave the cache unchanged until the next status change.
     */
    private long lastSaveTime;
    /**
     * Holds the active map. onDestroy sets it to null, which is why the API methods check for null
     * and return empty defaults.
     */
    private AudioCacheMap audioCache;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to every map this service activates. It turns the map's delete results into a
     * DELETED broadcast on success, or into an ERROR broadcast whose message names the path on
     * failure.
     */
    private AudioCacheMap.DeleteListener fileDeleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fileName, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * An optional extra listener. It is only read by statusCallback, which forwards each change to
     * it after broadcasting.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to every map made active. Each change stamps lastChangeTime, so the next
     * saveIfChanged writes the map, and sends STATUS_CHANGE with the status enum's name and the
     * item key.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Set in onCreate. Every broadcast helper uses it, so they only work once onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Creates a map with the default capacity before onCreate runs. The status callback is
     * attached only in onCreate, so changes made before then are neither broadcast nor stamped.
     */
    public AudioCacheService() {
        audioCache = new AudioCacheMap(getDefaultCapacity(), fileDeleteCallback);
        currentFileName = "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no active map, for example after
     * onDestroy.
     */
    @Override
    public CacheItem getItem(String key) {
        if (audioCache != null) {
            return audioCache.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public String getFilePath(String key) {
        return (audioCache == null) ? "" : audioCache.getFilePath(key);
    }

    @Override
    public String getFileName(String key) {
        return (audioCache == null) ? "" : audioCache.getFileName(key);
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no play intent.
     */
    @Override
    public boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a download was queued, or when the file
     * is already cached. It returns false for a null or empty key, when there is no active map, or
     * when the device is offline. A download is needed when overwrite is set, when the key is not
     * cached, or when the cached path no longer exists on disk.
     */
    @Override
    public boolean startDownload(final String key, boolean overwrite, boolean autoPlay, PendingIntent playOnDownloadIntent) {
        // A second request for a key still in flight is reported as accepted without starting
        // another download.
        if (isPending(key)) {
            return true;
        }
        if (audioCache != null) {
            if (key != null && key.length() > 0) {
                if (overwrite || !audioCache.isCached(key)
                        || !new File(audioCache.getFilePath(key)).exists()) {
                    // When offline, nothing is changed and the method falls through to return
                    // false.
                    if (ConnectivityUtils.isConnected()) {
                        // showForeground raises foregroundCount. The matching decrement comes from
                        // a DOWNLOADED, CANCELLED or ERROR broadcast for this key.
                        showForeground(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        audioCache.setStatus(key, CacheItem.Status.QUEUED);
                        // Makes sure the cache directory exists before the temporary path inside
                        // it is handed out. The mkdirs result is ignored, since it is false when
                        // the directory already exists.
                        new File(audioCache.getDirectory()).mkdirs();
                        // The entry points at the temporary path while downloading, and the
                        // downloader is given that same path as TO_PATH.
                        final String path = audioCache.getTempFilePath(key);
                        audioCache.setFilePath(key, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.example.player.extra.FROM_URI", key);
                        intent.putExtra("com.example.player.extra.TO_PATH", audioCache.getFilePath(key));
                        intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.player.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the cache file active now. If another file
                        // becomes current before it finishes, FileDownloaderReceiver sees the
                        // mismatch and hands the result to AudioCacheUpdater.
                        intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());

                        if (playOnDownloadIntent != null) {
                            intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", playOnDownloadIntent);
                        }

                        intent.putExtra("com.example.player.extra.OVERWRITE", false);
                        ArrayList<String> badMimes = new ArrayList<>();
                        badMimes.add("text/html");
                        intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                        startService(intent);
                        // DOWNLOADING broadcasts add the key again, which the set makes harmless.
                        addPendingDownload(key);
                        return true;
                    }
                } else {
                    // Already cached with the file present: no download starts, the status becomes
                    // READY and listeners get ALREADY_IN_CACHE.
                    final String path = audioCache.getFilePath(key);
                    audioCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String getCacheDirectory() {
        if (audioCache != null) {
            return audioCache.getDirectory();
        }

        return "";
    }

    /**
     * Does nothing for the current name. On the first selection it calls switchCache with
     * loadExisting true, so entries gathered before any file was chosen are merged into the file's
     * map. Otherwise it registers and saves the outgoing map under its old name, then switches
     * without merging. For example, with current "a" and key "b", the map is stored under "a", a
     * save of "a" starts, and then switchCache("b", false) runs.
     */
    @Override
    public void setCurrentFile(String key) {
        if (key.length() > 0) {
            if (audioCache != null) {
                if (key.equals(currentFileName)) {
                    return;
                }

                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(key, true);
                    return;
                }

                putCacheMap(currentFileName, audioCache);
                saveCache(currentFileName);
            }
            // Without an active map there is nothing to save, so it switches directly.
            switchCache(key, false);
        }
    }

    @Override
    public void updateItemStatus(String key, int minimumValid, CacheItem.Status newStatus) {
        if (audioCache != null) {
            audioCache.updateStatus(key, minimumValid, newStatus);
        }
    }

    @Override
    public void setItemSize(String key, int size) {
        if (audioCache != null) {
            audioCache.setSize(key, size);
        }
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        if (audioCache != null) {
            audioCache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(key, status);
        }
    }

    @Override
    public boolean containsItem(String key) {
        return (audioCache != null) && audioCache.contains(key);
    }

    @Override
    public boolean isCached(String key) {
        return (audioCache != null) && audioCache.isCached(key);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, by sending CANCEL to the downloader. Status,
     * pending set and foreground count change later, when the downloader's CANCELLED broadcast
     * arrives.
     */
    @Override
    public void cancelDownload(String key) {
        if ((audioCache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.Status status = audioCache.getStatus(key);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", key);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, even though deletion finishes later or is skipped
     * for an empty path. It returns false otherwise. The asynchronous result resets the entry and
     * broadcasts DELETED, or broadcasts ERROR on failure.
     */
    @Override
    public boolean deleteFile(final String key) {
        if ((audioCache != null) && (key != null) && (key.length() > 0)) {
            if (audioCache.isCached(key)) {
                final String path = audioCache.getFilePath(key);
                if ((path != null) && (path.length() > 0)) {
                    if (new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    audioCache.setDownloaded(key, false);
                                    audioCache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // When the file is already gone, the entry is reset at once and no DELETED
                        // broadcast is sent.
                        audioCache.setDownloaded(key, false);
                        audioCache.setStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which clients reach the
        // AudioCacheApi methods.
        return new AudioCacheBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the active map and its status
     * callback, and the four local receivers. These must exist before any download, load or save
     * reports back.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels are required from Android O. This one uses the same "audio_cache"
        // id as getNotificationBuilder and is low importance, hidden on the lock screen, and has
        // no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor normally supplies the map. This replaces it only when it is missing or
        // is the EMPTY sentinel.
        if ((audioCache == null) || (audioCache == AudioCacheMap.EMPTY)) {
            audioCache = new AudioCacheMap(getDefaultCapacity(), fileDeleteCallback);
        }
        // Attached here rather than in the constructor, so status changes start broadcasting from
        // onCreate on.
        audioCache.statusCallback = statusCallback;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any recorded save, so a stale name cannot block the first startSaving for
                // that file.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any recorded load, so loadCache will accept the first request for any
                // name.
                loadFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no further results reach this instance. It then starts a
     * save if anything changed and detaches both callbacks from the map, which stays registered in
     * the static audioCacheMaps, so the map no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before audioCache is nulled, because it saves that map under currentFileName.
        // The saver's reply is no longer received, since saverReceiver was just unregistered.
        saveIfChanged();

        if (audioCache != null) {
            audioCache.statusCallback = null;
            audioCache.deleteCallback = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when
     * FILENAME is missing or empty. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // do nothing except start service
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // Saves unconditionally unless ONLY_IF_CHANGED is true and nothing has changed since
            // the last confirmed save.
            if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            // Routes the intent extras into startDownload. The boolean result has no caller here
            // and is dropped.
            startDownload(
                    intent.getStringExtra("com.example.player.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.example.player.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles AudioCacheLoader results. A LOADED broadcast with MERGE_AND_DELETE comes from
     * requestLoad: the loaded map absorbs the active map, becomes active under currentFileName,
     * and its stored file is deleted and flagged as not found. For example, with "a" active,
     * requestLoad("b") leaves b's map, merged with a's entries, registered under "a", and removes
     * "b" from the registry. A plain LOADED is only applied if that file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String recvAction = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(recvAction)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fileName.length() > 0) {
                            // The current file is never merged into itself this way.
                            if (!fileName.equals(currentFileName)) {
                                // If no map is registered under the loaded name, nothing changes
                                // and no LOADED broadcast is sent.
                                AudioCacheMap map = getCacheMap(fileName);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteCallback = fileDeleteCallback;
                                        map.statusCallback = statusCallback;

                                        // Skips the merge when both references are the same map,
                                        // and when there is no active map to merge from.
                                        if ((map != audioCache) && (audioCache != null)) {
                                            map.mergeFrom(audioCache);
                                        }

                                        audioCache = map;
                                        putCacheMap(currentFileName, audioCache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean deleted) {
                                            }
                                        });
                                        task.execute(path);
                                    }

                                    // Keeps requestLoad from asking for this file again, now that
                                    // its contents live in the active map.
                                    markNotFound(AudioCacheService.this, fileName);

                                    if (fileName.length() > 0) {
                                        if (audioCacheMaps != null) {
                                            audioCacheMaps.remove(fileName);
                                        }
                                    }

                                    merged = true;
                                }
                            }
                        }

                        // Only a successful merge counts as a change to save and is announced as
                        // LOADED.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // loadExisting true merges the entries collected while the load was
                            // running into the map for this file.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadFileName = "";
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(recvAction)) {
                // A cancellation is reported only for the load currently recorded in loadFileName.
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(recvAction)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A missing file during a merge request is only flagged, so requestLoad will not
                // retry it. A missing file during a normal load is reported as ERROR.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(recvAction)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors from merge requests are not broadcast.
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && fileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save recorded in saveFileName. SAVED, CANCELLED and
     * ERROR all clear saveFileName and then start any queued load. Only SAVED stamps lastSaveTime,
     * so after a failed or cancelled save the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String recvAction = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(recvAction)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((fileName != null) && fileName.equals(saveFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    saveFileName = "";
                    // The queued load runs only after the save settles, so it is not started while
                    // the same data is being written.
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(recvAction)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((fileName != null) && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(recvAction)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((fileName != null) && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, the service FileDownloaderReceiver uses to record
     * downloads that belong to a cache file other than the active one. foregroundCount is lowered
     * only for keys this instance still has pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String recvAction = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(recvAction)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.player.extra.PATH");
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A cancelled play intent is ignored, so playback simply does not
                            // start.
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Matches the increment made by showForeground when the download was
                        // queued.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(recvAction)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(recvAction)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An action is applied to the active map when the download
     * is tagged with the current file or its key is already in that map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String recvAction = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // For example, a download tagged "a" while "b" is current gives false, so only keys
            // also present in b's map update it.
            boolean currentCache = ((audioCacheFileName != null) && audioCacheFileName.equals(currentFileName));

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(recvAction)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                // Adding the key here lets the later finishing broadcast lower foregroundCount for
                // it.
                if ((key != null) && (key.length() > 0) && (currentCache || audioCache.contains(key))) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    audioCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(recvAction)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Both this block and the one below can run: a download tagged with another
                    // file whose key is also in the active map updates the active map here and is
                    // still passed to the updater.
                    if (currentCache || audioCache.contains(key)) {
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        audioCache.setDownloaded(key, true);
                        audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // Computed before the key is removed, because isPending would be false
                        // afterwards.
                        boolean notifying = (currentCache || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (notifying) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, so have that file updated
                    if (!currentCache) {
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including any AUTOPLAY and
                                // AUTOPLAY_INTENT, before setting the file name, key and path
                                // explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.example.player.extra.KEY", key);
                            updateIntent.putExtra("com.example.player.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the notification with the last path segment and byte progress. For example,
            // "/x/cache/song.tmp" shows "song.tmp"; a path with only backslashes is split on the
            // last backslash instead. Missing byte counts default to 0.
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(recvAction)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentCache || audioCache.contains(key)) {
                        long progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        String shortPath = "";
                        if (path != null) {
                            shortPath = path;
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                shortPath = path.substring(slash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED and releases its pending and foreground bookkeeping the
            // same way the DOWNLOADED branch does.
            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(recvAction)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentCache || audioCache.contains(key)) {
                        audioCache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (currentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Marks the item ERROR and sends the downloader's message when it has one, otherwise a
            // generic ERROR, before releasing the bookkeeping.
            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(recvAction)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentCache || audioCache.contains(key)) {
                        audioCache.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (currentCache || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A strict comparison, so a change stamped in the same millisecond as the save counts as
     * saved.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * With no map registered for the name, it creates a fresh map, optionally merges the old
     * active map into it, registers it and starts a load. When the loader later reports LOADED for
     * this still-current file, the receiver calls this again with loadExisting true. With a
     * registered map, it reattaches both callbacks, optionally merges, and activates it.
     */
    private void switchCache(String fileName, boolean loadExisting) {
        AudioCacheMap cacheMap = getCacheMap(fileName);

        if (cacheMap == null) {
            AudioCacheMap current = audioCache;
            // The constructor attaches the delete callback, and the status callback follows on the
            // next line.
            audioCache = new AudioCacheMap(getDefaultCapacity(), fileDeleteCallback);
            if (loadExisting && (current != null)) {
                audioCache.mergeFrom(current);
            }
            audioCache.statusCallback = statusCallback;
            putCacheMap(fileName, audioCache);
            loadCache(fileName);
        } else {
            cacheMap.deleteCallback = fileDeleteCallback;
            cacheMap.statusCallback = statusCallback;

            if (loadExisting && (audioCache != null) && (cacheMap != audioCache)) {
                cacheMap.mergeFrom(audioCache);
            }
            audioCache = cacheMap;
        }
        // Set after the switch, so currentFileName names the file even while its load is still
        // running.
        currentFileName = fileName;
    }

    /**
     * Records loadFileName before starting AudioCacheLoader, so a repeat call for the same name is
     * dropped until a loader broadcast clears it.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", fileName);
                loadFileName = fileName;
                startService(intent);

                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Asks the loader for a merge-and-delete load unless the name is the current file or is
     * flagged in preferences. The flag key is "notfound_" plus the name, so "b" is checked as
     * "notfound_b".
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", fileName);
                intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Static and given a context, so it only needs the preferences store. apply() writes the flag
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map under the given name, which need not be currentFileName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, audioCache);
    }

    /**
     * Registers the map in the static registry under the name before starting the saver, because
     * the intent carries only the file name. An empty name, a null map, or a save already
     * outstanding for the same name starts nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {
            if (!fileName.equals(saveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cacheMap);
                intent.putExtra("com.example.player.extra.FILENAME", fileName);
                saveFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves under currentFileName only when something changed since the last confirmed save.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            startSaving(currentFileName, audioCache);
        }
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Every call raises the count, but all downloads share one notification id, so only one
     * notification is shown.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Creates the set on first use, matching the null-when-empty convention the receivers keep.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Builds once and reuses the builder. Content text and progress set by one caller stay on it
     * for the next build, which is why startDownload clears the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Every new map in this service is created with this capacity of 1024.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Ignores null or empty names. A null map removes the entry for that name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(fileName, cacheMap);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            return (audioCacheMaps != null) ? audioCacheMaps.get(fileName) : null;
        }

        return null;
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT, so it matches the
     * filters this service uses and reaches only receivers inside this app.
     */
    private void broadcastAlreadyInCache(String fromFile, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromFile);
        intent.putExtra("com.example.player.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromFile, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromFile);
        intent.putExtra("com.example.player.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromFile, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromFile);
        intent.putExtra("com.example.player.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromFile, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromFile);
        intent.putExtra("com.example.player.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastErrorMessage, but with an empty FILE extra and no message,
     * so listeners cannot tie it to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the failing item key or file name in FILE, together with the text to show.
     */
    final void broadcastErrorMessage(String toFile, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.player.extra.FILE", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }
}
