/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras, and store picks the folder, opens the source and writes it. From API 29 it writes
 * through the media store; on older versions it writes a plain file and adds a media store row.
 * The returned uri is made the default only after store succeeds. Any exception from these steps,
 * including an unknown type or a missing item, becomes the ERROR broadcast, so each intent gets
 * exactly one answer.
 */
package com.dj.hotdisco;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset
 * from AUDIO_FOLDER, or a remote file over HTTP) into shared storage under the folder for that
 * sound type, registers it in the media store as that type, sets it as the default with
 * RingtoneManager and answers with a local broadcast RINGTONE_SET (extras RINGTONE_TYPE and
 * RINGTONE_URI, the new sound's content uri) or ERROR (extra ERROR_MESSAGE, the reason).
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.dj.hotdisco.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.dj.hotdisco.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.dj.hotdisco.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_URI = "com.dj.hotdisco.SetRingtoneService.RINGTONE_URI";
    public static final String ERROR_MESSAGE = "com.dj.hotdisco.SetRingtoneService.ERROR_MESSAGE";

    public static final String RINGTONE_SET = "com.dj.hotdisco.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dj.hotdisco.SetRingtoneService.ERROR";

    /**
     * Applies separately to connecting and to each read of a remote download: 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            Uri sound = store(item, folder, type);
            // Runs only after store returned a registered uri, so a failed copy never changes the
            // current default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = new Intent(RINGTONE_SET);
            answer.putExtra(RINGTONE_TYPE, type);
            answer.putExtra(RINGTONE_URI, sound.toString());
        } catch (Exception e) {
            // I/O, a refused media store entry, or a missing permission
            answer = new Intent(ERROR);
            answer.putExtra(ERROR_MESSAGE, e.toString());
        }
        // Sent for success and failure alike, from the worker thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Copies the track into shared storage and returns its media store uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryFor(type);
        // The copy keeps the source's last path segment: a uri ending in /songs/track.mp3 gives
        // track.mp3. A later request with the same name therefore replaces the earlier copy.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // Falls back to audio/mpeg when the extension is unknown or absent.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the type that directoryFor accepted.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // Opened before any media store entry is made, so an unreachable source fails without
        // leaving an empty entry. The finally below closes it on every path.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the media store creates the file in its shared folder
                String relativePath = directory + "/";
                Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // replace an earlier copy of the same track; the media store may throw when it
                // finds none of ours, which must not stop the new copy
                try {
                    resolver.delete(collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                            + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{relativePath, name});
                } catch (SecurityException e) {
                    // nothing to replace
                }
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // Pending hides the entry from other apps while its bytes are being written. The
                // update below clears the flag after copy has closed the stream.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri sound = insert(resolver, collection, values, name);
                copy(in, resolver.openOutputStream(sound));
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(sound, done, null, null);
                return sound;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
            // Removes any earlier row for the same path before inserting, so repeated requests do
            // not stack duplicate entries for one file.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            values.put(MediaStore.MediaColumns.DATA, path);
            // Read after copy closed the stream, so it is the full copied length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return insert(resolver, collection, values, name);
        } finally {
            in.close();
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Caught in onHandleIntent and reported as ERROR.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or missing folder means the uri is already a path from the asset root. For
            // example, folder tones with uri a.mp3 opens tones/a.mp3.
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        // Any code other than 200, even another 2xx, ends the request. The connection is released
        // before throwing, since no stream goes back to the caller to close.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static Uri insert(ContentResolver resolver, Uri collection, ContentValues values,
            String name) throws IOException {
        // A null uri means the media store refused the row. Turning it into an IOException makes
        // it an ERROR broadcast.
        Uri sound = resolver.insert(collection, values);
        if (sound == null) {
            throw new IOException("The media store did not register " + name);
        }
        return sound;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closes only the output. The input stays with the caller, which closes it in store.
            out.close();
        }
    }
}
