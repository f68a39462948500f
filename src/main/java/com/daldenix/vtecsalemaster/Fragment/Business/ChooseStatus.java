/*
 * Shows a dialog listing record statuses, or repair statuses when isRepair is set, and passes the
 * chosen status text to a listener before closing. The flag picks both the layout to inflate and
 * the set of view ids to wire, so it must be set before the view is created. Every status view
 * shares this one click handler.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

public class ChooseStatus extends DialogFragment implements View.OnClickListener{

    /**
     * Defaults to the record status list.
     */
    private boolean isRepair = false;
    private OnStatusSelectListener listener = null;

    public void setIsRepair(boolean isRepair) {
        this.isRepair = isRepair;
    }

    public void setListener(OnStatusSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!isRepair) return inflater.inflate(R.layout.fragment_record_choosestatus, container, false);
        return inflater.inflate(R.layout.fragment_repair_choosestatus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Six record statuses versus five repair statuses; each id must exist in the layout chosen
        // in onCreateView.
        if(!isRepair) {
            view.findViewById(R.id.Status_New).setOnClickListener(this);
            view.findViewById(R.id.Status_Revisit).setOnClickListener(this);
            view.findViewById(R.id.Status_Help).setOnClickListener(this);
            view.findViewById(R.id.Status_Quotes).setOnClickListener(this);
            view.findViewById(R.id.Status_LayUp).setOnClickListener(this);
            view.findViewById(R.id.Status_Complete).setOnClickListener(this);
        }else{
            view.findViewById(R.id.Status_repair_New).setOnClickListener(this);
            view.findViewById(R.id.Status_repair_Handle).setOnClickListener(this);
            view.findViewById(R.id.Status_repair_Help).setOnClickListener(this);
            view.findViewById(R.id.Status_repair_LayUp).setOnClickListener(this);
            view.findViewById(R.id.Status_repair_Complete).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // The status string is the text shown on the clicked view, so each status view must be a
        // TextView and the listener must be set before any click.
        listener.statusSelected(((TextView) view).getText().toString());
        dismiss();
    }

    public interface OnStatusSelectListener{
        void statusSelected(String status);
    }
}
