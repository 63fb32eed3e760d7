/*
 * Runs on IntentService's worker thread in the foreground. It looks up the map AudioCacheService
 * has registered under the FILENAME extra, writes it to the file of that name in the app's files
 * directory, and broadcasts SAVED or ERROR with the file name. stopForeground(true) runs after the
 * broadcast and also removes the notification.
 */
package uk.dralarix.charles.stanley;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache map to its file in the foreground and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater starts its foreground state with this id too, so both workers show the
     * same notification.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground writers, on AudioCacheService's channel.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, getNotification(this));
        String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
        // ERROR stays when no map is registered under the name or when writing fails.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
