/*
 * Plays the app from launch through starting playback, then prints what a user would see to
 * standard output: the home screen texts, the notification, whether the player is playing, and
 * each "AdConfig" log line. It ends by saving a PNG of the window.
 */
package com.renvirix.ShreeKrishnaRingtones;

import static com.renvirix.ShreeKrishnaRingtones.AppTestSupport.*;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renvirix.ShreeKrishnaRingtones.services.BackgroundMedia;
import com.renvirix.ShreeKrishnaRingtones.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * The start, not a test (the default run leaves it out): Robolectric plays the phone. Run it as
 * the README says, with the backend stand-in from stubs/server listening first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeLauncher {

    @Test
    public void launch() throws Exception {
        freshProcess();
        HomeActivity home = launchHome().get();
        startRequestedService();
        tapAction(1);
        // Moves the simulated clock forward 3 s so delayed main-looper work runs without any real
        // waiting.
        idleFor(3000);
        // Up to 100 rounds of 100 ms real sleep, about 10 s, wait for at least two "AdConfig"
        // entries. Real sleep gives time to work not driven by the simulated clock. If the entries
        // never come, the loop gives up and printing goes on with whatever arrived.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("AdConfig").size() < 2; i++) {
            Thread.sleep(100);
            idle();
        }

        System.out.println("== Home screen ==");
        // Newlines in the title become spaces so it prints on one line.
        System.out.println("title:      " + text(home, R.id.txtTrackTitle).replace('\n', ' '));
        System.out.println("count/time: " + text(home, R.id.txtCount));
        System.out.println("buttons:    " + text(home, R.id.btnPlayPause) + " | " + text(home, R.id.btnMoreApps));
        System.out.println("wallpapers: " + ((ViewPager) home.findViewById(R.id.pagerWallpapers)).getAdapter().getCount());
        Notification shown = notification();
        System.out.println("== Notification ==");
        System.out.println("title:   " + shown.extras.getString(Notification.EXTRA_TITLE));
        System.out.println("text:    " + shown.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("actions: " + actionTitles());
        System.out.println("playing: " + BackgroundMedia.mediaPlayer.isPlaying());
        System.out.println("== Ad configuration ==");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdConfig")) {
            System.out.println(item.msg);
        }

        // NATIVE graphics mode makes draw produce real pixels. The bitmap takes the decor view's
        // size, and createBitmap throws if the width or height is zero. The file is written
        // relative to the working directory and replaced on every run.
        View screen = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/home.png");
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
