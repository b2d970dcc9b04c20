/*
 * Runs on the main thread from DeleteFileTask.onPostExecute. It updates the service's item and
 * then broadcasts, using the url and path fixed when the callback was made.
 */
package men.couinati.bahaoui;

/**
 * Applies the outcome of a DeleteFileTask for one cached item of the service.
 */
public class DeleteCallback {

    final AudioCacheService service;
    final String url;
    final String path;

    public DeleteCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    /**
     * A deleted file leaves the item not downloaded and READY; otherwise an error is broadcast.
     */
    public void onDeleted(boolean deleted) {
        // downloaded is cleared before READY is set, so anyone told of READY already sees the file
        // as gone.
        if(deleted){
            service.setDownloaded(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, path);
        } else{
            service.broadcastErrorMessage(url, "Could not delete " + path);
        }
    }
}
