/*
 * Shows a fixed array of menu titles as simple text rows, each with a leading drawable, and
 * highlights the row whose position equals current_selet. Text is 18 or 12 depending on whether
 * Ruler reports a pad-sized device.
 */
package com.daldenix.vtecsalemaster.Widget.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.Ruler;

public class MenuListAdapter extends BaseAdapter {

    private String[] titles;
    private Context context;
    /**
     * Position of the highlighted row, starting at 0; setCurrent_selet does not redraw, so the
     * list shows a change only after its next redraw.
     */
    private int current_selet = 0;

    public MenuListAdapter(Context context, String[] titles) {
        this.titles = titles;
        this.context = context;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setCurrent_selet(int i) {
        current_selet = i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
        }

        // All styling is reapplied on every call, so a recycled row never keeps another row's
        // highlight or padding.
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setText(titles[position]);
        tv.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.shape_menulist), null, null, null);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.smallest_unit);
        // Padding is scaled from one dimension: a unit of 4 px gives 12 px at the sides, 4 px at
        // top and bottom, and 32 px between drawable and text.
        tv.setPadding(padding * 3, padding, padding * 3, padding);
        tv.setCompoundDrawablePadding(padding * 8);

        if (position == current_selet) {
            tv.setBackgroundColor(0xFFFFECDE);
        } else {
            tv.setBackgroundColor(0xFFFFFFFF);
        }
        if (Ruler.isPad(context)) {
            tv.setTextSize(18.0f);
        } else {
            tv.setTextSize(12.0f);
        }
        return convertView;
    }
}
