/*
 * Handles only the SET_DOWNLOADED action; any other action just enters and leaves the foreground.
 * It takes the map AudioCacheService has registered for the AUDIO_CACHE_FILENAME extra, or else
 * reads that file, or else starts an empty map. It then marks the KEY extra's item as downloaded
 * at the PATH extra, writes the map back and broadcasts SAVED or ERROR.
 */
package uk.dralarix.charles.stanley;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is no longer current, saves that file and
 * reports SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.getNotification(this));

        if ("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.player.extra.KEY");
            String path = intent.getStringExtra("com.example.player.extra.PATH");
            String result = "SAVED";

            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                // A map read here is not registered with AudioCacheService, so only the file gets
                // the change; a missing file starts an empty map of the default capacity.
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity());
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                // setStatus calls the map's status listener when one is set, and a map read here
                // has none.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }

            Intent broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // All incoming extras are copied, so a receiver gets back the file name, key and path
            // it sent.
            broadcast.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
