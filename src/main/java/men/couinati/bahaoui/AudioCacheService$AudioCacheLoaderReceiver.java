package men.couinati.bahaoui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. Results whose filename differs from service.loadingName are
 * stale and ignored, leaving the current load state untouched.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("men.couinati.bahaoui.AudioCacheLoader.broadcast.LOADED".equals(action)){
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename != null && filename.equals(service.loadingName)){
                service.cacheFileName = filename;
                // The parcelled map replaces the service's map outright, and a new observer is
                // attached to it below.
                service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                if(filename.equals(service.pendingName)){
                    service.pendingName = "";
                }
                service.cache.setListener(new LoaderReceiverObserver(this));
                service.broadcastLoaded(filename);
                // Every outcome clears the loading state. Otherwise loadCache's same-name check
                // would refuse a later load of this file.
                service.loading = false;
                service.loadingName = "";
            }
        } else if("men.couinati.bahaoui.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename != null && filename.equals(service.loadingName)){
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingName = "";
            }
        } else if("men.couinati.bahaoui.AudioCacheLoader.broadcast.ERROR".equals(action)){
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename != null && filename.equals(service.loadingName)){
                service.broadcastError();
                service.loading = false;
                service.loadingName = "";
            }
        }
    }
}
