/*
 * Pages through series previews, handing the pager the seriesPreview fragment held by each
 * ProductActivity.SeriesSet in list order. The state-saving base class may destroy fragments that
 * are off screen and recreate them through getItem.
 */
package com.daldenix.vtecsalemaster.Widget.Adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldenix.vtecsalemaster.Activity.ProductActivity;

import java.util.List;

public class PreviewPageAdapter extends FragmentStatePagerAdapter {

    private List<ProductActivity.SeriesSet> seriesSets;

    public PreviewPageAdapter(FragmentManager fm, List<ProductActivity.SeriesSet> seriesSets) {
        super(fm);
        this.seriesSets = seriesSets;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Delegates to the base class, which reuses a live fragment or asks getItem for one.
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(int position) {
        return seriesSets.get(position).seriesPreview;
    }

    @Override
    public int getCount() {
        return seriesSets.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Looks the pager's object up in seriesSets; anything not found reports POSITION_NONE, so
        // on notifyDataSetChanged the pager removes that page and builds it again.
        int index = seriesSets.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }
}
