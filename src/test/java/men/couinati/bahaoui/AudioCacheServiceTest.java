package men.couinati.bahaoui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the cache through the service as Android joins it: the service is started and bound, and
 * each worker it starts is run here from the started intent, as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the test receiver hears, in arrival order; the DOWNLOADING-before-DOWNLOADED
     * check relies on that order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Written from the server's pool threads, hence the synchronized add.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * Holds the slow reply open until tearDown counts it down, or until 10 seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * The service's own start id; send raises it so each delivery looks like a new startService.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Worker actions are not in the filter, so broadcasts holds only what the service itself
        // sends.
        for(String action : new String[]{AudioCacheService.BROADCAST_FILE_DOWNLOADING, AudioCacheService.BROADCAST_FILE_DOWNLOADED,
                AudioCacheService.BROADCAST_CACHE_ERROR, AudioCacheService.BROADCAST_CACHE_SAVED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_FILE_DELETED, AudioCacheService.BROADCAST_CACHE_LOADED}){
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // Goes through startService first, so the intent is recorded as Android would deliver it;
        // the same intent then builds and starts the service.
        app.startService(new Intent(AudioCacheService.ACTION_START).setClass(app, AudioCacheService.class));
        Intent start = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, startId);
        // onBind is called directly, and its ServiceBinder yields the same instance the controller
        // runs.
        service = ((ServiceBinder) controller.get().onBind(start)).getService();

        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so the held slow reply does not block requests to the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/first.mp3", 200, "audio/mpeg", "first audio");
        serve("/second.mp3", 200, "audio/mpeg", "second audio");
        serve("/missing.mp3", 404, "audio/mpeg", "gone");
        serve("/page.mp3", 200, "text/html", "<html></html>");
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 means a chunked body of open length, so after the 16 bytes the client keeps
            // waiting for more.
            exchange.sendResponseHeaders(200, 0);
            try {
                exchange.getResponseBody().write(new byte[16]);
                exchange.getResponseBody().flush();
                // Returns early once tearDown counts down, so the server can stop.
                release.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Released before stop, so the slow handler does not hold up shutdown.
        release.countDown();
        server.stop(0);
    }

    private void serve(String path, int code, String type, String body) {
        server.createContext(path, exchange -> {
            synchronized (accepts) {
                accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is sent up front. For the 404 the body is sent but never read, since
            // the downloader fails on the code.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Delivers an intent to the running service, as Android does for a later startService. */
    private void send(Intent intent) {
        // withIntent replaces the controller's intent, and the next start id goes to
        // onStartCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Plays Android's part: runs the worker service the service started, until it stops itself. */
    private ServiceController<? extends Service> runNextWorker(boolean wait) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The class comes from the started intent's component, so this runs whatever worker the
        // service chose.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // startCommand queues the intent in the IntentService, whose own thread handles it.
        ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        if(wait){
            // IntentService calls stopSelf with the intent's start id once onHandleIntent returns,
            // so id 1 means the only intent is done.
            waitFor(() -> shadowOf(worker.get()).getStopSelfId() == 1);
        }
        return worker;
    }

    /**
     * Polls every 10 ms for up to 10 seconds and idles the main looper each time, so posted
     * broadcasts and AsyncTask results run. It idles once more after success to deliver what that
     * last step posted.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while(true){
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean()){
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Keeps the recorded broadcasts with this action, in their original order.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for(Intent intent : broadcasts){
            if(action.equals(intent.getAction())){
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Autoplay true lets tests check that the flag is carried through to FILE_DOWNLOADED.
     */
    private Intent download(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
    }

    @Test
    public void boundClientReachesTheStore() {
        String uri = "http://example.invalid/a.mp3";
        // Uses the service the way a bound client would, through AudioCacheStore calls on the
        // binder's instance.
        service.setPath(uri, service.generatePath(uri));
        service.setDownloaded(uri, true);
        service.updateItem(uri, 42, CacheStatus.READY);

        assertTrue(service.hasItem(uri));
        assertTrue(service.isSaved(uri));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertEquals(42, service.getItem(uri).time);
        // The stored path came from generatePath, so it is the cache folder joined with its own
        // file name.
        assertEquals(new File(service.getCacheDirPath(), service.getFileName(uri)).getPath(), service.getFilePath(uri));
        // Subtracting the test's own receiver leaves the service's three.
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size() - 1);
    }

    @Test
    public void statusChangesAreBroadcastAndReachTheListener() {
        List<String> heard = new ArrayList<>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        service.setStatus("u", CacheStatus.QUEUED);
        // Idling delivers the broadcast; the listener has already been called synchronously.
        shadowOf(Looper.getMainLooper()).idle();

        Intent change = sent(AudioCacheService.BROADCAST_STATUS_CHANGE).get(0);
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("u", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(List.of("u QUEUED"), heard);
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderOnce() throws Exception {
        // Each download is sent as ACTION_DOWNLOAD, and the FileDownloader it starts runs to its
        // end before the next.
        for(String path : new String[]{"/first.mp3", "/second.mp3"}){
            send(download(url(path)));
            runNextWorker(true);
        }
        String first = url("/first.mp3");
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(first));
        assertTrue(service.isSaved(first));
        assertArrayEquals("second audio".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(service.getFilePath(url("/second.mp3"))).toPath()));
        assertEquals(List.of("audio/*", "audio/*"), accepts);
        List<Intent> downloading = sent(AudioCacheService.BROADCAST_FILE_DOWNLOADING);
        List<Intent> downloaded = sent(AudioCacheService.BROADCAST_FILE_DOWNLOADED);
        assertEquals(2, downloaded.size());
        assertTrue(broadcasts.indexOf(downloading.get(0)) < broadcasts.indexOf(downloaded.get(0)));
        assertEquals(service.getFilePath(first), downloaded.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(downloaded.get(0).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

        // The file is already saved and overwrite is false, so the call succeeds without starting
        // a worker and answers ALREADY_IN_CACHE.
        assertTrue(service.requestDownload(first, false, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, sent(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertNull(shadowOf(app).getNextStartedService());
        // An empty URL is refused.
        assertFalse(service.requestDownload("", false, false));
    }

    @Test
    public void failedDownloadSetsError() throws Exception {
        // A 404 and a 200 reply typed text/html both end in ERROR and leave no file behind.
        for(String path : new String[]{"/missing.mp3", "/page.mp3"}){
            assertTrue(service.requestDownload(url(path), false, false));
            runNextWorker(true);
            assertEquals(CacheStatus.ERROR, service.getStatus(url(path)));
            assertFalse(new File(service.getFilePath(url(path))).exists());
        }
        List<Intent> errors = sent(AudioCacheService.BROADCAST_CACHE_ERROR);
        assertEquals(2, errors.size());
        // The service's error broadcast names the URL in EXTRA_FILE.
        assertEquals(url("/page.mp3"), errors.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = url("/slow.mp3");
        service.requestDownload(slow, false, false);
        // Not waited for, because the slow reply keeps the worker busy.
        ServiceController<? extends Service> downloader = runNextWorker(false);
        // DOWNLOADING status means the headers have arrived and the copy is blocked on the held
        // body.
        waitFor(() -> service.getStatus(slow) == CacheStatus.DOWNLOADING);

        service.cancelDownload(slow);
        // The cancel intent the service started goes to the same running downloader with start id
        // 2, so its onStartCommand disconnects the transfer at once.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // stopSelf(2) follows the queued cancel, which is handled only after the download has
        // ended.
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 2);

        assertEquals(CacheStatus.CANCELLED, service.getStatus(slow));
        // copy deleted the partial file.
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesCachedFiles() throws Exception {
        List<String> paths = new ArrayList<>();
        // Both deletes are sent before any result arrives, so the two tasks are in flight
        // together.
        for(String uri : new String[]{"http://example.invalid/1", "http://example.invalid/2"}){
            String path = service.generatePath(uri);
            // mkdirs, because the cache folder may not exist yet in a fresh test.
            new File(service.getCacheDirPath()).mkdirs();
            Files.write(new File(path).toPath(), new byte[]{1});
            service.setPath(uri, path);
            service.setDownloaded(uri, true);
            send(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
            paths.add(path);
        }
        // Deletion results arrive on the main looper, which waitFor idles.
        waitFor(() -> sent(AudioCacheService.BROADCAST_FILE_DELETED).size() == 2);

        for(Intent deleted : sent(AudioCacheService.BROADCAST_FILE_DELETED)){
            String uri = deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            assertEquals(service.getFilePath(uri), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(service.isSaved(uri));
            assertEquals(CacheStatus.READY, service.getStatus(uri));
        }
        int count = broadcasts.size();
        // A URL with no item is refused at once, and no broadcast follows.
        assertFalse(service.deleteItem("http://example.invalid/never"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, broadcasts.size());
    }

    @Test
    public void saveWritesTheNamedOrDefaultFile() throws Exception {
        // A named save and then one with no name, which must fall back to the default file.
        send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "named.dat"));
        runNextWorker(true);
        send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        runNextWorker(true);

        for(String name : new String[]{"named.dat", "men.couinati.bahaoui_cache.dat"}){
            assertTrue(app.getFileStreamPath(name).exists());
        }
        List<Intent> saved = sent(AudioCacheService.BROADCAST_CACHE_SAVED);
        // The second save reports the default name, the package name followed by _cache.dat.
        assertEquals("men.couinati.bahaoui_cache.dat", saved.get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void loadBringsBackTheSavedItems() throws Exception {
        service.setPath("one", "/cache/one");
        service.setDownloaded("one", true);
        service.setStatus("one", CacheStatus.DOWNLOADED);
        service.setStatus("two", CacheStatus.ERROR);
        send(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "list.dat"));
        runNextWorker(true);
        // Changed after saving, so the load can be seen to replace the live value.
        service.setStatus("one", CacheStatus.READY);

        send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "list.dat"));
        runNextWorker(true);

        assertEquals("list.dat", sent(AudioCacheService.BROADCAST_CACHE_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The saved DOWNLOADED is back, not the READY set after saving.
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus("one"));
        assertEquals("/cache/one", service.getFilePath("one"));
        assertTrue(service.isSaved("one"));
        assertEquals(CacheStatus.ERROR, service.getStatus("two"));
        broadcasts.clear();
        // A status change on the loaded map is still broadcast, so the service has attached its
        // listener to that map.
        service.setStatus("two", CacheStatus.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("two", sent(AudioCacheService.BROADCAST_STATUS_CHANGE).get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void loadOfAFileThatHoldsNoMapIsAnError() throws Exception {
        // Plain text instead of a serialized object, so readFrom fails.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("bad.dat"))) {
            out.write("not a map".getBytes(StandardCharsets.UTF_8));
        }
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "bad.dat");
        send(load);
        runNextWorker(true);
        assertEquals(1, sent(AudioCacheService.BROADCAST_CACHE_ERROR).size());

        send(load);
        // A second load of the same file starts the loader again instead of being skipped after
        // the error.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void playSwitchesFilesAfterSaving() throws Exception {
        // play with a new file name starts a load of that file.
        service.play("a.dat");
        runNextWorker(true);
        assertEquals("a.dat", service.cacheFileName);
        service.setStatus("song", CacheStatus.READY);

        // Switching files first saves the current map to a.dat, then loads b.dat, which does not
        // exist and so comes back empty.
        service.play("b.dat");
        runNextWorker(true);
        assertTrue(app.getFileStreamPath("a.dat").exists());
        runNextWorker(true);
        assertEquals("b.dat", service.cacheFileName);
        // b.dat held no items, so the item set under a.dat is gone.
        assertFalse(service.hasItem("song"));

        // Playing the file already loaded starts no worker.
        service.play("b.dat");
        assertNull(shadowOf(app).getNextStartedService());
        List<Intent> loaded = sent(AudioCacheService.BROADCAST_CACHE_LOADED);
        assertEquals("b.dat", loaded.get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void destroySavesToTheLoadedFile() throws Exception {
        service.play("kept.dat");
        runNextWorker(true);
        service.setStatus("song", CacheStatus.READY);

        // Destroying the service starts a save of its map to the file it last loaded.
        controller.destroy();
        runNextWorker(true);

        try (FileInputStream in = new FileInputStream(app.getFileStreamPath("kept.dat"))) {
            assertEquals(CacheStatus.READY, AudioCacheMap.readFrom(in).getStatus("song"));
        }
        // None of the service's receivers remain after destroy.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size() - 1);
    }
}
