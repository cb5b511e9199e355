/*
 * Rewrites the video feed so its item points at an mp4 with type video/mp4 instead of a page with
 * type doapp/youtube. It then opens News, swipes twice to the Video page and taps "Parade
 * highlights". It checks that MediaViewerActivity plays the mp4 under that title and drives the
 * shadow player through prepare, seek, pause and resume. At completion the viewer must be
 * finishing.
 */
package com.obdaro.android.mln.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.Screen;
import com.obdaro.android.mln.categoryviewer.MultiGalleryFragment;
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class MediaViewerTest extends MlnTestCase {

    @Test
    public void aVideoPlaysInTheViewerThroughItsControlsAndTheViewerClosesWhenItEnds() throws Exception {
        Path feed = dataFile("static.news.example/feeds/video.json").toPath();
        // WebBrowserTest uses the same item unchanged and gets the in-app browser. This rewrite is
        // what sends the tap to the media viewer instead.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8)
                .replace("http://static.news.example/pages/video.html", "http://static.news.example/video/parade.mp4")
                .replace("doapp/youtube", "video/mp4").getBytes(StandardCharsets.UTF_8));
        ViewCategoryActivity category = openCategory("News");
        // Local, Photos, then Video: two swipes across the subcategory pages.
        runUntil("the stream", () -> findText(category.getWindow().getDecorView(), "Bridge reopens after repairs") != null);
        // Takes the first SubcategoryViewPager found in the window.
        SubcategoryViewPager pages = Screen.findAll(category.getWindow().getDecorView(), SubcategoryViewPager.class).get(0);
        Screen.swipeLeft(pages);
        // Lets the first page change settle before the second swipe.
        host.run(500);
        Screen.swipeLeft(pages);
        runUntil("the videos", () -> findText(Screen.shownPage(category, MultiGalleryFragment.class).getView(), "Parade highlights") != null);
        tap(findText(Screen.shownPage(category, MultiGalleryFragment.class).getView(), "Parade highlights"));
        MediaViewerActivity viewer = host.runUntil(MediaViewerActivity.class, 10000);
        assertNotNull(viewer);
        ShadowVideoView player = shadowOf((VideoView) viewer.findViewById(R.id.videoView));
        runUntil("the video in the player", () -> player.getVideoURIString() != null);
        assertEquals("http://static.news.example/video/parade.mp4", player.getVideoURIString());
        assertEquals("Parade highlights", text(viewer, R.id.videoTitle));

        // The player has the video ready; it plays, and its position moves to 0:30.
        player.setDuration(90000);
        // Calling the prepared listener by hand stands for the player becoming ready. The viewer
        // must respond by starting playback.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        ((VideoView) viewer.findViewById(R.id.videoView)).seekTo(30000);
        // Gives the viewer time to copy the duration and position into the seek bar and the time
        // labels.
        host.run(1200);
        assertEquals(90000, ((SeekBar) viewer.findViewById(R.id.seekBar)).getMax());
        assertEquals(30000, ((SeekBar) viewer.findViewById(R.id.seekBar)).getProgress());
        // Elapsed 30000 ms shows as "0:30". The remaining 90000 − 30000 = 60000 ms shows as
        // "-1:00", with a leading minus.
        assertEquals("0:30", text(viewer, R.id.videoElapsedTime));
        assertEquals("-1:00", text(viewer, R.id.videoRemainingTime));

        ImageButton action = (ImageButton) viewer.findViewById(R.id.actionButton);
        // The action button toggles: the first tap pauses and shows vid_play, the second resumes
        // and shows vid_pause.
        tap(action);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(R.drawable.vid_play, shadowOf(action.getDrawable()).getCreatedFromResId());
        tap(action);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(R.drawable.vid_pause, shadowOf(action.getDrawable()).getCreatedFromResId());

        player.getOnCompletionListener().onCompletion(null);
        assertTrue(viewer.isFinishing());
    }

    private static String text(MediaViewerActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }
}
