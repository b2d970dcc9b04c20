package men.couinati.bahaoui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results for the file named in service.savingName; results for any other
 * name are ignored.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("men.couinati.bahaoui.AudioCacheSaver.broadcast.SAVED".equals(action)){
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename != null && filename.equals(service.savingName)){
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingName = "";
                // A switch requested by play() goes ahead once the save is over, whether it was
                // saved, cancelled or failed. The pending file is loaded and pendingName is
                // cleared, so it is started only once.
                if(service.pendingName != null && service.pendingName.length() > 0){
                    service.loadCache(service.pendingName);
                    service.pendingName = "";
                }
            }
        } else if("men.couinati.bahaoui.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename != null && filename.equals(service.savingName)){
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingName = "";
                if(service.pendingName != null && service.pendingName.length() > 0){
                    service.loadCache(service.pendingName);
                    service.pendingName = "";
                }
            }
        } else if("men.couinati.bahaoui.AudioCacheSaver.broadcast.ERROR".equals(action)){
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename != null && filename.equals(service.savingName)){
                service.broadcastError();
                service.saving = false;
                service.savingName = "";
                if(service.pendingName != null && service.pendingName.length() > 0){
                    service.loadCache(service.pendingName);
                    service.pendingName = "";
                }
            }
        }
    }
}
