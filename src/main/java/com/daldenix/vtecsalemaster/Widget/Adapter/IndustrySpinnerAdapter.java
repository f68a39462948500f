/*
 * Backs a spinner with industry names copied from a Set into an array in the set's iteration
 * order, so positions follow that order. Each new row is a platform simple spinner item styled
 * with large text, full width and half-grid padding, then reused through a holder.
 * setIndustryItems swaps in new names and redraws, and getItemPosition finds the position of a
 * name so it can be selected.
 */
package com.daldenix.vtecsalemaster.Widget.Adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldenix.vtecsalemaster.R;

import java.util.Set;

public class IndustrySpinnerAdapter extends BaseAdapter {

    private String[] industryItems;
    private LayoutInflater inflater;
    private Context context;

    public IndustrySpinnerAdapter(Context context, Set<String> industries){
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The array is sized from the set and filled through a running counter, one slot per
        // element.
        industryItems = new String[industries.size()];
        int i = 0;
        for (String industry : industries) {
            industryItems[i] = industry;
            i++;
        }
    }

    @Override
    public int getCount() {
        return industryItems.length;
    }

    @Override
    public Object getItem(int position) {
        return industryItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);

            // Before API 23 only the setTextAppearance overload taking a Context exists; later
            // versions use the overload without it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                holder.textView.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Large);
            } else {
                holder.textView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
            }

            // List-style layout params give the row the full parent width and a height that fits
            // the text.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            holder.textView.setLayoutParams(lp);

            // The same half-grid dimension pads all four sides.
            int half_unit = context.getResources().getDimensionPixelSize(R.dimen.half_grid_unit);
            holder.textView.setPadding(half_unit, half_unit, half_unit, half_unit);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.textView.setText(industryItems[position]);
        return convertView;
    }

    private class ViewHolder{
        TextView textView;

    }

    public void setIndustryItems(Set<String> industries) {
        industryItems = new String[industries.size()];
        int i = 0;
        for (String industry : industries) {
            industryItems[i] = industry;
            i++;
        }
        notifyDataSetChanged();
    }

    /**
     * Linear search using equals; returns -1 when the name is absent, for example after
     * setIndustryItems has replaced the names.
     */
    public int getItemPosition(String value) {
        for (int i = 0; i < industryItems.length; i++) {
            if (value.equals(industryItems[i])) {
                return i;
            }
        }
        return -1;
    }
}
