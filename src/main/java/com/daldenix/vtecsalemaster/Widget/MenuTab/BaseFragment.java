/*
 * Holds what a menu tab needs from its page: the title drawable, with a fallback to the arguments
 * before onCreate, and the indicator and divider colours.
 */
package com.daldenix.vtecsalemaster.Widget.MenuTab;

import android.graphics.Color;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * A page of the menu's endless ViewPager. Its tab in SlidingTabLayout shows the page's title
 * image, the drawable given as argument "name", in the colours the colorizer reads from here.
 */
public class BaseFragment extends Fragment {

    /**
     * The title drawable; subclasses take it from argument "name" in onCreate.
     */
    protected int title_resid;
    protected ImageView imgTitle;
    /**
     * 0 until setIndicatorColor is called, which paints as transparent.
     */
    private int indicatorColor;

    /**
     * The title drawable, also before onCreate has run.
     */
    public int getTitleResId() {
        // A 0 title_resid means not set yet; a missing "name" argument also gives 0.
        if (title_resid == 0 && getArguments() != null)
            return getArguments().getInt("name");
        return title_resid;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    /**
     * The menu's tabs have no dividers.
     */
    public int getDividerColor() {
        return Color.TRANSPARENT;
    }
}
