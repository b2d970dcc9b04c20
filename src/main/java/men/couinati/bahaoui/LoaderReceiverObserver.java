/*
 * Adds no behavior of its own; it only takes the service from the receiver's service field.
 */
package men.couinati.bahaoui;

/**
 * Listener the loader receiver attaches to a loaded map; it reports to the receiver's service.
 */
public class LoaderReceiverObserver extends ServiceCacheObserver {

    public LoaderReceiverObserver(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
