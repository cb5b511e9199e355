package com.obdaro.android.mln;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.MoreExecutors;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.frontpage.LoadingActivity;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.server.StandInServer;

/**
 * The app under Robolectric as a user starts it, against the stand-in server on a copy of the sample
 * data (stubs/server-data) with the tests' own files (src/test/resources/server-data) laid
 * over it, which a test may change (the next test gets it back unchanged). Each test class runs in a
 * JVM of its own (surefire reuseForks=false); the static state that a process would lose between
 * runs is dropped after each test of a class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Binding.class)
public abstract class MlnTestCase {
    protected static StandInServer server;
    protected static File data;
    protected final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("server-data").toFile();
        copyData();
        server = StandInServer.start(data);
    }

    /** Each test starts from the test data as it is, whatever an earlier test of the class changed. */
    @After
    public void restoreData() throws Exception {
        copyData();
    }

    private static void copyData() throws Exception {
        copyData(new File("stubs/server-data").toPath());
        copyData(new File(MlnTestCase.class.getResource("/server-data").toURI()).toPath());
    }

    private static void copyData(Path from) throws Exception {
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
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setAndroidId() {
        // A device has an ANDROID_ID (ad requests hash it); Robolectric leaves it unset.
        Settings.Secure.putString(host.application().getContentResolver(), Settings.Secure.ANDROID_ID, "5a9d1e3c7b2f4680");
    }

    @After
    public void dropProcessState() throws Exception {
        MobileLocalNews.STOPWATCH = new Stopwatch();
        MobileLocalNews.setDetectedLocation(null);
        OpenHelperManager.setHelper(null);
        Field session = MLNSession.class.getDeclaredField("sInstance");
        session.setAccessible(true);
        session.set(null, null);
        // A new process has a new static pool. Robolectric calls onTerminate (which shuts the pool
        // down for good) after this, so the new pool ignores that one shutdownNow.
        Field pool = MobileLocalNews.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        pool.set(null, MoreExecutors.listeningDecorator(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>()) {
            @Override
            public List<Runnable> shutdownNow() {
                return Collections.emptyList();
            }
        }));
    }

    /** The app's shared preferences, where the settings download lands. */
    protected SharedPreferences prefs() {
        return MobileLocalNews.getSharedPreferences(host.application());
    }

    /** Starts the app from its launcher and runs it until the activity shows; fails after 20 s. */
    protected <T extends android.app.Activity> T launchUntil(Class<T> activityClass) {
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
        T activity = host.runUntil(activityClass, 20000);
        if (activity == null) {
            throw new AssertionError(activityClass.getSimpleName() + " did not show; on top: " + host.top());
        }
        return activity;
    }

    /** The first metric ping holding the text, waiting up to 10 s for it while the app runs; null if none came. */
    protected String awaitPing(String text) {
        for (int i = 0; i < 500; i++) {
            for (String ping : server.getPings()) {
                if (ping.contains(text)) {
                    return ping;
                }
            }
            host.run(20);
        }
        return null;
    }

    /** Starts the app and taps the front page's tile of the category; returns the category viewer. */
    protected ViewCategoryActivity openCategory(String name) {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        runUntil("the tile " + name, () -> findText(frontPage.findViewById(R.id.list), name) != null);
        tap(findText(frontPage.findViewById(R.id.list), name));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 20000);
        if (category == null) {
            throw new AssertionError(name + " did not open; on top: " + host.top());
        }
        return category;
    }

    /** Runs the app until the condition holds; fails, naming what was awaited, after 20 s. */
    protected void runUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            host.run(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Not seen: " + what + "; on top: " + host.top());
        }
    }

    /** The first shown view under the root that is or holds a TextView with the text, else null. */
    protected static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps what the user sees as the view: the list item or the clickable view that holds it. */
    protected static void tap(View view) {
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    /** Gives a setting of the sample settings document a value (added when missing), for the next settings download. */
    protected static void setSetting(String id, String value) throws IOException {
        File settings = dataFile("settings.app-vendor.example/1001/4000/android/settings.gz");
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode document = (ObjectNode) mapper.readTree(settings);
        ArrayNode values = (ArrayNode) document.get("DoAppAppSettingValue");
        ObjectNode setting = null;
        for (JsonNode node : values) {
            if (id.equals(node.path("do_app_app_setting_id").asText())) {
                setting = (ObjectNode) node;
            }
        }
        if (setting == null) {
            setting = values.addObject().put("do_app_app_setting_id", id);
        }
        setting.put("value", value);
        mapper.writeValue(settings, document);
    }

    /** A file of the server's data folder, for a test to change. */
    protected static File dataFile(String path) {
        return new File(data, path);
    }
}
