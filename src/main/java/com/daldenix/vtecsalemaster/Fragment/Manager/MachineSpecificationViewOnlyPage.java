/*
 * Shows one machine's specification tree for a process as a read-only dialog and marks the entries
 * saved in an earlier record. Once the view exists, a worker thread parses any cached spec JSON
 * from shared preferences and then posts message 1. That message wires up the views and starts a
 * second thread, which walks the tree depth first, posts one message 0 per node and ends with a
 * LoadEnd message. The handler builds each node's view on the handler's thread, records it in
 * infoList and gives it a hide counter in conditionHideMap. Replaying saved selections adjusts
 * those counters, and setView then shows or hides each view. setHistoryListJSON must run before
 * LoadEnd is handled for saved entries to appear.
 */
package com.daldenix.vtecsalemaster.Fragment.Manager;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MyScrollView;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineSpecHideItemsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecConditionDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecContentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecHideItems;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecSelected;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecCondition;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecContent;
import com.daldenix.vtecsalemaster.Widget.SpecAnalysis;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MachineSpecificationViewOnlyPage extends DialogFragment{

    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private Spinner spinner;
    private ImageButton back;
    private MyScrollView scrollView;
    /**
     * Created on the first layout change of contentLayout and only refreshed after that.
     */
    private mSpinnerAdapter spinnerAdapter;

    /**
     * True when a spinner selection should scroll the page. The scroll listener sets it false just
     * before moving the spinner itself, so that selection does not scroll back, and the spinner
     * listener sets it true again afterwards.
     */
    private boolean scrollOnSelect;

    /**
     * Index into coordinatesList of the heading the spinner shows. The scroll search starts from
     * this index in either direction.
     */
    private int currentParent;
    /**
     * Content height minus viewport height, so the furthest distance the page can scroll. It is
     * recomputed on every layout change.
     */
    private int MeasureHeight;
    /**
     * One entry per zero-margin heading, in display order, each with its current y inside the
     * content layout.
     */
    private List<ParentCoordinates> coordinatesList;
    /**
     * Saved selections to replay at LoadEnd. With the default empty list, nothing is checked or
     * filled in.
     */
    private List<MachineSpecSelected> historyList = new ArrayList<>();

    private int machine_id;
    private int process_id;

    /**
     * Left null until clickAction first needs it.
     */
    private ProcessSpecConditionDao processSpecConditionDao;
    private ProcessSpecContentDao processSpecContentDao;

    /**
     * Created without a Looper, so it runs messages on the thread that constructs the fragment.
     * Message 0 adds one node view, or finishes the load when its Type is LoadEnd. Message 1 sets
     * up the views and starts loadSpecification.
     */
    private Handler handler = new Handler(){
        @Override
        public synchronized void handleMessage(Message msg) {
            // A page closed while it loads has no context left, and the rest of the load is dropped.
            if (getContext() == null)
                return;
            switch (msg.what){
                case 0:
                    getContext().getResources();
                    int state;
                    Bundle args = msg.getData();
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Example: depth 2 gives a 120 px indent. Top-level nodes send no depth, so
                    // their margin is 0.
                    layoutParams.leftMargin = args.getInt("depth",0) * 60;

                    // The loader sends a parent before its children, so the parent's objectInfo is
                    // already in infoList when a child arrives. Top-level nodes send no parent_id,
                    // get -1 and keep a null parent.
                    int parent_id = args.getInt("parent_id",-1);
                    objectInfo parent = null;
                    if (parent_id != -1){
                        for (objectInfo info : infoList) {
                            if (info.id == parent_id) {
                                parent = info;
                                break;
                            }
                        }
                    }

                    int this_id = args.getInt("id",0);

                    String type = args.getString("Type","TITLE");

                    // A missing Type counts as TITLE. An unknown Type maps to -1 and adds no view.
                    switch (type){
                        case "TITLE":
                            state = 0;
                            break;
                        case "LIST":
                            state = 1;
                            break;
                        case "ITEM_SELECTED":
                        case "ITEM":
                            state = 2;
                            break;
                        case "CUSTOM":
                            state = 3;
                            break;
                        case "LoadEnd":
                            state = 4;
                            break;
                        default:
                            state = -1;
                            break;
                    }
                    switch (state){
                        case 0:
                        case 1:
                            TextView textView = new TextView(getContext());
                            textView.setText(args.getString("Content",""));
                            textView.setLayoutParams(layoutParams);
                            int textAppearance = android.R.style.TextAppearance_DeviceDefault_Medium;
                            // Zero-margin headings get larger text and become jump targets in the
                            // spinner.
                            if (layoutParams.leftMargin == 0){
                                textAppearance = android.R.style.TextAppearance_DeviceDefault_Large;
                                ParentCoordinates coordinates = new ParentCoordinates();
                                coordinates.textView = textView;
                                coordinates.title = textView.getText();
                                coordinatesList.add(coordinates);
                            }
                            // The Context-taking setTextAppearance is used below API 23 and the
                            // one-argument form from 23 on.
                            if (Build.VERSION.SDK_INT < 23) {
                                textView.setTextAppearance(getContext(), textAppearance);
                            }else {
                                textView.setTextAppearance(textAppearance);
                            }
                            contentLayout.addView(textView);
                            // A child starts hidden (counter 1) under a hidden parent or an ITEM
                            // parent. A top-level node always starts with counter 0.
                            if (parent != null)
                                initVisible(textView,this_id,parent);
                            else
                                conditionHideMap.put(this_id,0);
                            putObject(textView,this_id,parent,type);
                            break;
                        case 2:
                            CheckBox item;
                            // Below API 21 the check box comes from the item_checkbox layout; from
                            // 21 on it is built in code.
                            if (Build.VERSION.SDK_INT < 21)
                                item = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.item_checkbox,null);
                            else {
                                item = new CheckBox(getContext());
                            }
                            item.setLayoutParams(layoutParams);
                            item.setOnClickListener(onItemsClick);
                            item.setText(args.getString("Content",""));
                            contentLayout.addView(item);
                            if (parent != null)
                                initVisible(item,this_id,parent);
                            else
                                conditionHideMap.put(this_id,0);
                            // The objectInfo goes into the tag so clickAction can get the node
                            // back from the view.
                            item.setTag(putObject(item,this_id,parent,type));
                            break;
                        case 3:
                            View custom;
                            // The custom field's EditText is made non-focusable, so its text can
                            // only come from the saved history.
                            custom = LayoutInflater.from(getContext()).inflate(R.layout.item_spec_custom,null);
                            TextView custom_title = (TextView) custom.findViewById(R.id.custom_title);
                            custom.findViewById(R.id.custom_editText).setFocusable(false);
                            custom_title.setText(args.getString("Content",""));
                            if (Build.VERSION.SDK_INT < 23){
                                custom_title.setTextAppearance(getContext(),android.R.style.TextAppearance_DeviceDefault_Medium);
                                ((EditText)custom.findViewById(R.id.custom_editText)).setTextAppearance(getContext(),android.R.style.TextAppearance_DeviceDefault_Medium);
                            }else {
                                custom_title.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                                ((EditText)custom.findViewById(R.id.custom_editText)).setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                            }
                            custom.setLayoutParams(layoutParams);
                            contentLayout.addView(custom);
                            if (parent != null)
                                initVisible(custom,this_id,parent);
                            else
                                conditionHideMap.put(this_id,0);
                            putObject(custom,this_id,parent,type);
                            break;

                        case 4:
                            //顯示已儲存的內容.
                            for (MachineSpecSelected selected : historyList) {
                                for (objectInfo info : infoList) {
                                    if (info.id == selected.selected_id){
                                        //點擊觸發
                                        if (info.type.equals("CUSTOM")) {
                                            EditText editText = ((EditText)info.view.findViewById(R.id.custom_editText));
                                            editText.setText(selected.Content);
                                        }else {
                                            ((CheckBox)info.view).setChecked(true);
                                            clickAction(info.view);
                                        }
                                    }
                                }
                            }

                            //顯示view
                            setView();
                            progressBar.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            // Back stays disabled until this point, so the dialog cannot be closed
                            // with it mid-load.
                            back.setEnabled(true);
                            break;
                    }
                    break;
                case 1:
                    View view = getView();
                    // Runs on the handler's thread after the cached JSON has been parsed, whether
                    // or not that parse succeeded.
                    scrollOnSelect = true;
                    currentParent = 0;
                    //init
                    contentLayout = view.findViewById(R.id.Spec_layout_content);
                    progressBar = view.findViewById(R.id.Spec_progress);
                    scrollView = view.findViewById(R.id.Spec_scrollView);
                    back = view.findViewById(R.id.Spec_btn_back);
                    spinner = view.findViewById(R.id.Spec_spinner_jump);

                    scrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
                        @Override
                        public void onScroll(int y, int oY) {
                            // When oY is positive, the search goes from the last heading down to
                            // just past currentParent and picks the first one at or above the
                            // scroll position. Example: headings at 0, 800 and 1600 with
                            // currentParent 0 and y = 900 select index 1.
                            if (oY > 0){
                                for (int i = coordinatesList.size()-1; i > currentParent ; i--){
                                    ParentCoordinates coordinates = coordinatesList.get(i);
                                    if (y >= coordinates.y){
                                        scrollOnSelect = false;
                                        spinner.setSelection(i);
                                        currentParent = i;
                                        break;
                                    }
                                }
                            }else {
                                // Otherwise the search goes from the first heading up to just
                                // before currentParent and picks the first one at or below y.
                                for (int i = 0; i < currentParent; i++){
                                    ParentCoordinates coordinates = coordinatesList.get(i);
                                    if (y <= coordinates.y){
                                        scrollOnSelect = false;
                                        spinner.setSelection(i);
                                        currentParent = i;
                                        break;
                                    }
                                }
                            }
                        }
                    });

                    // The spinner stays disabled until the layout listener below has given it an
                    // adapter.
                    spinner.setEnabled(false);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A selection made by the user scrolls smoothly to that heading's
                            // stored y and makes it current.
                            if (scrollOnSelect){
                                scrollView.smoothScrollTo(0,coordinatesList.get(position).y);
                                currentParent = position;
                            }
                            scrollOnSelect = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    //自訂:返回事件
                    back.setEnabled(false);
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

                    // The save button is hidden because nothing on this page is edited.
                    view.findViewById(R.id.Spec_btn_save).setVisibility(View.GONE);

                    // Must exist before the loader starts, because message 0 adds headings to it.
                    // Loader messages are only handled after this one returns, so the layout
                    // listener below is registered before any node view is added.
                    coordinatesList = new ArrayList<>();
                    new Thread(loadSpecification).start();
                    // Each layout pass moves the headings, so their y values are re-read from the
                    // views, and the spinner adapter is created or refreshed while the spinner is
                    // disabled.
                    contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            spinner.setEnabled(false);
                            for (ParentCoordinates coordinates : coordinatesList) {
                                coordinates.y = (int) coordinates.textView.getY();
                            }
                            if (spinnerAdapter == null){
                                spinnerAdapter = new mSpinnerAdapter(getContext());
                                spinner.setAdapter(spinnerAdapter);
                            }else
                                spinnerAdapter.notifyDataSetChanged();
                            spinner.setEnabled(true);
                            MeasureHeight = contentLayout.getHeight() - scrollView.getHeight();
                            Log.v("MeasureHeight",MeasureHeight + "");
                        }
                    });
                    break;
            }
        }
    };

    private Runnable loadSpecification = new Runnable() {
        @Override
        public void run() {
            // Runs on a worker thread, so all database reads happen here. Views are only built
            // through handler messages.
            processSpecContentDao = ProcessSpecContentDao.getInstance(getContext());
            MachineSpecHideItems hide = MachineSpecHideItemsDao.getInstance(getContext()).getById(machine_id);
            Set<Integer> hide_id;
            // Without a hide row for the machine, the set is null and no ids are excluded by this
            // code.
            if (hide == null || hide.hide_spec_id == null)
                hide_id = null;
            else
                hide_id = new HashSet<>(Arrays.asList(hide.hide_spec_id));
            List<ProcessSpecContent> parentList = processSpecContentDao.getParentByProcessID(process_id,hide_id);
            for (ProcessSpecContent parent : parentList) {
                Bundle args = new Bundle();
                args.putInt("id",parent.id);
                args.putString("Type",parent.type);
                // The label is the Chinese name when the app language is Chinese, and the English
                // name otherwise.
                if (isZh) {
                    args.putString("Content",parent.name);
                }else
                    args.putString("Content",parent.english_name);
                // Each top-level node is posted before peerSpec posts its subtree, which keeps
                // parents ahead of their children in the handler's queue.
                Message msg = handler.obtainMessage(0);
                msg.setData(args);
                msg.sendToTarget();
                peerSpec(parent,hide);
            }
            // Posted after the whole traversal. Messages are handled in order, so LoadEnd runs
            // after every node view has been added.
            Message msg = handler.obtainMessage(0);
            Bundle args = new Bundle();
            args.putString("Type","LoadEnd");
            msg.setData(args);
            msg.sendToTarget();
        }
    };

    private View.OnClickListener onItemsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // CompoundButton toggles itself before calling its click listener, so toggling again
            // here undoes the user's tap and leaves the check state unchanged.
            CheckBox checkBox = (CheckBox) view;
            boolean check = !checkBox.isChecked();
            checkBox.setChecked(check);
        }
    };

    public void setHistoryListJSON(String json){
        // An empty string returns early and keeps whatever list was set before.
        if (json.equals("")) return;
        historyList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Expects an object whose interview_specifications array holds specification_id and
            // text pairs.
            JSONArray jsonArray = jsonObject.getJSONArray("interview_specifications");
            for (int i = 0 ; i < jsonArray.length(); i++){
                JSONObject historyObject = jsonArray.getJSONObject(i);
                MachineSpecSelected selected = new MachineSpecSelected();
                selected.selected_id = historyObject.getInt("specification_id");
                selected.Content = historyObject.getString("text");
                historyList.add(selected);
            }
        } catch (JSONException e) {
            // On a parse error, the entries read before the failure stay in the list.
            e.printStackTrace();
        }
    }

    /**
     * One group per loaded node, keyed by that node's id and holding its last selected child.
     */
    private List<itemGroup> itemGroups = new ArrayList<>();

    /**
     * Every node view in load order, which puts each parent before its descendants.
     */
    private List<objectInfo> infoList = new ArrayList<>();
    /**
     * Hide counter per node id. A value of 0 or less means shown and a value above 0 means hidden.
     * Selections and conditions move it up and down by one.
     */
    private Map<Integer,Integer> conditionHideMap = new HashMap<>();
    private boolean isZh;

    public MachineSpecificationViewOnlyPage() {
        super();
        // Decided once, when the fragment is constructed, and used for every label in the load.
        isZh = UserInfoItems.getLanguageCode().equals(Locale.CHINESE.getLanguage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments become -1.
        process_id = args.getInt("process_id",-1);
        machine_id = args.getInt("machine_id",-1);
        setStyle(STYLE_NO_TITLE,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_machine_specification,container,false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Parses the cached JSON off the main thread. The finally block posts message 1 even if
        // parsing throws, so the page still loads from whatever the database holds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The view's context stays when the page is closed while this runs.
                SharedPreferences preferences = view.getContext().getSharedPreferences("VTEC_Account",Context.MODE_PRIVATE);
                try {
                    // Keys are the process id followed by a suffix, for example process 12 reads
                    // 12specContent.
                    if (preferences.contains(process_id + "specContent")){
                        SpecAnalysis.analysisContent(view.getContext(),process_id,preferences.getString(process_id + "specContent",null));
                    }
                    if (preferences.contains(process_id + "specCondition")) {
                        SpecAnalysis.analysisCondition(view.getContext(), process_id, preferences.getString(process_id + "specCondition", null));
                    }
                    if (preferences.contains(process_id + "specMachines")){
                        SpecAnalysis.analysisMachines(view.getContext(),process_id,preferences.getString(process_id + "specMachines",null));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }finally {
                    handler.obtainMessage(1).sendToTarget();

                }
            }
        }).start();
    }

    /**
     * Spinner rows read the heading titles straight from coordinatesList, so notifyDataSetChanged
     * picks up headings added since the last layout.
     */
    class mSpinnerAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        public mSpinnerAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return coordinatesList.size();
        }

        @Override
        public Object getItem(int position) {
            return coordinatesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its holder in the tag, and only the title text is reset.
            if (convertView == null){
                convertView = inflater.inflate(android.R.layout.simple_spinner_item,null);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(android.R.id.text1);
                if (Build.VERSION.SDK_INT < 23)
                    holder.textView.setTextAppearance(context,android.R.style.TextAppearance_DeviceDefault_Large);
                else
                    holder.textView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                holder.textView.setLayoutParams(layoutParams);
                int padding = context.getResources().getDimensionPixelSize(R.dimen.half_grid_unit);
                holder.textView.setPadding(padding,padding,padding,padding);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(coordinatesList.get(position).title);
            return convertView;
        }

        private class ViewHolder{
            TextView textView;
        }
    }

    /**
     * A spinner jump target: the heading view, its title and its y inside the content layout.
     */
    private class ParentCoordinates{
        public int y;
        public TextView textView;
        public CharSequence title;
    }

    /**
     * Registers a built view with its id, parent and type, and returns the record so a check box
     * can keep it as its tag.
     */
    private objectInfo putObject(View view,int id,objectInfo parent,String type){
        objectInfo info = new objectInfo();
        info.view = view;
        info.id = id;
        info.parent = parent;
        info.type = type;
        infoList.add(info);
        return info;
    }

    private class objectInfo implements Serializable{
        public int id;
        public View view;
        public objectInfo parent;
        public String type;
    }

    /**
     * Example: a child of an ITEM starts with alpha 0, GONE and counter 1. Selecting that item
     * lowers the counter to 0, and setView then fades the child in.
     */
    private void initVisible(View view, int id, objectInfo parent){
        if (parent.view.getVisibility() == View.GONE || parent.type.equals("ITEM")) {
            view.setAlpha(0f);
            view.setVisibility(View.GONE);
            conditionHideMap.put(id,1);
        }else
            conditionHideMap.put(id,0);
    }

    /**
     * Applies conditionHideMap to every view, then keeps at most one checked ITEM per group.
     */
    private void setView(){
        Set<Integer> integers = conditionHideMap.keySet();
        for (objectInfo info : infoList) {
            if (integers.contains(info.id)) {
                // Views with counter 0 or less are made visible and faded in from alpha 0. The
                // others fade out and are set to GONE when the animation ends.
                if (conditionHideMap.get(info.id) <= 0) {
                    info.view.setVisibility(View.VISIBLE);
                    doAlphaAnim(info.view, 0, 1);
                } else {
                    // A hidden item is unchecked so no selection stays checked out of sight.
                    if (info.type.equals("ITEM"))
                        ((CheckBox)info.view).setChecked(false);
                    doAlphaAnim(info.view, 1, 0);
                }
            }

            // Finds the group of this node's parent. Top-level nodes have no parent, so none is
            // found.
            itemGroup itemGroup = null;
            for (itemGroup object : itemGroups) {
                if (info.parent != null && object.getParent_id() == info.parent.id) {
                    itemGroup = object;
                    break;
                }
            }

            // Only the group's last clicked item may stay checked. Any other checked child of the
            // same parent is cleared. Only items are check boxes.
            if (itemGroup != null && info.type.equals("ITEM")) {
                if (itemGroup.getLastClickItem() == null || !itemGroup.getLastClickItem().equals(info)) {
                    if (((CheckBox) info.view).isChecked())
                        ((CheckBox) info.view).setChecked(false);
                }
                if (itemGroup.getLastClickItem() != null && !((CheckBox)itemGroup.getLastClickItem().view).isChecked()) {
                    ((CheckBox) itemGroup.getLastClickItem().view).setChecked(true);
                }
            }
        }
    }

    /**
     * Posts the children of parent in depth-first pre-order, recursing into each child right after
     * posting it. Hidden ids are excluded at every level.
     */
    private void peerSpec(ProcessSpecContent parent, MachineSpecHideItems hide){
        Set<Integer> hide_id = null;
        if (hide != null && hide.hide_spec_id != null)
            hide_id = new HashSet<>(Arrays.asList(hide.hide_spec_id));
        List<ProcessSpecContent> contentList = processSpecContentDao.getByProcessIDandParentID(process_id,parent.id,hide_id);
        // A group is made for every node, leaf or not, so any node with a parent later finds its
        // group.
        itemGroup itemGroup = new itemGroup(parent.id);
        itemGroups.add(itemGroup);
        for (ProcessSpecContent spec : contentList) {
            Bundle args = new Bundle();
            args.putInt("id",spec.id);
            args.putInt("parent_id",parent.id);
            args.putInt("depth",spec.depth);
            args.putString("Type",spec.type);
            if (isZh)
                args.putString("Content",spec.name);
            else
                args.putString("Content",spec.english_name);
            Message msg = handler.obtainMessage(0);
            msg.setData(args);
            msg.sendToTarget();
            peerSpec(spec,hide);
        }
    }

    /**
     * Holds the single selected child of one parent, so choosing another child replaces the
     * earlier choice.
     */
    private class itemGroup{
        /** LIST的ID **/
        private int parent_id;
        private objectInfo lastClickItem = null;

        public itemGroup(int parent_id) {
            this.parent_id = parent_id;
        }

        public int getParent_id() {
            return parent_id;
        }

        public void setLastClickItem(objectInfo lastClickItem) {
            this.lastClickItem = lastClickItem;
        }

        public objectInfo getLastClickItem() {
            return lastClickItem;
        }
    }

    /**
     * Moves the counters of every direct child of parent_id by one: down when mode is true
     * (shown), up when false (hidden).
     */
    private void doClickEventItems(int parent_id, boolean mode){
        for (objectInfo info : infoList) {
            if (info.parent != null && info.parent.id == parent_id) {
                if (mode){
                    int i = conditionHideMap.get(info.id);
                    conditionHideMap.put(info.id,i-1);
                }else{
                    int i = conditionHideMap.get(info.id);
                    conditionHideMap.put(info.id,i+1);
                    // Hiding a checked item also undoes its selection through doCondition, which
                    // releases the condition targets it had hidden.
                    if (info.type.equals("ITEM")){
                        if (((CheckBox)info.view).isChecked()) {
                            itemGroup group = null;
                            for (itemGroup temp : itemGroups) {
                                if (temp.getParent_id() == info.parent.id) {
                                    group = temp;
                                    break;
                                }
                            }
                            doCondition(group, info);
                        }
                    }
                }

                // Recurses into a child's own children when the fragment is not visible or the
                // child is not an ITEM. While the page is visible, the counters below an ITEM
                // child are left alone here.
                if (!isVisible() || !info.type.equals("ITEM"))
                    doClickEventItems(info.id,mode);
            }
        }
    }

    /**
     * Fades alpha over 300 ms. A fade-in needs no listener because setView makes the view visible
     * before calling this.
     */
    private synchronized void doAlphaAnim(final View view, int start, int end){
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,"alpha",start,end);
        if (start > end){
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Moves the counter of every node linked to trigger_id by a condition in either direction:
     * down by one when mode is true and up by one when false.
     */
    private void traceCondition(int trigger_id,boolean mode){
        //trigger:是trigger_id，target:是被trigger_id影響
        List<ProcessSpecCondition> targets = processSpecConditionDao.getTargetByProcessAndTriggerID(process_id,trigger_id);
        List<ProcessSpecCondition> triggers = processSpecConditionDao.getTriggerByProcessAndTargetID(process_id,trigger_id);
        // The set collapses ids that are both trigger and target, so each linked node moves only
        // once. Example: if 7 triggers 12 and 5 triggers 7, the set is {12, 5}.
        Set<Integer> conditionSet = new HashSet<>();
        for (ProcessSpecCondition condition : targets){
            conditionSet.add(condition.target_id);
        }
        for (ProcessSpecCondition condition : triggers){
            conditionSet.add(condition.trigger_id);
        }
        // Linked ids with no loaded view, such as hidden specs, are skipped.
        for (int conditionID : conditionSet) {
            for (objectInfo info : infoList) {
                if (conditionID == info.id) {
                    if (mode){
                        int i = conditionHideMap.get(info.id);
                        conditionHideMap.put(info.id,i-1);
                    }
                    else {
                        int i = conditionHideMap.get(info.id);
                        conditionHideMap.put(info.id,i+1);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies the selection of a check box: its children are shown, the previous choice in the
     * same group is unchecked with its children hidden, and the condition counters are updated.
     */
    private void clickAction(View view){
        objectInfo object = (objectInfo) view.getTag();

        itemGroup group = null;
        for (itemGroup temp : itemGroups){
            // peerSpec made a group for every loaded node, so any object with a parent finds its
            // parent's group here.
            if (temp.getParent_id() == object.parent.id){
                group = temp;
                break;
            }
        }
        if (group != null){
            // Picking the current choice again is a deselect, so its children go back up by one.
            if (group.getLastClickItem() == object) {
                doClickEventItems(object.id, false);
            }else {
                if (group.getLastClickItem() != null){
                    ((CheckBox)group.getLastClickItem().view).setChecked(false);
                    doClickEventItems(group.getLastClickItem().id, false);
                }
                doClickEventItems(object.id, true);
            }
        }
        // Created on first use and reused afterwards.
        if (processSpecConditionDao == null) {
            processSpecConditionDao = ProcessSpecConditionDao.getInstance(getContext());
        }
        doCondition(group,object);
    }

    /**
     * When object is the current choice, its condition links are released (counters down) and the
     * group is cleared. Otherwise the previous choice's links are released, object's links are
     * applied (counters up) and object becomes the choice.
     */
    private void doCondition(itemGroup group, objectInfo object){
        if (group.getLastClickItem() == object){
            traceCondition(object.id,true);
            group.setLastClickItem(null);
        } else {
            if (group.getLastClickItem() != null) {
                traceCondition(group.getLastClickItem().id, true);
            }
            traceCondition(object.id,false);
            group.setLastClickItem(object);
        }
    }

    /**
     * Turns a JSON attachment list into attachment ids in JSON order while keeping reference
     * counts in the relation columns. Ids already held are kept as they are, new ids gain one
     * reference, and old ids no longer listed lose one.
     */
    private int[] saveAttachment(Context context, JSONArray jsonArray, int[] oldAttachmentIDs) throws JSONException{
        int[] oldIds = null;
        if (oldAttachmentIDs != null)
            oldIds = oldAttachmentIDs.clone();
        AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
        FileDao fileDao = FileDao.getInstance(context);
        int[] intArray = new int[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++){
            JSONObject attachmentObject = jsonArray.getJSONObject(i);
            JSONObject fileObject = attachmentObject.getJSONObject("file");
            int mAttachmentID = attachmentObject.getInt("id");
            int relation_index = 0;
            intArray[i] = -1;
            // A matched old id is kept and its slot is set to -1. Example: old [3, 8] with JSON
            // ids [8, 5] keeps 8, treats 5 as new and leaves 3 to be released at the end.
            if (oldIds != null) {
                for (int old : oldIds) {
                    if (mAttachmentID == old) {
                        intArray[i] = old;
                        oldIds[relation_index] = -1;
                        break;
                    }
                    relation_index++;
                }
            }
            boolean isNew = false;
            if (intArray[i] == -1) {
                isNew = true;
                intArray[i] = mAttachmentID;
            }

            Attachment attachment = attachmentDao.getById(intArray[i]);
            // An existing row gains a reference only when this list did not hold it already.
            if (attachment != null){
                if (isNew){
                    attachment.relation++;
                    attachmentDao.update(attachment);
                }
            }else {
                int fileID = fileObject.getInt("id");
                String type = attachmentObject.getString("attachment_type");
                String mime_type = fileObject.getString("mime_type");
                // Example: type image, file id 42 and real name a.png give image_id_42_a.png.
                String mFilepath = type + "_id_" + fileID + "_" + fileObject.getString("real_name");
                String size = fileObject.getString("size");
                String name = fileObject.getString("original_name");
                String url = fileObject.getString("public_url");
                FileTable table = fileDao.getById(fileID);
                if (table == null){
                    table = new FileTable();
                    table.file_id = fileID;
                    table.mime_type = mime_type;
                    table.fileUrl = url;
                    table.filepath = mFilepath;
                    table.fileName = name;
                    // The text null is stored as size 0. Any other value must parse as an int.
                    table.fileSize = size.equals("null") ? 0 : Integer.parseInt(size);
                    table.relation = 1;
                    // Thumbnail attachments and their files are inserted with relation 1, or gain
                    // a reference when they already exist.
                    JSONArray arrayThumbnail = fileObject.getJSONArray("attachments");
                    if (arrayThumbnail.length() > 0) {
                        for (int k = 0; k < arrayThumbnail.length(); k++) {
                            JSONObject thumbnailObject = arrayThumbnail.getJSONObject(k);
                            if (thumbnailObject.getString("attachment_type").equals("thumbnail")) {
                                int thumbnailID = thumbnailObject.getInt("id");
                                Attachment thumbnail = attachmentDao.getById(thumbnailID);
                                if (thumbnail == null) {
                                    thumbnail = new Attachment();
                                    thumbnail.attachment_id = thumbnailID;
                                    thumbnail.file_id = thumbnailObject.getInt("file_id");
                                    thumbnail.type = "thumbnail";
                                    thumbnail.lang = "";
                                    thumbnail.name = "";
                                    thumbnail.relation = 1;
                                    attachmentDao.insert(thumbnail);

                                    JSONObject thumbnailFileObject = thumbnailObject.getJSONObject("file");
                                    FileTable thumbnailFile = fileDao.getById(thumbnail.file_id);
                                    if (thumbnailFile == null) {
                                        thumbnailFile = new FileTable();
                                        thumbnailFile.file_id =  thumbnailFileObject.getInt("id");
                                        thumbnailFile.mime_type = thumbnailFileObject.getString("mime_type");
                                        thumbnailFile.fileUrl = thumbnailFileObject.getString("public_url");
                                        thumbnailFile.filepath = "thumbnail_id_" + thumbnailFile.file_id + "_" + thumbnailFileObject.getString("real_name");
                                        thumbnailFile.fileName = thumbnailFileObject.getString("original_name");
                                        thumbnailFile.fileSize = thumbnailFileObject.getInt("size");
                                        thumbnailFile.relation = 1;
                                        fileDao.insert(thumbnailFile);
                                    }else {
                                        thumbnailFile.relation++;
                                        fileDao.update(thumbnailFile);
                                    }

                                }else {
                                    thumbnail.relation++;
                                    attachmentDao.update(thumbnail);
                                }
                                // With several thumbnails, the last one in the array is the one
                                // kept on the file row.
                                table.thumbnail_attachment_id = thumbnailID;
                            }
                        }
                    }
                    fileDao.insert(table);
                }else{
                    table.relation++;
                    fileDao.update(table);
                }
                String language = attachmentObject.getString("lang");

                // The new attachment row starts with one reference.
                Attachment attachment1 = new Attachment();
                attachment1.attachment_id = mAttachmentID;
                attachment1.type = type;
                attachment1.file_id = fileID;
                attachment1.relation = 1;
                attachment1.lang = language;
                attachmentDao.insert(attachment1);
            }
        }
        // Old ids still not -1 were not in the new list, so each loses one reference.
        if (oldIds != null){
            for (int oldID : oldIds){
                if (oldID != -1){
                    Attachment attachment = attachmentDao.getById(oldID);
                    attachment.relation--;
                    attachmentDao.update(attachment);
                }
            }
        }
        // Holds one id per JSON entry, in the same order as the input array.
        return intArray;
    }
}
