/*
 * Keeps the download record of each track (file name, downloaded flag, state and progress) for one
 * cache file, in an access-ordered LinkedHashMap whose iteration runs from least to most recently
 * used. Every setter creates the entry if needed while holding the map's lock, then calls trim
 * after releasing it, so copies are never deleted while the lock is held. Readers never create
 * entries: a missing key yields CacheItem.empty(). write and read share one binary layout that
 * starts with FILE_VERSION, and AudioCacheSaver and AudioCacheLoader use them.
 */
package com.mivorio.dev661033.app727779;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline copies of one cache file: an entry per track uri, at most maxSize entries. The least
 * recently used entry is dropped when a new one would pass the limit, and its copy is deleted.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * EMPTY has maxSize 0, so any entry a setter added to it would be dropped again by trim at
     * once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    private final int maxSize;
    /**
     * The true argument turns on access order: items.get, which every getter uses, and put move an
     * entry to the end, so trim meets the least recently read or written entry first. containsKey
     * does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Told by trim when a dropped entry's copy has been deleted; maps built by read start with
     * none.
     */
    CacheMapListener cacheMapListener;
    /**
     * Told by setProgressState only when an entry's state actually changes.
     */
    StatusListener statusListener;

    public AudioCacheMap(int maxSize, CacheMapListener listener) {
        this.maxSize = maxSize;
        this.cacheMapListener = listener;
    }

    /**
     * The copies of every cache file share this directory on external storage.
     */
    public String getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return dir.getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // A null key is never looked up; it and an unknown key both yield CacheItem.empty()
        // without adding an entry.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The full path of the key's copy, or "" while it has no file name.
     */
    public synchronized String getPath(String key) {
        String name = getItem(key).fileName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized String getSource(String key) {
        return getItem(key).source;
    }

    /**
     * A name for the copy of fromUri: the name the URL gives, prefixed with the URL's hash so two
     * URLs ending in the same name keep apart.
     */
    public String createFileName(String fromUri) {
        // The hash can be negative, and toHexString then gives its unsigned form, so the prefix
        // has up to eight hex digits and never a minus sign.
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    public void setFileName(String key, String name) {
        synchronized (this) {
            obtain(key).fileName = name;
        }
        // trim runs outside the lock, as in every setter; a new key can push the map past maxSize
        // and evict the oldest entry at once.
        trim();
    }

    public void setDownloaded(String key, boolean cached) {
        synchronized (this) {
            obtain(key).cached = cached;
        }
        trim();
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        trim();
    }

    public void setState(String key, CacheItem.CacheState state) {
        // The progress is read first and written back unchanged; a missing key takes the empty
        // item's progress.
        setProgressState(key, getItem(key).progress, state);
    }

    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            // changed is decided inside the lock, but the listener is called after trim and
            // outside the lock, so it can call back into the map.
            changed = item.state != state;
            item.state = state;
        }
        trim();
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Adds the other map's entries that this one lacks, and takes the other's entry where only
     * that one holds a copy.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's values are copied under its own lock, which is released before this
        // map's lock is taken, so the two locks are never held together and two maps merging into
        // each other cannot deadlock.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem own = items.get(item.source);
                // Example: if this map's entry is not downloaded and the other's entry for the
                // same uri is, a new CacheItem built from the other's replaces it. If both are
                // downloaded, this map's entry stays.
                if (own == null || (!own.cached && item.cached)) {
                    items.put(item.source, new CacheItem(item));
                }
            }
        }
        trim();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the least recently used entries beyond maxSize and deletes their copies.
     */
    private void trim() {
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Removal starts at the head, the least recently used entry. Example: maxSize 3 with 4
            // entries drops exactly one.
            while (items.size() > maxSize && it.hasNext()) {
                dropped.add(it.next().getValue());
                it.remove();
            }
        }
        // Copies are deleted after the lock is released, each by its own FileDeleteTask. Only
        // entries whose file name is non-empty and whose file exists are deleted, and the listener
        // hears each task's result.
        for (final CacheItem item : dropped) {
            if (item.fileName.length() > 0) {
                final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (cacheMapListener != null) {
                                cacheMapListener.onFileDeleted(item.source, path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /**
     * Layout: version, count, then for each entry its source, fileName, cached, state name and
     * progress, in iteration order, so the least recently used entry comes first.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.source);
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Entries are put back in file order, which restores the saved recency order. No trim runs
     * here, so a file holding more entries than maxSize stays over the limit until the next
     * setter. A wrong version throws IOException.
     */
    static AudioCacheMap read(DataInputStream in, int maxSize) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(item.source, item);
        }
        return map;
    }
}
