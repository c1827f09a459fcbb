/*
 * Extends ScrollView to call one optional, replaceable listener whenever a downward scroll leaves
 * the bottom of its content in view.
 */
package com.quasazo.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when it is scrolled to the bottom of its content.
 */
public class ScrollViewBottomDetect extends ScrollView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener onBottomReachedListener;

    public ScrollViewBottomDetect(Context context) {
        super(context);
    }

    public ScrollViewBottomDetect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The last child is taken as the content; with no child, getChildAt(-1) gives null and
        // nothing fires.
        View content = getChildAt(getChildCount() - 1);
        // Fires only on downward steps, and again on each one while at the bottom: content bottom
        // 1200, height 800 and scrollY 400 give 0, so it fires.
        if (onBottomReachedListener != null && content != null && t > oldt
                && content.getBottom() - (getHeight() + getScrollY()) <= 0) {
            onBottomReachedListener.onBottomReached();
        }
    }
}
