/*
 * Exercises AudioCacheMap directly, without the service. It covers reads of unknown keys, which
 * setters add items and notify the status listener, and merging one map into another. It also
 * covers the audio_cache.dat round trip, with the rules readFrom applies to running downloads,
 * unknown states, other versions and short files. Last, it covers how default file paths are named
 * in the cache folder.
 */
package com.obratix.pikatansikatanlondo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obratix.pikatansikatanlondo.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of AudioCacheMap that the cache service, its loader, saver and updater rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String A = "http://audio.example.com/a.mp3";
    private static final String B = "http://audio.example.com/b.mp3";
    private static final String C = "http://audio.example.com/c.mp3";

    @Test
    public void unknownKeysReadAsEmptyAndSettersAddItemsAndReportOnlyChanges() {
        AudioCacheMap cache = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        // The listener records each call as the key and state, so the order and count of
        // notifications can be compared below.
        cache.statusListener = (key, state) -> changes.add(key + " " + state);
        assertFalse(cache.isTracked(A));
        assertFalse(cache.isCached(A));
        assertEquals(CacheState.NONE, cache.getStatus(A));
        assertEquals("", cache.getFilePath(A));
        assertEquals(CacheState.NONE, cache.getItem(A).state);
        // Reading A in five ways, getItem included, still leaves it untracked, so only setters add
        // items.
        assertFalse(cache.isTracked(A));

        cache.setFilePath(A, "/cache/a.mp3");
        cache.setStatus(A, CacheState.QUEUED);
        cache.setStatus(A, CacheState.QUEUED);
        cache.setCompleted(A, true);
        cache.setCompleted(A, true);
        cache.setProgress(B, 5);
        // Traced: setFilePath adds A and reports it as NONE, and the first QUEUED is reported but
        // the repeat is not. setCompleted reports A with its unchanged QUEUED state, and its
        // repeat is silent. setProgress adds B as NONE, giving four calls in all.
        assertEquals(List.of(A + " NONE", A + " QUEUED", A + " QUEUED", B + " NONE"), changes);
        assertTrue(cache.isTracked(A) && cache.isCached(A) && cache.isTracked(B));
        assertEquals("/cache/a.mp3", cache.getFilePath(A));
        // An item's fileName holds the key it is stored under.
        assertEquals(A, cache.getItem(A).fileName);

        // getItem hands out a copy
        cache.getItem(A).state = CacheState.ERROR;
        assertEquals(CacheState.QUEUED, cache.getStatus(A));
    }

    @Test
    public void mergeCopiesTheOtherCacheWhichWinsOnTheSameKey() {
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        cache.setStatus(A, CacheState.QUEUED);
        cache.setStatus(B, CacheState.DOWNLOADED);
        cache.setCompleted(B, true);
        other.setStatus(B, CacheState.ERROR);
        other.setStatus(C, CacheState.DOWNLOADING);
        List<String> changes = new ArrayList<>();
        cache.statusListener = (key, state) -> changes.add(key);

        cache.merge(other);
        // Merging a map into itself must leave it unchanged.
        cache.merge(cache);
        assertEquals(CacheState.QUEUED, cache.getStatus(A));
        // B takes the other map's whole item, so its completed flag goes along with the DOWNLOADED
        // state, as the next line checks.
        assertEquals(CacheState.ERROR, cache.getStatus(B));
        assertFalse(cache.isCached(B));
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(C));
        // Neither merge notifies the listener, although items were added and replaced.
        assertTrue(changes.isEmpty());

        // The items are copies: the caches change apart
        cache.setStatus(C, CacheState.CANCELLED);
        assertEquals(CacheState.DOWNLOADING, other.getStatus(C));
        // Merging works one way: the other map does not gain A.
        assertFalse(other.isTracked(A));
    }

    @Test
    public void datFileRoundTripAndItsReadingRules() throws IOException {
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat");
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus(A, CacheState.DOWNLOADED);
        cache.setCompleted(A, true);
        cache.setFilePath(A, "/cache/a.mp3");
        cache.setProgress(A, 1234);
        cache.setStatus(B, CacheState.DOWNLOADING);
        cache.writeTo(file);
        // Writing a second time over an existing file must also succeed and leave no temporary
        // file beside it.
        cache.writeTo(file);
        assertFalse(new File(file.getPath() + ".tmp").exists());

        AudioCacheMap read = AudioCacheMap.readFrom(file);
        CacheItem a = read.getItem(A);
        assertEquals(CacheState.DOWNLOADED, a.state);
        assertTrue(a.cached);
        assertEquals("/cache/a.mp3", a.filePath);
        // Every field of A set above comes back unchanged.
        assertEquals(1234, a.progress);
        // A download does not survive a restart: it is queued again
        assertEquals(CacheState.QUEUED, read.getStatus(B));

        // An unknown state reads as NONE; another version or a short file fails
        write(file, 1, "GONE");
        assertEquals(CacheState.NONE, AudioCacheMap.readFrom(file).getStatus(A));
        // A version number other than 1 makes readFrom throw.
        write(file, 2, "QUEUED");
        failsToRead(file);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(1);
            // A header that promises one item, with no item data after it, makes a short file.
            out.writeInt(1);
        }
        failsToRead(file);
    }

    @Test
    public void defaultFilePathIsStableInTheCacheFolderWithAShortExtension() {
        // The path is compared with CacheSettings' folder, so the settings are set up from the app
        // first.
        CacheSettings.init(RuntimeEnvironment.getApplication());
        AudioCacheMap cache = new AudioCacheMap(null);
        String path = cache.getDefaultFilePath(A);
        assertEquals(CacheSettings.getCacheFolder(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        // The name depends only on the URI: the same key gives the same path, and another key
        // gives a different one.
        assertEquals(path, cache.getDefaultFilePath(A));
        assertNotEquals(path, cache.getDefaultFilePath(B));
        // The extension is taken from the path part, with the query string left out.
        assertTrue(cache.getDefaultFilePath("http://audio.example.com/b.ogg?x=1").endsWith(".ogg"));
        // An extension as long as longext is dropped, leaving a name with no dot at all.
        assertFalse(new File(cache.getDefaultFilePath("http://audio.example.com/b.longext")).getName().contains("."));
    }

    /** Writes a version-v file of one item of A in the given state. */
    private static void write(File file, int version, String state) throws IOException {
        // The fields follow the order readFrom reads them: version, item count, then for the one
        // item its key, state name, a boolean, an int and a string.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(version);
            out.writeInt(1);
            out.writeUTF(A);
            out.writeUTF(state);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeUTF("");
        }
    }

    private static void failsToRead(File file) {
        try {
            AudioCacheMap.readFrom(file);
            // Reaching this line means readFrom accepted the file, which fails the test.
            fail("read " + file);
        } catch (IOException expected) {
            // the loader reports ERROR
        }
    }
}
