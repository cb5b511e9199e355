/*
 * Tests the radio page. `openRadio` registers a fake stream with Robolectric's
 * `ShadowMediaPlayer`, opens the Radio category and returns the shown `RadioFragment`'s view. Each
 * test then taps the page's action button and reads the player's state from the posted
 * notifications: one notification means playing, none means paused or failed. The status line and
 * button icon are checked only after the notification changes.
 */
package com.obdaro.android.mln.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.Screen;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class RadioTest extends MlnTestCase {

    @Test
    public void playResolvesTheServedPlaylistAndPlaysWithANotificationThatOpensTheAppAndPausePauses() throws Exception {
        View page = openRadio();
        ImageButton action = (ImageButton) page.findViewById(R.id.actionButton);

        // The first tap resolves the playlist named in the served navigation data to the
        // registered stream URL and starts it.
        tap(action);
        runUntil("the stream playing", () -> notifications().size() == 1);
        // The wait above watches only the notification, so the host runs a little longer before
        // the status line and icon are read.
        host.run(200);
        assertEquals(host.application().getString(R.string.player_playing), ((TextView) page.findViewById(R.id.statusLine)).getText().toString());
        assertEquals(R.drawable.radio_pause, shadowOf(action.getDrawable()).getCreatedFromResId());
        // Kept so that its content intent can still be sent after pausing has removed the
        // notification.
        Notification notification = notifications().get(0);

        tap(action);
        runUntil("the stream paused", () -> notifications().isEmpty());
        host.run(200);
        assertEquals(host.application().getString(R.string.player_paused), ((TextView) page.findViewById(R.id.statusLine)).getText().toString());
        assertEquals(R.drawable.radio_play, shadowOf(action.getDrawable()).getCreatedFromResId());

        // Sending the stale notification's intent must still bring up the app's launcher screen.
        notification.contentIntent.send();
        assertNotNull(host.runUntil(LoadingActivity.class, 10000));
    }

    @Test
    public void anM3uPlaylistPlaysItsFirstStream() throws Exception {
        // An M3U playlist whose only non-comment line is the stream URL that `openRadio`
        // registers, so playback succeeds only if the `#` lines are skipped.
        Files.write(dataFile("static.news.example/radio/live.m3u").toPath(),
                "#EXTM3U\n#EXTINF:-1,Stand-in News radio\nhttp://static.news.example/radio/live.wav\n".getBytes(StandardCharsets.UTF_8));
        Path navigation = dataFile("static.news.example/content/navigation.json").toPath();
        byte[] served = Files.readAllBytes(navigation);
        // Points the Radio entry at the M3U file instead of the PLS one by rewriting the served
        // navigation document in place.
        Files.write(navigation, new String(served, StandardCharsets.UTF_8).replace("radio/live.pls", "radio/live.m3u").getBytes(StandardCharsets.UTF_8));
        try {
            tap(openRadio().findViewById(R.id.actionButton));
            runUntil("the stream playing", () -> notifications().size() == 1);
        } finally {
            // The original bytes go back in `finally`, so later tests read the unchanged
            // navigation data even if this one fails.
            Files.write(navigation, served);
        }
    }

    @Test
    public void afterTheStreamFailsPlayStartsItAgain() {
        // Robolectric's `MediaInfo` takes a duration and a preparation delay: a 600000 ms stream
        // that is ready 100 ms after preparing starts.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(600000, 100);
        // Playback reaches the notification first, then dies 1000 ms in with
        // `MEDIA_ERROR_SERVER_DIED`, which removes the notification.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        View page = openRadio(failing);

        tap(page.findViewById(R.id.actionButton));
        runUntil("the stream playing", () -> notifications().size() == 1);
        runUntil("the stream failing", () -> notifications().isEmpty());
        host.run(200);
        assertEquals(host.application().getString(R.string.player_error_loading), ((TextView) page.findViewById(R.id.statusLine)).getText().toString());

        tap(page.findViewById(R.id.actionButton));
        runUntil("the stream playing again", () -> notifications().size() == 1);
    }

    private View openRadio() {
        return openRadio(new ShadowMediaPlayer.MediaInfo(600000, 100));
    }

    /** The Radio category's page; the player knows only the stream, not the playlists that list it. */
    private View openRadio(ShadowMediaPlayer.MediaInfo stream) {
        // Must come before the page opens, so that the player's data source for this URL finds the
        // given media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://static.news.example/radio/live.wav"), stream);
        ViewCategoryActivity category = openCategory("Radio");
        // The fragment's view exists only after the category has shown the page, so its view is
        // polled before it is used.
        runUntil("the radio page", () -> Screen.shownPage(category, RadioFragment.class).getView() != null);
        host.run(500);
        return Screen.shownPage(category, RadioFragment.class).getView();
    }

    /**
     * Read through the shadow of the system `NotificationManager`; the tests use size 1 and empty
     * as the playing and stopped signals.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
