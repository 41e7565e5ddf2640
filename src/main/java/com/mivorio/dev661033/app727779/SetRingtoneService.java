/*
 * The service runs one request at a time on IntentService's worker thread, so copying, downloading
 * and media store calls are off the main thread. Each request is expected to carry an AudioItem,
 * an optional asset folder and a RingtoneManager type. The track is first copied into the public
 * folder for that type. The file is then registered in the media store, and the returned content
 * URI is made the system default. Whatever happens, exactly one broadcast reports the outcome, so
 * a waiting screen always hears back.
 */
package com.mivorio.dev661033.app727779;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset, or a remote file) to the shared ringtones, notifications or alarms
 * folder, adds it to the media store flagged for that use, and makes it the default sound of that
 * type. Answers RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev661033.app727779.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean result = false;
        // A live stream has no file to copy, and a missing item or URI has nothing to copy either;
        // all of these skip straight to the ERROR broadcast.
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            try {
                File file = copyTrack(item, folder, type);
                Uri uri = addToMediaStore(file, item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent localIntent = new Intent(result ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver whose filter omits the default category will not match this broadcast.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // mkdirs is needed because the shared folder may not exist yet; its result is ignored, and
        // a folder that still can't be made surfaces as an IOException when the file is opened.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        dir.mkdirs();
        if (item.isAsset()) {
            // The asset path is folder/uri when a folder is given, otherwise the uri alone. For
            // example, folder "tones" and uri "bell.wav" open asset "tones/bell.wav", which is
            // written to "bell.wav" in the target folder, replacing any file already there.
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            File file = new File(dir, new File(assetPath).getName());
            try (InputStream in = getAssets().open(assetPath);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return file;
        }
        // The file name is guessed from the URL, so a remote ".../bell.mp3" is saved as
        // "bell.mp3".
        File file = new File(dir, URLUtil.guessFileName(item.uri, null, null));
        Downloader.download(item.uri, file, "audio/*", null, null);
        return file;
    }

    /**
     * Replaces any earlier media store entry for the same file.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // Deleting by path first keeps a repeated request for the same file from leaving two media
        // store rows.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // An extension MimeTypeMap does not know, or a file with no extension, is stored as
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Exactly one of the three flags is set, matching the folder chosen by getDirectoryType,
        // so the system lists the sound only under its own type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A null insert result is turned into an IOException, so onHandleIntent reports ERROR
        // instead of setting a null default.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /**
     * Any type other than notification or alarm, including TYPE_RINGTONE and combined values, maps
     * to the ringtones folder.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
