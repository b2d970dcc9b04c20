/*
 * Keeps an in-memory store of audio cache entries keyed by URL, and hands the slow work to three
 * other services through started intents: FileDownloader fetches files, AudioCacheSaver writes the
 * store to a file and AudioCacheLoader reads it back. Three nested receivers, registered in
 * onCreate and unregistered in onDestroy, catch those services' outcome broadcasts. They update
 * entry status or swap in a loaded store, then rebroadcast under this class's own action names.
 * Saves and loads are tracked by savingName and loadingName, so only replies for the file in
 * flight are acted on. play chains a save of the current file before loading another through
 * pendingName. The store interface methods forward to the inner cache and fall back to empty
 * defaults once onDestroy has set it to null.
 */
package men.couinati.bahaoui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore{
   /**
    * Name of the cache file currently loaded, set only when the loader reports LOADED. While it is
    * empty, play loads directly instead of saving first, and the save in onDestroy is skipped
    * because saveCache ignores empty names.
    */
   String cacheFileName = "";

    private final Handler handler = new Handler();


    /**
     * Replaced by the map parcelled back from AudioCacheLoader on LOADED, and set to null in
     * onDestroy; after that every forwarding method below returns its fallback value.
     */
    AudioCacheStore cache = new AudioCacheMap();

    CacheListener listener;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the save in flight, or empty when none is running; saveCache refuses a second save
     * of the same name while it is set, and the saver receiver acts only on broadcasts whose
     * filename matches it.
     */
    String savingName;
    boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty when none is running; used the same way by loadCache
     * and the loader receiver.
     */
    String loadingName;
    boolean loading;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File to load once the current save finishes; set by play, started by the saver receiver
     * after any save outcome, and cleared when loadCache starts that same name.
     */
    String pendingName = "";

    @Override
    public void onCreate() {
        // The comparison with EMPTY is by reference, so the shared EMPTY instance is swapped for a
        // fresh map and never gets this service's listener attached.
        if(cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheObserver(this));

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field again.
        if(downloaderReceiver == null){
            IntentFilter mStatusIntentFilter = new IntentFilter("men.couinati.bahaoui.FileDownloader.broadcast.DOWNLOADED");
            mStatusIntentFilter.addAction("men.couinati.bahaoui.FileDownloader.broadcast.DOWNLOADING");
            mStatusIntentFilter.addAction("men.couinati.bahaoui.FileDownloader.broadcast.CANCELLED");
            mStatusIntentFilter.addAction("men.couinati.bahaoui.FileDownloader.broadcast.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, mStatusIntentFilter);

            }
        }
        if(saverReceiver == null){
            IntentFilter mIntentFilter = new IntentFilter("men.couinati.bahaoui.AudioCacheSaver.broadcast.SAVED");
            mIntentFilter.addAction("men.couinati.bahaoui.AudioCacheSaver.broadcast.CANCELLED");
            mIntentFilter.addAction("men.couinati.bahaoui.AudioCacheSaver.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if(saverReceiver != null){
                registerAppReceiver(saverReceiver,mIntentFilter);
                // Resetting the save tracking here means the first saveCache call cannot be
                // blocked by a stale name.
                saving = false;
                savingName = "";
            }
        }
        if(loaderReceiver == null){
            IntentFilter mIntentFilter = new IntentFilter("men.couinati.bahaoui.AudioCacheLoader.broadcast.LOADED");
            mIntentFilter.addAction("men.couinati.bahaoui.AudioCacheLoader.broadcast.CANCELLED");
            mIntentFilter.addAction("men.couinati.bahaoui.AudioCacheLoader.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null){
                registerAppReceiver(loaderReceiver,mIntentFilter);
                loading = false;
                loadingName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) registration takes an export flag, and RECEIVER_NOT_EXPORTED
     * stops other apps from delivering to these receivers; older versions use the two-argument
     * form, which has no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file and records it as loading; the result comes back
     * to AudioCacheLoaderReceiver. Nothing happens for a null or empty name, a null cache (after
     * onDestroy), or a name that is already loading, so repeated calls do not start duplicate
     * loads.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingName)){

                Intent cacheIntent = new Intent(this, AudioCacheLoader.class);
                cacheIntent.putExtra(EXTRA_FILENAME,filename);
                loading = true;
                loadingName = filename;
                startService(cacheIntent);
                // When this is the file play queued, pendingName is cleared so the saver receiver
                // will not start the same load a second time.
                if(filename.equals(pendingName)){
                    pendingName = "";
                }


        }
    }

    /**
     * Sends the whole store to AudioCacheSaver as a parcelable extra together with the target
     * name, under the same guards as loadCache; the outcome is handled by AudioCacheSaverReceiver.
     */
    private void saveCache(String filename) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingName)){

                Intent cacheIntent = new Intent(this, AudioCacheSaver.class);
                // The cast needs the inner store to be an AudioCacheMap, which the field's initial
                // value and the loader's result both are.
                cacheIntent.putExtra(EXTRA_AUDIO_CACHE,(AudioCacheMap)cache);
                cacheIntent.putExtra(EXTRA_FILENAME,filename);
                saving = true;
                savingName = filename;
                startService(cacheIntent);


        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no outcome broadcast reaches a service whose cache
        // is about to become null.
        if(downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingName = "";
        }
        if(loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingName = "";
        }
        // saveCache needs a non-null cache, so it must run before the cache is cleared below;
        // savingName was just reset, so its duplicate guard does not block this save.
        saveCache(cacheFileName);
        if(cache != null) {
            cache.setListener(null);
        }
        cache = null;

    }

    /**
     * Returns false for a null cache, an empty URL, or no network when the file is not already
     * present. Returns true either after broadcasting ALREADY_IN_CACHE or after handing a download
     * to FileDownloader. For example, with overwrite false, a saved URL and an existing file, the
     * status becomes READY and autoplay is echoed in the broadcast.
     */
    public final boolean requestDownload(String url, boolean overwrite, boolean autoplay){
        if(cache == null || url == null || url.length() <= 0){
            return false;
        }
        // First check if the requested url is already downloaded
        if(!overwrite && cache.isSaved(url)){
            String thefilepath = cache.getFilePath(url);
            File theFile = new File(thefilepath);
            // The saved entry alone is not enough; if its file is gone from disk, the code falls
            // through and downloads again to a newly generated path.
            if(theFile.exists()){
                cache.setStatus(url, CacheStatus.READY);
                Intent serviceintent = new Intent();
                serviceintent.setAction(BROADCAST_ALREADY_IN_CACHE);
                serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
                serviceintent.putExtra(EXTRA_FROM_URI,url);
                serviceintent.putExtra(EXTRA_TO_PATH,thefilepath);
                serviceintent.putExtra(EXTRA_AUTOPLAY,autoplay);
                sendBroadcast(serviceintent);
                return true;
            }
        }
        // The network check comes after the cache-hit path, so files already on disk are served
        // while offline.
        if(!NetworkChecker.isAvailable()){
            return false;
        }
        // The entry stays QUEUED until FileDownloader broadcasts DOWNLOADING, and cancelDownload
        // leaves QUEUED entries alone.
        cache.setStatus(url, CacheStatus.QUEUED);
        File cacheDir = new File(cache.getCacheDirPath());
        // The result of mkdirs is ignored; it returns false both on failure and when the directory
        // already exists.
        cacheDir.mkdirs();
        String cacheFilePath = cache.generatePath(url);
        // The generated path is stored in the entry first, and the TO_PATH extra is then read back
        // from the cache.
        cache.setPath(url,cacheFilePath);
        Intent downloadtasker = new Intent(this, FileDownloader.class);
        downloadtasker.putExtra(EXTRA_FROM_URI,url);
        downloadtasker.putExtra(EXTRA_TO_PATH,cache.getFilePath(url));
        downloadtasker.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
        downloadtasker.putExtra(EXTRA_AUTOPLAY,autoplay);
        downloadtasker.putExtra(EXTRA_OVERWRITE,false); // We do not overwrite existing values

        ArrayList<String> unacceptables_types = new ArrayList<>();
        unacceptables_types.add("text/html");
        downloadtasker.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,unacceptables_types);
        startService(downloadtasker);
        return true;
    }

    /**
     * Actions this service broadcasts to the app; each one is sent with CATEGORY_DEFAULT by the
     * helpers further down.
     */
    public final static String BROADCAST_FILE_DOWNLOADING = "men.couinati.bahaoui.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_FILE_DOWNLOADED = "men.couinati.bahaoui.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_CACHE_ERROR = "men.couinati.bahaoui.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_CACHE_SAVED = "men.couinati.bahaoui.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "men.couinati.bahaoui.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_STATUS_CHANGE = "men.couinati.bahaoui.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_FILE_DELETED = "men.couinati.bahaoui.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_CACHE_LOADED = "men.couinati.bahaoui.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_CACHE_CANCELLED = "men.couinati.bahaoui.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared with FileDownloader, AudioCacheSaver and AudioCacheLoader, and with
     * listeners of the broadcasts above.
     */
    public final static String EXTRA_FROM_URI = "men.couinati.bahaoui.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "men.couinati.bahaoui.extra.TO_PATH";
    public final static String EXTRA_ERROR_MESSAGE = "men.couinati.bahaoui.extra.ERROR_MESSAGE";
    public final static String EXTRA_FILE = "men.couinati.bahaoui.extra.FILE";
    public final static String EXTRA_FILENAME = "men.couinati.bahaoui.extra.FILENAME";
    public final static String EXTRA_STATUS = "men.couinati.bahaoui.extra.STATUS";
    public final static String EXTRA_AUTOPLAY = "men.couinati.bahaoui.extra.AUTOPLAY";
    public final static String EXTRA_AUDIO_CACHE = "men.couinati.bahaoui.extra.AUDIO_CACHE";
    public final static String EXTRA_ACCEPT_HEADER = "men.couinati.bahaoui.extra.ACCEPT_HEADER";


    /**
     * Actions handled by onStartCommand; EXTRA_OVERWRITE is read with ACTION_DOWNLOAD.
     */
    public final static String ACTION_DOWNLOAD = "men.couinati.bahaoui.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "men.couinati.bahaoui.AudioCache.action.DELETE";
    public final static String ACTION_SAVE_CACHE = "men.couinati.bahaoui.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "men.couinati.bahaoui.AudioCache.action.LOAD_CACHE";
    public final static String EXTRA_OVERWRITE = "men.couinati.bahaoui.extra.OVERWRITE";
    public final static String ACTION_START = "men.couinati.bahaoui.AudioCache.action.START";
    public final static String ACTION_SET_ITEM ="men.couinati.bahaoui.AudioCache.action.SET_ITEM";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES ="men.couinati.bahaoui.extra.UNACCEPTABLE_MIME_TYPES" ;

    /**
     * Dispatches on the intent's action. ACTION_START and ACTION_SET_ITEM only start the service,
     * and unknown actions fall through. START_NOT_STICKY means the system will not recreate the
     * service after killing it just to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals(ACTION_START)){
        } else if(action.equals(ACTION_SAVE_CACHE)){
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0){
                // Save and load share this default name, so both address the same file when no
                // name is given.
                filename = "men.couinati.bahaoui_cache.dat";
            }
            saveCache(filename);
        } else if(action.equals(ACTION_LOAD_CACHE)){
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0){
                filename = "men.couinati.bahaoui_cache.dat";
            }
            loadCache(filename);
        } else if(action.equals(ACTION_SET_ITEM)){

        } else if(action.equals(ACTION_DOWNLOAD)){
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            requestDownload(url,overwrite,autoplay);
        } else if(action.equals(ACTION_DELETE)){
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(url);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns false when the cache is null, the URL is empty, the network is unavailable, or the
     * URL is not saved. Otherwise it returns true whether deletion started or not. For example, a
     * saved entry whose file is missing is reset to not downloaded with status READY and no
     * broadcast, and an entry with an empty path returns true with nothing changed.
     */
    public final boolean deleteItem(String url){

                if (cache != null && url != null && url.length() > 0&& NetworkChecker.isAvailable()) {
                    boolean inCache = cache.isSaved(url);
                    if(inCache){
                        String thefilepath = cache.getFilePath(url);
                        if(thefilepath != null && thefilepath.length() > 0){
                            File theFile = new File(thefilepath);
                            if(theFile.exists()){
                                // Deletion runs asynchronously through DeleteFileTask; the
                                // callback holds this service, the URL and the path, so the
                                // outcome is handled there rather than in this method.
                                DeleteFileTask aTask = new DeleteFileTask(new DeleteCallback(this,url,thefilepath));
                                aTask.execute(thefilepath);
                            } else{
                                cache.setDownloaded(url,false);
                                cache.setStatus(url, CacheStatus.READY);
                            }
                        }
                    } else{
                        return false;
                    }
                } else{
                    return false;
                }

        return true;
    }

    /**
     * Here id names a cache file, not a URL. With no file loaded yet it loads id at once, and with
     * id already loaded it only clears pendingName. Otherwise the current file is saved first and
     * id waits in pendingName: with cacheFileName "a.dat", play("b.dat") sets pendingName to
     * "b.dat" and saves "a.dat", and the SAVED reply for "a.dat" then starts loadCache("b.dat").
     */
    public final void play(String id){
        if(id == null || id.length() <= 0) {
            return;
        }
        if(cacheFileName == null || cacheFileName.length() == 0){
            loadCache(id);
        } else {
            if(!id.equals(cacheFileName)) {
                pendingName = id;
                saveCache(cacheFileName);

            } else{
                pendingName = "";
            }
        }

    }


    /**
     * Only a DOWNLOADING entry gets a cancel intent to FileDownloader; QUEUED and every other
     * status are left unchanged. The downloader's CANCELLED reply then sets the status through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String url){
        if(cache == null || url == null || url.length() <= 0){
            return;
        }
        CacheStatus currentstatus = cache.getStatus(url);
        if (currentstatus != CacheStatus.QUEUED) {
            if(currentstatus == CacheStatus.DOWNLOADING){
                Intent cancelintent = new Intent("men.couinati.bahaoui.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                cancelintent.putExtra(EXTRA_FROM_URI,url);
                startService(cancelintent);

            }

        }

    }

    /**
     * The store methods below forward to the inner cache. After onDestroy the getters return
     * false, an empty string, CacheItem.empty() or CacheStatus.NONE, and the setters do nothing.
     */
    @Override
    public final boolean hasItem(String uri){
        return cache != null ? cache.hasItem(uri) : false;
    }
    @Override
    public final boolean isSaved(String uri){
        return cache != null ? cache.isSaved(uri) : false;
    }

    @Override
    public final String getCacheDirPath(){
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final String generatePath(String uri){
        return cache != null ? cache.generatePath(uri) : "";
    }
    @Override
    public final String getFilePath(String uri){
        return cache != null ? cache.getFilePath(uri) : "";
    }
    @Override
    public final String getFileName(String uri){
        return cache != null ? cache.getFileName(uri) : "";
    }
    @Override
    public final CacheItem getItem(String uri){
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }
    @Override
    public final void setStatus(String uri, CacheStatus status){
        if(cache != null){
            cache.setStatus(uri,status);
        }
    }
    @Override
    public final CacheStatus getStatus(String uri){
        return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
    }
    @Override
    public final void setDownloaded(String uri,boolean downloaded){
        if(cache != null){
            cache.setDownloaded(uri,downloaded);
        }
    }
    @Override
    public final void setPath(String uri, String path){
        if(cache != null){
            cache.setPath(uri,path);
        }
    }

    @Override
    public final void updateItem(String uri, int time){
        if(cache != null){
            cache.updateItem(uri,time);
        }
    }

    @Override
    public final void updateItem(String uri, int time, CacheStatus status){
        if(cache != null){
            cache.updateItem(uri,time,status);
        }
    }
    /**
     * Unlike the other store methods this one does not forward: the listener is kept on the
     * service, while the inner cache keeps the observer set in onCreate or by the loader receiver.
     */
    @Override
    public final void setListener(CacheListener alistener){
        this.listener = alistener;
    }

    /**
     * Each helper sends an implicit broadcast with CATEGORY_DEFAULT.
     */
    final void broadcastCancelled(String filename) {
        Intent serviceintent = new Intent();
        serviceintent.setAction(AudioCacheService.BROADCAST_CACHE_CANCELLED);
        serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceintent.putExtra(EXTRA_FILENAME,filename);
        sendBroadcast(serviceintent);
    }
    final void broadcastDownloading(String from_uri, String to_path) {
        Intent serviceintent = new Intent();
        serviceintent.setAction(AudioCacheService.BROADCAST_FILE_DOWNLOADING);
        serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceintent.putExtra(AudioCacheService.EXTRA_FROM_URI,from_uri);
        serviceintent.putExtra(AudioCacheService.EXTRA_TO_PATH,to_path);
        sendBroadcast(serviceintent);
    }
    final void broadcastDownloaded(String from_uri, String to_path, boolean autoplay) {
        Intent serviceintent = new Intent();
        serviceintent.setAction(AudioCacheService.BROADCAST_FILE_DOWNLOADED);
        serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceintent.putExtra(AudioCacheService.EXTRA_FROM_URI,from_uri);
        serviceintent.putExtra(AudioCacheService.EXTRA_TO_PATH,to_path);
        serviceintent.putExtra(EXTRA_AUTOPLAY,autoplay);
        sendBroadcast(serviceintent);
    }
    /**
     * Three helpers share BROADCAST_CACHE_ERROR and differ only in extras: this one puts an empty
     * EXTRA_FILE, broadcastFileError puts the URL, and broadcastErrorMessage adds
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent serviceintent = new Intent();
        serviceintent.setAction(AudioCacheService.BROADCAST_CACHE_ERROR);
        serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceintent.putExtra(EXTRA_FILE,"");
        sendBroadcast(serviceintent);
    }
    final void broadcastLoaded(String filename) {
        Intent serviceintent = new Intent();
        serviceintent.setAction(AudioCacheService.BROADCAST_CACHE_LOADED);
        serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceintent.putExtra(EXTRA_FILENAME,filename);
        sendBroadcast(serviceintent);
    }
    final void broadcastSaved(String filename) {
        Intent serviceintent = new Intent();
        serviceintent.setAction(AudioCacheService.BROADCAST_CACHE_SAVED);
        serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
        serviceintent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
        sendBroadcast(serviceintent);
    }
    final void broadcastDeleted(String from_uri, String to_path) {
                Intent serviceintent = new Intent();
                serviceintent.setAction(AudioCacheService.BROADCAST_FILE_DELETED);
                serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
                serviceintent.putExtra(AudioCacheService.EXTRA_FROM_URI,from_uri);
                serviceintent.putExtra(AudioCacheService.EXTRA_TO_PATH,to_path);
                sendBroadcast(serviceintent);
            }
    /**
     * The status goes out as its enum name, so listeners can turn it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
                Intent serviceintent = new Intent();
                serviceintent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
                serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
                serviceintent.putExtra(AudioCacheService.EXTRA_STATUS,status.name());
                serviceintent.putExtra(AudioCacheService.EXTRA_FILE,uri);
                sendBroadcast(serviceintent);
            }
    final void broadcastFileError(String from_uri) {
                Intent serviceintent = new Intent();
                serviceintent.setAction(AudioCacheService.BROADCAST_CACHE_ERROR);
                serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
                serviceintent.putExtra(AudioCacheService.EXTRA_FILE,from_uri);
                sendBroadcast(serviceintent);
            }
    final void broadcastErrorMessage(String uri, String message) {
                Intent serviceintent = new Intent();
                serviceintent.setAction(AudioCacheService.BROADCAST_CACHE_ERROR);
                serviceintent.addCategory(Intent.CATEGORY_DEFAULT);
                serviceintent.putExtra(EXTRA_ERROR_MESSAGE,message);
                serviceintent.putExtra(AudioCacheService.EXTRA_FILE,uri);
                sendBroadcast(serviceintent);
            }

    /**
     * Turns FileDownloader outcomes into entry status and rebroadcasts for the app; broadcasts for
     * URLs absent from the cache are ignored. It reads service.cache directly, without the null
     * fallbacks, which holds because onDestroy unregisters it before the cache is nulled.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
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
            if("men.couinati.bahaoui.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && service.cache.hasItem(uri)){
                    String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The downloaded flag is set together with the DOWNLOADED status, and the
                    // autoplay value set in requestDownload comes back from the downloader and is
                    // passed on unchanged.
                    service.cache.setDownloaded(uri,true);
                    service.cache.setStatus(uri,CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
                    service.broadcastDownloaded(uri,to_path,autoplay);
                }
            } else if("men.couinati.bahaoui.FileDownloader.broadcast.CANCELLED".equals(action)){
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && service.cache.hasItem(uri)){
                    // A cancelled download only changes the entry's status; no broadcast is sent
                    // from here.
                    service.cache.setStatus(uri,CacheStatus.CANCELLED);
                }
            } else if("men.couinati.bahaoui.FileDownloader.broadcast.ERROR".equals(action)){
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && service.cache.hasItem(uri)){
                    service.cache.setStatus(uri,CacheStatus.ERROR);
                    // The same ERROR status is set whether or not the downloader supplied a
                    // message.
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

    /**
     * On SAVED, CANCELLED and ERROR it clears the save tracking and then starts any pending load,
     * so a file switch queued by play goes ahead whatever the save's outcome. Replies for a name
     * other than savingName are ignored.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("men.couinati.bahaoui.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // The save tracking is cleared before loadCache runs, and loadCache clears
                // pendingName itself; the assignment after it leaves pendingName empty in every
                // case.
                if(filename != null && filename.equals(service.savingName)){
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingName = "";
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

    /**
     * On LOADED it replaces the service's whole store with the parcelled map and records its file
     * name, so entries held before the load are dropped. CANCELLED and ERROR keep the previous
     * store and cacheFileName. Replies for a name other than loadingName are ignored.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("men.couinati.bahaoui.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(filename != null && filename.equals(service.loadingName)){
                    service.cacheFileName = filename;
                    // The new map does not have the observer attached in onCreate, so a
                    // LoaderReceiverObserver is attached to it just below.
                    service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if(filename.equals(service.pendingName)){
                        service.pendingName = "";
                    }
                    service.cache.setListener(new LoaderReceiverObserver(this));
                    service.broadcastLoaded(filename);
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
}
