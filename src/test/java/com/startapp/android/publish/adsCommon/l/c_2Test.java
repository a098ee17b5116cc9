/*
 * Exercises c_2 and a_2 against a 100 by 100 view inside a 200 by 200 frame on a Robolectric
 * activity. Time passes only when the main looper's clock is moved by hand, so every interval is
 * exact.
 */
package com.startapp.android.publish.adsCommon.l;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class c_2Test {

    private FrameLayout parent;
    private View view;
    /**
     * Holds each Boolean the listener receives, in order. JUnit builds a new instance per test, so
     * each test starts empty.
     */
    private final List<Boolean> reports = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        view = new View(activity);
        parent.addView(view, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(parent, new FrameLayout.LayoutParams(200, 200));
        // Idling runs the layout pass, so the view has its size and position before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The listener returns true while fewer than limit reports are stored. With a limit of 3, it
     * returns false on the third call.
     */
    private c_2 poll(final int limit) {
        return new c_2(view, 50, new c_2.a_2() {
            public boolean onUpdate(boolean isViewVisible) {
                reports.add(isViewVisible);
                return reports.size() < limit;
            }
        });
    }

    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void reportsEvery100msUntilTheListenerStops() {
        // After 250 ms, two reports are expected, at 100 and 200. A further second adds only one
        // more, because the listener refused on the third. That third report must be true, since
        // the view sits fully inside its parent.
        poll(3);
        wait(250);
        assertEquals(2, reports.size());
        wait(1000);
        assertEquals(3, reports.size());
        assertTrue(reports.get(2));
    }

    @Test
    public void stopsWhenCancelled() {
        // By 150 ms one report exists. After a(), another second must add none.
        c_2 poller = poll(100);
        wait(150);
        poller.a();
        wait(1000);
        assertEquals(1, reports.size());
    }

    @Test
    public void hiddenDetachedOrMostlyOffScreenViewsAreNotVisible() {
        a_2 check = new a_2();
        assertTrue(check.a(view, 50));
        // Shifting by 170 moves the 100 px view to span 170 to 270, so only 30 px remain inside
        // the 200 px parent. The check with 50 must then say false. Invisibility and removal from
        // the parent must each give false too.
        view.setTranslationX(170);
        assertFalse(check.a(view, 50));
        view.setTranslationX(0);
        view.setVisibility(View.INVISIBLE);
        assertFalse(check.a(view, 50));
        view.setVisibility(View.VISIBLE);
        parent.removeView(view);
        assertFalse(check.a(view, 50));
    }
}
