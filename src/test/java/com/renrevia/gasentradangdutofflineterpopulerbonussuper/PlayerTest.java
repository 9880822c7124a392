/*
 * Runs two player activities through the same checks. These cover the playlist shown on a first
 * and a later start, playback handed to AudioService, and the toasts and info dialogs that a tap
 * or long press brings up. Each case names the activity, the prefix of its playlist manager's
 * broadcasts and the final lines its info dialogs should show. setUp clears the static playlists
 * before every test, and start() launches the activity and lets the host and main looper finish.
 * list() and rows() read what the RecyclerView shows, and media data comes from Robolectric's
 * media shadows, keyed by URIs from rawUri().
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each player from its start, as the app joins it to its playlist manager and AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Each row holds the test name, the activity class, its manager's prefix and the expected
     * final info lines for rows 0 and 1. One manager gives its prefix through getPrefix and the
     * other through getKeyPrefix.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1616655569_6d786b74f0", Audioplayer_1616655569_6d786b74f0.class,
                        Audioplayer_1616655569_6d786b74f0_PlaylistManager.getPrefix(),
                        new String[] {"A low tone, one second long", "A middle tone, one second long"}},
                {"Audioplayer_1616655570_c9b068161c", Audioplayer_1616655570_c9b068161c.class,
                        Audioplayer_1616655570_c9b068161c_PlaylistManager.getKeyPrefix(),
                        new String[] {"track_one", "track_two"}},
        });
    }

    private final Class<? extends PlayerActivity> player;
    private final String managerPrefix;
    private final String[] infoLines;
    private ServiceHost host;

    /**
     * The name is only used for the test label.
     */
    public PlayerTest(String name, Class<? extends PlayerActivity> player, String managerPrefix, String[] infoLines) {
        this.player = player;
        this.managerPrefix = managerPrefix;
        this.infoLines = infoLines;
    }

    @Before
    public void setUp() {
        // Only the LOADED and EXPANDED broadcasts of the current player's manager are collected.
        host = new ServiceHost(managerPrefix + "broadcast.PLAYLIST_LOADED", managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        newProcess();
    }

    /**
     * What a new process starts without: the playlists held in memory.
     */
    private static void newProcess() {
        // Both managers and AudioService are reset whichever player runs, so no playlist held in
        // memory carries over from the previous test.
        Audioplayer_1616655569_6d786b74f0_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616655570_c9b068161c_PlaylistManager.setLoadedPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    /**
     * The data sources registered with the media shadows are built from these android.resource
     * URIs, with the raw resource id as the last segment.
     */
    static Uri rawUri(int id) {
        return Uri.parse("android.resource://com.renrevia.gasentradangdutofflineterpopulerbonussuper/" + id);
    }

    /**
     * setup() takes the activity through create, start and resume. The host is then run and the
     * main looper idled, so the playlist is shown before the controller is returned.
     */
    private ActivityController<? extends PlayerActivity> start() {
        ActivityController<? extends PlayerActivity> controller = Robolectric.buildActivity(player).setup();
        host.run();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Assumes the RecyclerView is the first child of the content view; any other layout makes this
     * cast fail.
     */
    private static RecyclerView list(PlayerActivity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Keeps only the first line of each row's text, which is the title. Only the children the list
     * has laid out are read.
     */
    private static List<String> rows(PlayerActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString().split("\n")[0]);
        }
        return rows;
    }

    /**
     * Returns the info dialog a long press opens, or null when none does. The dialog showing
     * before the press is remembered so that an old dialog is not taken for the new one. A
     * ProgressDialog is also an AlertDialog, so it is excluded or the wait could end on it. Any
     * toast also ends the wait, which covers the case where the info cannot be read.
     */
    private AlertDialog infoDialogAfterLongPress(PlayerActivity activity, int row) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list(activity).getChildAt(row).performLongClick();
        host.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && !(latest instanceof ProgressDialog) || ShadowToast.getLatestToast() != null;
        });
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != before && !(latest instanceof ProgressDialog) ? latest : null;
    }

    @Test
    public void startListsTheShippedTracksThenLoadsThemFromTheSavedFile() {
        List<String> shipped = Arrays.asList("Track One", "Track Two", "Track Three");
        ActivityController<? extends PlayerActivity> first = start();
        assertEquals(shipped, rows(first.get()));
        // On the first start the playlist comes from expanding, as the EXPANDED broadcast shows.
        assertNotNull(host.broadcast(managerPrefix + "broadcast.PLAYLIST_EXPANDED"));
        first.destroy();

        // Clearing the broadcasts and the in-memory playlists makes the second start act like a
        // new process that has only the file the first start saved.
        host.broadcasts.clear();
        newProcess();
        ActivityController<? extends PlayerActivity> next = start();

        assertEquals(shipped, rows(next.get()));
        // The second start loads from that file and expands nothing.
        assertNotNull(host.broadcast(managerPrefix + "broadcast.PLAYLIST_LOADED"));
        assertNull(host.broadcast(managerPrefix + "broadcast.PLAYLIST_EXPANDED"));
    }

    private ShadowMediaPlayer playing() {
        // AudioService's MediaPlayer is read through ReflectionHelpers by its field name, player,
        // on the service the host holds.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        return shadowOf(mediaPlayer);
    }

    @Test
    public void aTapPlaysTheTrackAndAudioServiceGoesOnToTheNext() {
        PlayerActivity activity = start().get();
        DataSource trackTwo = DataSource.toDataSource(activity, rawUri(R.raw.track_two));
        DataSource trackThree = DataSource.toDataSource(activity, rawUri(R.raw.track_three));
        // MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay. Track
        // one is never played, so it needs no media info.
        ShadowMediaPlayer.addMediaInfo(trackTwo, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(trackThree, new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Row 1 is Track Two.
        list(activity).getChildAt(1).performClick();
        host.run();
        assertEquals(trackTwo, playing().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing().getState());

        // 1100 ms passes the 1000 ms duration, so the track completes and the service moves on to
        // Track Three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(trackThree, playing().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing().getState());

        // After the last track completes there is no next one, and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(shadowOf(host.service(AudioService.class)).isStoppedBySelf());
    }

    @Test
    public void aTrackThatCantBeFoundOrPlayedShowsWhy() throws Exception {
        // The playlist holds a raw track whose resource does not exist and a track of type stream.
        Playlist playlist = new Playlist("odd", "Odd");
        playlist.tracks.add(new AudioItem("no_such_track", "Missing", "", "raw"));
        playlist.tracks.add(new AudioItem("track_one", "Streamed", "", "stream"));
        // Saving under the activity's simple class name plus .playlist makes start() show this
        // playlist instead of the shipped one, as the rows check confirms.
        new Playlist.PlaylistLoader(playlist).save(host.app, player.getSimpleName() + ".playlist");
        PlayerActivity activity = start().get();
        assertEquals(Arrays.asList("Missing", "Streamed"), rows(activity));

        list(activity).getChildAt(0).performClick();
        // Each tap shows a toast that names the missing path or the unknown type.
        assertEquals(activity.getString(R.string.track_not_found, "no_such_track"), ShadowToast.getTextOfLatestToast());
        list(activity).getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.unknown_track_type, "stream"), ShadowToast.getTextOfLatestToast());
        // The host recorded no further start after either tap.
        assertNull(host.nextStarted());
    }

    @Test
    public void aLongPressShowsTheTrackInfo() {
        PlayerActivity activity = start().get();
        DataSource trackOne = DataSource.toDataSource(activity, rawUri(R.raw.track_one));
        // Track One gets an artist and an album, Track Two gets no metadata, and reading Track
        // Three throws.
        ShadowMediaMetadataRetriever.addMetadata(trackOne, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(trackOne, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity, rawUri(R.raw.track_three)),
                new IllegalArgumentException("unreadable"));

        // The long press also sets the activity title to the track's title.
        AlertDialog tagged = infoDialogAfterLongPress(activity, 0);
        assertEquals("Track One", shadowOf(tagged).getTitle().toString());
        assertEquals("Track One", activity.getTitle().toString());
        // The track_info format takes the artist, the album, two empty strings and this player's
        // own final line.
        assertEquals(activity.getString(R.string.track_info, "The Artist", "The Album", "", "", infoLines[0]),
                shadowOf(tagged).getMessage().toString());

        AlertDialog untagged = infoDialogAfterLongPress(activity, 1);
        assertEquals("Track Two", shadowOf(untagged).getTitle().toString());
        assertEquals(activity.getString(R.string.track_info, "", "", "", "", infoLines[1]),
                shadowOf(untagged).getMessage().toString());

        // Reading row 2 throws, so no dialog opens and the unable_to_get_track_info toast ends the
        // wait.
        assertNull(infoDialogAfterLongPress(activity, 2));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
