/*
 * Shows a list of MyFileItem objects, each of which builds its own row view, and pushes one
 * orientation value to every item before the list redraws.
 */
package com.daldenix.vtecsalemaster.Widget.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daldenix.vtecsalemaster.Widget.MyFileItem;

import java.util.List;

public class BusinessFilesListAdapter extends BaseAdapter {

    private List<MyFileItem> items;

    public BusinessFilesListAdapter(List<MyFileItem> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for an empty list instead of indexing into it.
        if (items.size() > 0) {
            return items.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return items.get(i).getView();
    }

    public void setOrientation(int orientation) {
        for (MyFileItem item : items) {
            item.setOrientation(orientation);
        }

        // Redraws so that the views getView takes from the items reflect the new orientation.
        notifyDataSetChanged();
    }

}
