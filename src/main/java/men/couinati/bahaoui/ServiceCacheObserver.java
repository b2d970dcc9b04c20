/*
 * Called on whatever thread calls setStatus on the map. It reads the service's listener field on
 * each change, so a client listener set later is still reached.
 */
package men.couinati.bahaoui;

/**
 * Listener the service attaches to its map: each status change is broadcast as
 * BROADCAST_STATUS_CHANGE and handed on to the listener a bound client set, if any.
 */
public class ServiceCacheObserver implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheObserver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        if(service.listener != null){
            service.listener.onStatusChanged(uri, status);
        }
    }
}
