package com.obdaro.android.mln.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

public class RadioTest extends MlnTestCase {

    @Test
    public void playResolvesTheServedPlaylistAndPlaysWithANotificationThatOpensTheAppAndPausePauses() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://static.news.example/radio/live.wav"), new ShadowMediaPlayer.MediaInfo(600000, 100));
        ViewCategoryActivity category = openCategory("Radio");
        runUntil("the radio page", () -> Screen.shownPage(category, RadioFragment.class).getView() != null);
        View page = Screen.shownPage(category, RadioFragment.class).getView();
        ImageButton action = (ImageButton) page.findViewById(R.id.actionButton);
        NotificationManager notifications = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
        host.run(500);

        tap(action);
        runUntil("the stream playing", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        host.run(200);
        assertEquals(host.application().getString(R.string.player_playing), ((TextView) page.findViewById(R.id.statusLine)).getText().toString());
        assertEquals(R.drawable.radio_pause, shadowOf(action.getDrawable()).getCreatedFromResId());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        tap(action);
        runUntil("the stream paused", () -> shadowOf(notifications).getAllNotifications().isEmpty());
        host.run(200);
        assertEquals(host.application().getString(R.string.player_paused), ((TextView) page.findViewById(R.id.statusLine)).getText().toString());
        assertEquals(R.drawable.radio_play, shadowOf(action.getDrawable()).getCreatedFromResId());

        notification.contentIntent.send();
        assertNotNull(host.runUntil(LoadingActivity.class, 10000));
        assertTrue(host.top().getIntent().hasCategory(Intent.CATEGORY_DEFAULT));
    }
}
