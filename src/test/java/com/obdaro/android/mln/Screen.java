package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What a finger does on a screen under test, as touch events sent to the window (so the app's own
 * touch and gesture code handles them), and what the screen shows.
 */
public final class Screen {

    private Screen() {
    }

    /** Every shown view of the type under the root, in layout order. */
    public static <T> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (root.getVisibility() == View.VISIBLE) {
            if (type.isInstance(root)) {
                found.add(type.cast(root));
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
                }
            }
        }
        return found;
    }

    /** The shown view described by the text (an icon such as an action bar item), or null. */
    public static View described(View root, String description) {
        for (View view : findAll(root, View.class)) {
            if (view.getContentDescription() != null && description.contentEquals(view.getContentDescription())) {
                return view;
            }
        }
        return null;
    }

    /** The pager page of the type that the user sees (the primary item of a fragment pager). */
    public static <T extends Fragment> T shownPage(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getUserVisibleHint()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    /** A finger taps the middle of the view. */
    public static void tap(View view) {
        float[] middle = middle(view);
        long now = SystemClock.uptimeMillis();
        touch(view, now, now, MotionEvent.ACTION_DOWN, middle[0], middle[1]);
        touch(view, now, now + 40, MotionEvent.ACTION_UP, middle[0], middle[1]);
    }

    /** A finger swipes from right to left across the view, as to page forward. */
    public static void swipeLeft(View view) {
        float[] middle = middle(view);
        float from = middle[0] + view.getWidth() * 0.4f;
        long now = SystemClock.uptimeMillis();
        touch(view, now, now, MotionEvent.ACTION_DOWN, from, middle[1]);
        for (int step = 1; step <= 8; step++) {
            touch(view, now, now + step * 10, MotionEvent.ACTION_MOVE, from - step * view.getWidth() * 0.1f, middle[1]);
        }
        touch(view, now, now + 90, MotionEvent.ACTION_UP, from - view.getWidth() * 0.8f, middle[1]);
        // The display's frames while the page settles: drawing would advance the scroll.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (View each : findAll(view, View.class)) {
                each.computeScroll();
            }
        }
    }

    private static float[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }
}
