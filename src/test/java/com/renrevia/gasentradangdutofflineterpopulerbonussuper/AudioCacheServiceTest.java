/*
 * Robolectric tests of AudioCacheService, fed by a local TrackServer and run through a ServiceHost
 * that records the four AudioCache broadcasts. Each test sends requests and lets the host run the
 * services they start. It then checks the broadcasts, the entries the service reports, the cache
 * file saved to disk and the foreground state. Later tests cover cancelling, deleting, binding,
 * switching cache files, merging one in, and a download that finishes after a switch.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrevia.gasentradangdutofflineterpopulerbonussuper.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix of the action and extra names.
     */
    static final String P = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.";

    private TrackServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        host = new ServiceHost(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.STATUS_CHANGE");
        service = host.service(AudioCacheService.class);
        service.setCurrentCache("cache.json");
        host.run();
    }

    @After
    public void tearDown() {
        // Closed after each test, so no server outlives its test.
        server.close();
    }

    private AudioCacheMap savedCache(String name) throws Exception {
        // Reads the saved file, so a check through it tests what was written rather than the
        // service's memory.
        return AudioCacheLoader.readCache(host.app, name);
    }

    private String download(String path) {
        String url = server.url(path);
        // The request must be accepted before the host runs it; the URL comes back for later
        // lookups.
        assertTrue(service.requestDownload(url));
        host.run();
        return url;
    }

    @Test
    public void downloadCachesTheTrackAndSavesTheCacheOnceItEnds() throws Exception {
        String url = download("/track.mp3");

        Intent downloaded = host.broadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(service.getPath(url), path);
        assertEquals(new File(service.getDirectory(), "track.mp3").getPath(), path);
        assertTrue(TrackServer.holdsTrack(new File(path)));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        // The entry must already be in the saved file once the download ends, and the service must
        // have left the foreground.
        assertTrue(savedCache("cache.json").hasFile(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void tracksWithTheSameFileNameAreCachedInFilesOfTheirOwn() throws Exception {
        String one = server.url("/album-one/01.mp3");
        String two = server.url("/album-two/01.mp3");
        assertTrue(service.requestDownload(one));
        assertTrue(service.requestDownload(two));
        host.run();

        // Both URLs end in 01.mp3, and the server's body for each is its path, so the file
        // contents show that each request wrote to its own file.
        assertEquals("01.mp3", service.getFileName(one));
        assertEquals("/album-one/01.mp3", new String(Files.readAllBytes(Paths.get(service.getPath(one)))));
        assertEquals("/album-two/01.mp3", new String(Files.readAllBytes(Paths.get(service.getPath(two)))));
    }

    @Test
    public void refusedAndAlreadyCachedRequestsLeaveNoForegroundCount() throws Exception {
        String first = download("/track.mp3");
        // An empty URL is refused; a request for a cached track is accepted but only broadcasts
        // ALREADY_IN_CACHE and starts nothing.
        assertFalse(service.requestDownload(""));
        assertTrue(service.requestDownload(first));
        assertNotNull(host.broadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(host.nextStarted());

        String second = download("/other.mp3");

        // The service's private counter is read directly, since refused and repeated requests must
        // not leave it above zero.
        assertEquals(0, (int) ReflectionHelpers.getField(service, "foregroundCount"));
        assertTrue(savedCache("cache.json").hasFile(second));
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        String url = server.url("/slow.mp3");
        service.requestDownload(url);
        // Delivers the start the request queued, then waits until the server has sent half the
        // file and the entry reads DOWNLOADING.
        host.deliver(host.nextStarted(), false);
        server.firstHalfSent.await();
        host.await(() -> service.getItem(url).status == CacheStatus.DOWNLOADING);

        service.cancelDownload(url);
        // The cancel queues a second start, which is delivered the same way.
        host.deliver(host.nextStarted(), false);
        // the downloader stopped itself, so the system destroys it
        host.destroy(FileDownloader.class);
        server.release();

        File partial = new File(service.getPath(url));
        // The partial file is removed in the background, hence the wait, and the entry ends
        // CANCELLED.
        host.await(() -> !partial.exists());
        assertEquals(CacheStatus.CANCELLED, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = download("/track.mp3");
        File file = new File(service.getPath(url));

        // Deleting returns true once; after that the entry stays with status READY and a second
        // delete returns false.
        assertTrue(service.deleteCached(url));
        host.await(() -> host.broadcast(P + "AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheStatus.READY, service.getItem(url).status);
        assertFalse(service.deleteCached(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientLooksEntriesUp() {
        String url = download("/track.mp3");

        // A bound client gets the service through ServiceBinder; an unknown URL yields an item
        // with an empty uri, not null.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(host.app, AudioCacheService.class)))
                .getService();

        assertTrue(api.contains(url));
        assertTrue(api.isCached(url));
        assertEquals("track.mp3", api.getFileName(url));
        assertEquals(new File(api.getDirectory(), "track.mp3").getPath(), api.getPath(url));
        assertEquals(CacheStatus.DOWNLOADED, api.getItem(url).status);
        assertFalse(api.contains(server.url("/other.mp3")));
        assertEquals("", api.getItem(server.url("/other.mp3")).uri);
    }

    @Test
    public void switchingSavesTheOldCacheAndANewServiceLoadsIt() throws Exception {
        String url = download("/track.mp3");

        // Switching cache files leaves the new current cache without the old entry; SAVE_CACHE
        // then writes other.json.
        service.setCurrentCache("other.json");
        host.run();
        assertFalse(service.contains(url));
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        assertTrue(host.app.getFileStreamPath("other.json").exists());

        // a new process: nothing registered, the cache comes from its file
        host.destroy(AudioCacheService.class);
        // A new host and service stand for a new process, so cache.json must supply the entry from
        // disk.
        host = new ServiceHost();
        service = host.service(AudioCacheService.class);
        service.setCurrentCache("cache.json");
        host.run();
        assertTrue(service.isCached(url));
    }

    @Test
    public void aTrackDownloadedBeforeTheFirstCacheFileStaysCached() {
        host.destroy(AudioCacheService.class);
        host = new ServiceHost();
        service = host.service(AudioCacheService.class);
        // Downloaded while no cache file is current.
        String url = download("/track.mp3");

        service.setCurrentCache("first.json");
        host.run();

        // Naming a first cache file must keep that entry.
        assertTrue(service.isCached(url));
    }

    @Test
    public void mergeFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPath("http://old/track.mp3", "/music/track.mp3");
        old.setCached("http://old/track.mp3", true);
        // old.json is written directly with one cached entry, so the merge has a file to read.
        AudioCacheSaver.writeCache(host.app, "old.json", old);
        File oldFile = host.app.getFileStreamPath("old.json");

        service.requestMerge("old.json");
        host.run();
        // The merge deletes old.json when done, and the test waits for that before checking the
        // entry.
        host.await(() -> !oldFile.exists());

        assertTrue(service.isCached("http://old/track.mp3"));
        // With old.json gone, a second merge starts nothing.
        service.requestMerge("old.json");
        assertNull(host.nextStarted());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String url = server.url("/track.mp3");
        service.requestDownload(url);
        // The switch comes before the host runs the download, so the download finishes while
        // other.json is current.
        service.setCurrentCache("other.json");
        host.run();

        assertFalse(service.contains(url));
        assertEquals(url, host.broadcast(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The entry goes to cache.json, the file that was current when it was requested, with its
        // status and a file holding the track.
        AudioCacheMap saved = savedCache("cache.json");
        assertTrue(saved.hasFile(url));
        assertEquals(CacheStatus.DOWNLOADED, saved.getStatus(url));
        assertTrue(TrackServer.holdsTrack(new File(saved.getPath(url))));
    }
}
