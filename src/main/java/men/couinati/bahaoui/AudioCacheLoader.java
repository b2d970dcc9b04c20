/*
 * Works on the IntentService worker thread, one intent at a time, and answers only by broadcast.
 * The reply always carries the file name it was asked for, so a receiver can tell which load
 * finished.
 */
package men.couinati.bahaoui;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file named by EXTRA_FILENAME back into an AudioCacheMap and broadcasts
 * LOADED with it, or ERROR when the file holds no map. A name with no file yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public final static String BROADCAST_LOADED = "men.couinati.bahaoui.AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_ERROR = "men.couinati.bahaoui.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Built before the read, so a failure only has to change the action; the file name extra
        // stays on the reply either way.
        Intent result = new Intent(BROADCAST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // A missing file is not a failure: it loads as an empty map under LOADED.
        if(!getFileStreamPath(filename).exists()){
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } else{
            try (InputStream in = openFileInput(filename)) {
                result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.readFrom(in));
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
                result.setAction(BROADCAST_ERROR);
            }
        }
        sendBroadcast(result);
    }
}
