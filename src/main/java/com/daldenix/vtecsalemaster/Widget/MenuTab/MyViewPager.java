/*
 * noSlide makes both touch hooks return false, while setCurrentItem keeps working.
 */
package com.daldenix.vtecsalemaster.Widget.MenuTab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; pages can still be set in code.
 */
public class MyViewPager extends ViewPager {

    private boolean noSlide = false;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoSlide(boolean noSlide) {
        this.noSlide = noSlide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves touches with the page's own views, so buttons inside pages still
        // respond.
        return !noSlide && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // False here means the pager neither consumes the touch nor starts a drag.
        return !noSlide && super.onTouchEvent(ev);
    }
}
