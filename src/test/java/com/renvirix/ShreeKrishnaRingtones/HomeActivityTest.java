/*
 * Checks the home screen's ties to the player service and its own views. Launching must queue a
 * start of BackgroundMedia with the play action. The play button, track title and count view must
 * follow the service and its local broadcasts. The more-apps button and pause must update the
 * "isAppRunning" preference, and a long press on a wallpaper must ask before setting it.
 */
package com.renvirix.ShreeKrishnaRingtones;

import static com.renvirix.ShreeKrishnaRingtones.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.renvirix.ShreeKrishnaRingtones.services.BackgroundMedia;
import com.renvirix.ShreeKrishnaRingtones.ui.AddActivity;
import com.renvirix.ShreeKrishnaRingtones.ui.HomeActivity;
import com.renvirix.ShreeKrishnaRingtones.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Every test starts from freshProcess() rather than from the state the previous test left
     * behind.
     */
    @Before
    public void setUp() {
        freshProcess();
    }

    @Test
    public void launcherStartAsksForThePlayerService() {
        launchHome();
        // getNextStartedService hands back the earliest start request still queued, so this is the
        // first service the launch asked for.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundMedia.class.getName(), request.getComponent().getClassName());
        assertEquals("com.renvirix.ShreeKrishnaRingtones.play", request.getAction());
    }

    @Test
    public void homeScreenFollowsTheServiceAndDrivesIt() {
        ActivityController<HomeActivity> controller = launchHome();
        HomeActivity home = controller.get();
        startRequestedService();
        TextView title = home.findViewById(R.id.txtTrackTitle);
        TextView count = home.findViewById(R.id.txtCount);
        TextView button = home.findViewById(R.id.btnPlayPause);

        // Before any click, the pager is expected to hold three wallpapers, the title to show the
        // first entry of trackTitles, and the button to read "Play".
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pagerWallpapers)).getAdapter().getCount());
        assertEquals(BackgroundMedia.trackTitles.get(0), title.getText().toString());
        assertEquals("Play", button.getText().toString());

        // One click must start the player and flip the label to "Pause". The idle lets the work
        // that the click queued finish first.
        button.performClick();
        idle();
        assertTrue(BackgroundMedia.mediaPlayer.isPlaying());
        assertEquals("Pause", button.getText().toString());

        // Two local broadcasts drive the same view. "CallFromCompletion" with int count 2 shows
        // "2", then "CountTime" with a string time replaces it with "00:04:59". An idle follows
        // each send so the receiver runs before the assertion.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("CallFromCompletion").putExtra("count", 2));
        idle();
        assertEquals("2", count.getText().toString());
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("CountTime").putExtra("time", "00:04:59"));
        idle();
        assertEquals("00:04:59", count.getText().toString());

        home.findViewById(R.id.btnMoreApps).performClick();
        assertEquals(AddActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The two reads use opposite defaults, false and then true, so each assertion fails if the
        // key was never written rather than passing on the default.
        assertTrue(PrefsUtils.getBoolean(home, "isAppRunning", false, PREFS));
        controller.pause();
        assertFalse(PrefsUtils.getBoolean(home, "isAppRunning", true, PREFS));
    }

    @Test
    public void longPressOnAWallpaperAsksAndSetsIt() {
        HomeActivity home = launchHome().get();
        ViewPager pager = home.findViewById(R.id.pagerWallpapers);

        // getChildAt(0) takes the first page's view. Declining in the dialog must show no toast
        // and leave wallpaper1 unset. Accepting must show the success toast and set it.
        pager.getChildAt(0).findViewById(R.id.ImgImage).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Set as wallpaper?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // This only holds because this test has shown no toast before this point.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(WallpaperManager.getInstance(home).hasResourceWallpaper(R.drawable.wallpaper1));

        pager.getChildAt(0).findViewById(R.id.ImgImage).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Wallpaper changed successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(WallpaperManager.getInstance(home).hasResourceWallpaper(R.drawable.wallpaper1));
    }
}
