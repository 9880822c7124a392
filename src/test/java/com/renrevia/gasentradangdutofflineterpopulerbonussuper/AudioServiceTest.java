package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playsTheNextTrackWhenOneEndsAndStopsAfterTheLast() {
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("track_one", "One", "", "raw"));
        playlist.tracks.add(new AudioItem("track_two", "Two", "", "raw"));
        AudioService.onPlaylistExpanded(playlist);
        DataSource one = DataSource.toDataSource(RuntimeEnvironment.getApplication(), PlayerTest.rawUri(R.raw.track_one));
        DataSource two = DataSource.toDataSource(RuntimeEnvironment.getApplication(), PlayerTest.rawUri(R.raw.track_two));
        ShadowMediaPlayer.addMediaInfo(one, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(two, new ShadowMediaPlayer.MediaInfo(1000, 0));

        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY, PlayerTest.rawUri(R.raw.track_one))
                .putExtra(AudioService.EXTRA_TRACK_PATH, "track_one"), 0, 1);
        assertEquals(one, shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player")).getDataSource());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        MediaPlayer next = ReflectionHelpers.getField(service, "player");
        assertEquals(two, shadowOf(next).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(next).getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
