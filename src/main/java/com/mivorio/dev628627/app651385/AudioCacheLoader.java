package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file saved by AudioCacheSaver from the app's private storage. Every start
 * is answered with one broadcast carrying its FILENAME: LOADED with the map (a new empty map when
 * the file does not exist yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME") : null;
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev628627.app651385.extra.FILENAME", fileName);
        try {
            if (fileName == null || fileName.length() == 0) {
                throw new FileNotFoundException("No cache file name");
            }
            AudioCacheMap map;
            try (DataInputStream in = new DataInputStream(new AtomicFile(getFileStreamPath(fileName)).openRead())) {
                map = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            result.setAction("com.mivorio.dev628627.app651385.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.mivorio.dev628627.app651385.extra.AUDIO_CACHE", map);
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("com.mivorio.dev628627.app651385.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
