/*
 * For in-process binding: getService returns the service object itself, so the client calls its
 * methods directly.
 */
package men.couinati.bahaoui;

import android.os.Binder;

/**
 * Returned by onBind; a bound client reaches the service through it.
 */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
