/*
 * Shows a process's specification tree as an indented list of titles, checkboxes and text fields,
 * lets the user pick options, and saves the picks for one machine and record. onViewCreated parses
 * stored JSON on a worker thread and then posts message 1, which sets up the views and starts
 * loadSpecification. Loading walks the spec tree depth first and posts one message per node, so
 * the UI thread builds rows in tree order. Then afterAction links items to their groups and
 * replays default and saved picks, and ActionEnd shows the result. Visibility is driven by
 * counters in conditionHideMap that rise and fall as parents are picked and condition rules fire.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MyScrollView;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineSpecHideItemsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineSpecSelectedDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecConditionDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecContentDao;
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
import java.util.Set;

import org.json.JSONException;

public class MachineSpecificationPage extends DialogFragment{
    /**
     * Taken from the fragment arguments, each -1 when absent; machine_id and record_fake_id
     * together key the saved selections that are loaded and written back.
     */
    private int process_id, machine_id, record_fake_id;
    /**
     * When clickable is false the dialog is read-only: checkbox taps are undone in onItemsClick
     * and custom text fields are not focusable.
     */
    private boolean scrollOnSelect, clickable;
    private MyScrollView scrollView;
    private Spinner spinner;
    private ImageButton back;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private OnSpecSaveListener listener;
    /**
     * Jump targets for the spinner, one per TITLE or LIST row with zero left margin, in layout
     * order, so spinner position i always maps to entry i.
     */
    private List<ParentCoordinates> coordinatesList;
    /**
     * MeasureHeight is the largest scroll offset, recomputed on every layout; currentParent is the
     * index of the section the spinner currently shows.
     */
    private int MeasureHeight, currentParent;
    private ProcessSpecContentDao processSpecContentDao;
    private ProcessSpecConditionDao processSpecConditionDao;
    /**
     * One group per loaded spec node, created by peerSpec on the loading thread and keyed by that
     * node's id; each holds the single current pick among that node's item children.
     */
    private List<itemGroup> itemGroups = new ArrayList<>();
    /**
     * Every built row in creation order, which is also tree and layout order; lookups by id scan
     * this list and take the first match.
     */
    private List<objectInfo> infoList = new ArrayList<>();
    /**
     * Rows of type ITEM_SELECTED, clicked once by setOperatedState before saved picks are
     * replayed.
     */
    private List<objectInfo> defaultClickList = new ArrayList<>();
    /**
     * Hide counter per row: a row shows only while its count is 0 or less. Each hide adds 1 and
     * each release subtracts 1, so causes stack; a row hidden both by its unpicked parent and by a
     * condition sits at 2 and needs both lifted. Every row in infoList gets a key when it is
     * built, which the unboxing gets elsewhere rely on.
     */
    private HashMap<objectInfo, Integer> conditionHideMap = new HashMap<>();
    private mSpinnerAdapter spinnerAdapter;
    /**
     * Chosen once per fragment; picks between the name and english_name columns for every row
     * label.
     */
    private boolean isZh = UserInfoItems.getLanguageCode().equals(Locale.CHINESE.getLanguage());

    /**
     * Called after a save has been written and just before the dialog dismisses.
     */
    public interface OnSpecSaveListener{
        void OnSpecSave();
    }

    public void setOnSpecSaveListener(OnSpecSaveListener listener){
        this.listener = listener;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; all view work funnels
     * through here. what 1 sets up the screen, what 0 builds one row or signals a loading stage,
     * what 2 fills a custom text field.
     */
    private Handler handler = new Handler(){
        @Override
        public synchronized void handleMessage(Message msg) {
            if (msg.what == 0){
                Bundle bundle = msg.getData();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Indent grows 60 pixels per tree level, e.g. depth 2 gives 120; top-level rows
                // carry no depth and so get 0.
                layoutParams.leftMargin = (bundle.getInt("depth", 0)) * 60;
                objectInfo parent = null;
                // The parent is always posted before its children by the same loading thread, and
                // handler messages run in order, so the parent is already in infoList here.
                int parent_id = bundle.getInt("parent_id", -1);
                if (parent_id != -1) {
                    for (objectInfo g : infoList) {
                        if (g.id == parent_id){
                            parent = g;
                            break;
                        }
                    }
                }
                int id = bundle.getInt("id", 0);
                String type = bundle.getString("Type", "TITLE");
                switch (type){
                    case "TITLE":
                    case "LIST":
                        TextView textView = new TextView(getContext());
                        textView.setText(bundle.getString("Content", ""));
                        textView.setLayoutParams(layoutParams);
                        int style_id = android.R.style.TextAppearance_DeviceDefault_Medium;
                        // Any TITLE or LIST at margin 0 becomes a section header: larger text and
                        // an entry in coordinatesList, whose y is filled in later by the layout
                        // listener.
                        if (layoutParams.leftMargin == 0){
                            style_id = android.R.style.TextAppearance_DeviceDefault_Large;
                            ParentCoordinates parentCoordinates = new ParentCoordinates();
                            parentCoordinates.textView = textView;
                            parentCoordinates.title = textView.getText();
                            coordinatesList.add(parentCoordinates);
                        }
                        // The Context-taking setTextAppearance is the only one below API 23; the
                        // newer overload replaces it.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) textView.setTextAppearance(getContext(), style_id);
                        else textView.setTextAppearance(style_id);
                        contentLayout.addView(textView);
                        objectInfo info = putObject(textView, id, parent, type);
                        // A child starts hidden when its parent is gone or is an unpicked ITEM;
                        // rows without a parent start at count 0.
                        if (parent != null) initVisible(info, parent);
                        else conditionHideMap.put(info, 0);
                        break;
                    case "ITEM_SELECTED":
                    case "ITEM":
                        CheckBox checkBox;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                            checkBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.item_checkbox, null);
                        }else {
                            checkBox = new CheckBox(getContext());
                        }
                        checkBox.setLayoutParams(layoutParams);
                        checkBox.setOnClickListener(onItemsClick);
                        checkBox.setText(bundle.getString("Content", ""));
                        contentLayout.addView(checkBox);
                        info = putObject(checkBox, id, parent, type);
                        // The tag lets onItemsClick get from the clicked view back to its
                        // objectInfo.
                        checkBox.setTag(info);
                        if (parent != null) initVisible(info, parent);
                        else {
                            conditionHideMap.put(info, 0);
                        }
                        // ITEM_SELECTED rows are remembered so they can be picked by default once
                        // all rows exist.
                        if (type.equals("ITEM_SELECTED")) {
                            defaultClickList.add(info);
                        }
                        break;
                    case "CUSTOM":
                        View customView = LayoutInflater.from(getContext()).inflate(R.layout.item_spec_custom, null);
                        TextView textView1 = customView.findViewById(R.id.custom_title);
                        textView1.setText(bundle.getString("Content", ""));
                        // Text fields accept input only in editable mode, matching the checkbox
                        // lock in onItemsClick.
                        customView.findViewById(R.id.custom_editText).setFocusable(clickable);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            textView1.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
                            ((EditText)customView.findViewById(R.id.custom_editText)).setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
                        }
                        else {
                            textView1.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                            ((EditText)customView.findViewById(R.id.custom_editText)).setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
                        }

                        customView.setLayoutParams(layoutParams);
                        contentLayout.addView(customView);
                        info = putObject(customView, id, parent, type);
                        if (parent != null) initVisible(info, parent);
                        else conditionHideMap.put(info, 0);
                        break;
                    // LoadEnd arrives after every row message, so afterAction starts only once all
                    // rows and groups exist.
                    case "LoadEnd":
                        new Thread(afterAction).start();
                        break;
                    // Visibility is applied and the content revealed only after default and saved
                    // picks are replayed, and Back is enabled again only now.
                    case "ActionEnd":
                        setView();
                        progressBar.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                        back.setEnabled(true);
                        break;
                }
            }else if (msg.what == 2){
                // Posted by setOperatedState from a worker thread so that the EditText is written
                // on the handler's thread.
                Bundle b = msg.getData();
                String s = b.getString("content", "");
                objectInfo infoObject = (objectInfo) b.getSerializable("Object");
                ((EditText)infoObject.view.findViewById(R.id.custom_editText)).setText(s);
            }else if (msg.what == 1){

                View v = getView();
                Log.v("process_id", "" + process_id);
                Log.v("record_fake_id", "" + record_fake_id);
                // scrollOnSelect false means the next spinner selection came from scrolling and must
                // not scroll the view back.
                scrollOnSelect = true;
                currentParent = 0;
                contentLayout = v.findViewById(R.id.Spec_layout_content);
                progressBar = v.findViewById(R.id.Spec_progress);
                scrollView = v.findViewById(R.id.Spec_scrollView);
                back = v.findViewById(R.id.Spec_btn_back);
                spinner = v.findViewById(R.id.Spec_spinner_jump);
                // Keeps the spinner in step with scrolling. With section offsets 0, 500 and 1200,
                // currentParent 0 and a downward scroll to t 700, the loop tests index 2 (700 <
                // 1200), then index 1 (700 ≥ 500) and selects section 1.
                scrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
                    @Override
                    public void onScroll(int t, int dy) {
                        //下滑
                        if (dy > 0) {
                            // Scanning from the last section down finds the deepest header at or
                            // above the scroll position; only sections after the current one are
                            // checked.
                            for (int i = coordinatesList.size() - 1; i > currentParent; i--) {
                                if (t >= coordinatesList.get(i).y) {
                                    scrollOnSelect = false;
                                    spinner.setSelection(i);
                                    currentParent = i;
                                    break;
                                }
                            }
                        } else {
                            // Scanning upward stops at the first earlier section whose offset is
                            // at or below the scroll position; only sections before the current
                            // one are checked.
                            for (int i = 0; i < currentParent; i++) {
                                if (t <= coordinatesList.get(i).y) {
                                    scrollOnSelect = false;
                                    spinner.setSelection(i);
                                    currentParent = i;
                                    break;
                                }
                            }
                        }
                    }
                });
                // Stays disabled until the first layout pass has measured header offsets and
                // attached the adapter.
                spinner.setEnabled(false);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (scrollOnSelect) {
                            scrollView.smoothScrollTo(0, coordinatesList.get(position).y);
                            currentParent = position;
                        }
                        scrollOnSelect = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Disabled during loading so the dialog cannot be closed while worker threads are
                // still building and replaying state.
                back.setEnabled(false);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                v.findViewById(R.id.Spec_btn_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the current picks: reset and clean are both called with the same
                        // record, around the inserts for that record.
                        MachineSpecSelectedDao machineSpecSelectedDao = MachineSpecSelectedDao.getInstance(getContext());
                        machineSpecSelectedDao.reset(record_fake_id);
                        for (itemGroup group : itemGroups) {
                            objectInfo info = group.getLastClickItem();
                            if (info != null) {
                                // Only a group's current pick is written, and only if its row is
                                // not GONE, so picks under hidden branches are dropped.
                                if (info.view.getVisibility() != View.GONE) {
                                    MachineSpecSelected item = new MachineSpecSelected();
                                    item.isAlive=true;
                                    item.record_fake_id = record_fake_id;
                                    item.machine_id = machine_id;
                                    item.selected_id = info.id;
                                    item.type = info.type;
                                    machineSpecSelectedDao.InsertOrUpdate(item);
                                }
                            }
                        }
                        // Every visible CUSTOM row is saved with its current text, even when the
                        // text is empty.
                        for (objectInfo i : infoList) {
                            if (i.type.equals("CUSTOM")) {
                                if (i.view.getVisibility() != View.GONE) {
                                    MachineSpecSelected item = new MachineSpecSelected();
                                    item.isAlive=true;
                                    item.record_fake_id = record_fake_id;
                                    item.machine_id = machine_id;
                                    item.selected_id = i.id;
                                    item.Content = ((EditText)i.view.findViewById(R.id.custom_editText)).getText().toString();
                                    item.type = i.type;
                                    machineSpecSelectedDao.InsertOrUpdate(item);
                                }
                            }
                        }
                        machineSpecSelectedDao.clean(record_fake_id);
                        if (listener != null)listener.OnSpecSave();
                        dismiss();
                    }
                });
                // Must exist before loading starts, because message 0 appends section headers to
                // it.
                coordinatesList = new ArrayList<>();
                new Thread(loadSpecification).start();

                // Re-measures after every layout change, since rows appearing or fading to GONE
                // shift each header's offset.
                contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        spinner.setEnabled(false);
                        for (ParentCoordinates pc : coordinatesList){
                            // getY is relative to contentLayout, so it doubles as the scroll
                            // offset that brings that header to the top.
                            pc.y = (int) pc.textView.getY();
                        }
                        if (spinnerAdapter == null) {
                            spinnerAdapter = new mSpinnerAdapter(getContext());
                            spinner.setAdapter(spinnerAdapter);
                        }
                        else spinnerAdapter.notifyDataSetChanged();
                        spinner.setEnabled(true);
                        // Content taller than the viewport leaves this much to scroll, e.g. 3000
                        // minus 1200 gives 1800.
                        MeasureHeight = contentLayout.getHeight() - scrollView.getHeight();
                        Log.v("MeasureHeight", "" + MeasureHeight);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null; the ids default to -1 and clickable defaults to
        // read-only.
        setStyle(STYLE_NO_TITLE, 0);
        Bundle bundle = getArguments();
        process_id = bundle.getInt("process_id",-1);
        machine_id = bundle.getInt("machine_id", -1);
        record_fake_id = bundle.getInt("record_fake_id", -1);
        clickable = bundle.getBoolean("clickable", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_machine_specification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler is copied into a final local so the anonymous Runnable can use it.
        final Handler handler = this.handler;

        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
                try {
                    // Keys combine the process id with a suffix, e.g. process 7 reads
                    // 7specContent; a missing key passes null to SpecAnalysis.
                    SpecAnalysis.analysisContent(getContext(), process_id, preferences.getString(process_id + "specContent", null));
                    SpecAnalysis.analysisCondition(getContext(), process_id, preferences.getString(process_id + "specCondition", null));
                    SpecAnalysis.analysisMachines(getContext(), process_id, preferences.getString(process_id + "specMachines", null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // Sent in finally so the screen is still set up and loaded from whatever is
                    // stored even when parsing throws.
                    handler.obtainMessage(1).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Registers a built row in infoList; callers must then give it a conditionHideMap entry.
     */
    private objectInfo putObject(View view, int id, objectInfo parent, String Type){
        objectInfo info = new objectInfo();
        info.view = view;
        info.id = id;
        info.parent = parent;
        info.type = Type;
        infoList.add(info);
        return info;
    }

    /**
     * Seeds the hide counter at 1 or 0 based on the parent's state at build time; the fade and
     * GONE are applied at once, with no animation.
     */
    private void initVisible(objectInfo info, objectInfo parent){
        if (parent.view.getVisibility() == View.GONE || parent.type.equals("ITEM")){
            info.view.setAlpha(0);
            info.view.setVisibility(View.GONE);
            conditionHideMap.put(info, 1);
        }else {
            conditionHideMap.put(info, 0);
        }
    }

    /**
     * One section header: its label for the spinner, its view to measure, and its measured scroll
     * offset.
     */
    private class ParentCoordinates {
        public int y;
        public CharSequence title;
        public TextView textView;
    }

    /**
     * Spinner data read live from coordinatesList; BaseAdapter's default dropdown view reuses
     * getView, so both use the large padded style.
     */
    class mSpinnerAdapter extends BaseAdapter {
        private Context context;
        private  LayoutInflater inflater;

        mSpinnerAdapter(Context context){
            this.context = context;
            this.inflater = LayoutInflater.from(context);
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

        private class ViewHolder{
            TextView textView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(null==convertView){
                // Reuses convertView through the ViewHolder, so the style and padding are set only
                // when a new row view is inflated.
                convertView=inflater.inflate(android.R.layout.simple_spinner_item, null);
                viewHolder=new ViewHolder();
                viewHolder.textView=convertView.findViewById(android.R.id.text1);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) viewHolder.textView.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Large);
                else viewHolder.textView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                AbsListView.LayoutParams lp_text = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
                viewHolder.textView.setLayoutParams(lp_text);
                int padding = context.getResources().getDimensionPixelSize(R.dimen.half_grid_unit);
                viewHolder.textView.setPadding(padding, padding, padding, padding);
                convertView.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder) convertView.getTag();
            }
            viewHolder.textView.setText(coordinatesList.get(position).title);
            return convertView;
        }
    }

    /**
     * Runs on a worker thread and only reads the database and posts messages; all view creation
     * happens on the handler.
     */
    private Runnable loadSpecification = new Runnable() {
        @Override
        public void run() {
            processSpecContentDao = ProcessSpecContentDao.getInstance(getContext());
            MachineSpecHideItemsDao machineSpecHideItemsDao = MachineSpecHideItemsDao.getInstance(getContext());
            MachineSpecHideItems machineSpecHideItems = machineSpecHideItemsDao.getById(machine_id);
            // Left null when the machine has no hide record or no hide ids; the DAO query receives
            // that null as is.
            Set<Integer> hide_id_set = null;
            if (machineSpecHideItems != null)
                if (machineSpecHideItems.hide_spec_id != null)
                    hide_id_set = new HashSet<>(Arrays.asList(machineSpecHideItems.hide_spec_id));
            List<ProcessSpecContent> listPatent = processSpecContentDao.getParentByProcessID(process_id, hide_id_set);
            for (ProcessSpecContent parents : listPatent){
                Bundle bundle = new Bundle();
                bundle.putInt("id", parents.id);
                bundle.putString("Type", parents.type);
                if (isZh) bundle.putString("Content", parents.name);
                else bundle.putString("Content", parents.english_name);
                Message message = handler.obtainMessage(0);
                message.setData(bundle);
                message.sendToTarget();
                // Each parent's message is posted before recursing, giving the depth-first,
                // parent-before-child order the handler's parent lookup needs.
                peerSpec(parents, machineSpecHideItems);
            }
            Message message = handler.obtainMessage(0);
            Bundle b = new Bundle();
            b.putString("Type", "LoadEnd");
            message.setData(b);
            handler.sendMessage(message);
        }
    };

    /**
     * Runs on a worker thread started by LoadEnd and changes only model state; view updates wait
     * for ActionEnd.
     */
    private Runnable afterAction = new Runnable() {
        @Override
        public void run() {
            for (objectInfo infoObject : infoList) {
                if (infoObject.type.equals("ITEM") || infoObject.type.equals("ITEM_SELECTED")) {
                    for (itemGroup g : itemGroups) {
                        // Groups are keyed by the parent's id, so every sibling item under the
                        // same node shares one group and at most one pick.
                        if (g.getParent_id() == infoObject.parent.id) {
                            infoObject.group = g;
                            break;
                        }
                    }
                }
            }
            // Picks are replayed before ActionEnd is posted, so setView sees the final counters.
            setOperatedState();
            Message message = handler.obtainMessage(0);
            Bundle b = new Bundle();
            b.putString("Type", "ActionEnd");
            message.setData(b);
            handler.sendMessage(message);
        }
    };

    /**
     * Single pick per spec node, keyed by that node's id; lastClickItem is null when nothing is
     * picked.
     */
    private class itemGroup {
        private int parent_id;
        private objectInfo lastClickItem = null;

        itemGroup(int parent_id) {
            this.parent_id = parent_id;
        }

        int getParent_id() {
            return parent_id;
        }

        void setLastClickItem(objectInfo l) {
            lastClickItem = l;
        }

        objectInfo getLastClickItem() {
            return lastClickItem;
        }
    }

    /**
     * Model for one row. parent is null for top-level rows and group is set only for items; it has
     * no equals or hashCode, so map keys compare by identity.
     */
    private class objectInfo implements Serializable {
        public View view;
        public int id;
        public objectInfo parent;
        public String type;
        public itemGroup group = null;
    }

    /**
     * Checkbox taps: in read-only mode the toggle the platform already made is undone; otherwise
     * the pick logic runs and visibility is reapplied.
     */
    private View.OnClickListener onItemsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickable) {
                ((CheckBox)v).setChecked(!((CheckBox)v).isChecked());
                return;
            }
            itemClickLogicOperate((objectInfo) v.getTag());
            setView();
        }
    };

    private void setOperatedState(){
        // Default picks go first, so each saved pick is then replayed through the same toggle
        // logic, relative to the state the defaults left.
        for (objectInfo i : defaultClickList)itemClickLogicOperate(i);
        List<MachineSpecSelected> selectList = MachineSpecSelectedDao.getInstance(getContext()).getByRecordAndMachineID(machine_id, record_fake_id);
        // clickable is forced on for the replay and restored once it ends.
        boolean wasClickable = clickable;
        clickable = true;
        for (MachineSpecSelected selected : selectList) {
            for (objectInfo infoObject : infoList) {
                if (infoObject.id == selected.selected_id) {
                    if (infoObject.type.equals("CUSTOM")) {
                        // Custom text is handed to the handler because EditText must not be
                        // touched from this worker thread.
                        Message message = new Message();
                        message.what = 2;
                        Bundle b1 = new Bundle();
                        b1.putString("content", selected.Content);
                        b1.putSerializable("Object", infoObject);
                        message.setData(b1);
                        handler.sendMessage(message);
                    } else {
                        // No break, so every row with the saved id is toggled.
                        itemClickLogicOperate(infoObject);
                    }
                }
            }
        }
        clickable = wasClickable;
    }

    /**
     * Depth-first walk under one node: makes that node's group, posts each child with its parent
     * id and depth, then recurses, rebuilding the hide set on each call.
     */
    private void peerSpec(ProcessSpecContent parent, MachineSpecHideItems machineSpecHideItems){
        Set<Integer> hide_set_id = null;
        if (machineSpecHideItems != null)
            if (machineSpecHideItems.hide_spec_id != null)
                hide_set_id = new HashSet<>(Arrays.asList(machineSpecHideItems.hide_spec_id));
        List<ProcessSpecContent> list = processSpecContentDao.getByProcessIDandParentID(process_id, parent.id, hide_set_id);
        itemGroup group = new itemGroup(parent.id);
        itemGroups.add(group);
        for (ProcessSpecContent dt : list){
            Bundle bundle = new Bundle();
            bundle.putInt("id", dt.id);
            bundle.putInt("parent_id", parent.id);
            bundle.putInt("depth", dt.depth);
            bundle.putString("Type", dt.type);
            if (isZh) bundle.putString("Content", dt.name);
            else bundle.putString("Content", dt.english_name);
            Message message = handler.obtainMessage(0);
            message.setData(bundle);
            message.sendToTarget();
            peerSpec(dt, machineSpecHideItems);
        }
    }

    /**
     * Toggles a pick within its group. Example: group G has A picked and B is tapped: A's subtree
     * gets +1, B's gets -1, then doCondition releases A's links and hides B's. Tapping B again
     * adds +1 to its subtree and clears the pick.
     */
    private void itemClickLogicOperate(objectInfo infoObject) {
        if (infoObject.group.getLastClickItem() == infoObject) {
            doClickEventItems(infoObject.id, false);
        } else {
            if (infoObject.group.getLastClickItem() != null) {
                doClickEventItems(infoObject.group.getLastClickItem().id, false);
                doClickEventItems(infoObject.id, true);
            } else {
                doClickEventItems(infoObject.id, true);
            }
        }
        // Created lazily here because doCondition's traceCondition queries it.
        if(processSpecConditionDao == null){
            processSpecConditionDao = ProcessSpecConditionDao.getInstance(getContext());
        }
        doCondition(infoObject);
    }

    /**
     * Applies the counters to the screen and forces each group's checkboxes to show exactly its
     * current pick.
     */
    private void setView(){
        Set<objectInfo> set = conditionHideMap.keySet();
        for (objectInfo infoObject : infoList) {
            if (set.contains(infoObject)) {
                //set can visible
                if (conditionHideMap.get(infoObject) <= 0) {
                    infoObject.view.setVisibility(View.VISIBLE);
                    doAlphaAnim(infoObject.view, 0, 1);
                } else {
                    // Hidden ITEM rows are unchecked before fading; doAlphaAnim sets GONE when the
                    // fade ends.
                    if (infoObject.type.equals("ITEM")) ((CheckBox) infoObject.view).setChecked(false);
                    doAlphaAnim(infoObject.view, 1, 0);
                }
            }
            // Radio-style sync: only the group's current pick stays checked, and it is rechecked
            // if its view was unchecked.
            if (infoObject.group != null) {
                if (infoObject.group.getLastClickItem() == null || !infoObject.group.getLastClickItem().equals(infoObject)) {
                    if (((CheckBox) infoObject.view).isChecked()) ((CheckBox) infoObject.view).setChecked(false);
                }
                if (infoObject.group.getLastClickItem() != null && !((CheckBox)infoObject.group.getLastClickItem().view).isChecked())
                    ((CheckBox)infoObject.group.getLastClickItem().view).setChecked(true);
            }
        }

    }

    /**
     * 300 ms alpha fade from a to b; only a fade-out gets the listener that makes the view GONE at
     * the end.
     */
    private synchronized void doAlphaAnim(final View v, final int a, int b){
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", a, b);
        if (a > b) objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.setDuration(300);
        objectAnimator.start();
    }

    /**
     * Moves the hide counter of every row under node i: isMinus true releases (-1), false hides
     * (+1). Because it recurses, counts reach the whole subtree, so a grandchild stays hidden
     * while any ancestor hide remains.
     */
    private void doClickEventItems(int i, boolean isMinus){
        for (objectInfo infoObject : infoList) {
            if (infoObject.parent == null) {
                continue;
            }
            if (infoObject.parent.id == i) {
                if (isMinus){
                    // Every built row has a key, so the counter read here is never null.
                    int times = conditionHideMap.get(infoObject);
                    conditionHideMap.put(infoObject, times - 1);
                }else {
                    int times = conditionHideMap.get(infoObject);
                    conditionHideMap.put(infoObject, times + 1);
                    // When a checked item is being hidden, doCondition runs for it; if it is its
                    // group's pick, its condition hides are released and the pick is cleared.
                    if(infoObject.type.equals("ITEM")){
                        if(((CheckBox)infoObject.view).isChecked()){
                            doCondition(infoObject);
                        }
                    }
                }
                // While the fragment reports itself visible, the cascade stops at ITEM children,
                // whose subtrees follow their own pick; otherwise it passes through them too.
                if (isVisible()){
                    if (!infoObject.type.equals("ITEM")) {
                        doClickEventItems(infoObject.id, isMinus);
                    }
                }else {
                    doClickEventItems(infoObject.id, isMinus);
                }
            }
        }
    }

    /**
     * Collects the ids linked to i by any condition in either direction, as trigger or as target,
     * and moves each matching row's counter by one.
     */
    private void traceCondition(int i, boolean isMinus){
        List<ProcessSpecCondition> target_s = processSpecConditionDao.getTargetByProcessAndTriggerID(process_id, i);
        List<ProcessSpecCondition> trigger_s = processSpecConditionDao.getTriggerByProcessAndTargetID(process_id, i);
        // The set merges ids that appear in both queries, so a linked row moves once per call, not
        // twice.
        Set<Integer> targetID = new HashSet<>();
        for(ProcessSpecCondition target : target_s){
            targetID.add(target.target_id);
        }
        for(ProcessSpecCondition trigger : trigger_s){
            targetID.add(trigger.trigger_id);
        }
        for(int tid : targetID){
            for(objectInfo infoObject : infoList){
                if(tid == infoObject.id){
                    if (isMinus){
                        int times = conditionHideMap.get(infoObject);
                        conditionHideMap.put(infoObject, times - 1);
                    }else {
                        int times = conditionHideMap.get(infoObject);
                        conditionHideMap.put(infoObject, times + 1);
                    }
                    // Only the first row with that id is adjusted; ids with no built row are
                    // skipped.
                    break;
                }
            }
        }
    }

    /**
     * Needs a non-null group, so only items reach it. Picking hides linked rows and releases the
     * previous pick's links; picking the current pick again releases its links and clears the
     * group.
     */
    private void doCondition(objectInfo infoObject){
        itemGroup g = infoObject.group;
        if (g.getLastClickItem() == infoObject){
            traceCondition(infoObject.id, true);
            g.setLastClickItem(null);
        }else {
            if (g.getLastClickItem() != null){
                traceCondition(g.getLastClickItem().id, true);
            }
            traceCondition(infoObject.id, false);
            g.setLastClickItem(infoObject);
        }
    }
}
