/*
 * Boots the app against a local server that serves a data directory, then reports what ends up on
 * screen. The server starts first, the loading activity is launched with a MAIN intent through
 * AppHost, the host waits for the front page, and then runs a further 3000 so late loads can land.
 * The top activity's title and the text of its visible views are printed, and the decor view is
 * drawn into a PNG. The server is stopped in a finally block, so a failed launch or a failed write
 * still shuts it down.
 */
package com.obdaro.android.mln;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.StandInServer;

/**
 * Not a test: the README's start command (mvn -B test -Pstart). Starts the stand-in server on the
 * sample data (stubs/server-data) and the app from its launcher, lets it load to the front page,
 * prints what the screen shows and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The data directory can be overridden with the start.data property; the default path is
        // relative, so it resolves against the working directory of the test run.
        StandInServer server = StandInServer.start(new File(System.getProperty("start.data", "stubs/server-data")));
        try {
            AppHost host = new AppHost();
            host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
            host.runUntil(FrontPageActivity.class, 30000);
            host.run(3000);
            Activity screen = host.top();
            System.out.println("== On the screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            print(screen.getWindow().getDecorView(), "");
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, at most 800x1440 px: the qualifiers
            // give 400x720 dp, and xhdpi doubles that. NATIVE graphics mode is what makes draw()
            // produce real pixels here.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
            // Try-with-resources closes the stream even when compress fails; PNG is lossless, so
            // the quality of 100 has no effect.
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk that prints each visible TextView with non-empty text, indented two more
     * spaces per level. An invisible or gone view returns before its children are visited, so its
     * whole subtree is skipped; a text two groups below the decor view prints with four spaces.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
