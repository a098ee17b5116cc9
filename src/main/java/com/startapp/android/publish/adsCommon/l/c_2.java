package com.startapp.android.publish.adsCommon.l;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Reports a view's visibility to a listener every 100 ms until the listener returns false or a()
 * is called.
 */
public class c_2 {

    @NonNull
    private final Handler a = new Handler();
    @NonNull
    private final com.startapp.android.publish.adsCommon.l.a_2 b = new com.startapp.android.publish.adsCommon.l.a_2();

    @NonNull
    private final WeakReference<View> c;
    private final int d;

    public c_2(@NonNull View view, int threshold, @NonNull final a_2
            listener) {
        c = new WeakReference<>(view);
        this.d = threshold;
        final int visibilityPollIntervalMillis = 100;

        // Keeps polling the view's visibility for as long as the listener asks for more updates
        a.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener.onUpdate(b())) {
                    a.postDelayed(this, visibilityPollIntervalMillis);
                }
            }
        }, visibilityPollIntervalMillis);
    }

    /**
     * Drops every pending poll, so the listener gets no further updates.
     */
    public void a() {
        a.removeCallbacksAndMessages(null);
    }

    private boolean b() {
        // A view that has been garbage-collected counts as not visible.
        final View view = c.get();
        return view != null && b.a(view, d);
    }

    public interface a_2 {
        boolean onUpdate(boolean isViewVisible);
    }
}
