/*
 * Feeds a FragmentStatePagerAdapter from a list of SeriesPager fragments that callers own and may
 * replace. The pager asks getItem and getCount by position; after setData it asks getItemPosition
 * for each live page, keeping pages still in the list and rebuilding the rest.
 */
package com.daldenix.vtecsalemaster.Widget.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldenix.vtecsalemaster.Fragment.Business.SeriesPager;

import java.util.List;

/**
 * One SeriesPager page per series. setData swaps in a new page list; pages no longer in it are
 * destroyed and rebuilt.
 */
public class SeriesPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Used as given, without a copy; a caller that changes it must go through setData so the pager
     * learns of it.
     */
    private List<SeriesPager> fragments;

    public SeriesPagerAdapter(FragmentManager fm, List<SeriesPager> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public void setData(List<SeriesPager> fragments) {
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager destroy and re-create the page after
        // notifyDataSetChanged. A page still in the list keeps its index.
        int index = fragments.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }
}
