/*
 * Wraps three tab buttons found in the activity's layout and tags each with its BusinessActivity
 * fragment id, so one onClick serves all three. Use it in order: construct, call
 * setBusinessCallBack to attach the activity as receiver, then setOnClickListener to wire the
 * buttons and mark the starting tab. Taps before a callback is set only change the selection.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.daldenix.vtecsalemaster.Activity.BusinessActivity;
import com.daldenix.vtecsalemaster.Interface.ButtonsCallBack;

/**
 * The record, compare and repair tab buttons of the business screen. A tap sends
 * {"FragmentID": 0 record | 1 compare | 2 repair} to the ButtonsCallBack.
 */
public class BusinessButtons implements View.OnClickListener {
    /**
     * Kept so setBusinessCallBack can use it as the receiver later.
     */
    private Activity activity;
    private View record, compare, repair;
    /**
     * When true, the tapped button is marked selected and the others are cleared.
     */
    private boolean selectable;
    private ButtonsCallBack buttonsCallBack;

    public BusinessButtons(Activity activity, int btn_record, int btn_compare, int btn_repair, boolean selectable) {
        this.activity = activity;
        this.selectable = selectable;
        // The ids must exist in the activity's content view, or findViewById returns null and
        // setTag below throws.
        this.record = activity.findViewById(btn_record);
        this.compare = activity.findViewById(btn_compare);
        this.repair = activity.findViewById(btn_repair);

        this.record.setTag(BusinessActivity.FRAGMENTID_RECORD);
        this.compare.setTag(BusinessActivity.FRAGMENTID_COMPARE);
        this.repair.setTag(BusinessActivity.FRAGMENTID_REPAIR);
    }

    /**
     * The activity must implement ButtonsCallBack, or this cast throws ClassCastException.
     */
    public void setBusinessCallBack() {
        buttonsCallBack = (ButtonsCallBack) activity;
    }

    /**
     * Wires the three buttons to this listener and, when selectable, marks the button of
     * FragmentID selected (0 record, 1 compare, 2 repair) as the current tab.
     */
    public void setOnClickListener(int selected) {
        record.setOnClickListener(this);
        compare.setOnClickListener(this);
        repair.setOnClickListener(this);
        if (selectable) {
            setSelected(selected);
        }
    }

    /**
     * The width is in pixels and the buttons must already have layout params, as views inflated
     * from a layout do.
     */
    public void setButtonWidth(int width) {
        for (View button : new View[]{record, compare, repair}) {
            ViewGroup.LayoutParams params = button.getLayoutParams();
            params.width = width;
            button.setLayoutParams(params);
        }
    }

    private void setSelected(int fragmentID) {
        record.setSelected(fragmentID == BusinessActivity.FRAGMENTID_RECORD);
        compare.setSelected(fragmentID == BusinessActivity.FRAGMENTID_COMPARE);
        repair.setSelected(fragmentID == BusinessActivity.FRAGMENTID_REPAIR);
    }

    @Override
    public void onClick(View view) {
        // Reads the Integer stored as the tag in the constructor.
        int fragmentID = (int) view.getTag();
        if (selectable) {
            setSelected(fragmentID);
        }
        // Without setBusinessCallBack, a tap only updates the selection.
        if (buttonsCallBack != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("FragmentID", fragmentID);
            buttonsCallBack.callbackFromButtons(bundle);
        }
    }
}
