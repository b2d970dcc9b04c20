/*
 * Exercises AudioCacheMap alone, with Robolectric supplying Parcel. It covers defaults for unknown
 * URLs, how setters add items, generated paths, and a parcel round trip.
 */
package men.couinati.bahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void unknownUrlIsNotHeld() {
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.hasItem("u"));
        assertFalse(map.isSaved("u"));
        assertEquals(CacheStatus.NONE, map.getStatus("u"));
        assertEquals("", map.getFilePath("u"));
        assertEquals("", map.getFileName("u"));
        assertEquals(CacheItem.empty().status, map.getItem("u").status);
        // Reading every property above must not have added the URL.
        assertFalse(map.hasItem("u"));
    }

    @Test
    public void heldUrlIsSavedOnlyOnceDownloaded() {
        AudioCacheMap map = new AudioCacheMap();
        // A status alone adds the item, but isSaved stays false until downloaded is set.
        map.setStatus("u", CacheStatus.QUEUED);
        assertTrue(map.hasItem("u"));
        assertFalse(map.isSaved("u"));
        map.setDownloaded("u", true);
        assertTrue(map.isSaved("u"));
    }

    @Test
    public void generatedPathIsOneSafeFilePerUrlInTheCacheFolder() {
        AudioCacheMap map = new AudioCacheMap();
        // The URL holds a space, a query and "../", none of which may show up in the file name.
        String path = map.generatePath("http://host/a b/?x=1&y=../z");
        assertEquals(map.getCacheDirPath(), new File(path).getParent());
        assertTrue(new File(path).getName().matches("[0-9a-f-]+"));
        assertEquals(path, map.generatePath("http://host/a b/?x=1&y=../z"));
        // Differs from the first URL in one character, so it must map to another file.
        assertNotEquals(path, map.generatePath("http://host/a b/?x=1&y=../y"));
    }

    @Test
    public void parcelKeepsEveryItem() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("u", "/cache/u");
        map.setDownloaded("u", true);
        map.updateItem("u", 7, CacheStatus.DOWNLOADED);
        map.setStatus("v", CacheStatus.ERROR);

        Parcel parcel = Parcel.obtain();
        // Goes through writeParcelable and readParcelable, so CREATOR is found and used the way
        // Android uses it.
        parcel.writeParcelable(map, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader(), AudioCacheMap.class);
        parcel.recycle();

        assertEquals("/cache/u", copy.getFilePath("u"));
        assertTrue(copy.isSaved("u"));
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus("u"));
        // updateItem with a status must have stored the time as well.
        assertEquals(7, copy.getItem("u").time);
        assertEquals(CacheStatus.ERROR, copy.getStatus("v"));
        // v only had a status set, so it comes back not downloaded.
        assertFalse(copy.isSaved("v"));
    }
}
