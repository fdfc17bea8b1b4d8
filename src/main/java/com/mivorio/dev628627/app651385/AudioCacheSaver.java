package com.mivorio.dev628627.app651385;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to a file in the app's private storage, replacing the
 * file only once the new content is complete. Every start is answered with one broadcast
 * carrying its FILENAME: SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra("com.mivorio.dev628627.app651385.extra.FILENAME") : null;
        AudioCacheMap map = intent != null ? (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev628627.app651385.extra.AUDIO_CACHE") : null;
        Intent result = new Intent("com.mivorio.dev628627.app651385.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev628627.app651385.extra.FILENAME", fileName);
        if (map != null && fileName != null && fileName.length() > 0) {
            AtomicFile file = null;
            FileOutputStream out = null;
            try {
                file = new AtomicFile(getFileStreamPath(fileName));
                out = file.startWrite();
                DataOutputStream data = new DataOutputStream(out);
                map.writeTo(data);
                data.flush();
                file.finishWrite(out);
                result.setAction("com.mivorio.dev628627.app651385.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException | IllegalArgumentException e) {
                if (out != null) {
                    file.failWrite(out);
                }
            }
        }
        sendBroadcast(result);
    }
}
