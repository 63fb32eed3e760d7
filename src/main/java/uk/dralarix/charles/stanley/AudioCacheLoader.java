/*
 * Runs on IntentService's worker thread. It reads the cache file named by the FILENAME extra into
 * an AudioCacheMap of the default capacity and registers it with AudioCacheService under that
 * name. It then broadcasts the outcome locally, echoing the file name and the MERGE_AND_DELETE
 * flag, which defaults to false.
 */
package uk.dralarix.charles.stanley;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory, registers its map with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        String result = "LOADED";

        // FileNotFoundException is caught before the IOException it extends, so a missing file
        // reports FILE_NOT_FOUND rather than ERROR, and nothing is registered in either case.
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCapacity());
            AudioCacheService.putCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.player.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
