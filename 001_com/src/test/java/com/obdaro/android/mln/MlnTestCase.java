package com.obdaro.android.mln;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.MoreExecutors;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.LoadingActivity;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import stubs.server.StandInServer;

/**
 * The app under Robolectric as a user starts it, against the stand-in server on a copy of the test
 * data (001_com/src/test/resources/server-data), which a test may change. Each test class runs in
 * a JVM of its own (surefire reuseForks=false); the static state that a process would lose between
 * runs is dropped after each test of a class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MlnTestCase {
    protected static StandInServer server;
    protected static File data;
    protected final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("server-data").toFile();
        Path from = new File(MlnTestCase.class.getResource("/server-data").toURI()).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        server = StandInServer.start(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void dropProcessState() throws Exception {
        MobileLocalNews.STOPWATCH = new Stopwatch();
        OpenHelperManager.setHelper(null);
        Field session = MLNSession.class.getDeclaredField("sInstance");
        session.setAccessible(true);
        session.set(null, null);
        // onTerminate shut the static pool down, as a process end would.
        Field pool = MobileLocalNews.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        pool.set(null, MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()));
    }

    /** The app's shared preferences, where the settings download lands. */
    protected SharedPreferences prefs() {
        return MobileLocalNews.getSharedPreferences(host.application());
    }

    /** Starts the app from its launcher and runs it until the activity shows; fails after 20 s. */
    protected <T extends android.app.Activity> T launchUntil(Class<T> activityClass) {
        // A device has an ANDROID_ID (ad requests hash it); Robolectric leaves it unset.
        Settings.Secure.putString(host.application().getContentResolver(), Settings.Secure.ANDROID_ID, "5a9d1e3c7b2f4680");
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
        T activity = host.runUntil(activityClass, 20000);
        if (activity == null) {
            throw new AssertionError(activityClass.getSimpleName() + " did not show; on top: " + host.top());
        }
        return activity;
    }

    /** A file of the server's data folder, for a test to change. */
    protected static File dataFile(String path) {
        return new File(data, path);
    }
}
