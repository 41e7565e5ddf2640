/*
 * Writes the map held in memory, not a fresh read from disk, so whatever AudioCacheService holds
 * under the name is what reaches the file. The service enters the foreground in onCreate, before
 * any intent is handled; enterForeground is shared with AudioCacheUpdater. IntentService queues
 * the jobs and runs them one at a time on its worker thread.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a cache file name to that file in the app's private
 * files, and answers SAVED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app727779.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    // The cache services that AudioCacheService starts with startForegroundService enter the
    // foreground at once, on its "audio_cache" channel.
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default: a name with no registered map and a failed write both end here,
        // and for a missing map nothing is written at all.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent(BROADCAST_PREFIX + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Writes to a temporary file first, so a failed save leaves the previous file whole.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits next to the target with a .tmp suffix. try-with-resources closes
        // the stream before the rename, so every buffered byte has been written to the temporary
        // file by then.
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            map.write(out);
        }
        // If the rename fails, the temporary file is deleted and an IOException is thrown, which
        // onHandleIntent turns into ERROR.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
