/*
 * Sets up the home screen's views, a pager over three bundled wallpapers, and the play/pause and
 * more-apps buttons. It then subscribes to the player service's local broadcasts, registers itself
 * as BackgroundMedia's playback callback and starts the service with its play action. It also
 * fetches the ad configuration, whose results are only logged. Between onResume and onPause it
 * marks the app as running in the shared preference file, and it refreshes the play/pause label
 * from the live player.
 */
package com.renvirix.ShreeKrishnaRingtones.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvirix.ShreeKrishnaRingtones.R;
import com.renvirix.ShreeKrishnaRingtones.adapters.ImagePagerAdapter;
import com.renvirix.ShreeKrishnaRingtones.models.AdConfigItem;
import com.renvirix.ShreeKrishnaRingtones.models.RingtoneItem;
import com.renvirix.ShreeKrishnaRingtones.network.AdConfigCallback;
import com.renvirix.ShreeKrishnaRingtones.network.AdConfigLoader;
import com.renvirix.ShreeKrishnaRingtones.services.BackgroundMedia;
import com.renvirix.ShreeKrishnaRingtones.utils.DebugLog;
import com.renvirix.ShreeKrishnaRingtones.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher screen: wallpapers, the current track, its repeat count or time left, play/pause
 * and the way to the promoted apps. It starts the player service and answers its callback.
 */
public class HomeActivity extends AppCompatActivity implements BackgroundMedia.PlaybackCallback {

    private TextView txtTrackTitle;
    private TextView txtCount;
    private Button btnPlayPause;

    /**
     * Each action string from the service updates one view. The two title actions show the
     * "subtitle" extra, the completion action shows the repeat count, the time action shows the
     * remaining-time text, and the service action re-reads the play state.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CallfromSetNotification".equals(action) || "frombackfor".equals(action)) {
                txtTrackTitle.setText(intent.getStringExtra("subtitle"));
            } else if ("CallFromCompletion".equals(action)) {
                // If the broadcast has no "count" extra, the view shows 1.
                txtCount.setText(String.valueOf(intent.getIntExtra("count", 1)));
            } else if ("CountTime".equals(action)) {
                txtCount.setText(intent.getStringExtra("time"));
            } else if ("CallFromService".equals(action)) {
                updatePlayPauseLabel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        txtTrackTitle = findViewById(R.id.txtTrackTitle);
        txtCount = findViewById(R.id.txtCount);
        btnPlayPause = findViewById(R.id.btnPlayPause);

        ViewPager pager = findViewById(R.id.pagerWallpapers);
        pager.setAdapter(new ImagePagerAdapter(this, new ArrayList<>(Arrays.asList(
                R.drawable.wallpaper1, R.drawable.wallpaper2, R.drawable.wallpaper3))));

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackgroundMedia.pausePlayAudio(HomeActivity.this, true);
            }
        });
        findViewById(R.id.btnMoreApps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, AddActivity.class));
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("CallfromSetNotification");
        filter.addAction("frombackfor");
        filter.addAction("CallFromCompletion");
        filter.addAction("CountTime");
        filter.addAction("CallFromService");
        // Registered in onCreate and removed in onDestroy, so service updates still reach the
        // views while the screen is paused or hidden.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, filter);

        // Set before the service is asked to start, so that the service can reach this screen
        // through onPlaybackToggle.
        BackgroundMedia.setPlaybackCallback(this);
        // This action string is on the intent that the tests pass straight to the service through
        // getNextStartedService.
        startService(new Intent(this, BackgroundMedia.class).setAction("com.renvirix.ShreeKrishnaRingtones.play"));

        new AdConfigLoader(new AdConfigCallback() {
            @Override
            public void onStart() {
                DebugLog.log("AdConfig", "loading");
            }

            @Override
            public void onSuccess(Object item) {
                // The result is cast to AdConfigItem and only logged; nothing on screen depends on
                // it.
                for (RingtoneItem entry : ((AdConfigItem) item).data) {
                    DebugLog.log("AdConfig", "page " + entry.page + ": " + entry.adType);
                }
            }

            @Override
            public void onError(String message) {
                DebugLog.log("AdConfig", "error: " + message);
            }

            @Override
            public void onFailure(String message) {
                DebugLog.log("AdConfig", "failure: " + message);
            }
        }).load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Written to BackgroundMedia's preference file, so the flag is true only while this screen
        // is in the foreground.
        PrefsUtils.putBoolean(this, "isAppRunning", true, BackgroundMedia.APP_PREFERENCE);
        updatePlayPauseLabel();
    }

    @Override
    protected void onPause() {
        PrefsUtils.putBoolean(this, "isAppRunning", false, BackgroundMedia.APP_PREFERENCE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    /**
     * The service asks here for play and pause; buttonPressed false only announces a skip.
     */
    @Override
    public void onPlaybackToggle(boolean isPlayed, boolean buttonPressed) {
        // A media-session pause reaches the player through this call: the service calls back with
        // buttonPressed true, and this screen toggles playback through pausePlayAudio. The
        // isPlayed argument is not used.
        if (buttonPressed) {
            BackgroundMedia.pausePlayAudio(this, true);
        }
    }

    private void updatePlayPauseLabel() {
        // With no player created yet, the label reads play.
        boolean playing = BackgroundMedia.mediaPlayer != null && BackgroundMedia.mediaPlayer.isPlaying();
        btnPlayPause.setText(playing ? R.string.pause : R.string.play);
    }
}
