package men.couinati.bahaoui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies FileDownloader progress into the cached item's status. Broadcasts with an empty URL, or
 * for URLs the cache does not hold, are dropped.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("men.couinati.bahaoui.FileDownloader.broadcast.DOWNLOADING".equals(action)){
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(uri != null && uri.length() > 0 && service.cache.hasItem(uri)){
                String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.setStatus(uri,CacheStatus.DOWNLOADING);
                service.broadcastDownloading(uri,to_path);
            }
        }
        // This branch is not chained to the DOWNLOADING one, but the actions differ, so at most
        // one branch runs per broadcast.
        if("men.couinati.bahaoui.FileDownloader.broadcast.DOWNLOADED".equals(action)){
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(uri != null && uri.length() > 0 && service.cache.hasItem(uri)){
                String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.setDownloaded(uri,true);
                service.cache.setStatus(uri,CacheStatus.DOWNLOADED);
                // The autoplay flag given to requestDownload comes back with the result and is
                // forwarded unchanged.
                boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
                service.broadcastDownloaded(uri,to_path,autoplay);
            }
        } else if("men.couinati.bahaoui.FileDownloader.broadcast.CANCELLED".equals(action)){
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(uri != null && uri.length() > 0 && service.cache.hasItem(uri)){
                // A cancellation only updates the status; no broadcast is sent from here.
                service.cache.setStatus(uri,CacheStatus.CANCELLED);
            }
        } else if("men.couinati.bahaoui.FileDownloader.broadcast.ERROR".equals(action)){
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(uri != null && uri.length() > 0 && service.cache.hasItem(uri)){
                service.cache.setStatus(uri,CacheStatus.ERROR);
                String message  = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                // A non-empty error message goes out with the URL through broadcastErrorMessage;
                // otherwise the generic broadcastError is sent.
                if(message != null && message.length() > 0){
                    service.broadcastErrorMessage(uri,message);
                } else{
                    service.broadcastError();
                }
            }
        }
    }
}
