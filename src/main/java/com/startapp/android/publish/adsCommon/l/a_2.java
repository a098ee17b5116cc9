package com.startapp.android.publish.adsCommon.l;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Tells whether a view is on screen with at least a given percentage of its area visible.
 */
public class a_2 {

    private final Rect visibleRect = new Rect();

    public boolean a(@NonNull View view, int threshold) {
        if (!view.isShown() || view.getParent() == null || !view.getGlobalVisibleRect(visibleRect)) {
            return false;
        }
        long visibleArea = (long) visibleRect.width() * visibleRect.height();
        long totalArea = (long) view.getWidth() * view.getHeight();
        return totalArea > 0 && visibleArea * 100 >= threshold * totalArea;
    }
}
