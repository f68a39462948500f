/*
 * A dialog that lists machine names as a column of tappable text rows, reports the position of the
 * tapped name through OnMachineSelect, and then closes. The names come from setMachineList and are
 * saved in the instance state, so a dialog the system recreates can rebuild the same rows. The
 * callback is not saved. setCallBack must be called before any row is tapped, because onClick
 * invokes it directly.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

import java.util.ArrayList;

public class MachineList extends DialogFragment implements View.OnClickListener {
    private ArrayList<String> machineList;
    private OnMachineSelect callBack;

    public void setCallBack(OnMachineSelect callBack) {
        this.callBack = callBack;
    }

    /**
     * Must be set before the view is created. The rows are built from it in onViewCreated, and it
     * is kept in the saved state for a dialog that the system recreates.
     */
    public void setMachineList(ArrayList<String> machineList) {
        this.machineList = machineList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The list is restored from saved state on recreation, replacing whatever setMachineList
        // supplied.
        if(savedInstanceState != null)
            machineList = savedInstanceState.getStringArrayList("machineList");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("machineList", machineList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compare_machinelist,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int padding = this.getResources().getDimensionPixelOffset(R.dimen.fab_margin);
        LinearLayout linearLayout = view.findViewById(R.id.MachineList_container);
        // Each name becomes one row tagged with its index. Example: for ["A", "B", "C"], tapping
        // "B" reports 1.
        for(int i = 0; i < machineList.size(); i++) {
            TextView textView = new TextView(this.getContext());
            textView.setText(machineList.get(i));
            textView.setTag(i);
            textView.setPadding(padding,padding,padding,padding);
            textView.setOnClickListener(this);
            textView.setBackgroundResource(R.drawable.button_click);
            // The single-argument setTextAppearance exists only from API 23, so older devices use
            // the overload that takes a Context.
            if(Build.VERSION.SDK_INT < 23)
                textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
            else
                textView.setTextAppearance(android.R.style.TextAppearance_Large);
            linearLayout.addView(textView);
        }
    }

    @Override
    public void onClick(View view) {
        // The index is the position in machineList, so the caller can look up the name in its own
        // copy of the list.
        callBack.OnSelect((int) view.getTag());
        dismiss();
    }

    public interface OnMachineSelect {
        void OnSelect(int Index);
    }
}
