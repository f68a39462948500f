/*
 * setCustomTabView must come before setViewPager, which inflates one tab per distinct page,
 * registers a page listener and selects the pager's current tab; the pager's adapter must already
 * be a MenuFragmentPagerAdapter. From then on the listener writes selectedTab and selectionOffset,
 * and dispatchDraw reads them to draw dividers and the bar over the children. Tab taps go through
 * scrollToTab, which moves the pager and so comes back through the listener.
 */
package com.daldenix.vtecsalemaster.Widget.MenuTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.daldenix.vtecsalemaster.Widget.Ruler;

/**
 * A row of tabs for the menu's endless pager: one tab per distinct page, showing that page's
 * title image. Pager positions map to tabs modulo the number of pages. A bar under the selected
 * tab follows the swipe, and dividers part the tabs, in the colours the TabColorizer gives.
 * Tapping a tab moves the pager the shortest way to a position of that page.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int DIVIDER_WIDTH_DP = 1;

    private int tabViewLayoutId;
    private int tabViewTitleId;
    private TabColorizer tabColorizer;
    private ViewPager viewPager;
    private MenuFragmentPagerAdapter adapter;
    private int selectedTab;
    private float selectionOffset;
    private Paint paint = new Paint();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    /**
     * The layout inflated for each tab, and the id of its title view in it; 0 means the layout's
     * root is the title view. The title view is an ImageView, or a TextView that shows the image
     * above its text.
     */
    public void setCustomTabView(int layoutResId, int titleViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTitleId = titleViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    /**
     * Builds the tabs from the pager's MenuFragmentPagerAdapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing the row first stops a second call from adding a second set of tabs.
        removeAllViews();
        this.viewPager = viewPager;
        adapter = (MenuFragmentPagerAdapter) viewPager.getAdapter();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page at the left edge and positionOffset its 0..1 progress to
                // the next; with 5 pages, 503 and 0.4 put the bar 40% of the way from tab 3 to tab
                // 4.
                selectedTab = position % adapter.getRealCount();
                selectionOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                setSelectedTab(position % adapter.getRealCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getRealCount(); i++) {
            // Inflating against this without attaching gives LinearLayout.LayoutParams from the
            // layout's attributes, which the cast below relies on.
            View tabView = inflater.inflate(tabViewLayoutId, this, false);
            LayoutParams params = (LayoutParams) tabView.getLayoutParams();
            // Width 0 with weight 1 gives every tab an equal share of the row.
            params.width = 0;
            params.weight = 1;
            final int tab = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToTab(tab);
                }
            });
            addView(tabView, params);
        }
        // Runs after the tabs exist, since it only walks existing children.
        ChangeLanguage();
        setSelectedTab(viewPager.getCurrentItem() % adapter.getRealCount());
    }

    /**
     * Loads every tab's title image again, so that images with language variants follow the
     * current language.
     */
    public void ChangeLanguage() {
        for (int i = 0; i < getChildCount(); i++) {
            View title = tabViewTitleId == 0 ? getChildAt(i) : getChildAt(i).findViewById(tabViewTitleId);
            // i is below getRealCount, so getItem(i) is fragment i itself.
            int resId = adapter.getItem(i).getTitleResId();
            if (title instanceof ImageView) {
                ((ImageView) title).setImageResource(resId);
            } else if (title instanceof TextView) {
                ((TextView) title).setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            }
        }
    }

    private void setSelectedTab(int tab) {
        selectedTab = tab;
        selectionOffset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // Only the selected tab gets setSelected(true), for state-dependent drawables in the
            // tab layout.
            getChildAt(i).setSelected(i == tab);
        }
        invalidate();
    }

    /**
     * Moves at most half the tabs either way, e.g. with 5 tabs from tab 4 to tab 0 is one step
     * forward.
     */
    private void scrollToTab(int tab) {
        int count = adapter.getRealCount();
        int current = viewPager.getCurrentItem();
        int delta = tab - current % count;
        // Trace with 5 tabs: current item 504 is tab 4; delta 0-4 = -4 is below -2, so adding 5
        // makes 1 and the pager goes to 505. With an even count a delta of exactly half stays as
        // it is.
        if (delta > count / 2)
            delta -= count;
        else if (delta < -count / 2)
            delta += count;
        viewPager.setCurrentItem(current + delta);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn without a colorizer or before setViewPager adds tabs.
        if (tabColorizer == null || getChildCount() == 0)
            return;
        int height = getHeight();

        // Dividers between the tabs, half the height of the row.
        int dividerWidth = Ruler.getDP(getContext(), DIVIDER_WIDTH_DP);
        // Example: a height of 40 gives dividers from 10 to 30.
        int dividerTop = height / 4;
        // No divider follows the last tab.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            paint.setColor(tabColorizer.getDividerColor(i));
            // Drawn after the children, so it lies over the first pixels of the next tab.
            canvas.drawRect(child.getRight(), dividerTop, child.getRight() + dividerWidth, height - dividerTop, paint);
        }

        // The bar slides towards the next tab while the pager is dragged; from the last tab it
        // stays put until the first tab is selected.
        View selected = getChildAt(selectedTab);
        float left = selected.getLeft();
        float right = selected.getRight();
        if (selectionOffset > 0 && selectedTab < getChildCount() - 1) {
            View next = getChildAt(selectedTab + 1);
            // Example: left 0, the next tab's left at 100 and an offset of 0.25 move the bar's
            // left edge to 25.
            left += selectionOffset * (next.getLeft() - left);
            right += selectionOffset * (next.getRight() - right);
        }
        paint.setColor(tabColorizer.getIndicatorColor(selectedTab));
        // The bar rests on the bottom edge, INDICATOR_HEIGHT_DP through Ruler.getDP tall.
        canvas.drawRect(left, height - Ruler.getDP(getContext(), INDICATOR_HEIGHT_DP), right, height, paint);
    }
}
