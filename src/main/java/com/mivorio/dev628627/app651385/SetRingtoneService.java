/*
 * Runs one request at a time on the IntentService's worker thread and always answers with one
 * broadcast. setSound picks the folder and MediaStore flag from the type, opens the audio (an
 * asset, or a temporary download), writes it into shared storage and registers it, then makes it
 * the default and reads the default back to check it took effect. From API 29 the MediaStore
 * creates the file and its row, and the row is removed if a later step fails. Before API 29 the
 * file is written directly and then registered by path.
 */
package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio (an asset, or a
 * downloadable file fetched first) into the shared Ringtones, Notifications or Alarms folder,
 * adds it to the MediaStore flagged for that use and makes it the default sound of the type.
 * Answers with RINGTONE_SET, or ERROR with ERROR_MESSAGE; both echo RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev628627.app651385.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to 0, which matches none of the three types, so setSound throws
        // and an ERROR broadcast is sent.
        int type = intent.getIntExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", 0);
        // Starts as the success answer, and the catch below only swaps the action and adds the
        // message.
        Intent result = new Intent("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev628627.app651385.SetRingtoneService.RINGTONE_TYPE", type);
        try {
            setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            result.setAction("com.mivorio.dev628627.app651385.SetRingtoneService.ERROR");
            // The message may be null for exceptions created without one.
            result.putExtra("com.mivorio.dev628627.app651385.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            throw new IllegalArgumentException("Unknown sound type " + type);
        }
        // Streams are refused because only a finished file can be copied into the Ringtones,
        // Notifications or Alarms folder.
        if (item == null || item.stream == null || !(item.isAsset() || item.isDownloadable())) {
            throw new IllegalArgumentException("Only an asset or a downloadable file can be a sound, not a stream");
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null) {
            throw new IllegalArgumentException("No file name in " + item.url);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        File download = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            HttpURLConnection connection = HttpHelper.openConnection(item.url, "audio/*", null, 30000, 60000);
            // An HTML answer is usually an error or login page, not audio, so it is rejected
            // before anything is written.
            if (HttpHelper.hasContentType(connection, Collections.singletonList("text/html"))) {
                connection.disconnect();
                throw new IOException("Unacceptable content-type.");
            }
            // The download goes to a temp file in the cache dir, which the finally block below
            // deletes on success or failure.
            download = File.createTempFile("sound", null, getCacheDir());
            try {
                HttpHelper.downloadToFile(connection, download, null);
                in = new FileInputStream(download);
            } catch (IOException | RuntimeException e) {
                // The temp file is removed here because the outer try and its finally have not
                // started yet.
                download.delete();
                throw e;
            }
        }

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri sound = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the MediaStore places the file in the folder and names it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                sound = resolver.insert(collection, values);
                if (sound == null) {
                    throw new IOException("The media store refused " + name);
                }
                // resolver.openOutputStream may return null; copy turns that into an IOException.
                copy(in, resolver.openOutputStream(sound));
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                // Removes any row already registered for this path, so the insert does not leave
                // duplicate entries for one file.
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = resolver.insert(collection, values);
                if (sound == null) {
                    throw new IOException("The media store refused " + name);
                }
            }
            // The setting may be ignored silently, so the default is read back and compared as
            // strings.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            Uri current = RingtoneManager.getActualDefaultRingtoneUri(this, type);
            if (current == null || !sound.toString().equals(current.toString())) {
                throw new IOException("The default sound was not changed to " + name);
            }
        } catch (IOException | RuntimeException e) {
            // From API 29 the inserted row is deleted so a failed attempt does not leave an
            // unusable entry. The older path is left as written.
            if (sound != null && Build.VERSION.SDK_INT >= 29) {
                resolver.delete(sound, null, null);
            }
            throw e;
        } finally {
            // Closes the asset or download stream on every outcome; copy closes only the output.
            in.close();
            if (download != null) {
                download.delete();
            }
        }
    }

    /**
     * Copies until end of stream, then closes out even if a read or write fails, but leaves in
     * open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
