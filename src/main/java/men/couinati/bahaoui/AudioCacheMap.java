/*
 * Reads never add an item, because they go through getItem and its fresh empty fallback, while
 * every setter goes through item() and so adds one. Of the setters, only setStatus calls the
 * listener. writeTo/readFrom and the Parcelable methods carry the same HashMap, so a copy made
 * either way holds no listener until setListener is called on it.
 */
package men.couinati.bahaoui;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * The cache itself: one CacheItem per URL. Setting anything on a URL that is not held adds its
 * item. Its items have one stored form, Java serialization, which the parcel and the saved file
 * both use; the listener is not part of it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the URL string exactly as given, so two spellings of one address are two items.
     */
    private HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * On first use this stores an item with path "", status NONE, downloaded false and time 0,
     * then returns the stored one so the setters change it in place.
     */
    private CacheItem item(String uri) {
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isSaved(String uri) {
        // An unknown URL reads as not saved, because the fallback item has downloaded false.
        return getItem(uri).downloaded;
    }

    /**
     * Android points java.io.tmpdir at the app's own cache folder.
     */
    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audiocache").getPath();
    }

    /**
     * The same URL always gives the same file name, made of hex digits and dashes only.
     */
    @Override
    public String generatePath(String uri) {
        // nameUUIDFromBytes hashes the URL's bytes into a 36-character name, so slashes, spaces or
        // "../" in the URL never reach the path.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        String path = getFilePath(uri);
        // An unknown URL has path "", so its name is "" as well.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public CacheItem getItem(String uri) {
        // A new empty item for an unknown URL: changes made to it are not kept, and hasItem stays
        // false.
        return hasItem(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        // The status is stored before the listener runs, so a listener that calls getStatus
        // already sees the new value.
        item(uri).status = status;
        if(listener != null){
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        // Unlike setStatus, this setter, setPath and the time-only updateItem call no listener.
        item(uri).downloaded = downloaded;
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void updateItem(String uri, int time) {
        item(uri).time = time;
    }

    @Override
    public void updateItem(String uri, int time, CacheStatus status) {
        // The time is set first, so the listener reached through setStatus already sees the new
        // time.
        updateItem(uri, time);
        setStatus(uri, status);
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the items in the stored form that readFrom reads back.
     */
    public void writeTo(OutputStream out) throws IOException {
        // Flushed but not closed: the caller owns the stream, as the saver's try-with-resources
        // does.
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(items);
        objects.flush();
    }

    /**
     * Throws when the stream does not hold items written by writeTo.
     */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
        AudioCacheMap map = new AudioCacheMap();
        // Text such as "not a map" fails the stream header check with an IOException, while a
        // serialized object of another class fails the cast with ClassCastException.
        map.items = (HashMap<String, CacheItem>) new ObjectInputStream(in).readObject();
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the items go into the parcel, in the same serialized form the file uses.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @SuppressWarnings("unchecked")
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            map.items = (HashMap<String, CacheItem>) source.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
