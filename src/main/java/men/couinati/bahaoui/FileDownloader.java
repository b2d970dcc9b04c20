/*
 * onStartCommand runs on the main thread as each intent arrives, while onHandleIntent works
 * through the queue in order on one worker thread. The two share the cancelled set and the running
 * map, hence the concurrent collections. A cancel marks its URL and disconnects the connection,
 * the copy loop checks the mark between reads, and the queued CANCEL intent clears the mark when
 * its turn comes. Every handled download ends with one CANCELLED, ERROR or DOWNLOADED broadcast,
 * and DOWNLOADING comes first only when the body is read.
 */
package men.couinati.bahaoui;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one intent at a time, and reports each
 * step by broadcast. A CANCEL intent is seen in onStartCommand, so it stops a transfer that is
 * already running; it is queued as well and dropped once its turn comes.
 */
public class FileDownloader extends IntentService {
    public final static String ACTION_CANCEL = "men.couinati.bahaoui.FileDownloader.action.CANCEL";
    public final static String BROADCAST_DOWNLOADING = "men.couinati.bahaoui.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "men.couinati.bahaoui.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "men.couinati.bahaoui.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "men.couinati.bahaoui.FileDownloader.broadcast.ERROR";

    /**
     * URLs with a pending cancel. A mark stays until its own CANCEL intent is handled, so any
     * download of that URL handled in between ends as cancelled.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * The transfer now in progress, found by URL so the main thread can disconnect it.
     */
    private final Map<String, HttpURLConnection> running = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel marks the URL and disconnects its running transfer, which ends a read that waits
     * for data.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so the cancel acts at once even while the
        // worker is busy.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            cancelled.add(from_uri);
            HttpURLConnection connection = running.get(from_uri);
            if(connection != null){
                connection.disconnect();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // By this turn the mark has already stopped any earlier download of the URL, so clearing
        // it lets a later request go ahead.
        if(ACTION_CANCEL.equals(intent.getAction())){
            cancelled.remove(from_uri);
            return;
        }
        String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        File toFile = new File(to_path);
        String message = null;
        // Without EXTRA_OVERWRITE, an existing file is kept and no request is made; the outcome is
        // then DOWNLOADED, or CANCELLED if the URL is marked.
        if(intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !toFile.exists()){
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(from_uri).openConnection();
                // Registered before connecting, so a cancel during the connect or the wait for
                // headers can already disconnect it.
                running.put(from_uri, connection);
                try {
                    String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                    // Set before getResponseCode, which opens the connection; after that,
                    // HttpURLConnection refuses new request headers.
                    if(accept != null){
                        connection.setRequestProperty("Accept", accept);
                    }
                    int code = connection.getResponseCode();
                    String type = connection.getContentType();
                    ArrayList<String> unacceptables = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                    // Any code of 300 or more fails without reading the body, e.g. 404 gives "HTTP
                    // 404".
                    if(code >= 300){
                        message = "HTTP " + code;
                    } else if(type != null && unacceptables != null && unacceptables.contains(type.split(";")[0].trim())){
                        message = "Unacceptable content type " + type;
                    } else{
                        // Sent only after the headers pass both checks, before any byte is
                        // written.
                        broadcast(BROADCAST_DOWNLOADING, from_uri, to_path, autoplay, null);
                        copy(connection.getInputStream(), toFile, from_uri);
                    }
                } finally {
                    // Removed on success, rejection or exception alike, so the map only ever holds
                    // the transfer that is running.
                    running.remove(from_uri);
                    connection.disconnect();
                }
            } catch (IOException | RuntimeException e) {
                // The message is the exception's toString, its class name followed by its text.
                message = String.valueOf(e);
            }
        }
        // A cancel is checked before the error, so a transfer ended by the cancel's disconnect
        // reports CANCELLED and not the read failure it caused.
        if(cancelled.contains(from_uri)){
            broadcast(BROADCAST_CANCELLED, from_uri, to_path, autoplay, null);
        } else if(message != null){
            broadcast(BROADCAST_ERROR, from_uri, to_path, autoplay, message);
        } else{
            broadcast(BROADCAST_DOWNLOADED, from_uri, to_path, autoplay, null);
        }
    }

    /**
     * Leaves no file behind when the copy fails or the URL is cancelled before it ends.
     */
    private void copy(InputStream in, File toFile, String from_uri) throws IOException {
        // Becomes true only when the loop reached end of stream with no cancel pending.
        boolean complete = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[8192];
            int count;
            // The mark is checked before every read, so a cancel stops the copy within one
            // 8192-byte buffer, or at once when the disconnect breaks a blocked read.
            while(!cancelled.contains(from_uri) && (count = input.read(buffer)) != -1){
                out.write(buffer, 0, count);
            }
            // A cancel that lands after the last read still discards the file.
            complete = !cancelled.contains(from_uri);
        } finally {
            if(!complete){
                // This also runs when a read or write throws; the exception then still reaches
                // onHandleIntent and becomes the ERROR message.
                toFile.delete();
            }
        }
    }

    /**
     * Every reply echoes the source URL, target path and autoplay flag, so a receiver can match it
     * to its request.
     */
    private void broadcast(String action, String from_uri, String to_path, boolean autoplay, String message) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        result.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        if(message != null){
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        }
        sendBroadcast(result);
    }
}
