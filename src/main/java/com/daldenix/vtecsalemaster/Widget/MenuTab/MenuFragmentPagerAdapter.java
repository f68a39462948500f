/*
 * ViewPager calls instantiateItem and destroyItem between startUpdate and finishUpdate; adds are
 * gathered in one transaction that finishUpdate commits, and isViewFromObject matches a position's
 * fragment to its view.
 */
package com.daldenix.vtecsalemaster.Widget.MenuTab;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;

/**
 * Endless pager over the menu pages: position p shows fragments.get(p % size), and the list
 * repeats LOOPS times, so a pager started in the middle (Menu uses size * 100) can be swiped
 * either way for a long time.
 * One fragment backs many positions, so a page is added to the FragmentManager once and never
 * removed: leaving the pager's window only hides its view (GONE, so Fragment.isVisible() is
 * false), and coming back shows it again with its state kept.
 */
public class MenuFragmentPagerAdapter extends PagerAdapter {

    private static final int LOOPS = 200;

    private FragmentManager fragmentManager;
    private LinkedList<BaseFragment> fragments;
    private FragmentTransaction curTransaction;

    public MenuFragmentPagerAdapter(FragmentManager fragmentManager, LinkedList<BaseFragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        // Example: 5 pages give 1000 positions, and Menu's start at 500 is page 0.
        return fragments.size() * LOOPS;
    }

    /**
     * The number of distinct pages.
     */
    public int getRealCount() {
        return fragments.size();
    }

    public BaseFragment getItem(int position) {
        // Position 503 with 5 pages is fragments.get(3).
        return fragments.get(position % fragments.size());
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        BaseFragment fragment = getItem(position);
        // A fragment already added for another position is not added again; adding it twice would
        // throw.
        if (!fragment.isAdded()) {
            if (curTransaction == null)
                curTransaction = fragmentManager.beginTransaction();
            curTransaction.add(container.getId(), fragment);
        } else if (fragment.getView() != null) {
            fragment.getView().setVisibility(View.VISIBLE);
        }
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = ((Fragment) object).getView();
        if (view != null)
            view.setVisibility(View.GONE);
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (curTransaction != null) {
            // Committed now so the view exists when the pager matches it; allowing state loss
            // avoids an exception when this runs after the state is saved.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A fragment without a view yet matches no child.
        return ((Fragment) object).getView() == view;
    }
}
