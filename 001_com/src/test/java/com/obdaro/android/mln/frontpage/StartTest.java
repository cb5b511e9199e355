package com.obdaro.android.mln.frontpage;

import static org.junit.Assert.assertNotNull;

import com.obdaro.android.mln.MlnTestCase;

import org.junit.Test;

public class StartTest extends MlnTestCase {
    @Test
    public void launcherLoadsSettingsAndNavigationThenShowsTheFrontPage() {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        assertNotNull(frontPage);
        assertNotNull(prefs().getString("100041", null));
    }
}
