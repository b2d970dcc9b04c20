/*
 * Runs on the IntentService worker thread. MODE_PRIVATE replaces any earlier content of the file,
 * and the reply carries the file name but not the map.
 */
package men.couinati.bahaoui;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map in EXTRA_AUDIO_CACHE to the app's private file named by EXTRA_FILENAME, then
 * broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {
    public final static String BROADCAST_SAVED = "men.couinati.bahaoui.AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "men.couinati.bahaoui.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A missing map throws NullPointerException at writeTo, which the RuntimeException branch
        // turns into ERROR.
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = BROADCAST_SAVED;
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        // The reply is built after the attempt, so its action is already decided.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
