/*
 * Opens the News category's photo grid, taps the first photo and checks the image viewer that
 * opens. The tests cover its pages, the footer that a tap shows and hides, swiping to the next
 * photo, and restoring the viewer after its activity is recreated. `openViewer` carries out the
 * whole opening path and lets the viewer settle before handing it over.
 */
package com.obdaro.android.mln.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.Screen;
import com.obdaro.android.mln.categoryviewer.GalleryGridFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ImageViewerTest extends MlnTestCase {

    @Test
    public void aPhotoOpensTheArticlesImagesPageByPageWithAFooterThatATapToggles() {
        ViewImageGalleryActivity gallery = openViewer();

        // The page checked is whichever gallery fragment the pager is showing now.
        View page = Screen.shownPage(gallery, ImageGalleryFragment.class).getView();
        assertEquals("Leaves", text(page, R.id.descriptionTitle));
        // The description body is compared whole, including its blank line.
        assertEquals("Leaves.\n\nStand-in News", text(page, R.id.descriptionContent));
        View footer = page.findViewById(R.id.footerLayout);
        Screen.tap(page.findViewById(R.id.image));
        // Waits 1500 ms so the footer's hide finishes before its visibility is read; the second
        // tap reverses it.
        host.run(1500);
        assertEquals(View.GONE, footer.getVisibility());
        Screen.tap(page.findViewById(R.id.image));
        host.run(1500);
        assertEquals(View.VISIBLE, footer.getVisibility());

        // A left swipe moves to the next photo; 500 ms lets the pager settle.
        Screen.swipeLeft(gallery.findViewById(R.id.galleryPager));
        host.run(500);
        page = Screen.shownPage(gallery, ImageGalleryFragment.class).getView();
        assertEquals("The pond", text(page, R.id.descriptionTitle));
    }

    @Test
    public void aViewerRestoredAfterItsProcessWasKilledShowsThePhotoItWasAt() throws Exception {
        File photos = dataFile("static.news.example/feeds/photos.json");
        // Gives the second photo a location, so the restored state must carry that extra field
        // too.
        FileUtils.writeStringToFile(photos, FileUtils.readFileToString(photos, StandardCharsets.UTF_8).replace("\"title\": \"The pond\",",
                "\"title\": \"The pond\", \"location\": {\"latitude\": 44.97, \"longitude\": -93.26},"), StandardCharsets.UTF_8);
        ViewImageGalleryActivity gallery = openViewer();
        Screen.swipeLeft(gallery.findViewById(R.id.galleryPager));
        host.run(500);

        // The page's photo (with its place) is written out with the saved state and read back.
        ViewImageGalleryActivity restored = (ViewImageGalleryActivity) host.recreateTop();
        host.run(1000);
        assertEquals("The pond", text(Screen.shownPage(restored, ImageGalleryFragment.class).getView(), R.id.descriptionTitle));
    }

    /** Opens the News category's photos and taps the first photo; returns the image viewer. */
    private ViewImageGalleryActivity openViewer() {
        ViewCategoryActivity category = openCategory("News");
        // The Photos tile is looked for in the whole window, since it may lie outside the
        // category's list.
        runUntil("the Photos tile", () -> findText(category.getWindow().getDecorView(), "Photos") != null);
        Screen.tap(findText(category.getWindow().getDecorView(), "Photos"));
        // Waits until the grid page shows at least one image, then taps the first.
        runUntil("the photos", () -> !Screen.findAll(Screen.shownPage(category, GalleryGridFragment.class).getView(), ImageView.class).isEmpty());
        tap(Screen.findAll(Screen.shownPage(category, GalleryGridFragment.class).getView(), ImageView.class).get(0));
        ViewImageGalleryActivity gallery = host.runUntil(ViewImageGalleryActivity.class, 10000);
        assertNotNull(gallery);
        // Gives the viewer time to load its first page before the tests read it.
        host.run(1000);
        return gallery;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
