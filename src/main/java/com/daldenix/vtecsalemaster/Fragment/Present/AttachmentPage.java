/*
 * Shows a machine's process-spec groups as a flat list of bold headers with checkbox children,
 * beside a PDF viewer and a video page that starts hidden, both added as child fragments. onCreate
 * reads the arguments and picks the layout. onViewCreated builds the viewer, the X/Y machine
 * spinners and the list container, then sends the first X/Y to the host activity as a "ChangeXY"
 * message. setCurrentMachine or setCurrentMachine2 hands in the groups, and setData rebuilds the
 * list from them. Checkbox changes go to the host as "ItemClick"/"ItemUnClick"; ItemSelected and
 * ItemUnSelected then hide or show linked rows through reference counts in conditionHideMap,
 * queueing ids until groups exist. saveSelected writes the chosen children per machine through
 * PresentSelectDao.
 */
package com.daldenix.vtecsalemaster.Fragment.Present;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Activity.PresentActivity;
import com.daldenix.vtecsalemaster.Fragment.PdfContentAttachment;
import com.daldenix.vtecsalemaster.Fragment.VideoPage;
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
import com.daldenix.vtecsalemaster.Widget.Ruler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements FragmentCallBack so that the PdfContentAttachment and VideoPage children it creates
 * can send show/hide requests back through callbackFromFrag.
 */
public class AttachmentPage extends Fragment implements FragmentCallBack {

    /**
     * This page's own path. onHiddenChanged reloads it whenever the page is shown again, so it
     * always holds the PDF that this page opened last.
     */
    public String pdf_path = "";
    /**
     * Videos of the group whose PDF was opened last, kept together with pdf_path so
     * onHiddenChanged can pass both to setPDF again.
     */
    private ArrayList<MyFileItem> pdf_videos;
    /**
     * Indexed by layoutIDX: index 0 is the spec layout and index 1 is the attachment layout.
     * onCreateView inflates the chosen entry, and onViewCreated uses the matching view ids.
     */
    private final int[] layoutIDs = new int[]{R.layout.fragment_present_specpage, R.layout.fragment_present_attachmentpage};
    /**
     * Created in initContentView and owned through the child fragment manager; every PDF switch in
     * this class goes through its setPDF.
     */
    protected PdfContentAttachment pdfContent;
    /**
     * Chooses which language's PDF listItems keeps for a group: "zh-tw" when true and "en" when
     * false. onCreate defaults it to true when the argument is missing.
     */
    private boolean isZh; //Is zh-tw or not?

    /** UI initialize variables */
    private NiceSpinner xSpinner, ySpinner;
    /**
     * Every group header TextView and child CheckBox is added to this single container at the same
     * level, with nesting shown only by padding and margins; setData empties it before each
     * rebuild.
     */
    private LinearLayout listContainer;

    /** UI setting variables */
    private TextView currentHighlightView; //Current clicking item
    /**
     * Compared by the spinner listeners so that picking the value already shown sends nothing;
     * only init and setXY assign them.
     */
    private int currentX, currentY; //Current machine's x & y

    /** Data */
    private int series_id; //Passed in arguments
    /**
     * Candidate X values for the series and the Y values for the chosen X, both from MachineDao; a
     * spinner position is used directly as an index into them.
     */
    private ArrayList<Integer> machine_x, machine_y; //Spinner candidate
    private MachineDao machineDao; //Get from database
    /**
     * Null until a machine is set or the "items" argument is present. While it is null,
     * ItemSelected and ItemUnSelected only queue their ids.
     */
    private List<GroupItem> currentItems; //Current machines' items
    /**
     * Flat list of every ChildItem drawn by listItems, used to find a child by id during condition
     * tracing and ancestor walks.
     */
    private List<ChildItem> currentChildren; //Current machines' items' children set
    /**
     * Scopes the condition queries together with a trigger or target id.
     */
    private int process_id; //Find the target trace by process id & trigger ID

    /** Functional Data */
    private ProcessSpecConditionDao processSpecConditionDao;
    /**
     * A missing key means the row has no hide on it. SparseIntArray.get without a default returns
     * 0 for a missing key, and the show branches rely on that to reach the delete-and-show path.
     */
    private SparseIntArray conditionHideMap; //[key = item ID, value = reference count] for target be hided more than one times, it may reference more than one trigger(like a matrix)
    /**
     * onViewCreated resets this to -1, so the first setCurrentMachine call with any real id
     * rebuilds the list.
     */
    private int currentMachineID;  //Currently display machine's ID
    /**
     * Set in onAttach to the host activity; it receives every "Task" message this page sends.
     */
    private FragmentCallBack fragmentCallBack;
    /**
     * Group id whose PDF is open. The checkbox listener compares against it so that checking
     * another child of the same group does not reload the PDF.
     */
    private int currentDisplayGroupItem; //Currently pdf display GroupItem

    /** Lifecycle control data */
    private ArrayList<Integer> delaySelectItems;
    /**
     * Ids passed to ItemUnSelected while currentItems was null, replayed after the queued
     * selections.
     */
    private ArrayList<Integer> delayUnSelectItems;
    private int layoutIDX; //Current select layout's idx
    /**
     * False while setData builds the list and checks default boxes, so those checks do not switch
     * the PDF away from the first one opened; setData sets it to true at the end.
     */
    private boolean needToChange;

    /**
     * Added hidden over the same container as pdfContent, then shown and hidden by
     * callbackFromFrag tasks 17 and 18.
     */
    private VideoPage videoPage;
    /**
     * Children flagged defaultClick, collected by listItems during a build and checked by setData
     * once the whole list exists.
     */
    List<ChildItem> defaultClickItemView = new ArrayList<>(); //預設點選
    /**
     * Makes only the first group with a PDF, in drawing order, open and highlight during a build;
     * setData resets it.
     */
    boolean has_put_pdf = false;


    /**
     * Shows the video page with a bottom-in and top-out animation; pdfContent stays added
     * underneath.
     */
    protected void showVideo() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_bottomin, R.anim.fragment_topout);
        transaction.show(videoPage);

        transaction.commit();
    }

    /**
     * Does nothing if the video page is already hidden. Otherwise it hides the page, stops the
     * page's own video through videoPage.hideVideo, and brings back the viewer's video button.
     * Each PDF switch in this class calls it first so a video never stays over a new PDF.
     */
    protected void hideVideo() {
        if (videoPage.isVisible()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_topin, R.anim.fragment_bottomout);
            transaction.hide(videoPage);
            transaction.commit();
            videoPage.hideVideo();
            pdfContent.showVideoButton();
        }
    }

    /**
     * Both child fragments go into the same container in one transaction, and the video page is
     * hidden before commit so it never appears on first show. pdfContent gets the videoPage
     * reference so it can work with it directly.
     */
    protected void initContentView(int resourceId) {
        pdfContent = new PdfContentAttachment();
        pdfContent.setFragmentCallBack(this);

        videoPage = new VideoPage();
        videoPage.setFragmentCallBack(this);
        pdfContent.setVideoPage(videoPage);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(resourceId, pdfContent);
        transaction.add(resourceId, videoPage);
        transaction.hide(videoPage);
        transaction.commit();
    }

    @Override
    public void callbackFromFrag(Bundle bundle) {
        // Reads the lowercase "task" int; a missing key gives 0, which matches no case and is
        // ignored, like any other value besides 17 and 18.
        int task = bundle.getInt("task");
        switch (task) {
            case 17:
                showVideo();
                break;
            case 18:
                hideVideo();
                break;
        }
    }

    /**
     * Empty; menu animation events are ignored by this page.
     */
    @Override
    @Deprecated
    public void callbackFromMenuAnimEnd(int State) {
    }


    //For view primarily be hide or show.
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            Log.e("hidden", "hidden");
        } else {
            Log.e("show", "show");
            // Pushes the remembered path and videos to the viewer each time the page becomes
            // visible, so the viewer shows this page's last PDF again after being hidden.
            pdfContent.setPDF(this.pdf_path, pdf_videos);
        }
        super.onHiddenChanged(hidden);
    }

    //Create new instance, get this way to make a fragment
    public static AttachmentPage newInstance(int which, int process_id, int series_id, boolean isZh) {
        // "which" picks the layout in onCreate, and the ids and language flag are read back there.
        // No "items" entry is put, so a page made here starts with currentItems null and queues
        // any early selections.
        AttachmentPage attachmentPage = new AttachmentPage();
        Bundle bundle = new Bundle();
        bundle.putInt("which", which);
        bundle.putInt("series_id", series_id);
        bundle.putInt("process_id", process_id);
        bundle.putBoolean("isZh", isZh);
        attachmentPage.setArguments(bundle);
        return attachmentPage;
    }

    /**
     * Releases each group and empties the lists. Afterwards currentItems is null, so later
     * ItemSelected and ItemUnSelected calls go back to queueing.
     */
    public void release() {
        //Release items
        if (currentItems != null) {
            for (GroupItem item : currentItems) {
                item.release();
            }
            // removeAll on the list itself empties it. setCurrentMachine stores the caller's list
            // by reference, so the caller's list is emptied too.
            currentItems.removeAll(currentItems);
            currentItems = null;
        }

        //Release children
        if (currentChildren != null) {
            currentChildren.removeAll(currentChildren);
            currentChildren = null;
        }
        fragmentCallBack = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PresentActivity; any other context makes this cast throw
        // ClassCastException.
        fragmentCallBack = (PresentActivity) context;
        Log.e("onAttach", "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("onCreate", "onCreate");

        machineDao = MachineDao.getInstance(getContext());
        Bundle bundle = getArguments();
        // A "which" value matching neither constant leaves layoutIDX at its default 0, which is
        // the spec layout.
        int which = bundle.getInt("which");
        switch (which) {
            case PresentActivity.FRAGMENT_SPEC: //產品規格
                this.layoutIDX = 0;
                break;
            case PresentActivity.FRAGMENT_ATTACHMENT: //作業規範
                this.layoutIDX = 1;
                break;
        }
        this.series_id = bundle.getInt("series_id");
        this.process_id = bundle.getInt("process_id");
        Log.e("series_id", "" + this.series_id);
        // Null when the arguments have no "items" entry.
        this.currentItems = (ArrayList) bundle.getSerializable("items");

        this.isZh = bundle.getBoolean("isZh", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on layoutIDX having been set in onCreate, which runs before this.
        return inflater.inflate(layoutIDs[layoutIDX], container, false);
    }


    //Initialize view data after view has created.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("onViewCreated", "onViewCreated");
        // needToChange and currentMachineID are reset here too, so a recreated view rebuilds on
        // the next setCurrentMachine even for the same machine id.
        processSpecConditionDao = ProcessSpecConditionDao.getInstance(getContext());
        needToChange = false;
        currentMachineID = -1;
        switch (this.layoutIDX) {
            case 0: //產品規格
                Log.e("產品規格", "產品規格");
                // The content view must exist before the list is built, because listItems calls
                // pdfContent.setPDF and hideVideo while drawing.
                initContentView(R.id.Present_spec_layout_content);
                initMachineSpinner(view, R.id.Present_spec_spinner_x, R.id.Present_spec_spinner_y);
                initMenuList(view, R.id.Present_spec_list_container);
                Bundle msg = new Bundle();
                msg.putString("Task", "ChangeXY");
                // Reports the first X and its first Y to the host. Both lists must have at least
                // one entry, or get(0) throws.
                msg.putInt("SelectX", machine_x.get(0));
                msg.putInt("SelectY", machine_y.get(0));
                fragmentCallBack.callbackFromFrag(msg);

                break;

            case 1: //作業規範
                // Same steps as the spec branch with the attachment layout's view ids.
                initContentView(R.id.Present_attachment_layout_content);
                initMachineSpinner(view, R.id.Present_attachment_spinner_x, R.id.Present_attachment_spinner_y);
                initMenuList(view, R.id.Present_attachment_list_container);
                Bundle msgs = new Bundle();
                msgs.putString("Task", "ChangeXY");
                msgs.putInt("SelectX", machine_x.get(0));
                msgs.putInt("SelectY", machine_y.get(0));
                fragmentCallBack.callbackFromFrag(msgs);
                break;
        }

        //執行在夾檔之前需要執行的任務
        this.replayDelayedItems();
    }

    /**
     * Replays the queued calls, selections first. They wait for the items: replayed before, they
     * would only be queued again. onViewCreated and setData call it.
     */
    private void replayDelayedItems() {
        // By the time ItemSelected runs here currentItems is set, so nothing is queued again.
        // Nulling the list afterwards stops a later call from replaying the same ids.
        if (this.delaySelectItems != null && this.currentItems != null) {
            for (Integer item : this.delaySelectItems) {
                this.ItemSelected(item);
            }
            this.delaySelectItems.removeAll(this.delaySelectItems);
            this.delaySelectItems = null;
        }
        if (this.delayUnSelectItems != null && this.currentItems != null) {
            for (Integer item : this.delayUnSelectItems) {
                this.ItemUnSelected(item);
            }
            this.delayUnSelectItems.removeAll(this.delayUnSelectItems);
            this.delayUnSelectItems = null;
        }
    }

    private void initMachineSpinner(View v, int xid, int yid) {
        //Init X spinner
        this.machine_x = this.machineDao.getMachineXs(this.series_id);
        this.xSpinner = (NiceSpinner) v.findViewById(xid);
        this.xSpinner.attachDataSource(this.machine_x);
        // Index 0 is chosen before the listener is attached, and currentX is taken from the same
        // entry so the two agree.
        this.xSpinner.setSelectedIndex(0);
        this.currentX = this.machine_x.get(0);
        this.xSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // currentX changes only in init and setXY, so this compares against the value last
                // set there and not the last value picked here.
                if (currentX == machine_x.get(position)) {
                    return;
                }
                //Reset y's source
                machine_y = machineDao.getMachineYsByX(series_id, machine_x.get(position));
                ySpinner.attachDataSource(machine_y);
                ySpinner.setSelectedIndex(0);
                currentY = machine_y.get(0);

                Bundle msg = new Bundle();
                msg.putString("Task", "ChangeXY");
                msg.putInt("SelectX", machine_x.get(position));
                msg.putInt("SelectY", machine_y.get(0));
                fragmentCallBack.callbackFromFrag(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The first Y list belongs to the first X, matching the X spinner's index 0.
        this.machine_y = this.machineDao.getMachineYsByX(this.series_id, this.machine_x.get(0));
        this.ySpinner = (NiceSpinner) v.findViewById(yid);
        this.ySpinner.attachDataSource(this.machine_y);
        this.ySpinner.setSelectedIndex(0);
        this.currentY = this.machine_y.get(0);
        this.ySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Returns when the picked Y equals currentY, the value last set by init, an X
                // change or setXY.
                if (currentY == machine_y.get(position)) {
                    return;
                }
                Bundle msg = new Bundle();
                msg.putString("Task", "ChangeXY");
                // X is read from the X spinner's current index, so the message pairs the new Y
                // with the X shown on screen.
                msg.putInt("SelectX", machine_x.get(AttachmentPage.this.xSpinner.getSelectedIndex()));
                msg.putInt("SelectY", machine_y.get(position));
                fragmentCallBack.callbackFromFrag(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only finds the container; its contents are added later by setData through listItems.
     */
    private void initMenuList(View v, int container) {
        this.listContainer = (LinearLayout) v.findViewById(container);

    }

    /**
     * Rebuilds the whole list from currentItems. The hide counts, child list and default picks
     * start empty, so nothing from an earlier machine carries over, and the new list opens its
     * first PDF as the first list did.
     */
    private void setData() {
        //Set up data structure
        this.conditionHideMap = new SparseIntArray();
        // A new child list and new hide counts on each rebuild keep hides and lookups from the
        // previous machine out of this one.
        this.currentChildren = new ArrayList<>();
        this.defaultClickItemView.clear();
        this.has_put_pdf = false;
        // Cleared before the build so that checking default boxes below does not trigger PDF
        // switches in onCheckBoxCheck.
        this.needToChange = false;
        //Deal with view
        this.listContainer.removeAllViews();

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //A HashSet to avoid duplicate process spec's view created in this list.
        Set<GroupItem> used = new HashSet();

        if (this.currentItems != null) {
            for (GroupItem groupItem : this.currentItems) {
                // Groups drawn earlier as descendants of another group are skipped, so each
                // top-level pass draws only groups not yet placed.
                if (used.contains(groupItem)) {
                    continue;
                }

                Set<GroupItem> tempUsed = this.listItems(groupItem, layoutParams);
                for (GroupItem temp : tempUsed) {
                    used.add(temp);
                }
            }
        }
        //要顯示的預設項目
        if (this.defaultClickItemView != null) {
            // ItemSelected applies the child's conditions first. Checking the box then runs
            // onCheckBoxCheck, which records selectedChild, sends ItemClick to the host and
            // unchecks the other boxes in the group.
            for (ChildItem childItem : defaultClickItemView) {
                this.ItemSelected(childItem.id);
                CheckBox checkBox = (CheckBox) childItem.view;
                checkBox.setChecked(true);
            }
        }
        // Picks queued while the items were unset are replayed now that their views exist.
        this.replayDelayedItems();
        // From here on, checking a box in another group switches the PDF to that group.
        needToChange = true;
    }

    /**
     * Draws one group header, then each of its children, with any group whose parent is that child
     * placed directly under it. It then draws groups whose parent is this group. Returns every
     * group it drew, itself included. For example, group G with children c1 and c2, and group H
     * with GroupParent_id == c1, comes out in the order G, c1, H and H's children, then c2.
     */
    private Set<GroupItem> listItems(GroupItem groupItem, LinearLayout.LayoutParams layoutParams) {
        Set<GroupItem> used = new HashSet<>();

        //We have to check its ancestor is an ITEM-type ProcessContentEntry or not at first.
        boolean setDraw = true;
        // -1 marks a group without a parent. Only the direct parent's type is checked, not higher
        // ancestors.
        if (groupItem.GroupParent_id != -1) {
            ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(this.getContext());
            ProcessSpecContent gParent = processSpecContentDao.getById(groupItem.GroupParent_id);
            // A group under an ITEM is drawn but hidden until ItemSelected on that ITEM lowers its
            // count.
            if (gParent != null && gParent.type.equals("ITEM")) {
                //If find the view's ancestor is an ITEM, we don't need to draw down these information
                setDraw = false;
            }
        }

        // Base unit for header padding, drawable padding and child indent.
        int space = this.getResources().getDimensionPixelOffset(R.dimen.half_half_grid_unit);

        // Attachments are resolved once per GroupItem and cached on it, so rebuilding the same
        // items skips the DAO lookups.
        if (groupItem.videos == null && groupItem.pdfPath == null) {
            if (groupItem.attachment_ids != null) {
                groupItem.videos = new ArrayList<>();
                for (int attachment_id : groupItem.attachment_ids) {
                    AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
                    FileDao fileDao = FileDao.getInstance(getContext());
                    Attachment attachment = attachmentDao.getById(attachment_id);
                    // Only a PDF in the page's language is kept, and a later match overwrites an
                    // earlier one. Videos are kept whatever their language, and any other type is
                    // ignored.
                    if (attachment.type.equals("pdf") && ((this.isZh && attachment.lang.equals("zh-tw")) || (!this.isZh && attachment.lang.equals("en")))) {
                        groupItem.pdfPath = fileDao.getById(attachment.file_id).filepath;
                    } else if (attachment.type.equals("video")) {
                        MyFileItem attachmentInfoItem = new MyFileItem(getContext());
                        attachmentInfoItem.setAttachment(attachment);
                        groupItem.videos.add(attachmentInfoItem);
                    }
                }
            }
        }


        final LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Indent grows with depth: a depth 0 group gets space*1 on each side and depth 2 gets
        // space*3, and its children use the same value as their left margin.
        int left = space * (groupItem.depth + 1);
        TextView textView = new TextView(this.getContext());
        textView.setLayoutParams(layoutParams);
        textView.setMaxLines(1);
        textView.setText(groupItem.title);
        // valueOf("MIDDLE") resolves to TextUtils.TruncateAt.MIDDLE, cutting long one-line titles
        // in the middle.
        textView.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
        // The GroupItem in the tag is what onGroupClick reads back on a click.
        textView.setTag(groupItem);
        textView.setPadding(left, space, left, space);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablePadding(space);

        // Phones get a smaller title size; Ruler.isPad decides the device class.
        if (!Ruler.isPad(getContext())) {
            //如果不是平板，要顯示的小一些
            textView.setTextSize(10F);
        }

        textView.setOnClickListener(onGroupClick);

        // Only top-level headers get the grey background.
        if (groupItem.depth == 0) {
            textView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.md_grey_500));
        }

        // The context overload is used below API 23, where the single-argument setTextAppearance
        // does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(this.getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            textView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        // Bold is applied after the text appearance so the appearance's style does not replace it.
        textView.setTypeface(null, Typeface.BOLD);
        // Headers become children of the container directly, in the order listItems runs.
        this.listContainer.addView(textView);

        // Stored on the group so the listeners, condition tracing and highlighting can reach the
        // header view.
        groupItem.view = textView;


        //The view should be invisible if its ancestor is an ITEM.
        if (!setDraw) {
            // Starts the count at 1 so that a single ItemSelected on the ancestor item brings it
            // to zero and shows it.
            this.conditionHideMap.put(groupItem.id, 1);
            groupItem.view.setVisibility(View.GONE);
        }


        if (groupItem.items != null && groupItem.items.size() > 0) {
            List<ChildItem> children = groupItem.items;
            // One CheckBoxGroup per group, set as each box's tag so onCheckBoxCheck can find the
            // group and its sibling boxes.
            CheckBoxGroup checkBoxGroup = new CheckBoxGroup();
            for (ChildItem child : children) {
                // The same LayoutParams object is shared by all of this group's boxes, and each
                // iteration sets the same margin.
                clp.leftMargin = left;


                this.currentChildren.add(child);
                CheckBox box = new CheckBox(this.getContext());
                box.setText(child.title);
                // The box id is the child's item id; onCheckBoxCheck reads it back with getId to
                // report the item.
                box.setId(child.id);

                box.setTag(checkBoxGroup);
                box.setOnCheckedChangeListener(onCheckBoxCheck);
                box.setLayoutParams(clp);

                child.view = box;

                checkBoxGroup.addCheckBox(box);
                // Set up whole data structure

                this.listContainer.addView(box);


                //The view should be invisible if its ancestor is an ITEM.
                if (!setDraw) {
                    // Children under an ITEM ancestor start hidden with a count of 1, the same as
                    // their header.
                    this.conditionHideMap.put(child.id, 1);
                    child.view.setVisibility(View.GONE);
                }

                //Items to be selected by default
                if (child.defaultClick == true) {
                    // Collected here but checked only after the whole list is built, so conditions
                    // can reach rows drawn later.
                    defaultClickItemView.add(child);
                }


                // At last recursive the child.
                for (GroupItem g : this.currentItems) {
                    if (g.GroupParent_id == child.id) {
                        Set<GroupItem> temp = this.listItems(g, layoutParams);
                        for (GroupItem tempItem : temp) {
                            used.add(tempItem);
                        }
                    }
                }
            }
            //Link the group and its check boxes
            groupItem.checkBoxGroup = checkBoxGroup;
            checkBoxGroup.setGroupItem(groupItem);
        }

        //攤平開後 選擇第一string item後 開pdf
        if (!has_put_pdf) {
            if (groupItem.pdfPath != null && !groupItem.pdfPath.equals("")) {
                hideVideo();
                if (currentHighlightView != null)
                    currentHighlightView.setTextColor(Color.BLACK);
                ((TextView) groupItem.view).setTextColor(ContextCompat.getColor(getContext(), R.color.orange_middle));
                currentHighlightView = (TextView) groupItem.view;
                Log.e("397", "397");
                pdf_path = groupItem.pdfPath;
                pdf_videos = groupItem.videos;
                pdfContent.setPDF(groupItem.pdfPath, groupItem.videos);
                currentDisplayGroupItem = groupItem.id;
                has_put_pdf = true;
            }
        }
        // Added before the loop below so this group is never drawn again as its own descendant.
        used.add(groupItem);
        for (GroupItem g : this.currentItems) {
            if (used.contains(g)) {
                continue;
            }
            // Groups whose parent is this group itself, and not one of its children, are drawn
            // after all its children.
            if (g.GroupParent_id == groupItem.id) {
                Set<GroupItem> extraUsed = this.listItems(g, layoutParams);
                for (GroupItem temp : extraUsed) {
                    used.add(temp);
                }
            }
        }
        return used;
    }

    /**
     * Does nothing before onViewCreated has made the spinners. The Y list is reloaded only when x
     * differs from currentX, and indexOf maps the values to spinner positions, returning -1 for a
     * value not in the list.
     */
    public void setXY(int x, int y) {
        if (xSpinner != null) {
            if (x != currentX) {
                machine_y = machineDao.getMachineYsByX(series_id
                        , x);
                ySpinner.attachDataSource(machine_y);
            }
            xSpinner.setSelectedIndex(machine_x.indexOf(x));
            ySpinner.setSelectedIndex(machine_y.indexOf(y));
            currentX = x;
            currentY = y;
        }
    }

    /**
     * Calling again with the same machine id keeps the current list and its selections; use
     * setCurrentMachine2 to force a rebuild.
     */
    public void setCurrentMachine(int machineID, ArrayList<GroupItem> items) {
        if (this.currentMachineID == machineID) {
            return;
        }
        this.currentItems = items;
        this.currentMachineID = machineID;

        this.setData();
    }

    /**
     * Always rebuilds, even for the machine already shown, which resets hides, selections and the
     * opened PDF.
     */
    public void setCurrentMachine2(int machineID, ArrayList<GroupItem> items) {
        this.currentItems = items;
        this.currentMachineID = machineID;

        this.setData();
    }

    /**
     * For each condition triggered by triggerID, hides or shows its target. A group is matched
     * first, and only if no group matches is a child looked up. Hiding adds one to the target's
     * count and unchecks it. Showing removes one and makes it visible only when no other hide is
     * left.
     */
    private void traceTargetCondition(int triggerID, boolean willShow) {
        Log.e("traceTargetCondition", "traceTargetCondition");
        //Set their children's properties
        List<ProcessSpecCondition> conds = this.processSpecConditionDao.getTargetByProcessAndTriggerID(this.process_id, triggerID);
        for (ProcessSpecCondition cond : conds) {
            boolean isFound = false;//Easy return search
            for (GroupItem item : this.currentItems) {
                if (cond.target_id == item.id) {
                    isFound = true;
                    if (willShow) {
                        // A group never hidden reads 0 here and takes the else branch. Example:
                        // count 2 becomes 1 and stays hidden; count 1 is deleted and the view
                        // becomes visible.
                        int temp = conditionHideMap.get(item.id);
                        if (temp > 1) {
                            this.conditionHideMap.put(item.id, temp - 1);
                        } else {
                            this.conditionHideMap.delete(item.id);
                            item.view.setVisibility(View.VISIBLE);
                        }
                        // The group's children are released together with the header, each by its
                        // own count.
                        for (ChildItem childItem : item.items) {
                            temp = this.conditionHideMap.get(childItem.id);
                            if (temp > 1) {
                                this.conditionHideMap.put(childItem.id, temp - 1);
                            } else {
                                this.conditionHideMap.delete(childItem.id);
                                childItem.view.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Each hide adds one, e.g. 0 becomes 1 and 1 becomes 2, so a row hidden by
                        // two triggers needs two shows before it appears.
                        int temp = this.conditionHideMap.get(item.id, 0);
                        this.conditionHideMap.put(item.id, temp + 1);
                        item.view.setVisibility(View.GONE);
                        for (ChildItem childItem : item.items) {
                            temp = this.conditionHideMap.get(childItem.id, 0);
                            this.conditionHideMap.put(childItem.id, temp + 1);
                            childItem.view.setVisibility(View.GONE);
                            // Unchecking fires onCheckBoxCheck only if the box was checked, and
                            // that sends ItemUnClick for the hidden child.
                            CheckBox checkBox = (CheckBox) childItem.view;
                            checkBox.setChecked(false);
                        }
                    }
                    // Stops at the first group with the target id; the child search below runs
                    // only when no group matched.
                    break;
                }
            }
            if (!isFound) {
                // Falls back to the flat child list, changing only that one child's count and
                // view.
                for (ChildItem childItem : this.currentChildren) {
                    if (cond.target_id == childItem.id) {
                        if (willShow) {
                            int temp = conditionHideMap.get(childItem.id);
                            if (temp > 1) {
                                this.conditionHideMap.put(childItem.id, temp - 1);
                            } else {
                                this.conditionHideMap.delete(childItem.id);
                                childItem.view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            int temp = this.conditionHideMap.get(childItem.id, 0);
                            this.conditionHideMap.put(childItem.id, temp + 1);
                            childItem.view.setVisibility(View.GONE);
                            CheckBox checkBox = (CheckBox) childItem.view;
                            checkBox.setChecked(false);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirror of traceTargetCondition for the reverse direction. Every trigger that has targetID as
     * its target is hidden or shown, so the rule holds whichever side of a pair is picked.
     */
    private void traceTriggleCondition(int targetID, boolean willShow) {
        Log.e("traceTriggleCondition", "traceTriggleCondition");
        // Same query in reverse: conditions whose target is this id, acting on their trigger.
        List<ProcessSpecCondition> conds = this.processSpecConditionDao.getTriggerByProcessAndTargetID(this.process_id, targetID);
        for (ProcessSpecCondition cond : conds) {
            boolean isFound = false;//Easy return search
            for (GroupItem item : this.currentItems) {
                // Matches on trigger_id; otherwise the group and child branches count the same way
                // as in traceTargetCondition.
                if (cond.trigger_id == item.id) {
                    isFound = true;
                    if (willShow) {
                        int temp = conditionHideMap.get(item.id);
                        if (temp > 1) {
                            this.conditionHideMap.put(item.id, temp - 1);
                        } else {
                            this.conditionHideMap.delete(item.id);
                            item.view.setVisibility(View.VISIBLE);
                        }
                        for (ChildItem childItem : item.items) {
                            temp = this.conditionHideMap.get(childItem.id);
                            if (temp > 1) {
                                this.conditionHideMap.put(childItem.id, temp - 1);
                            } else {
                                this.conditionHideMap.delete(childItem.id);
                                childItem.view.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        int temp = this.conditionHideMap.get(item.id, 0);
                        this.conditionHideMap.put(item.id, temp + 1);
                        item.view.setVisibility(View.GONE);
                        for (ChildItem childItem : item.items) {
                            temp = this.conditionHideMap.get(childItem.id, 0);
                            this.conditionHideMap.put(childItem.id, temp + 1);
                            childItem.view.setVisibility(View.GONE);
                            CheckBox checkBox = (CheckBox) childItem.view;
                            checkBox.setChecked(false);
                        }
                    }
                    break;
                }
            }
            if (!isFound) {
                for (ChildItem childItem : this.currentChildren) {
                    if (cond.trigger_id == childItem.id) {
                        if (willShow) {
                            int temp = conditionHideMap.get(childItem.id);
                            if (temp > 1) {
                                this.conditionHideMap.put(childItem.id, temp - 1);
                            } else {
                                this.conditionHideMap.delete(childItem.id);
                                childItem.view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            int temp = this.conditionHideMap.get(childItem.id, 0);
                            this.conditionHideMap.put(childItem.id, temp + 1);
                            childItem.view.setVisibility(View.GONE);
                            CheckBox checkBox = (CheckBox) childItem.view;
                            checkBox.setChecked(false);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Until currentItems exists, the id is only queued; setData replays it.
     */
    public void ItemSelected(int itemID) {
        if (this.currentItems == null) {
            if (this.delaySelectItems == null) {
                this.delaySelectItems = new ArrayList<>();
            }
            this.delaySelectItems.add(itemID);
            return;
        }


        // Selecting hides the rows that conflict with this item in both directions before the
        // groups under it are shown.
        this.traceTargetCondition(itemID, false);
        this.traceTriggleCondition(itemID, false);

        //Similar to unSelected procedure, the only different is in this for%if part
        for (GroupItem item : this.currentItems) {
            // Only logs the titles and PDF paths of all groups; it is run again for each outer
            // item and changes nothing.
            for (int i = 0; i < currentItems.size(); i++) {
                if (currentItems.get(i).pdfPath != null) {
                    Log.e("pdfPath", currentItems.get(i).pdfPath);
                    Log.e("Title", currentItems.get(i).title);

                }
            }

            // Groups whose parent is the selected item lose one hide. A group hidden at build time
            // with count 1 under an ITEM becomes visible here, with its children.
            if (item.GroupParent_id == itemID) {
                int temp = this.conditionHideMap.get(item.id);
                if (temp > 1) {
                    this.conditionHideMap.put(item.id, temp - 1);
                } else {
                    this.conditionHideMap.delete(item.id);
                    item.view.setVisibility(View.VISIBLE);
                }
                for (ChildItem childItem : item.items) {
                    int temp2 = this.conditionHideMap.get(childItem.id);
                    if (temp2 > 1) {
                        this.conditionHideMap.put(childItem.id, temp2 - 1);
                    } else {
                        this.conditionHideMap.delete(childItem.id);
                        childItem.view.setVisibility(View.VISIBLE);
                    }
                }
            }

        }


        ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(this.getContext());

        //Try to find current id exist in current selection or not and find the process contentEntry
        ProcessSpecContent finder = processSpecContentDao.getById(itemID);
        // Items unknown to ProcessSpecContentDao skip the ancestor walk.
        if (finder != null) {


            int parent = finder.parent_id;
            while (parent != -1) {
                //Find ancestor
                finder = processSpecContentDao.getById(parent);
                if (finder == null) {
                    break;
                }
                // The parent is advanced before the type check, so the walk goes up to the root
                // and ends only at -1 or a missing entry.
                parent = finder.parent_id;

                //If ancestor is ITEM, select it.
                if (finder.type.equals("ITEM")) {
                    // Each ITEM ancestor drawn as a child gets checked. That runs onCheckBoxCheck,
                    // which reports it to the host and unchecks its siblings.
                    for (ChildItem child : this.currentChildren) {
                        if (child.id == finder.id) {
                            CheckBox checkBox = (CheckBox) child.view;
                            checkBox.setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Details part is same as "ItemSelected",but opposite
     *
     * @param itemID Target id will be unselected.
     */
    public void ItemUnSelected(int itemID) {
        if (this.currentItems == null) {
            if (this.delayUnSelectItems == null) {
                this.delayUnSelectItems = new ArrayList<>();
            }
            this.delayUnSelectItems.add(itemID);
            return;
        }
        // Unselecting removes one of this item's hides from linked rows in both directions, the
        // reverse of ItemSelected.
        this.traceTargetCondition(itemID, true);
        this.traceTriggleCondition(itemID, true);

        for (GroupItem item : this.currentItems) {
            // Groups under the item get one more hide each, so they vanish again with their
            // children.
            if (item.GroupParent_id == itemID) {
                int temp = this.conditionHideMap.get(item.id, 0);
                this.conditionHideMap.put(item.id, temp + 1);
                item.view.setVisibility(View.GONE);
                for (ChildItem childItem : item.items) {
                    int temp2 = this.conditionHideMap.get(childItem.id, 0);
                    this.conditionHideMap.put(childItem.id, temp2 + 1);
                    childItem.view.setVisibility(View.GONE);
                    // A hidden child that was checked is unchecked, which reports ItemUnClick
                    // through the listener, and its own conditions are released so rows it hid can
                    // come back.
                    if (((CheckBox) childItem.view).isChecked()) {
                        ((CheckBox) childItem.view).setChecked(false);
                        this.traceTargetCondition(childItem.id, true);
                        this.traceTriggleCondition(childItem.id, true);
                    }
                }

            }
        }

        ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(this.getContext());
        //Find target in currentChildren
        for (ChildItem currentChild : this.currentChildren) {
            ProcessSpecContent content = processSpecContentDao.getById(currentChild.id);
            if (content == null) {
                continue;
            }
            //Build up recursive thought ancestor
            int parent = content.parent_id;
            ProcessSpecContent finder;
            while (parent != -1) {
                //Find ancestor
                finder = processSpecContentDao.getById(parent);

                if (finder == null) {
                    break;
                }

                //If id is target, deselect current one
                if (finder.id == itemID) {
                    ((CheckBox) currentChild.view).setChecked(false);
                    break;
                }
                parent = finder.parent_id;
            }
        }

    }

    // These two listeners are core functions.
    private View.OnClickListener onGroupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("onGroupClick", "onGroupClick");
            GroupItem groupItem = (GroupItem) v.getTag();
            if (groupItem.pdfPath != null && !groupItem.pdfPath.equals("")) {
                //關掉影片檢視
                AttachmentPage.this.hideVideo();

                // Only one header is orange at a time: the old one goes back to black before the
                // new one is colored.
                if (currentHighlightView != null)
                    currentHighlightView.setTextColor(Color.BLACK);
                ((TextView) groupItem.view).setTextColor(ContextCompat.getColor(AttachmentPage.this.getContext(), R.color.orange_middle));
                currentHighlightView = (TextView) groupItem.view;
                pdf_path = groupItem.pdfPath;
                pdf_videos = groupItem.videos;
                pdfContent.setPDF(groupItem.pdfPath, groupItem.videos);
                currentDisplayGroupItem = groupItem.id;
            }
        }
    };
    /**
     * Makes the boxes of one group act as a single choice and tells the host of each change as it
     * happens.
     */
    private CompoundButton.OnCheckedChangeListener onCheckBoxCheck = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.e("onCheckBoxCheck", "onCheckBoxCheck");
            CheckBoxGroup group = (CheckBoxGroup) buttonView.getTag();
            GroupItem groupItem = group.getGroupItem();
            int id = buttonView.getId();
            if (isChecked) {
                // Set before the host is told, so any code that runs during the callback already
                // sees the new choice.
                groupItem.selectedChild = id;
                // Switches to the group's PDF only after setData has finished and only when
                // another group's PDF is showing.
                if (needToChange) {
                    if (currentDisplayGroupItem != groupItem.id) {
                        if (groupItem.pdfPath != null && !groupItem.pdfPath.equals("")) {

                            hideVideo();
                            if (currentHighlightView != null)
                                currentHighlightView.setTextColor(Color.BLACK);
                            ((TextView) groupItem.view).setTextColor(ContextCompat.getColor(getContext(), R.color.orange_middle));
                            currentHighlightView = (TextView) groupItem.view;

                            pdf_path = groupItem.pdfPath;
                            pdf_videos = groupItem.videos;
                            pdfContent.setPDF(groupItem.pdfPath, groupItem.videos);
                            currentDisplayGroupItem = groupItem.id;
                        }
                    }
                }
                Bundle msg = new Bundle();
                msg.putString("Task", "ItemClick");
                msg.putInt("ItemID", id);
                // The host gets ItemClick with the child's id before the siblings are unchecked.
                fragmentCallBack.callbackFromFrag(msg);

                // Unchecking the siblings fires this listener again for each box that was checked,
                // sending ItemUnClick for it.
                for (CheckBox box : group.getCheckBoxes()) {
                    if (box != buttonView) {
                        box.setChecked(false);
                    }
                }
            } else {
                // Clears the choice only if this box held it. Example: A is selected and the user
                // checks B, so selectedChild becomes B; A's uncheck then sees A != B and leaves B
                // in place.
                if (groupItem.selectedChild == id) {
                    groupItem.selectedChild = -1;
                }

                Bundle msg = new Bundle();
                msg.putString("Task", "ItemUnClick");
                msg.putInt("ItemID", id);
                fragmentCallBack.callbackFromFrag(msg);
            }
        }
    };

    /**
     * -1 until the first machine is set after the view is created.
     */
    public int getCurrentMachineID() {
        return currentMachineID;
    }


    /**
     * Save selected groupItem to database
     */
    public void saveSelected() {
        PresentSelectDao presentSelectDao = PresentSelectDao.getInstance(this.getContext());
        ProcessSpecContentDao processSpecContentDao = ProcessSpecContentDao.getInstance(this.getContext());


        //Find ancestor and save its id;
        for (GroupItem item : this.currentItems) {
            // Groups with no checked child are skipped; -1 marks that state.
            if (item.selectedChild == -1) {
                continue;
            }
            // Rows are keyed by machine and chosen child id; an existing row only has its group id
            // refreshed below.
            PresentSelectTable finder = presentSelectDao.getByMachine_idAndSelected_id(this.currentMachineID, item.selectedChild);
            if (finder == null) {
                PresentSelectTable presentSelectTable = new PresentSelectTable();
                presentSelectTable.series_id = this.series_id;
                presentSelectTable.machine_id = this.currentMachineID;
                presentSelectTable.selectedChild = item.selectedChild;
                presentSelectTable.groupItem_id = item.id;
                presentSelectDao.insert(presentSelectTable);

                // Only a new row walks the ancestors, so ITEM parents are written once, when their
                // descendant is first saved.
                ProcessSpecContent content = processSpecContentDao.getById(item.selectedChild);

                if (content == null) {
                    continue;
                }
                int parent = content.parent_id;
                while (parent != -1) {
                    ProcessSpecContent parentEntry = processSpecContentDao.getById(parent);
                    if (parentEntry == null) {
                        break;
                    }
                    parent = parentEntry.parent_id;
                    // Each ITEM ancestor is saved as a selection of its own with groupItem_id -1,
                    // unless a row for it already exists.
                    if (parentEntry.type.equals("ITEM")) {
                        PresentSelectTable search = presentSelectDao.getByMachine_idAndSelected_id(this.currentMachineID, parentEntry.id);
                        if (search == null) {
                            PresentSelectTable parentTable = new PresentSelectTable();
                            parentTable.series_id = this.series_id;
                            parentTable.machine_id = this.currentMachineID;
                            parentTable.selectedChild = parentEntry.id;
                            parentTable.groupItem_id = -1;
                            presentSelectDao.insert(parentTable);
                        }
                    }
                }
            } else {
                // An existing row for this machine and child is pointed at the current group id
                // and updated in place.
                finder.groupItem_id = item.id;
                presentSelectDao.update(finder);
            }
        }
    }
}
