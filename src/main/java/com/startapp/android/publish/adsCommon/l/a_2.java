package com.startapp.android.publish.adsCommon.l;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Tells whether a view is on screen with at least a given percentage of its area visible.
 */
public class a_2 {

    private final Rect a = new Rect();

    public boolean a(@NonNull View view, int threshold) {
        if (!view.isShown() || view.getParent() == null || !view.getGlobalVisibleRect(a)) {
            return false;
        }
        long visibleArea = (long) a.width() * a.height();
        long totalArea = (long) view.getWidth() * view.getHeight();
        return totalArea > 0 && visibleArea * 100 >= threshold * totalArea;
    }
}
