/*
 * Builds a checkable spec or attachment list for one machine of a series and keeps a PDF viewer
 * and the hosting activity in step with it. Two spinners pick a machine x and y value, and each
 * change is reported to the activity as a "ChangeXY" bundle. setCurrentMachine then hands in the
 * group items, and setData rebuilds the list from them, with one bold header per group and one
 * checkbox per option. Checking or unchecking an option reports "ItemClick" or "ItemUnClick" and
 * switches the shown PDF. ItemSelected and ItemUnSelected use hide counters in conditionHideMap to
 * show or hide other rows, following condition rows and parent links from the database.
 * saveSelected writes each group's current choice, and the ITEM rows above it, to
 * PresentSelectDao.
 */
package com.daldenix.vtecsalemaster.Fragment.Present;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daldenix.vtecsalemaster.Activity.MediaActivity;
import com.daldenix.vtecsalemaster.Activity.PresentActivity;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;
import com.daldenix.vtecsalemaster.Widget.NiceSpinner.NiceSpinner;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PresentSelectDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecConditionDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecContentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.PresentSelectTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecCondition;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecContent;
import com.daldenix.vtecsalemaster.Widget.PresentItem.CheckBoxGroup;
import com.daldenix.vtecsalemaster.Widget.PresentItem.ChildItem;
import com.daldenix.vtecsalemaster.Widget.PresentItem.GroupItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One fragment class serves both pages; the "which" argument picks the layout, and both layouts
 * are driven by the same spinner, list and condition code.
 */
public class ShowSpecPage extends PresentBaseFragment {
    /**
     * Indexed by layoutIDX, so entry 0 is the spec page and entry 1 is the attachment page.
     */
    private final int[] layoutIDs = {
            R.layout.fragment_present_specpage,
            R.layout.fragment_present_attachmentpage,
    };
    private int layoutIDX, series_id, process_id;
    private NiceSpinner xSpinner, ySpinner;
    private LinearLayout listContainer;
    /**
     * machine_x holds the x values of the series and machine_y holds the y values for the selected
     * x; spinner positions index straight into these lists.
     */
    private ArrayList<Integer> machine_x, machine_y,
            delaySelectItems,//當還沒有值時，會先存在這裡
            delayUnSelectItems;//當還沒有值時，會先存在這裡
    /**
     * needToChange stays false while setData builds rows and checks defaults, so those checks do
     * not move the shown PDF. isZh picks which language's PDF is attached to a group.
     */
    private boolean needToChange, isZh;
    /**
     * Every ChildItem placed by the last setData, across all groups, so an option can be found by
     * id when it is not a group.
     */
    private List<ChildItem> currentChildren;
    private List<GroupItem> currentItems;
    /**
     * currentDisplayGroupItem is the id of the group whose PDF is on screen; checking another
     * option in that same group does not reload it.
     */
    private int currentX, currentY, currentMachineID, currentDisplayGroupItem;
    private MachineDao machineDao;
    private ProcessSpecConditionDao processSpecConditionDao;
    /**
     * Hide counter per group or option id, where a missing key reads as 0. A row is GONE while its
     * count is at least 1 and becomes VISIBLE when a release finds a count of 1 or less and
     * deletes the entry. For example, a row hidden by a parent link and one trigger has count 2,
     * and it needs two releases before it shows again.
     */
    private SparseIntArray conditionHideMap;
    /**
     * The group header currently drawn in orange; it is reset to black before another header is
     * highlighted.
     */
    private TextView currentHighlightView;
    /**
     * This page's own path; set each time a group's PDF is shown.
     */
    public String pdf_path = "";
    /**
     * The videos of the group whose PDF is in pdf_path, passed again when the page comes back into
     * view.
     */
    private ArrayList<MyFileItem> pdf_videos;

    /**
     * Puts no "items" key in the arguments, so onCreate leaves currentItems null and early
     * ItemSelected or ItemUnSelected calls are queued until items arrive.
     */
    public static ShowSpecPage newInstance(int which, int process_id, int series_id, boolean isZh) {
        ShowSpecPage fragment = new ShowSpecPage();
        Bundle args = new Bundle();
        args.putInt("which", which);
        args.putInt("series_id", series_id);
        args.putInt("process_id", process_id);
        args.putBoolean("isZh", isZh);
        fragment.setArguments(args);
        return fragment;
    }

    public ShowSpecPage() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            Log.e("ShowSpecPage-hidden", "ShowSpecPage-hidden");
        } else {
            Log.e("ShowSpecPage-show", "ShowSpecPage-show");
            // pdf_path holds the last PDF this page showed. Coming back into view reloads it, with
            // the videos this page keeps for it.
            if (pdf_path != null)
                pdfContent.setPDF(pdf_path, pdf_videos);
            // The static path on MediaActivity is cleared each time this page is shown, after this
            // page's own PDF has been reloaded.
            MediaActivity.pdf_path = "";
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Releases each group, empties both item lists and drops the activity callback. With
     * currentItems null again, later ItemSelected and ItemUnSelected calls go back to the queues.
     */
    public void release() {
        if (currentItems != null) {
            for (GroupItem item : currentItems) {
                item.release();
            }
            currentItems.removeAll(currentItems);
            currentItems = null;
        }

        if (currentChildren != null) {
            currentChildren.removeAll(currentChildren);
            currentChildren = null;
        }
        fragmentCallBack = null;
    }

    private FragmentCallBack fragmentCallBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PresentActivity, since the cast throws ClassCastException for any
        // other context.
        fragmentCallBack = (PresentActivity) context;
        Log.e("onAttach", "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("onCreate", "onCreate");
        machineDao = MachineDao.getInstance(getContext());
        Bundle args = getArguments();
        // A "which" value other than the two page constants leaves layoutIDX at its default of 0,
        // the spec layout.
        switch (args.getInt("which")) {
            case PresentActivity.FRAGMENT_SPEC:
                layoutIDX = 0;
                break;
            case PresentActivity.FRAGMENT_ATTACHMENT:
                layoutIDX = 1;
                break;
        }
        series_id = args.getInt("series_id");
        process_id = args.getInt("process_id");
        Log.e("series_id", series_id + "");
        // Bundle.getSerializable returns null for a missing key, so currentItems stays null unless
        // the caller added an "items" entry.
        currentItems = (ArrayList<GroupItem>) args.getSerializable("items");
        isZh = args.getBoolean("isZh", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutIDX was set in onCreate, which runs before this.
        return inflater.inflate(layoutIDs[layoutIDX], container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("onViewCreated", "onViewCreated");
        processSpecConditionDao = ProcessSpecConditionDao.getInstance(getContext());

        // Resetting currentMachineID to -1 makes the next setCurrentMachine rebuild the list for
        // any real id, even one shown before the view was recreated.
        needToChange = false;
        currentMachineID = -1;
        switch (layoutIDX) {
            case 0:
                Log.e("產品規格", "產品規格");
                initContentView(R.id.Present_spec_layout_content);
                initMachineSpinner(view, R.id.Present_spec_spinner_x, R.id.Present_spec_spinner_y);
                initMenuList(view, R.id.Present_spec_list_container);
                Bundle bundle = new Bundle();
                bundle.putString("Task", "ChangeXY");
                // Reports the first x and its first y, the pair both spinners start on, so the
                // series must have at least one x and that x at least one y.
                bundle.putInt("SelectX", machine_x.get(0));
                bundle.putInt("SelectY", machine_y.get(0));
                fragmentCallBack.callbackFromFrag(bundle);
                break;
            case 1:
                initContentView(R.id.Present_attachment_layout_content);
                initMachineSpinner(view, R.id.Present_attachment_spinner_x, R.id.Present_attachment_spinner_y);
                initMenuList(view, R.id.Present_attachment_list_container);
                Bundle bundle2 = new Bundle();
                bundle2.putString("Task", "ChangeXY");
                bundle2.putInt("SelectX", machine_x.get(0));
                bundle2.putInt("SelectY", machine_y.get(0));
                fragmentCallBack.callbackFromFrag(bundle2);
                break;
        }

        // Replays any picks that arrived before the view existed; nothing is replayed while
        // currentItems is still null.
        replayDelayedItems();
    }

    /**
     * Queued calls are replayed once the layout and the items exist: selections before
     * unselections, each in arrival order. Both queues are then dropped. onViewCreated and setData
     * call it.
     */
    private void replayDelayedItems() {
        if (delaySelectItems != null && currentItems != null) {
            for (Integer integer : delaySelectItems) {
                ItemSelected(integer);
            }
            delaySelectItems.removeAll(delaySelectItems);
            delaySelectItems = null;
        }
        if (delayUnSelectItems != null && currentItems != null) {
            for (Integer integer : delayUnSelectItems) {
                ItemUnSelected(integer);
            }
            delayUnSelectItems.removeAll(delayUnSelectItems);
            delayUnSelectItems = null;
        }
    }

    /**
     * Loads the x values, selects index 0 and then loads the y list for that first x. Both
     * listeners read the fields machine_x, machine_y and currentX or currentY rather than local
     * copies, so later reloads in setXY are seen by them.
     */
    private void initMachineSpinner(View view, int spinner_x, int spinner_y) {
        machine_x = machineDao.getMachineXs(series_id);
        xSpinner = view.findViewById(spinner_x);
        xSpinner.attachDataSource(machine_x);
        xSpinner.setSelectedIndex(0);
        currentX = machine_x.get(0);
        Log.e("machine_x.get(0)", "" + String.valueOf(machine_x.get(0)));
        xSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the x already shown does nothing; setXY keeps currentX in step.
                if (currentX == machine_x.get(position)) {
                    return;
                }
                // A new x reloads the y list and resets y to its first entry. currentX is not set
                // here, so the next pick is compared against the value setXY last stored.
                machine_y = machineDao.getMachineYsByX(series_id, machine_x.get(position));
                ySpinner.attachDataSource(machine_y);
                ySpinner.setSelectedIndex(0);
                currentY = machine_y.get(0);
                Bundle bundle = new Bundle();
                bundle.putString("Task", "ChangeXY");
                bundle.putInt("SelectX", machine_x.get(position));
                bundle.putInt("SelectY", machine_y.get(0));
                fragmentCallBack.callbackFromFrag(bundle);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        machine_y = machineDao.getMachineYsByX(series_id, machine_x.get(0));
        ySpinner = view.findViewById(spinner_y);
        ySpinner.attachDataSource(machine_y);
        ySpinner.setSelectedIndex(0);
        currentY = machine_y.get(0);
        ySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the y already shown does nothing; as with x, currentY is updated only
                // through setXY or an x change.
                if (currentY == machine_y.get(position)) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("Task", "ChangeXY");
                // The x half of the pair is read from the x spinner's current index, not from
                // currentX.
                bundle.putInt("SelectX", machine_x.get(xSpinner.getSelectedIndex()));
                bundle.putInt("SelectY", machine_y.get(position));
                fragmentCallBack.callbackFromFrag(bundle);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initMenuList(View view, int container) {
        listContainer = view.findViewById(container);
    }

    /**
     * Rebuilds the whole list for currentItems; it needs onViewCreated to have run first so that
     * listContainer exists. Default options are then checked with needToChange false, and only
     * after that are queued picks replayed and PDF switching turned on.
     */
    private void setData() {
        Log.e("setData", "setData");
        conditionHideMap = new SparseIntArray();
        currentChildren = new ArrayList<>();
        // Another machine's list starts as the first one did: its own defaults, its first PDF.
        defaultClickItemView.clear();
        has_put_pdf = false;
        needToChange = false;

        listContainer.removeAllViews();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, shared by every group header.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        Set<GroupItem> builtGroups = new HashSet<>();
        // listItems returns every group it placed, nested ones included, so groups already drawn
        // under a parent are skipped here. For example, with items [A, B], where B hangs under an
        // option of A, listItems(A) returns {A, B}, and the loop then skips B.
        for (GroupItem item : currentItems) {
            if (builtGroups.contains(item))
                continue;
            Set<GroupItem> made = listItems(item, layoutParams);
            for (GroupItem builtGroup : made) {
                builtGroups.add(builtGroup);
            }
        }
        // ItemSelected runs the hide and show rules for each default, and setChecked then fires
        // onCheckBoxCheck, which records the choice, unchecks its siblings and reports
        // "ItemClick".
        for (ChildItem item : defaultClickItemView) {
            ItemSelected(item.id);
            ((CheckBox) item.view).setChecked(true);
        }
        // Picks queued while the items were unset are replayed now that their views exist.
        replayDelayedItems();
        // From here on, checking an option in another group can switch the shown PDF.
        needToChange = true;
    }

    /**
     * Options flagged defaultClick, collected by listItems and checked at the end of setData;
     * cleared at the start of every setData.
     */
    List<ChildItem> defaultClickItemView = new ArrayList<>();
    /**
     * Set once the first group with a PDF has been shown during a build, so later groups in the
     * same build do not replace it.
     */
    boolean has_put_pdf = false;

    /**
     * Adds one group to listContainer in display order: its header, then each option checkbox,
     * each followed at once by the groups that hang under that option, and last the groups that
     * hang under the group itself. It returns this group plus every group placed by the nested
     * calls, which setData and the recursion use to avoid drawing a group twice.
     */
    private Set<GroupItem> listItems(GroupItem groupItem, LinearLayout.LayoutParams layoutParams) {
        Log.e("listItems", "listItems");
        boolean isConditionTarget = false;
        // A group whose parent content row is of type ITEM hangs under an option. It and its
        // options start hidden with count 1, until ItemSelected on that option releases them.
        if (groupItem.GroupParent_id != -1) {//檢查此項目，是否為條件項的目標
            ProcessSpecContent content = ProcessSpecContentDao.getInstance(getContext()).
                    getById(groupItem.GroupParent_id);
            if (content != null && content.type.equals("ITEM")) {
                isConditionTarget = true;//是被target的
            }
        }

        int length = getResources().getDimensionPixelOffset(R.dimen.half_half_grid_unit);
        Set<GroupItem> list = new HashSet<>();
        // Attachments are resolved only while both videos and pdfPath are null, so a group reused
        // in a later build keeps its earlier result without new lookups. Each attachment id is
        // expected to resolve to a row, since the result is used without a null check.
        if (groupItem.videos == null && groupItem.pdfPath == null && groupItem.attachment_ids != null) {
            groupItem.videos = new ArrayList<>();
            for (int attachment_id : groupItem.attachment_ids) {
                AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
                FileDao fileDao = FileDao.getInstance(getContext());
                Attachment attachment = attachmentDao.getById(attachment_id);
                // A PDF is kept only in the page language, "zh-tw" when isZh and "en" otherwise,
                // and a later match overwrites an earlier one. Videos are kept in any language.
                if (attachment.type.equals("pdf") && (isZh && attachment.lang.equals("zh-tw") || !isZh && attachment.lang.equals("en"))) {
                    groupItem.pdfPath = fileDao.getById(attachment.file_id).filepath;
                } else if (attachment.type.equals("video")) {
                    MyFileItem videoItem = new MyFileItem(getContext());
                    videoItem.setAttachment(attachment);
                    groupItem.videos.add(videoItem);
                }
            }
        }

        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(-1, -2);
        // Indent grows with depth. For example, depth 0 pads by one length unit and depth 2 pads
        // by three.
        int d = (groupItem.depth + 1) * length;
        TextView view = new TextView(getContext());
        view.setLayoutParams(layoutParams);
        view.setMaxLines(1);
        view.setText(groupItem.title);
        view.setTag(groupItem);
        view.setPadding(d, length, d, length);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(length);
        if (groupItem.depth == 0) {
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_grey_500));
        }
        // setTextAppearance(int) exists only from API 23; older devices use the Context overload.
        if (Build.VERSION.SDK_INT < 23)
            view.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        else
            view.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);

        // Bold is applied after the text appearance, because the appearance style sets its own
        // typeface.
        view.setTypeface(null, Typeface.BOLD);
        view.setOnClickListener(onGroupClick);
        listContainer.addView(view);
        groupItem.view = view;
        // Starting count 1 matches the single release that ItemSelected on the parent option
        // gives.
        if (isConditionTarget) {
            conditionHideMap.put(groupItem.id, 1);
            groupItem.view.setVisibility(View.GONE);
        }
        if (groupItem.items != null && groupItem.items.size() > 0) {
            List<ChildItem> children = groupItem.items;
            // One CheckBoxGroup per group, set as the tag of each of its checkboxes, lets
            // onCheckBoxCheck find its siblings and the owning GroupItem.
            CheckBoxGroup group = new CheckBoxGroup();
            for (ChildItem childItem : children) {
                // checkBoxParams is one object shared by every checkbox built for this group, so
                // all of them get the same margin.
                checkBoxParams.leftMargin = d;
                currentChildren.add(childItem);
                CheckBox checkBox = new CheckBox(getContext());
                checkBox.setText(childItem.title);
                // The option id doubles as the view id, and onCheckBoxCheck reads it back with
                // getId as the item id.
                checkBox.setId(childItem.id);
                checkBox.setTag(group);
                checkBox.setOnCheckedChangeListener(onCheckBoxCheck);
                checkBox.setLayoutParams(checkBoxParams);
                childItem.view = checkBox;
                group.addCheckBox(checkBox);
                listContainer.addView(checkBox);

                if (isConditionTarget) {
                    conditionHideMap.put(childItem.id, 1);
                    childItem.view.setVisibility(View.GONE);
                }
                if (childItem.defaultClick) {
                    defaultClickItemView.add(childItem);
                }
                // Groups hanging under this option are built right after its checkbox, so they
                // appear directly below it.
                for (GroupItem subGroup : currentItems) {
                    if (subGroup.GroupParent_id == childItem.id) {
                        Set<GroupItem> made = listItems(subGroup, layoutParams);
                        for (GroupItem item : made) {
                            list.add(item);
                        }
                    }
                }
            }
            groupItem.checkBoxGroup = group;
            group.setGroupItem(groupItem);
        }

//*************設定pdfContent*************************************************************

        if (!has_put_pdf && groupItem.pdfPath != null && !groupItem.pdfPath.equals("")) {
            hideVideo();
            if (currentHighlightView != null) {
                currentHighlightView.setTextColor(Color.BLACK);
            }
            ((TextView) groupItem.view).setTextColor(ContextCompat.getColor(getContext(), R.color.orange_middle));
            currentHighlightView = (TextView) groupItem.view;
            pdf_path = groupItem.pdfPath;
            pdf_videos = groupItem.videos;
            pdfContent.setPDF(groupItem.pdfPath, groupItem.videos);
            currentDisplayGroupItem = groupItem.id;
            has_put_pdf = true;
        }

        // Adding this group before the next loop lets the contains check skip anything already
        // placed, including itself.
        list.add(groupItem);
        for (GroupItem subGroup : currentItems) {
            if (list.contains(subGroup)) continue;
            if (subGroup.GroupParent_id == groupItem.id) {
                Set<GroupItem> made = listItems(subGroup, layoutParams);
                for (GroupItem item : made) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Moves both spinners to the given values and makes them the current pair. indexOf returns -1
     * for a value missing from the list. The y list is reloaded only when the new x differs from
     * currentX.
     */
    public void setXY(int machine_x_to, int machine_y_to) {
        if (xSpinner != null) {
            if (machine_x_to != currentX) {
                machine_y = machineDao.getMachineYsByX(series_id, machine_x_to);
                ySpinner.attachDataSource(machine_y);
            }
            // indexOf uses the list that is current after the possible y reload just above.
            xSpinner.setSelectedIndex(machine_x.indexOf(machine_x_to));
            ySpinner.setSelectedIndex(machine_y.indexOf(machine_y_to));
            currentX = machine_x_to;
            currentY = machine_y_to;
        }
    }

    /**
     * Shows the clicked group's PDF and highlights its header; groups with no PDF path ignore the
     * click, so the current PDF stays.
     */
    private View.OnClickListener onGroupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("onGroupClick", "onGroupClick");
            GroupItem groupItem = (GroupItem) v.getTag();
            if (groupItem.pdfPath != null && !groupItem.pdfPath.equals("")) {
                hideVideo();
                if (currentHighlightView != null) {
                    currentHighlightView.setTextColor(Color.BLACK);
                }
                ((TextView) groupItem.view).setTextColor(ContextCompat.getColor(getContext(), R.color.orange_middle));
                currentHighlightView = (TextView) groupItem.view;
                pdf_path = groupItem.pdfPath;
                pdf_videos = groupItem.videos;
                pdfContent.setPDF(groupItem.pdfPath, groupItem.videos);
                currentDisplayGroupItem = groupItem.id;
            }
        }
    };

    /**
     * Passing the machine already shown does nothing, even with a different item list. Any other
     * id replaces the items and rebuilds the list through setData.
     */
    public void setCurrentMachine(int id, ArrayList<GroupItem> items) {
        Log.e("setCurrentMachine", "setCurrentMachine");
        if (currentMachineID == id) {
            Log.e("438", "438");
            return;
        }
        this.currentItems = items;
        this.currentMachineID = id;
        setData();
    }

    /**
     * Same steps as setCurrentMachine: the same id check, then the same rebuild.
     */
    public void setCurrentMachine2(int id, ArrayList<GroupItem> items) {
        Log.e("setCurrentMachine", "setCurrentMachine");
        if (currentMachineID == id) {
            Log.e("438", "438");
            return;
        }
        this.currentItems = items;
        this.currentMachineID = id;
        setData();
    }

    /**
     * Makes each group act like a radio group and reports every change to the activity. Unchecking
     * an option only clears the group's choice when that option was the recorded one.
     */
    private CompoundButton.OnCheckedChangeListener onCheckBoxCheck = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.e("onCheckBoxCheck", "onCheckBoxCheck");
            CheckBoxGroup checkBoxGroup = (CheckBoxGroup) buttonView.getTag();
            GroupItem groupItem = checkBoxGroup.getGroupItem();

            int checkBoxID = buttonView.getId();
            if (isChecked) {
                // The choice is recorded before the siblings are unchecked. The resulting
                // unchecked callbacks see a different selectedChild and leave it alone.
                groupItem.selectedChild = checkBoxID;
                if (needToChange) {
                    //進行pdf內容切換
                    if (currentDisplayGroupItem != groupItem.id && groupItem.pdfPath != null && !groupItem.pdfPath.equals("")) {
                        hideVideo();
                        if (currentHighlightView != null) {
                            currentHighlightView.setTextColor(Color.BLACK);
                        }
                        ((TextView) groupItem.view).setTextColor(ContextCompat.getColor(getContext(), R.color.orange_middle));
                        currentHighlightView = (TextView) groupItem.view;
                        pdf_path = groupItem.pdfPath;
                        pdf_videos = groupItem.videos;
                        pdfContent.setPDF(groupItem.pdfPath, groupItem.videos);
                        currentDisplayGroupItem = groupItem.id;
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putString("Task", "ItemClick");
                bundle.putInt("ItemID", checkBoxID);
                fragmentCallBack.callbackFromFrag(bundle);
                List<CheckBox> checkBoxes = checkBoxGroup.getCheckBoxes();
                // Only siblings that were checked fire the listener, each reporting "ItemUnClick"
                // with its own id.
                for (CheckBox checkBox : checkBoxes) {
                    if (checkBox != buttonView) {
                        checkBox.setChecked(false);
                    }
                }
            } else {
                // Only the recorded option clears the choice, so a sibling unchecked by the radio
                // step keeps the new pick intact.
                if (groupItem.selectedChild == checkBoxID) {
                    groupItem.selectedChild = -1;
                }
                Bundle bundle = new Bundle();
                bundle.putString("Task", "ItemUnClick");
                bundle.putInt("ItemID", checkBoxID);
                fragmentCallBack.callbackFromFrag(bundle);
            }
        }
    };

    /**
     * Applies every condition row whose trigger is id to its target. Groups are matched first, and
     * the target group and all of its options are changed together; otherwise a single option is
     * matched. isSelect true releases one hide count and shows the row at count 1 or less, while
     * false adds one count, hides the row and unchecks its options. Only the first match per
     * condition is changed.
     */
    private void traceTargetCondition(int id, boolean isSelect) {
        Log.e("traceTargetCondition", "traceTargetCondition");
        //setTrigger的影響
        List<ProcessSpecCondition> conditionList = processSpecConditionDao.getTargetByProcessAndTriggerID(process_id, id);
        for (ProcessSpecCondition condition : conditionList) {
            boolean isFound = false;
            for (GroupItem item : currentItems) {
                if (condition.target_id == item.id) {
                    if (isSelect) {
                        // A missing key reads as 0 here, so releasing a row that was never hidden
                        // just shows it.
                        int minus = conditionHideMap.get(item.id);
                        if (minus > 1) {
                            conditionHideMap.put(item.id, minus - 1);
                        } else {
                            conditionHideMap.delete(item.id);
                            item.view.setVisibility(View.VISIBLE);
                        }
                        for (ChildItem childItem : item.items) {
                            int temp = conditionHideMap.get(childItem.id);
                            if (temp > 1) {
                                conditionHideMap.put(childItem.id, temp - 1);
                            } else {
                                conditionHideMap.delete(childItem.id);
                                childItem.view.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Adding a count instead of setting it to 1 keeps separate reasons to hide
                        // stacked.
                        int temp = conditionHideMap.get(item.id, 0);
                        conditionHideMap.put(item.id, temp + 1);
                        item.view.setVisibility(View.GONE);
                        for (ChildItem childItem : item.items) {
                            int temp2 = conditionHideMap.get(childItem.id, 0);
                            conditionHideMap.put(childItem.id, temp2 + 1);
                            childItem.view.setVisibility(View.GONE);
                            ((CheckBox) childItem.view).setChecked(false);
                        }
                    }
                    isFound = true;
                    break;
                }
            }
            // Reached only when no group has the target id; the option list is searched instead.
            if (!isFound) {
                for (ChildItem childItem : currentChildren) {
                    if (condition.target_id == childItem.id) {
                        if (isSelect) {
                            int temp = conditionHideMap.get(childItem.id);
                            if (temp > 1) {
                                conditionHideMap.put(childItem.id, temp - 1);
                            } else {
                                conditionHideMap.delete(childItem.id);
                                childItem.view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            int temp2 = conditionHideMap.get(childItem.id, 0);
                            conditionHideMap.put(childItem.id, temp2 + 1);
                            childItem.view.setVisibility(View.GONE);
                            ((CheckBox) childItem.view).setChecked(false);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirror of traceTargetCondition. It reads condition rows whose target is id and changes their
     * trigger rows, with the same group-then-option lookup and the same counting.
     */
    private void traceTriggleCondition(int id, boolean isSelect) {
        Log.e("traceTriggleCondition", "traceTriggleCondition");
        //setTrigger的影響
        List<ProcessSpecCondition> conditionList = processSpecConditionDao.getTriggerByProcessAndTargetID(process_id, id);
        for (ProcessSpecCondition condition : conditionList) {
            boolean isFound = false;
            for (GroupItem item : currentItems) {
                if (condition.trigger_id == item.id) {
                    if (isSelect) {
                        int minus = conditionHideMap.get(item.id);
                        if (minus > 1) {
                            conditionHideMap.put(item.id, minus - 1);
                        } else {
                            conditionHideMap.delete(item.id);
                            item.view.setVisibility(View.VISIBLE);
                        }
                        for (ChildItem childItem : item.items) {
                            int temp = conditionHideMap.get(childItem.id);
                            if (temp > 1) {
                                conditionHideMap.put(childItem.id, temp - 1);
                            } else {
                                conditionHideMap.delete(childItem.id);
                                childItem.view.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        int temp = conditionHideMap.get(item.id, 0);
                        conditionHideMap.put(item.id, temp + 1);
                        item.view.setVisibility(View.GONE);
                        for (ChildItem childItem : item.items) {
                            int temp2 = conditionHideMap.get(childItem.id, 0);
                            conditionHideMap.put(childItem.id, temp2 + 1);
                            childItem.view.setVisibility(View.GONE);
                            ((CheckBox) childItem.view).setChecked(false);
                        }
                    }
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                for (ChildItem childItem : currentChildren) {
                    if (condition.trigger_id == childItem.id) {
                        if (isSelect) {
                            int temp = conditionHideMap.get(childItem.id);
                            if (temp > 1) {
                                conditionHideMap.put(childItem.id, temp - 1);
                            } else {
                                conditionHideMap.delete(childItem.id);
                                childItem.view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            int temp2 = conditionHideMap.get(childItem.id, 0);
                            conditionHideMap.put(childItem.id, temp2 + 1);
                            childItem.view.setVisibility(View.GONE);
                            ((CheckBox) childItem.view).setChecked(false);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Calls that arrive before any items are set are queued and replayed by setData. After
     * the hide and show steps, every ancestor content row of type ITEM has its checkbox checked.
     * So choosing a nested option also selects the option it hangs under.
     */
    public void ItemSelected(int id) {
        // Runs the hide and show steps for option id. Called by setData for defaults, by the queue
        // replay and from outside the class.
        if (currentItems == null) {
            if (delaySelectItems == null) {
                delaySelectItems = new ArrayList<>();
            }
            delaySelectItems.add(id);
            return;
        }
        // Passing false hides both sides of each condition linked to id, so choosing an option
        // hides the options it is paired with in either direction.
        traceTargetCondition(id, false);
        traceTriggleCondition(id, false);

        //setParent的影響
        for (GroupItem item : currentItems) {
            // This inner loop only writes logs; it changes no state.
            for (int i = 0; i < currentItems.size(); i++) {
                if (currentItems.get(i).pdfPath != null) {

                    Log.e("pdfPath", currentItems.get(i).pdfPath);
                    Log.e("Title", currentItems.get(i).title);
                }
            }
            // Groups hanging under the chosen option lose one hide count. A group built hidden
            // with count 1 is shown with all of its options; one also hidden by a condition drops
            // to 1 and stays hidden.
            if (item.GroupParent_id == id) {
                int minus = conditionHideMap.get(item.id);
                if (minus > 1) {
                    conditionHideMap.put(item.id, minus - 1);
                } else {
                    conditionHideMap.delete(item.id);
                    item.view.setVisibility(View.VISIBLE);
                }
                for (ChildItem childItem : item.items) {
                    int temp = conditionHideMap.get(childItem.id);
                    if (temp > 1) {
                        conditionHideMap.put(childItem.id, temp - 1);
                    } else {
                        conditionHideMap.delete(childItem.id);
                        childItem.view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(getContext());
        ProcessSpecContent processSpecContent = processSpecContentDao.getById(id);
        if (processSpecContent != null) {
            int parentIDX = processSpecContent.parent_id;
            // The walk ends at parent_id -1 or at a missing row. Each ancestor checkbox checked
            // here fires onCheckBoxCheck, which reports it and unchecks that ancestor's siblings.
            while (parentIDX != -1) {
                ProcessSpecContent parentProcessContent = processSpecContentDao.getById(parentIDX);
                if (parentProcessContent == null)
                    break;
                if (parentProcessContent.type.equals("ITEM")) {
                    for (ChildItem childItem : currentChildren) {
                        if (childItem.id == parentProcessContent.id) {
                            ((CheckBox) childItem.view).setChecked(true);
                            break;
                        }
                    }
                }
                parentIDX = parentProcessContent.parent_id;
            }
        }
    }

    /**
     * Queues id while no items are set. Otherwise it does the reverse of ItemSelected: it releases
     * the condition hides tied to id and hides the groups hanging under id.
     */
    public void ItemUnSelected(int id) {
        if (currentItems == null) {
            if (delayUnSelectItems == null) {
                delayUnSelectItems = new ArrayList<>();
            }
            delayUnSelectItems.add(id);
            return;
        }
        // Passing true removes one hide count from each row this option had hidden through a
        // condition.
        traceTargetCondition(id, true);
        traceTriggleCondition(id, true);
        //setParent的影響
        for (GroupItem item : currentItems) {
            // Each group hanging under id gains a count and is hidden. Any checked option inside
            // it is unchecked, and its own condition hides are released, so rows it had hidden can
            // reappear.
            if (item.GroupParent_id == id) {
                int temp = conditionHideMap.get(item.id, 0);
                conditionHideMap.put(item.id, temp + 1);
                item.view.setVisibility(View.GONE);
                for (ChildItem childItem : item.items) {
                    int temp2 = conditionHideMap.get(childItem.id, 0);
                    conditionHideMap.put(childItem.id, temp2 + 1);
                    childItem.view.setVisibility(View.GONE);
                    if (((CheckBox) childItem.view).isChecked()) {
                        ((CheckBox) childItem.view).setChecked(false);
                        traceTargetCondition(childItem.id, true);
                        traceTriggleCondition(childItem.id, true);
                    }
                }
            }
        }

        ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(getContext());
        // Every option that has id anywhere in its content ancestry is unchecked. This clears
        // choices nested at any depth below the removed option, not only those in direct child
        // groups.
        for (ChildItem childItem : currentChildren) {
            ProcessSpecContent processSpecContent = processSpecContentDao.getById(childItem.id);
            if (processSpecContent != null) {
                int parentIDX = processSpecContent.parent_id;
                while (parentIDX != -1) {
                    ProcessSpecContent parentProcessContent = processSpecContentDao.getById(parentIDX);
                    if (parentProcessContent == null)
                        break;
                    if (parentProcessContent.id == id) {
                        ((CheckBox) childItem.view).setChecked(false);
                        break;
                    }
                    parentIDX = parentProcessContent.parent_id;
                }
            }
        }
    }

    /**
     * -1 from onViewCreated until setCurrentMachine sets a machine.
     */
    public int getCurrentMachineID() {
        return currentMachineID;
    }

    /**
     * Writes one row per group that has a choice, keyed by machine and chosen option id. It needs
     * currentItems to be set, since it iterates them without a null check.
     */
    public void saveSelected() {
        PresentSelectDao presentSelectDao = PresentSelectDao.getInstance(getContext());
        ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(getContext());
        for (GroupItem groupItem : currentItems) {
            int selected = groupItem.selectedChild;
            if (selected != -1) {
                // An existing row for the same machine and option is updated, not duplicated.
                PresentSelectTable presentSelectTable = presentSelectDao.getByMachine_idAndSelected_id(currentMachineID, selected);
                if (presentSelectTable == null) {
                    PresentSelectTable table = new PresentSelectTable();
                    table.series_id = series_id;
                    table.machine_id = currentMachineID;
                    table.selectedChild = groupItem.selectedChild;
                    table.groupItem_id = groupItem.id;
                    presentSelectDao.insert(table);

                    ProcessSpecContent processSpecContent = processSpecContentDao.getById(groupItem.selectedChild);
                    if (processSpecContent != null) {
                        int parentIDX = processSpecContent.parent_id;
                        // Each ITEM ancestor of a new choice gets its own row if missing, so the
                        // options above a nested choice are stored as well. This walk runs only
                        // when the choice's own row was newly inserted.
                        while (parentIDX != -1) {
                            ProcessSpecContent parentProcessContent = processSpecContentDao.getById(parentIDX);
                            if (parentProcessContent == null)
                                break;
                            if (parentProcessContent.type.equals("ITEM")) {
                                PresentSelectTable parentSelect = presentSelectDao.getByMachine_idAndSelected_id(currentMachineID, parentProcessContent.id);
                                if (parentSelect == null) {
                                    //若上層不存在
                                    PresentSelectTable parentTable = new PresentSelectTable();
                                    parentTable.series_id = series_id;
                                    parentTable.machine_id = currentMachineID;
                                    parentTable.selectedChild = parentProcessContent.id;
                                    // Ancestor rows are stored with groupItem_id -1 rather than a
                                    // group id.
                                    parentTable.groupItem_id = -1;
                                    presentSelectDao.insert(parentTable);
                                }
                            }
                            parentIDX = parentProcessContent.parent_id;
                        }
                    }
                } else {//已存在，更新
                    // Only the group id is refreshed on an existing row; its other fields keep
                    // their stored values.
                    presentSelectTable.groupItem_id = groupItem.id;
                    presentSelectDao.update(presentSelectTable);
                }
            }
        }
    }
}
