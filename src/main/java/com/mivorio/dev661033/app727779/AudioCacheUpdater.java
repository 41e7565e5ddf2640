/*
 * Takes a cache file name, a key and a finished download's path as extras. It uses the registered
 * map, or else loads or creates one and registers it, so later readers share that same instance.
 * After the three setters the map is saved through AudioCacheSaver.save, and the whole incoming
 * intent is copied into the broadcast.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was queued for while another file is active:
 * marks the entry as downloaded, saves that file, and answers SAVED or ERROR by local broadcast
 * with the key, the path and the download's own extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app727779.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev661033.app727779.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev661033.app727779.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev661033.app727779.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // An existing file is loaded so its other entries survive; without one, an empty
                // map with the default size is made.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.putCacheMap(filename, map);
            }
            // Only the file's last path part is stored, because getPath joins it with the shared
            // cache directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setState tells the map's status listener if the state changed; the two setters
            // before it tell no one.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent localIntent = new Intent(BROADCAST_PREFIX + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
