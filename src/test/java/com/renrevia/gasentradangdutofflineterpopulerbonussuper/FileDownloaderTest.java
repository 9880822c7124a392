/*
 * Drives the FileDownloader service with intents against a local TrackServer and reads the results
 * from the DOWNLOADED and ERROR broadcasts that ServiceHost collects. Each test builds a request
 * with download(), delivers it, and then checks the reported path, the file on disk or the error
 * message. downloadedPath() and errorMessage() both read the same collected list, so tests clear
 * it between requests to see only the latest result.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Every action, extra and broadcast name used here is this package name followed by a suffix.
     */
    static final String P = "com.renrevia.gasentradangdutofflineterpopulerbonussuper.";

    private TrackServer server;
    private ServiceHost host;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = new TrackServer();
        // The host is given the two broadcast names the tests read back.
        host = new ServiceHost(P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.ERROR");
        folder = host.app.getDir("downloads", 0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A null path leaves FROM_URI out, which the missing-parameters case relies on. text/html is
     * listed as unacceptable in every request.
     */
    private Intent download(String path, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        if (path != null) {
            intent.putExtra(P + "extra.FROM_URI", server.url(path));
        }
        intent.putExtra(P + "extra.TO_PATH", toPath);
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private String downloadedPath() {
        Intent downloaded = host.broadcast(P + "FileDownloader.broadcast.DOWNLOADED");
        return downloaded == null ? null : downloaded.getStringExtra(P + "extra.TO_PATH");
    }

    /**
     * Clears the collected broadcasts so that the next request's error is the one read. If there
     * is no ERROR broadcast, this ends in a NullPointerException.
     */
    private String errorMessage() {
        Intent error = host.broadcast(P + "FileDownloader.broadcast.ERROR");
        host.broadcasts.clear();
        return error.getStringExtra(P + "extra.ERROR_MESSAGE");
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        File file = new File(folder, "song.mp3");
        host.deliver(download("/track.mp3", file.getPath()), true);
        assertEquals(file.getAbsolutePath(), downloadedPath());
        assertTrue(TrackServer.holdsTrack(file));

        host.broadcasts.clear();
        // When TO_PATH is a folder, the file is named after the URL's last segment, so /other.mp3
        // is saved as other.mp3.
        host.deliver(download("/other.mp3", folder.getPath()), true);
        File named = new File(folder, "other.mp3");
        assertEquals(named.getAbsolutePath(), downloadedPath());
        assertTrue(TrackServer.holdsTrack(named));
    }

    @Test
    public void keepsAnExistingFileWhenNotOverwriting() throws Exception {
        File file = new File(folder, "kept.mp3");
        Files.write(file.toPath(), "old".getBytes());

        // With OVERWRITE false the download is still reported at that path, but the file keeps its
        // old bytes.
        host.deliver(download("/track.mp3", file.getPath()).putExtra(P + "extra.OVERWRITE", false), true);

        assertEquals(file.getAbsolutePath(), downloadedPath());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void reportsRefusedTypesFailedRequestsAndMissingParameters() {
        host.deliver(download("/page.html", new File(folder, "page.mp3").getPath()), true);
        assertTrue(errorMessage().contains("text/html"));

        host.deliver(download("/missing.mp3", new File(folder, "missing.mp3").getPath()), true);
        assertTrue(errorMessage().contains("404"));

        // Without FROM_URI, the message is the whole error_invalid_parameters string.
        host.deliver(download(null, folder.getPath()), true);
        assertEquals(host.app.getString(R.string.error_invalid_parameters), errorMessage());

        // None of the three requests reported a download, and the refused page left no file
        // behind.
        assertNull(downloadedPath());
        assertFalse(new File(folder, "page.mp3").exists());
    }

    @Test
    public void aCancelIsNotTakenForADownload() {
        // A CANCEL intent that carries a source URI raises no ERROR broadcast.
        host.deliver(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", server.url("/track.mp3")), true);
        assertNull(host.broadcast(P + "FileDownloader.broadcast.ERROR"));
    }
}
