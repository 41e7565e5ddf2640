/*
 * Runs as a queued IntentService job, so loads happen one at a time off the main thread. The
 * loaded map is registered in AudioCacheService before the broadcast goes out, so a receiver of
 * LOADED can fetch it by file name at once. AudioCacheUpdater also calls load directly when no map
 * is registered yet.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers its map under the file's name with
 * AudioCacheService, and answers LOADED, FILE_NOT_FOUND or ERROR by local broadcast. The merge
 * flag is handed back with the answer.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // A null name and a missing file both end as FILE_NOT_FOUND, and putCacheMap is not
        // called, so nothing registered under that name changes.
        if (filename == null || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, load(this, filename));
                result = "LOADED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent localIntent = new Intent(BROADCAST_PREFIX + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // The size limit comes from AudioCacheService, not from the file.
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }
}
