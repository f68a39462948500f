/*
 * A TextView that stands in for a spinner. It keeps its own copy of the items and a selected
 * index, and shows that item's string. Each tap builds a new modal ListPopupWindow anchored under
 * the view. A pick from the popup updates the selection, dismisses the popup and then notifies the
 * listener, in that order.
 */
package com.daldenix.vtecsalemaster.Widget.NiceSpinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner-like TextView: it shows the selected item's text, and a tap opens a drop-down list of
 * the attached items under it. Only a pick from that list calls the OnItemSelectedListener;
 * attachDataSource and setSelectedIndex change the selection silently.
 */
public class NiceSpinner extends TextView {

    private List<Object> items = new ArrayList<>();
    /**
     * -1 means no selection. It stays -1 for an empty list, because setSelectedIndex ignores index
     * 0 when there are no items.
     */
    private int selectedIndex = -1;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    private ListPopupWindow popup;

    public NiceSpinner(Context context) {
        super(context);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    /**
     * Replaces the items, shown by their toString, and selects the first one.
     */
    public <T> void attachDataSource(List<T> list) {
        // The list is copied, so later changes to the caller's list don't reach the spinner until
        // it is attached again.
        items = new ArrayList<Object>(list);
        // Reset before selecting, so an empty list leaves no stale index or text behind.
        selectedIndex = -1;
        setText("");
        setSelectedIndex(0);
    }

    /**
     * An index outside the list, such as -1 from indexOf, leaves the selection as it is.
     */
    public void setSelectedIndex(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        selectedIndex = position;
        setText(String.valueOf(items.get(position)));
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    private void showDropDown() {
        // A disabled spinner, or one with no items, opens nothing.
        if (!isEnabled() || items.isEmpty()) {
            return;
        }
        // A new popup and adapter are built for each tap, so the drop-down always lists the
        // current items.
        popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is set before the listener runs, so getSelectedIndex inside the
                // callback already returns the picked position.
                setSelectedIndex(position);
                popup.dismiss();
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(parent, view, position, id);
                }
            }
        });
        popup.show();
    }
}
