/*
 * Polls a weakly held view's visibility on a Handler every 100 ms, starting 100 ms after
 * construction. Each result goes to a listener until the listener returns false or a() is called.
 */
package com.startapp.android.publish.adsCommon.l;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.ref.WeakReference;

public class c_2 {

    /**
     * The Handler is created without a Looper argument, so the instance must be built on a thread
     * that has a Looper, and every poll runs on that thread.
     */
    @NonNull
    private final Handler handler = new Handler();
    @NonNull
    private final com.startapp.android.publish.adsCommon.l.a_2 visibilityChecker = new com.startapp.android.publish.adsCommon.l.a_2();

    @NonNull
    private final WeakReference<View> viewReference;
    private final int threshold;

    public c_2(@NonNull View view, int threshold, @NonNull final a_2
            listener) {
        viewReference = new WeakReference<>(view);
        this.threshold = threshold;
        final int visibilityPollIntervalMillis = 100;

        // Keeps polling the view's visibility for as long as the listener asks for more updates
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener.onUpdate(isViewVisible())) {
                    handler.postDelayed(this, visibilityPollIntervalMillis);
                }
            }
        }, visibilityPollIntervalMillis);
    }

    public void a() {
        // Removes every pending callback of this instance's own handler, which stops the poll.
        handler.removeCallbacksAndMessages(null);
    }

    private boolean isViewVisible() {
        // A view that has already been collected counts as not visible, and this tracker does not
        // keep it alive.
        final View view = viewReference.get();
        return view != null && visibilityChecker.a(view, threshold);
    }

    public interface a_2 {
        boolean onUpdate(boolean isViewVisible);
    }
}
