/*
 * Lists visit records or repair records, as chosen by isRecord, in reverse order: display position
 * i maps to list index size - 1 - i in getItem, getView, the checkbox handler and sendBundle. A
 * row click packs the mapped record into a Bundle for the ItemsClickListener. Selection mode shows
 * checkboxes, and each checked record is added to selectedItems, whose count goes to the
 * ItemsCheckListener. setItems and setSelecting clear the selection and redraw.
 */
package com.daldenix.vtecsalemaster.Widget.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRepairTable;
import com.daldenix.vtecsalemaster.Widget.StatusSetter;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * 拜訪紀錄/維修紀錄適配器<br>
 * 項目以反向順序顯示<br>
 */
public class BusinessListAdapter<T> extends BaseAdapter {

    /**
     * Raw list in stored order. The element type must be StaffRecordTable when isRecord is true
     * and StaffRepairTable otherwise, because rows cast to those types.
     */
    private List<T> items;
    /**
     * Holds list indices, not display positions, of checked rows, kept in step with selectedItems
     * by the checkbox handler.
     */
    private List<Integer> selectedPosition;
    private List<T> selectedItems;
    private LayoutInflater inflater;
    /**
     * Chooses which table type items are cast to and which date field, visit_date or report_date,
     * is shown.
     */
    private boolean isRecord;
    private boolean isAdding;
    private boolean isSelecting;
    private ItemsClickListener clickListener;
    private ItemsCheckListener checkListener;

    public BusinessListAdapter(Context context, List<T> items, boolean isRecord){
        this.isRecord = isRecord;
        this.items = items;
        inflater = LayoutInflater.from(context);
        selectedPosition = new ArrayList<>();
        selectedItems = new ArrayList<>();
        this.isAdding = false;
        this.isSelecting = false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Reverses the order: with 5 items, position 0 returns index 4 and position 4 returns
        // index 0.
        return items.get(items.size() - 1 - i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Listeners, background and holder are set only when a row is first inflated; recycled
        // rows reuse them and only get their data and position refreshed below.
        if (view == null) {
            view = inflater.inflate(R.layout.item_business_list, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (AutofitTextView) view.findViewById(R.id.BusinessList_txt_companyname);
            viewHolder.date = (AutofitTextView) view.findViewById(R.id.BusinessList_txt_date);
            viewHolder.status = (AutofitTextView) view.findViewById(R.id.BusinessList_txt_status);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.BusinessList_check_select);
            viewHolder.layout = (LinearLayout) view.findViewById(R.id.BusinessList_layout_container);
            viewHolder.layout.setOnClickListener(itemsClick);
            viewHolder.checkBox.setOnClickListener(onCheckClick);
            // Any pending adding flag is cleared as soon as a new row view is inflated.
            if(isAdding) {
                isAdding = false;
            }
            viewHolder.layout.setBackgroundResource(R.drawable.recordlist_item_click);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // The checkbox tag and holder position store the display position, which the click
        // handlers map back to a list index.
        viewHolder.checkBox.setTag(i);
        viewHolder.position = i;
        if (isRecord) {
            viewHolder.name.setText(((StaffRecordTable)items.get(items.size() - 1 - i)).company_name);
            viewHolder.date.setText(((StaffRecordTable)items.get(items.size() - 1 - i)).visit_date);
            StatusSetter.setStatus(viewHolder.status, ((StaffRecordTable) items.get(items.size() - 1 - i)).status);
        } else {
            viewHolder.name.setText(((StaffRepairTable)items.get(items.size() - 1 - i)).company_name);
            viewHolder.date.setText(((StaffRepairTable)items.get(items.size() - 1 - i)).report_date);
            StatusSetter.setStatus(viewHolder.status, ((StaffRepairTable) items.get(items.size() - 1 - i)).status);
        }

        if (isSelecting) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            int index = (items.size() - i) - 1;
            // Checked state is read from selectedItems rather than kept in the recycled view, so a
            // reused checkbox shows the state of its current record; indexOf matches records by
            // equals.
            int position = selectedItems.indexOf(items.get(index));
            viewHolder.checkBox.setChecked(position != -1);
        } else {
            // Outside selection mode the box is hidden and unchecked, so recycled rows carry no
            // leftover tick.
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.checkBox.setChecked(false);
        }

        return view;
    }

    public void setItems(List<T> items) {
        this.items = items;
        // A new data set empties both selection lists, since the old records and indices no longer
        // apply.
        selectedItems.removeAll(selectedItems);
        selectedPosition.removeAll(selectedPosition);
        notifyDataSetChanged();
    }

    public void setItemsClickListener(ItemsClickListener listener){
        clickListener = listener;
    }

    public void setOnItemsCheckListener(ItemsCheckListener listener) {
        checkListener = listener;
    }

    public void setAdding(boolean isAdding) {
        this.isAdding = isAdding;
    }

    public void setSelecting(boolean isSelecting) {
        // Entering or leaving selection mode starts from an empty selectedItems list.
        if (selectedItems.size() > 0) {
            selectedItems.removeAll(selectedItems);
        }

        this.isSelecting = isSelecting;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so later taps and clears show through to whoever holds it.
     */
    public List<T> getSelectedItems() {
        return selectedItems;
    }

    private View.OnClickListener itemsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the display position from the ViewHolder found in the clicked view's tag and
            // sends that row with both flags false.
            int position = ((ViewHolder)view.getTag()).position;
            sendBundle(position, false, false);
        }
    };

    /**
     * 點擊選取或取消選取<br>
     * 每次點擊將點擊的index紀錄起來<br>
     * 並更新已選取項目數量<br>
     */
    private View.OnClickListener onCheckClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the display position; with 5 items, a tap on position 1 selects list
            // index 3.
            int position = (int) view.getTag();
            int index = (items.size() - position) - 1;

            // The CheckBox has already toggled when its click listener runs, so isChecked gives
            // the new state.
            if (((CheckBox) view).isChecked()) {
                selectedItems.add(items.get(index));
                selectedPosition.add(index);
            } else {
                selectedItems.remove(items.get(index));
                // The stored index is located first, and then removed by its position in
                // selectedPosition.
                int i = selectedPosition.indexOf(index);
                if (i != -1) {
                    selectedPosition.remove(i);
                }
            }

            if (checkListener != null) {
                // Reports the new number of checked records after every tap.
                checkListener.onCheckChange(selectedItems.size());
            }
        }
    };

    /**
     * 將點擊的拜訪紀錄/維修紀錄資料交給ItemsClickListener<br>
     */
    private void sendBundle(int position, boolean isEdit, boolean isSave){
        Bundle bundle = new Bundle();
        // The record goes in under the key Item as a Serializable, cast to the table type that
        // matches isRecord.
        bundle.putBoolean("isEdit", isEdit);
        bundle.putBoolean("isSave", isSave);
        if (isRecord) {
            bundle.putSerializable("Item", (StaffRecordTable) items.get(items.size() - 1 - position));
        } else {
            bundle.putSerializable("Item", (StaffRepairTable) items.get(items.size() - 1 - position));
        }
        clickListener.onClick(bundle);
    }

    public interface ItemsClickListener {
        void onClick(Bundle item);
    }

    public interface ItemsCheckListener {
        void onCheckChange(int checksCount);
    }

    private class ViewHolder {
        public AutofitTextView name;
        public AutofitTextView date;
        public AutofitTextView status;
        public CheckBox checkBox;
        public LinearLayout layout;
        public int position;
    }
}
