/*
 * Extends ScrollView so that one listener hears each scroll change as the new top offset together
 * with its delta.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every vertical scroll change to its OnScrollListener.
 */
public class MyScrollView extends ScrollView {

    private OnScrollListener onScrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super call runs first so the ScrollView's own handling is kept. The listener then
        // gets t and t minus oldt: a move from 300 to 340 reports (340, 40), and a move back
        // reports (300, -40).
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(t, t - oldt);
        }
    }

    public interface OnScrollListener {
        /**
         * @param t new scroll y
         * @param dy change since the last call: above 0 when scrolling down, below 0 when up
         */
        void onScroll(int t, int dy);
    }
}
