/*
 * Keeps an in-memory map of cached audio items keyed by source URI for the current cache file and
 * coordinates the helper services that work on it. AudioCacheLoader and AudioCacheSaver read and
 * write cache files, FileDownloader fetches audio, and AudioCacheUpdater records finished
 * downloads in cache files that are not current. Maps pass between these services through the
 * static registry filled by putCacheMap, while results come back as local broadcasts that the four
 * inner receivers turn into this service's own BROADCAST_* intents. onCreate must register those
 * receivers before any job starts. The pending* fields, the change and save timestamps, and the
 * foreground hold count decide which results are acted on and when unsaved changes are written.
 */
package com.mivorio.dev661033.app727779;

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
 * Takes commands as startService intents handled in onStartCommand, and direct calls from a client
 * holding the ServiceBinder returned by onBind.
 */
public class AudioCacheService extends Service implements MetadataLoader {
    /**
     * onStartCommand matches these actions with equals; START and SET_ITEM do nothing beyond
     * starting the service.
     */
    public static final String ACTION_START = "com.mivorio.dev661033.app727779.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev661033.app727779.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev661033.app727779.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev661033.app727779.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev661033.app727779.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev661033.app727779.AudioCache.action.DELETE";

    /**
     * With ACTION_SAVE_CACHE, a true value skips the save unless hasUnsavedChanges reports changes
     * since the last successful save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
	        "com.mivorio.dev661033.app727779.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME =
	        "com.mivorio.dev661033.app727779.extra.FILENAME";
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev661033.app727779.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
            "com.mivorio.dev661033.app727779.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev661033.app727779.extra.AUTOPLAY_INTENT";
    /**
     * Carries the source URI on downloader intents; FileDownloaderReceiver reads broadcasts back
     * under the same key.
     */
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev661033.app727779.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev661033.app727779.extra.TO_PATH";
    private static final String EXTRA_FILE =
            "com.mivorio.dev661033.app727779.extra.FILE";

    /**
     * All BROADCAST_* intents go through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app727779.AudioCache";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + ".broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + ".broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + ".broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + ".broadcast.DELETED";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + ".broadcast.DOWNLOADING";

    /**
     * Holds CacheState.name() in STATUS_CHANGE broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app727779.extra.STATUS";
	/**
	 * mergeAndDelete sets this on loader intents, and the loader receiver reads it back from the
	 * loader's broadcasts to choose the merge branch.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev661033.app727779.extra.MERGE_AND_DELETE";

    private static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * The prefix plus a cache file name forms a boolean preference key; once set, mergeAndDelete
     * skips that file. This class only ever sets the flag and never removes it.
     */
    private static final String PREFS_KEY_NOTFOUND = "notfound_";

    /**
     * Name of the cache file that cacheMap belongs to; empty until setCurrentFile picks one, and
     * the fallback name for SAVE and LOAD commands without a file name.
     */
    private String currentFile = "";
    /**
     * A load waiting for the running save to end; each saver outcome starts it and then clears it.
     */
    private String queuedLoadFile = "";
    /**
     * File that a saver job is running for. startSaver drops new requests for the same name, and
     * the saver receiver ignores outcomes for any other name. onCreate sets it to the empty
     * string.
     */
    private String pendingSaveFile;
    /**
     * Counterpart of pendingSaveFile for loader jobs, checked by startLoader and by the loader
     * receiver.
     */
    private String pendingLoadFile;

    /**
     * Dirty tracking: state changes and loads set lastChangeTime, and only a successful save sets
     * lastSaveTime. For example, a change at 1000 and a save at 1500 leave nothing unsaved, and a
     * new change at 2000 makes the map dirty again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registry shared by name between this service and the loader and saver. It stays null until
     * the first putCacheMap. ConcurrentHashMap rejects null keys and values, which is why
     * putCacheMap removes an entry instead of storing null.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional outside listener; cacheListener, attached to every map that becomes active,
     * forwards each status change to it.
     */
    private StatusListener statusListener;
    private StatusListener cacheListener;

    /**
     * Turns the map's own deletion results into DELETED or ERROR broadcasts; it is attached again
     * to each map taken from the registry.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public void onFileDeleted(String fromUri, String toPath, boolean result) {
			if (result) {
				broadcastDeleted(fromUri, toPath);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

    /**
     * Built at field initialisation so the service always has a map. onCreate replaces it only if
     * it is null or EMPTY, and attaches the status listener there.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * URIs with downloads started here or reported as DOWNLOADING. The set is reset to null
     * whenever it empties, and markPending creates it again.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of open holds on the foreground notification; showForegroundNotification adds one and
     * releaseForeground takes one away.
     */
    private int foregroundCount;

    /**
     * Handles saver outcomes, but only for the file named in pendingSaveFile. On each outcome it
     * clears the pending name and then starts any queued load, so a load never starts while a save
     * for the same service is running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app727779.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Only success moves lastSaveTime. After a cancelled or failed save
                    // hasUnsavedChanges stays true, so the next saveCurrentIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);
                    // Clearing the name lets startSaver accept another save for this file.
                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev661033.app727779.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev661033.app727779.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(pendingSaveFile)) {
                    // This error broadcast carries an empty EXTRA_FILE rather than the file name.
                    broadcastError();
                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes in two modes. In merge mode a loaded map from another file is folded
     * into the active map and that file is retired. In normal mode the loaded map becomes the
     * active one if it belongs to currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
					// The merge flag is echoed from the intent that mergeAndDelete sent.
					boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

					if (merge) {
						boolean merged = false;

						if (filename.length() > 0 && !filename.equals(currentFile)) {
							// If no map is registered under this name, nothing is merged or
							// deleted and no LOADED broadcast is sent.
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								if (map != null) {
									map.cacheMapListener = mapListener;
									map.statusListener = cacheListener;

									if (map != cacheMap && cacheMap != null) {
										// The loaded map takes in the active map's entries and
										// then becomes the active map, registered under
										// currentFile. For example, with current file "a" and a
										// merge of "b": map_b takes in map_a, cacheMap becomes
										// map_b, and registry["a"] becomes map_b.
										map.mergeFrom(cacheMap);
									}

									cacheMap = map;
									putCacheMap(currentFile, cacheMap);
								}

								// The merged file is deleted in the background, and the delete
								// result is ignored. The file is then marked not found and dropped
								// from the registry, so mergeAndDelete will not request it again.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean result) {
										}
									}).execute(path);
								}

								markNotFound(AudioCacheService.this, filename);

								if (audioCacheMaps != null) {
									audioCacheMaps.remove(filename);
								}

								merged = true;
							}
						}

						if (merged) {
							// Bumping the change time marks the merged map as unsaved, so the next
							// saveCurrentIfChanged writes it under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile)) {
						// currentFile already equals filename, so only the active map changes: the
						// registered map is activated, and the previous map's entries are merged
						// into it.
						switchToFile(filename, true);

						if (filename.equals(queuedLoadFile)) {
							queuedLoadFile = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						pendingLoadFile = "";
					}
					else if (filename.equals(pendingLoadFile)) {
						pendingLoadFile = "";
					}
				}
            }
            else if ("com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            }
            else if ("com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// In merge mode a missing file is only marked, so later mergeAndDelete calls skip
				// it. Outside merge mode an error is reported only if this was the pending load.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
            else if ("com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// Loader errors in merge mode produce no broadcast.
				if (!merge && filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes; KEY is the source URI and PATH the downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app727779.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    // The autoplay intent fires before any bookkeeping; if it was cancelled, the
                    // exception is swallowed.
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Only a download this service counted as pending gives back a foreground
                    // hold; any other download just gets the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        releaseForeground();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev661033.app727779.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app727779.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for every cache file. currentCacheFile tells whether the
     * download was started for the current file; otherwise the active map is touched only if it
     * already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheName = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.AUDIO_CACHE_FILENAME");
            boolean currentCacheFile = audioCacheName != null && audioCacheName.equals(currentFile);

            if ("com.mivorio.dev661033.app727779.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCacheFile || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Marking an already pending URI again does not change the set.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev661033.app727779.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    // The active map is updated when the download belongs to the current file or
                    // the map holds the URI. The block below can also run for the same broadcast,
                    // so a URI present in the active map but started for another file updates
                    // both.
                    if (currentCacheFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Must be read before the URI leaves pendingDownloads, because isPending
                        // would be false afterwards.
                        boolean wasForeground = currentCacheFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // The count drops only for downloads that raised it or that belong to the
                        // current file.
                        if (wasForeground) releaseForeground();
                    }

                    if (!currentCacheFile) {
                        // A download started for another cache file is handed to
                        // AudioCacheUpdater, which writes it into that file. If
                        // AUDIO_CACHE_FILENAME is missing, the non-empty check fails and nothing
                        // is started.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if (audioCacheName != null && !audioCacheName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // start AudioCacheUpdater to update the cache file the download belongs to
                            Intent i = new Intent("com.mivorio.dev661033.app727779.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every downloader extra keeps EXTRA_AUTOPLAY and
                                // EXTRA_AUTOPLAY_INTENT on the updater intent; the three keys
                                // after it are set explicitly.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev661033.app727779.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                            i.putExtra("com.mivorio.dev661033.app727779.extra.KEY", fromUri);
                            i.putExtra("com.mivorio.dev661033.app727779.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService on API 26 and later, and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.mivorio.dev661033.app727779.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCacheFile || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev661033.app727779.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev661033.app727779.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // The notification shows only the last path segment, split on '/' or else
                    // '\\'. For example, "/data/cache/ep1.mp3" shows "ep1.mp3", a path with no
                    // separator is shown whole, and a null path shows "".
                    String filename;
                    if (path != null) {
                        int sep = path.lastIndexOf('/');
                        if (sep < 0) sep = path.lastIndexOf('\\');
                        if (sep >= 0) {
                            filename = path.substring(sep+1);
                        }
                        else {
                            filename = path;
                        }
                    }
                    else {
                        filename = "";
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();

                    // Narrowing to int keeps only the low 32 bits, so byte counts past
                    // Integer.MAX_VALUE do not keep their value in the progress bar.
                    builder.setContentText(filename)
                        .setProgress(((int)totalBytes), ((int)progressBytes), false);

                    Notification notification = builder.build();
                    // This reuses the foreground notification's id and shared builder, so the
                    // notification is updated in place rather than a second one posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev661033.app727779.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCacheFile || cacheMap.contains(fromUri))) {
                    // A cancelled download gets no broadcast of its own here, only the state
                    // change, and it gives back the hold if it was counted.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (currentCacheFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }
            if ("com.mivorio.dev661033.app727779.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCacheFile || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The downloader's message travels in EXTRA_FILE, the only extra that
                        // broadcastError(String) sets.
                        broadcastError(errorMessage);
                    }
                    else {
                        broadcastError();
                    }

                    if (currentCacheFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Sets up the notification channel, the status listener on the active map, and the four local
     * receivers. All of this must happen before any loader, saver or downloader job can report
     * back.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the "audio_cache" channel id used by the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, light or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
        // Every item state change counts as an unsaved change, is rebroadcast as STATUS_CHANGE,
        // and is then passed to statusListener if one is set.
        cacheListener = new StatusListener() {
			@Override
			public void onStatusChanged(String file, CacheItem.CacheState state) {
			    lastChangeTime = System.currentTimeMillis();
			    broadcastItemStatus(file, state);

                if (statusListener != null) {
                    statusListener.onStatusChanged(file, state);
                }
			}
		};
		cacheMap.statusListener = cacheListener;

		// Each receiver is created and registered only while its field is null, so a second
		// onCreate does not register it twice.
		if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app727779.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev661033.app727779.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev661033.app727779.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app727779.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev661033.app727779.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app727779.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				pendingSaveFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app727779.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				pendingLoadFile = "";
			}
		}

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app727779.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app727779.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app727779.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; an action not listed here is ignored.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // ignore
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing file name falls back to currentFile; if that is empty too, startSaver does
            // nothing.
            if (filename == null || filename.length() == 0) {
                filename = currentFile;
            }

			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			// Without EXTRA_ONLY_IF_CHANGED the save runs even when nothing changed.
			if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                filename = currentFile;
            }

			startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		}
        else if (action.equals(ACTION_DOWNLOAD)) {
			String filePath = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			// The boolean result is dropped; the outcome reaches listeners only as broadcasts.
			enqueueDownload(filePath, overwrite, autoplay, autoplayIntent);
		}
        else if (action.equals(ACTION_DELETE)) {
			String filePath = intent.getStringExtra(EXTRA_FROM_URI);

			deleteCachedFile(filePath);
		}

        // START_NOT_STICKY means a killed service is not restarted until another start request
        // arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call adds one hold and posts the notification again under the shared id.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Lowers foregroundCount; at zero, unsaved changes are saved before the notification is removed. */
    private void releaseForeground() {
        // Extra releases are clamped at zero. When the last hold goes, unsaved changes are handed
        // to the saver before stopForeground(true) removes the notification. For example, with two
        // downloads the count goes 2, then 1 (nothing happens), then 0 (save and stop).
        if (--foregroundCount <= 0) {
            foregroundCount = 0;

            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

	private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

	private void saveCache(String filename) {
        startSaver(filename, cacheMap);
	}

    /**
     * The saver gets only the file name; the map travels through the registry, so it is registered
     * before the saver starts. A request for a different name replaces pendingSaveFile, and the
     * outcome of the earlier save is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(pendingSaveFile)) {
                Intent i = new Intent(this, AudioCacheSaver.class);

                putCacheMap(filename, cacheMap);
				i.putExtra(EXTRA_FILENAME, filename);

				pendingSaveFile = filename;

				ContextCompat.startForegroundService(this, i);
            }
        }
    }

	/**
	 * Same rules as startSaver for pendingLoadFile, but started with plain startService. A
	 * matching queued load is cleared because it is now running.
	 */
	void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(pendingLoadFile)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra(EXTRA_FILENAME, filename);

				pendingLoadFile = filename;

				startService(i);

				if (filename.equals(queuedLoadFile)) {
					queuedLoadFile = "";
				}
			}
		}
	}

	/**
	 * Fixed capacity passed to every AudioCacheMap that this class creates.
	 */
	static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Null or empty names are ignored, and a null map removes that name's entry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}

			if (audioCacheMaps != null) {
				if (cacheMap != null) {
					audioCacheMaps.put(fileName, cacheMap);
				}
				else {
					audioCacheMaps.remove(fileName);
				}
			}
		}
    }

	/**
	 * Returns null for an empty name, before any map has been registered, or for an unknown name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		AudioCacheMap cacheMap = null;

		if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
			cacheMap = audioCacheMaps.get(fileName);
		}

		return cacheMap;
    }

	/**
	 * Asks the loader to read another cache file in merge mode; the loader receiver then folds it
	 * into the active map and deletes it. The current file and files marked not found are skipped.
	 * The file argument must not be null.
	 */
	public final void mergeAndDelete(String file) {
		if (file.length() > 0 && !isMarkedNotFound(this, file) && !file.equals(currentFile)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra(EXTRA_FILENAME, file);
			i.putExtra(EXTRA_MERGE_AND_DELETE, true);

			startService(i);
		}
	}

	/**
	 * Registers the active map under currentFile and then starts its save.
	 */
	private void persistCurrent() {
		putCacheMap(currentFile, cacheMap);
		saveCache(currentFile);
	}

    /**
     * With no registered map, a fresh empty map becomes active at once and a load is started; the
     * LOADED broadcast for this file later calls this method again. With a registered map, the
     * listeners are moved onto it, and if persistPrevious is set it takes in the old active map's
     * entries. currentFile is updated in both cases.
     */
    private void switchToFile(String filename, boolean persistPrevious) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
			this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			this.cacheMap.statusListener = cacheListener;
            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        }
        else {
			cacheMap.cacheMapListener = mapListener;
			cacheMap.statusListener = cacheListener;

            if (persistPrevious) {
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    cacheMap.mergeFrom(this.cacheMap);
                }
            }

            this.cacheMap = cacheMap;
        }

        currentFile = filename;
    }

	/**
	 * A call with the same name does nothing. With no current file, the switch merges in whatever
	 * was collected before a file was chosen. Otherwise the old file is saved first and the new
	 * one is activated without merging. For example, current "a" and setCurrentFile("b") saves a's
	 * map, then activates or loads b's. A null filename throws.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (!filename.equals(currentFile)) {
					if (currentFile != null && currentFile.length() > 0) {
						persistCurrent();
					}
					else {
						switchToFile(filename, true);
						return;
					}
				}
				else {
					return;
				}
			}

			switchToFile(filename, false);
		}
	}

    /**
     * Strictly greater: with both times still 0, nothing counts as changed.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void markPending(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Safe with a null set or a null name, both of which give false.
     */
    boolean isPending(String fileName) {
        return pendingDownloads != null && fileName != null &&
               pendingDownloads.contains(fileName);
    }

    /**
     * Starts a plain download with no overwrite and no autoplay.
     */
    public boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so later progress updates change this same builder; the channel id
     * matches the one created in onCreate.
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
     * Returns true for a download already pending, without taking a new hold. Every other path
     * first takes a foreground hold. The already-cached path and the failure path give it back at
     * once; a started download keeps it until FileDownloaderReceiver or the updater receiver
     * releases it. Returns false for a null or empty URI or when CacheSettings is unavailable.
     */
    public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

	    if (isPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        showForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry counts only while its file is still on disk; if the file is gone, the
			// item is downloaded again.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);

				File file = new File(toPath);
				if (file.exists()) {
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);

					broadcastAlreadyInCache(fromUri, toPath);
					releaseForeground();
					return true;
				}
			}

			// When CacheSettings is unavailable the code falls through to the release and returns
			// false.
			if (CacheSettings.isAvailable()) {
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();

				String name = cacheMap.createFileName(fromUri);
				cacheMap.setFileName(fromUri, name);

				Intent i = new Intent(AudioCacheService.this, FileDownloader.class);

				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
				i.putExtra("com.mivorio.dev661033.app727779.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra(EXTRA_AUTOPLAY, autoplay);
				// FileDownloaderReceiver compares AUDIO_CACHE_FILENAME in downloader broadcasts
				// with currentFile to choose between updating the active map and handing off to
				// AudioCacheUpdater. Recording currentFile at enqueue time lets a download survive
				// a later file switch.
				i.putExtra("com.mivorio.dev661033.app727779.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.mivorio.dev661033.app727779.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}

				// The downloader is always told not to overwrite; the overwrite argument only
				// bypasses the cached-file check above.
				i.putExtra(EXTRA_OVERWRITE, false);

				// HTML responses are listed as unacceptable, since the accept header asks for
				// audio.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				i.putStringArrayListExtra("com.mivorio.dev661033.app727779.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(i);

				markPending(fromUri);

				return true;
			}
		}

        releaseForeground();
        return false;
    }

    /**
     * Sends a cancel only for items in QUEUED or DOWNLOADING state; the result arrives as a
     * downloader CANCELLED broadcast.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(fromUri);

                if (state == CacheItem.CacheState.QUEUED ||
                        state == CacheItem.CacheState.DOWNLOADING) {

                    Intent i = new Intent("com.mivorio.dev661033.app727779.FileDownloader.action.CANCEL", null,
                                          getApplicationContext(),
                                          FileDownloader.class);
                    i.putExtra(EXTRA_FROM_URI, fromUri);
                    i.putExtra("com.mivorio.dev661033.app727779.extra.TIMESTAMP", System.currentTimeMillis());
                    i.putExtra("com.mivorio.dev661033.app727779.extra.AUDIO_CACHE_FILENAME", currentFile);

                    startService(i);
                }
            }
        }
    }

	/**
	 * Returns true whenever CacheSettings is available and the key is cached, even before the
	 * background delete ends; the real result arrives as DELETED or ERROR. If the file is already
	 * gone, the item is reset at once with no broadcast. A cached item with an empty path returns
	 * true and changes nothing.
	 */
	public boolean deleteCachedFile(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			if (CacheSettings.isAvailable()) {
				if (cacheMap.isCached(key)) {
					final String path = cacheMap.getPath(key);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// The callback updates the map that held the item, even if cacheMap is
							// switched before the delete finishes.
							final AudioCacheMap map = cacheMap;
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleteResult(boolean result) {
									if (result) {
										map.setDownloaded(key, false);
										map.setState(key, CacheItem.CacheState.READY);
										broadcastDeleted(key, path);
									}
									else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							});

							task.execute(path);
						}
						else {
							cacheMap.setDownloaded(key, false);
							cacheMap.setState(key, CacheItem.CacheState.READY);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * This accessor and those below fall back to an empty value once onDestroy has cleared
	 * cacheMap.
	 */
	public String getCacheDirectory() {
	    if (cacheMap != null) {
	        return cacheMap.getDirectory();
        }
        return "";
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * getItem, contains, setCached, setPlaybackPosition and getFilePath only forward to the
     * methods before them.
     */
    public CacheItem getItem(String key) {
        return getCacheItem(key);
    }

    public boolean isItemPresent(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public boolean contains(String key) {
        return isItemPresent(key);
    }

    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    public void setCached(String key, boolean flag) {
        setItemFlag(key, flag);
    }

    public void setItemProgress(String key, int progress) {
	    if (cacheMap != null) {
	        cacheMap.setProgress(key, progress);
        }
    }

    public void setPlaybackPosition(String key, int progress) {
        setItemProgress(key, progress);
    }

    public void setItemState(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    public void setItemProgressState(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressState(key, progress, status);
        }
    }

    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public String getFilePath(String key) {
        return getItemPath(key);
    }

    public String getItemSource(String key) {
        if (cacheMap != null) {
            return cacheMap.getSource(key);
        }
        return "";
    }

    /**
     * Receivers are unregistered before the final save starts, so that save's outcome is not seen
     * by this instance. The listeners are then detached, so a map left in the static registry no
     * longer calls into the destroyed service.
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
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
        }

		saveCurrentIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
            cacheMap.cacheMapListener = null;
        }
        cacheMap = null;

		super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
	    return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		ServiceBinder binder = new ServiceBinder<AudioCacheService>(this);
		return binder;
	}

    /**
     * Each broadcast below adds CATEGORY_DEFAULT so that it matches filters which list that
     * category.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(localIntent);
    }

	void broadcastLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.BROADCAST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(localIntent);
	}

    void broadcastCancelled(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.BROADCAST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(localIntent);
	}

    void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sends an empty EXTRA_FILE, so listeners cannot tell which file failed.
	 */
	void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.EXTRA_FILE, "");

		localBroadcastManager.sendBroadcast(localIntent);
	}

	void broadcastError(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(AudioCacheService.EXTRA_FILE, filename);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Unlike the two methods above, this one puts the text under ERROR_MESSAGE and the key or file
	 * name under EXTRA_FILE.
	 */
	void broadcastErrorMessage(String filename, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction(AudioCacheService.BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev661033.app727779.extra.ERROR_MESSAGE", errorMessage);
		localIntent.putExtra(AudioCacheService.EXTRA_FILE, filename);

		localBroadcastManager.sendBroadcast(localIntent);
	}

    void broadcastItemStatus(String file, CacheItem.CacheState state) {
        Intent localIntent = new Intent();
        localIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
        localIntent.putExtra(AudioCacheService.EXTRA_FILE, file);

        localBroadcastManager.sendBroadcast(localIntent);
    }

	/**
	 * apply() writes to disk in the background but updates the in-memory preferences at once, so
	 * isMarkedNotFound sees the flag right away. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences =
					context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(PREFS_KEY_NOTFOUND + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for null or empty names and for names that were never marked.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		boolean result = false;

		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences =
					context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				result = preferences.getBoolean(PREFS_KEY_NOTFOUND + filename, false);
			}
		}

		return result;
	}
}
