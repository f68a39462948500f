/*
 * Drives a dialog that first shows a status message and then, after an update check, the list of
 * data groups that have updates. Items and their JSON strings arrive through showList. They are
 * sorted into three groups: product, spec and else. Each group button sends its own items back to
 * the host activity as a task-20 bundle through FragmentCallBack. NoUpdate and IsUpdate may be
 * called before the view exists. In that case the result is kept in displayType and replayed in
 * onViewCreated. setFragmentCallBack must be called before showList or a group button sends data.
 */
package com.daldenix.vtecsalemaster.Fragment.Main;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.Activity.MainActivity;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;

import java.util.ArrayList;

public class CheckUpdatePage extends DialogFragment {
    private View view;
    /**
     * Parallel to jsons: the JSON at index i belongs to the item at index i. onUpdateClick relies
     * on this pairing.
     */
    private ArrayList<Integer> items;
    private ArrayList<String> jsons;
    /**
     * One of the TYPE_ constants below. It picks the status message shown in onViewCreated.
     */
    private int type;
    private String updateDialogType;
    /**
     * Number of groups still waiting to be updated. showList sets it, and each group button that
     * sends items lowers it by one.
     */
    private int updateItemsCount;
    private boolean isProductUpdate, isSpecUpdate, isElseUpdate;
    private FragmentCallBack fragmentCallBack;

    public static final int TYPE_CHECKUPDATE = 1;
    public static final int TYPE_LOGIN = 2;
    public static final int TYPE_CHECK_TOKEN = 3;

    /**
     * -1 means nothing is pending. 1 means NoUpdate was called while detached and 2 means IsUpdate
     * was. onViewCreated replays the pending call and resets the value to -1.
     */
    private int displayType = -1;

    /**
     * When called from onCreate the view is still null, so only the type is stored. Once the view
     * exists, the title switches to the check-update message on the UI thread.
     */
    public void setInfo(int TYPE) {
        type = TYPE;
        if (view != null) setCheckUpdate();
    }

    public boolean isUpdate() {
        // True while at least one group still has updates not yet sent. For example, two groups
        // flagged and one button pressed leaves 1, so the result is still true.
        return updateItemsCount>0;
    }

    /**
     * Only sets flags to true; showList clears them first. Item ids that match none of the cases
     * below belong to no group and are skipped.
     */
    private void checkUpdateCategory() {
        for(int i : items) {
            switch (i) {
                case R.string.function_name_news:
                case R.string.function_name_about:
                case R.string.function_name_compareValues:
                case R.string.function_name_compareFields:
                case R.string.function_name_businessFiles:
                case R.string.function_name_success:
                    isElseUpdate = true;
                    break;
                case R.string.function_name_series:
                case R.string.function_name_process:
                case R.string.function_name_categories:
                case R.string.function_name_machines:
                case R.string.function_name_pivots:
                    isProductUpdate = true;
                    break;
                case R.string.function_name_machineSpecifications:
                    isSpecUpdate = true;
                    break;
            }
        }
    }

    /**
     * With isLogin the whole list is forwarded at once under UPDATE_TAG_ALL and the view is not
     * touched. Otherwise view must already be set by onViewCreated.
     */
    public void showList(ArrayList<Integer> _items, ArrayList<String> _jsons, boolean isLogin) {
        items = _items;
        jsons = _jsons;

        if(isLogin) {
            sendUpdateData(_items, _jsons, UpdateProgress.UPDATE_TAG_ALL);
            return;
        }

        // The flags live on from earlier calls, so they are cleared before the list is classified
        // again.
        isProductUpdate = false;
        isElseUpdate = false;
        isSpecUpdate = false;
        checkUpdateCategory();
        TextView title = view.findViewById(R.id.checkupdate_txt_title);
        title.setText(getResources().getString(R.string.update_list));

        view.findViewById(R.id.checkupdate_scroll).setVisibility(View.VISIBLE);
        LinearLayout confirm = view.findViewById(R.id.checkupdate_layout_confirm);
        confirm.setVisibility(View.VISIBLE);
        View btn_cancel = view.findViewById(R.id.checkupdate_btn_cancel);
        // Replaces the cancel listener set in onViewCreated with one that does the same thing.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        TextView productUpdate = view.findViewById(R.id.checkupdate_btn_productUpdate);
        TextView specUpdate = view.findViewById(R.id.checkupdate_btn_specUpdate);
        TextView elseUpdate = view.findViewById(R.id.checkupdate_btn_elseUpdate);
        // All three buttons get the listener even when their group is empty. onUpdateClick checks
        // the group flag itself.
        productUpdate.setOnClickListener(onUpdateClick);
        // The _s icon marks a group with updates and _n one without. For example, flagged product
        // and spec groups give a count of 2.
        updateItemsCount = 0;
        if (isProductUpdate) {
            productUpdate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.index_update_icon_s, 0, 0, 0);
            updateItemsCount ++;
        } else {
            productUpdate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.index_update_icon_n, 0, 0, 0);
        }
        specUpdate.setOnClickListener(onUpdateClick);
        if (isSpecUpdate) {
            specUpdate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.index_update_icon_s, 0, 0, 0);
            updateItemsCount ++;
        } else {
            specUpdate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.index_update_icon_n, 0, 0, 0);
        }
        elseUpdate.setOnClickListener(onUpdateClick);
        if (isElseUpdate) {
            elseUpdate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.index_update_icon_s, 0, 0, 0);
            updateItemsCount ++;
        } else {
            elseUpdate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.index_update_icon_n, 0, 0, 0);
        }
    }

    /**
     * If the fragment is detached, the result is kept as displayType 1 and shown once
     * onViewCreated runs.
     */
    public void NoUpdate() {
        if(getActivity()!=null && isAdded()) {
            TextView textView = view.findViewById(R.id.checkupdate_txt_title);
            textView.setText(getText(R.string.txt_message_no_update));
            view.findViewById(R.id.checkupdate_layout_confirm).setVisibility(View.VISIBLE);
        } else {
            displayType = 1;
        }
    }

    /**
     * Same deferral as NoUpdate with displayType 2. It also hides the cancel button, leaving only
     * the confirm row.
     */
    public void IsUpdate() {
        if(getActivity()!=null && isAdded()) {
            TextView title = view.findViewById(R.id.checkupdate_txt_title);
            title.setText(getText(R.string.txt_message_is_update));
            view.findViewById(R.id.checkupdate_layout_confirm).setVisibility(View.VISIBLE);
            view.findViewById(R.id.checkupdate_btn_cancel).setVisibility(View.GONE);
        } else {
            displayType = 2;
        }
    }

    public void LoginFailed() {
        this.dismiss();
    }

    public void setFragmentCallBack(Context _context) {
        // The context must be a MainActivity; the cast throws ClassCastException for any other
        // class.
        fragmentCallBack = (MainActivity) _context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the "type" and "updateDialogType" arguments must be set. getArguments() is used
        // directly, and a switch on a null String throws NullPointerException. Any value other
        // than "frame" or "dialog" keeps the default style.
        type = getArguments().getInt("type");
        // The view is still null here, so this only records the type.
        setInfo(type);
        updateDialogType = getArguments().getString("updateDialogType", null);
        switch (updateDialogType) {
            case "frame":
                setStyle(DialogFragment.STYLE_NO_FRAME, 0);
                break;
            case "dialog":
                setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkupdate, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View _view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(_view, savedInstanceState);

        view = _view;
        // Keeps the display awake while the dialog is on screen, for example during a long check.
        view.setKeepScreenOn(true);
        // NoUpdate shows the cancel button too, before or without showList.
        view.findViewById(R.id.checkupdate_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        TextView textView = view.findViewById(R.id.checkupdate_txt_title);
        // setTextAppearance(int) exists only from API 23, so older devices use the overload that
        // takes a Context.
        if(updateDialogType.equals("dialog"))
            if (Build.VERSION.SDK_INT < 23)
                //noinspection deprecation
                textView.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Large);
            else
                textView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
        // A pending result replaces the status message. Resetting displayType to -1 means a later
        // recreation shows the type message again.
        if (displayType == -1) {
            switch (type) {
                case TYPE_CHECKUPDATE:
                    textView.setText(getText(R.string.txt_message_checkupdate));
                    break;
                case TYPE_LOGIN:
                    textView.setText(getText(R.string.txt_message_signing_in));
                    break;
                case TYPE_CHECK_TOKEN:
                    textView.setText(getText(R.string.txt_message_check_userinfo));
                    break;
            }
        } else if (displayType == 1) {
            NoUpdate();
            displayType = -1;
        } else if (displayType == 2) {
            IsUpdate();
            displayType = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updateDialogType.equals("frame")) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: on a 1920×1080 screen a frame window is 1280×540. A vertical margin of 2/3
            // then moves it down by that fraction of the screen height.
            getDialog().getWindow().setLayout(metrics.widthPixels * 2 / 3, metrics.heightPixels / 2);

            WindowManager.LayoutParams wmLayoutParams = getDialog().getWindow().getAttributes();
            wmLayoutParams.verticalMargin = 2f / 3;
            wmLayoutParams.horizontalMargin = 0;
            getDialog().getWindow().setAttributes(wmLayoutParams);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The dialog style gives a window of 1280×720 on the same 1920×1080 screen.
            getDialog().getWindow().setLayout(metrics.widthPixels * 2 / 3, metrics.heightPixels * 2 / 3);
        }
    }

    /**
     * Bundles the items, their JSONs and the group tag under task 20 for the host activity to
     * carry out.
     */
    private void sendUpdateData(ArrayList<Integer> items, ArrayList<String> jsons, int updateTag) {
        Bundle bundle = new Bundle();
        bundle.putInt("task", 20);
        bundle.putInt("UpdateTag", updateTag);
        bundle.putIntegerArrayList("updateItems", items);
        bundle.putStringArrayList("updateItemJSONs",jsons);
        fragmentCallBack.callbackFromFrag(bundle);
    }

    /**
     * Collects only the pressed group's items, each with its JSON from the same index, and tags
     * them with that group's UPDATE_TAG.
     */
    private View.OnClickListener onUpdateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Integer> update = new ArrayList<>();
            ArrayList<String> jsons = new ArrayList<>();
            int updateTag = -1;
            switch (v.getId()) {
                case R.id.checkupdate_btn_productUpdate:
                    if(isProductUpdate) {
                        for(int i=0; i<items.size(); i++) {
                            switch (items.get(i)) {
                                case R.string.function_name_series:
                                case R.string.function_name_process:
                                case R.string.function_name_categories:
                                case R.string.function_name_machines:
                                case R.string.function_name_pivots:
                                    update.add(items.get(i));
                                    // CheckUpdatePage.this.jsons is the field; the local jsons
                                    // list shadows it inside this listener.
                                    jsons.add(CheckUpdatePage.this.jsons.get(i));
                                    break;
                            }
                        }
                        updateTag = UpdateProgress.UPDATE_TAG_PRODUCT;
                    }
                    break;
                case R.id.checkupdate_btn_specUpdate:
                    if(isSpecUpdate) {
                        for(int i=0; i<items.size(); i++) {
                            switch (items.get(i)) {
                                case R.string.function_name_machineSpecifications:
                                    update.add(items.get(i));
                                    jsons.add(CheckUpdatePage.this.jsons.get(i));
                                    break;
                            }
                        }
                        updateTag = UpdateProgress.UPDATE_TAG_SPEC;
                    }
                    break;
                case R.id.checkupdate_btn_elseUpdate:
                    if(isElseUpdate) {
                        for(int i=0; i<items.size(); i++) {
                            switch (items.get(i)) {
                                case R.string.function_name_news:
                                case R.string.function_name_about:
                                case R.string.function_name_compareValues:
                                case R.string.function_name_compareFields:
                                case R.string.function_name_businessFiles:
                                case R.string.function_name_success:
                                    update.add(items.get(i));
                                    jsons.add(CheckUpdatePage.this.jsons.get(i));
                                    break;
                            }
                        }
                        updateTag = UpdateProgress.UPDATE_TAG_ELSE;
                    }
                    break;
            }
            if(update.size()>0) {
                updateItemsCount --;
                // the first entry is always sent along with the selected group
                update.add(0, items.get(0));
                // The matching JSON is put at index 0 too, so the two lists stay paired.
                jsons.add(0, CheckUpdatePage.this.jsons.get(0));
            }
            // If the group was empty or not flagged, nothing is added, and empty lists go out with
            // updateTag -1.
            sendUpdateData(update, jsons, updateTag);
        }
    };

    private void setCheckUpdate() {
        // Posting to the UI thread lets setInfo be called from a background thread. It needs the
        // fragment to be attached to an activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView title = view.findViewById(R.id.checkupdate_txt_title);
                title.setText(getText(R.string.txt_message_checkupdate));
            }
        });
    }
}
