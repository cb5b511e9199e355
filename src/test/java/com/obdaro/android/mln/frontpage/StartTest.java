/*
 * Covers the start-up path: the launcher loads settings and navigation before showing the front
 * page. When the settings download fails, a retry dialog appears, and it reaches the front page
 * once the served file is back.
 */
package com.obdaro.android.mln.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class StartTest extends MlnTestCase {
    @Test
    public void launcherLoadsSettingsAndNavigationThenShowsTheFrontPage() {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        assertNotNull(frontPage);
        // A stored settings value shows that the download ran before the front page appeared.
        assertNotNull(prefs().getString("100041", null));
    }

    @Test
    public void aFailedSettingsDownloadOffersRetryThatReachesTheFrontPageOnceTheServerAnswers() {
        File settings = dataFile("settings.app-vendor.example/1001/4000/android/settings.gz");
        File away = new File(settings.getPath() + ".away");
        // Moving the settings file away makes the server fail the download.
        assertTrue(settings.renameTo(away));
        // The loading activity is started directly, as the launcher would start it.
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
        runUntil("the retry dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.application().getString(R.string.no_settings), ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // The file is restored before Retry, so the second attempt succeeds; the front page then
        // gets up to 20000 ms.
        assertTrue(away.renameTo(settings));
        dialog.findViewById(R.id.retry).performClick();
        assertNotNull(host.runUntil(FrontPageActivity.class, 20000));
        // Reaching the front page must also dismiss the retry dialog.
        assertFalse(dialog.isShowing());
    }
}
