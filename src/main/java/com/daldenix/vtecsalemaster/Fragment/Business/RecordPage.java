/*
 * Shows, edits and syncs either visit records or repair records, chosen once from the DISPLAYPAGE
 * argument, as a list beside one detail form. Rows are loaded from the local DAOs, and a tapped
 * row is shown read-only through initContent. editClick, addRecordClick and the list adapter's
 * onClick drive RecordAction, which validates with checkMandatoryField and stores through
 * saveRecord. saveRecord writes the row locally and, when the network is up, starts GTService with
 * an ADD or UPDATE bundle; offline it flags the row with needUpdate instead. Attachments,
 * comments, machine spinners and the three search modes share currentRecord, lastRecord and the
 * edit_save tag, which marks edit mode, while dialog, picker, thread and loader results come back
 * through listener callbacks and the handler.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.MediaPreview;
import com.daldenix.vtecsalemaster.Fragment.PdfContent;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Service.GTService;
import com.daldenix.vtecsalemaster.Widget.Adapter.BusinessListAdapter;
import com.daldenix.vtecsalemaster.Widget.Adapter.IndustrySpinnerAdapter;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.BusinessAttachmentLoader;
import com.daldenix.vtecsalemaster.Widget.ORM.BusinessTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CommentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineSpecSelectedDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PresentSelectDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRecordDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRepairDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Comment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Machine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecSelected;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.PresentSelectTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRepairTable;
import com.daldenix.vtecsalemaster.Widget.StatusSetterItem;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;
import com.daldenix.vtecsalemaster.Widget.UtilTool;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is StaffRecordTable on the visit page and StaffRepairTable on the repair page. Rows are cast
 * to the concrete type by DISPLAYPAGE and to BusinessTable for the shared fields fake_id, real_id,
 * Attachment_IDs and the machine and series columns, so one instance must only ever hold rows of
 * the type its DISPLAYPAGE names. The fragment itself is the listener for the status, series,
 * date, map, attachment-source and spec dialogs as well as for the list adapter's row clicks and
 * check changes.
 */
public class RecordPage<T> extends Fragment implements ChooseStatus.OnStatusSelectListener,
        ChooseSeries.OnSeriesSelectedListener, BusinessListAdapter.ItemsClickListener,
        BusinessListAdapter.ItemsCheckListener, DatePickerDialog.OnDateSetListener, MapPage.PositionResultCallBack,
        ChooseSourceDialog.OnSourceChoseListener, MachineSpecificationPage.OnSpecSaveListener {

    /**
     * Request codes passed to startActivityForResult. onActivityResult only tells the camera photo
     * apart by REQUECT_CODE_PHOTO when the result carries no URI; results with a URI are handled
     * the same way whichever code they came with.
     */
    private static final int REQUECT_CODE_PHOTO = 16;
    private static final int REQUECT_CODE_VIDEO = 17;
    private static final int REQUECT_CODE_FILES = 18;
    private static final int REQUECT_CODE_TERMS = 20;

    /**
     * Values of the DISPLAYPAGE argument. The repair value is 0 and the visit value is 1; the same
     * number is sent to GTService as TYPE and is the prefix of each queued offline deletion.
     */
    public static final int DISPLAY_PAGE_REPAIR = 0;
    public static final int DISPLAY_PAGE_VISITRECORD = 1;
    /**
     * Read once in onCreate. Every choice between the visit and repair layouts, DAOs, view ids and
     * row casts in this class depends on it.
     */
    private int DISPLAYPAGE;

    /**
     * Detail forms inflated at most once each and then reused, so when the no-content view
     * replaces a form and it is later put back, its views and their listeners are the same
     * objects.
     */
    private View RecordView;
    private View RepairView;

    /**
     * Created on the first date tap and reused for every later one; it always opens at
     * myCalendar's date rather than at the tapped field's value.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * True while the list is in check mode for delete or mail; the second tap on the same toolbar
     * button then acts on the checked rows.
     */
    private boolean isSelecting;

    private FrameLayout contentLayout;
    private Button edit_save;
    private EmailPage emailPage;
    private ImageButton deleteRecord;
    private ImageButton mailRecord;
    private ListView listView;
    private TextView noContentTxt;
    private ImageButton addAttachment;
    private LinearLayout attachmentLayout;
    private BusinessListAdapter<T> listAdapter;
    private AutofitTextView statusTxt;
    /**
     * All rows of the page in the DAO's ascending order. The last item is the one shown after
     * loading, deleting or clearing a search, and a newly added record is appended to the end,
     * which is what the discard tap in addRecordClick relies on.
     */
    private List<T> recordList;
    /**
     * Row shown in the form, or null while the no-content view is shown. initContent compares it
     * by identity with its argument to decide whether attachments must be reloaded.
     */
    private T currentRecord;
    private boolean isZh;

    /**
     * The form field or search date view that receives the next date picker or map result; set by
     * the click handler that opened the picker.
     */
    private View currentSelect;
    /**
     * Taken once when the fragment is created and never moved here; it supplies today's date for
     * new records and the start date of the picker.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * Set just before the camera, file chooser or an outside viewer is launched, so the onStop
     * that follows leaves the edited record alone; onResume clears it again.
     */
    private boolean isChoseAttachment;

    /**
     * Loaded in initContent. setRecordMachines and the spec and series clicks index into it by
     * process line spinner position, so initContent must have run before any of them.
     */
    private List<ProcessLine> processLines;
    /**
     * X values of the selected series and Y values for the selected X. The Y spinner callback
     * indexes both lists by spinner position, so each list must match the adapter currently set on
     * its spinner.
     */
    private List<Integer> machines_x;
    private List<Integer> machines_y;
    private List<Series> seriesList;
    /**
     * The machine shown: the record's own until the spinners' callbacks, which come on layout,
     * name one; null for a new record. The callbacks keep its series and Y while they fit.
     */
    private Machine recordMachine;

    private FrameLayout searchLayout;
    private ImageButton searchButton;
    private AutofitTextView date1, date2;
    /**
     * Rows matching the active search. It is emptied in place with removeAll and refilled, and the
     * adapter is pointed at it while a search is active.
     */
    private List<T> searchResultList;

    private ImageButton addRecord;
    /**
     * The record whose edits are pending: a new one from addRecordClick or the one opened by
     * editClick, null once saved or discarded. Any action that leaves it, such as switching rows,
     * searching or adding, first validates and saves it.
     */
    private T lastRecord;
    /**
     * True in edit mode on the visit page; passed to the spec page as "clickable" so the spec page
     * allows changes only then.
     */
    private boolean isSpecClickable;
    /**
     * The "Name" entry of the account preferences. It is written as principal on every save, used
     * as author of new comments and as the key of the per-person industry set in the search
     * spinner.
     */
    private String currentPerson;

    /**
     * Changes that do not show in AllText. Either one forces an UPDATE, or the needUpdate flag
     * offline, on the next save and is reset once that save has been sent or stored; initContent
     * also resets both when another record is shown.
     */
    private boolean isAttachmentUpdated;
    private boolean isSpecUpdated;

    /**
     * Milliseconds to subtract from a server comment time to show it in local time, worked out
     * once in onViewCreated.
     */
    private long dMilliSecond;

    private StaffRecordDao recordDao;
    private StaffRepairDao repairDao;
    private AttachmentDao attachmentDao;

    /**
     * Thirteen percent of the display's height and width in pixels, handed to each attachment
     * loader; on a 1920 by 1080 pixel display that is 249 by 140.
     */
    private int THUMBNAIL_HEIGHT, THUMBNAIL_WIDTH;

    /**
     * Attachment source type that waits for a permission grant, or -1 when nothing waits; set by
     * OnChose and public so code outside this class can read it.
     */
    public int addingAttachment = -1;
    /**
     * The visit page's revisit date field, held so onDateResult can tell when that field was the
     * one just set.
     */
    private EditText revisited_date;

    /**
     * Shown while a content URI without a local path is copied on a background thread; dismissed
     * and set to null when that copy reports back through the handler.
     */
    private ProgressDialog progressDialog;

    /**
     * Requests from setAssignation and setRecordMachines that arrived before the view existed,
     * which onViewCreated replays. AssignmentID -2 asks for a new record, any other value names a
     * record's fake_id, and -1 in any of these fields means nothing is pending.
     */
    private int AssignmentID = -1, Assignment_process_id = -1, Assignment_series_id = -1, Assignment_machines_id = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here; without a DISPLAYPAGE entry the page shows visit
        // records.
        DISPLAYPAGE = getArguments().getInt("DISPLAYPAGE", DISPLAY_PAGE_VISITRECORD);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_business_record, container, false);
    }

    /**
     * Wires the toolbar, loads all rows of the chosen type, drops unfinished offline rows, shows
     * the last row or the no-content view and replays requests made before the view existed. The
     * order matters: the DAOs and views must be set before the rows are loaded, and initContent
     * must have filled processLines before a pending machine request is applied.
     */
    @SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("RecordPage","RecordPage");

        // Decides once whether labels show a machine's name or its english_name.
        isZh = UserInfoItems.getLanguageCode().equals(Locale.CHINESE.getLanguage());

        recordDao = StaffRecordDao.getInstance(getContext());
        repairDao = StaffRepairDao.getInstance(getContext());
        attachmentDao = AttachmentDao.getInstance(getContext());

        // Offset between the server's GMT+8 comment times and the local time zone
        TimeZone currentTimeZone = TimeZone.getDefault();
        // Raw offsets ignore daylight saving. In a zone at UTC+1 this gives 28,800,000 - 3,600,000
        // = 25,200,000 ms, so a server comment time of 10:00:00 is shown as 03:00:00.
        dMilliSecond = TimeZone.getTimeZone("GMT+8").getRawOffset() - currentTimeZone.getRawOffset();

        edit_save = view.findViewById(R.id.Record_btn_edit_save);
        // The edit_save tag is the edit-mode flag read by onStop, searchClick, addRecordClick and
        // the attachment long click: true while the form is editable and the button reads save,
        // false otherwise.
        edit_save.setTag(false);
        edit_save.setOnClickListener(editClick);

        addRecord = view.findViewById(R.id.Record_btn_addRecord);
        // addRecordClick reads its view's tag as the enabled state it gives delete, mail and
        // search; it is true only while a freshly added record waits to be saved or discarded.
        addRecord.setTag(false);
        addRecord.setOnClickListener(addRecordClick);

        deleteRecord = view.findViewById(R.id.Record_btn_delete);
        // selectRecordClick reads these tags to know which action its second tap performs.
        deleteRecord.setTag("Deleted");
        deleteRecord.setOnClickListener(selectRecordClick);

        mailRecord = view.findViewById(R.id.Record_btn_email);
        mailRecord.setTag("Mailed");
        mailRecord.setOnClickListener(selectRecordClick);

        // Both the search button and the surrounding layout open the search-method dialog, and
        // both are enabled and disabled together with the form.
        view.findViewById(R.id.relativelayout).setOnClickListener(searchClick);
        searchButton = view.findViewById(R.id.Record_btn_search);
        searchButton.setOnClickListener(searchClick);

        searchLayout = view.findViewById(R.id.Record_layout_search);
        searchResultList = new ArrayList<>();

        listView = view.findViewById(R.id.Record_list);
        noContentTxt = view.findViewById(R.id.Record_txt_nocontent);
        attachmentLayout = view.findViewById(R.id.Record_layout_AttachmentThumbnail);
        addAttachment = view.findViewById(R.id.Record_btn_addAttachment);
        addAttachment.setOnClickListener(addAttachmentClick);

        contentLayout = view.findViewById(R.id.Record_layout_content);

        statusTxt = view.findViewById(R.id.Record_txt_status);
        statusTxt.setOnClickListener(onStatusClick);

        if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
            AutofitTextView principalField = view.findViewById(R.id.Record_txt_principalField);
            principalField.setText(getText(R.string.txt_record_principal));
        } else {
            AutofitTextView principalField = view.findViewById(R.id.Record_txt_principalField);
            principalField.setText(getText(R.string.txt_repair_principal));
        }
        // Falls back to an empty name when the account preferences hold none.
        SharedPreferences sp = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
        currentPerson = sp.getString("Name", "");
        AutofitTextView principalValue = view.findViewById(R.id.Record_txt_principalValue);
        principalValue.setText(currentPerson);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sizes are taken from the whole display, not from the fragment's own area.
        THUMBNAIL_HEIGHT = (int) (dm.heightPixels * 0.13);
        THUMBNAIL_WIDTH = (int) (dm.widthPixels * 0.13);

        isSelecting = false;

        // Rows still flagged needUpdate but missing a mandatory field are deleted for good, with
        // their attachment references released, instead of being listed. Every string field
        // compared here must be non-null, since equals is called on it.
        if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
            List<StaffRecordTable> tempList = recordDao.getAllAscending();
            recordList = new ArrayList<>(tempList.size());
            for (StaffRecordTable item : tempList) {
                if (item.needUpdate &&
                        (item.company_name.equals("") || item.contact_person.equals("")
                                || item.visit_date.equals("") || item.place.equals(""))
                ) {
                    reduceAttachmentRelation((T) item);
                    recordDao.deleteById(item.fake_id);
                } else {
                    recordList.add((T) item);
                }
            }
        } else {
            List<StaffRepairTable> tempList = repairDao.getAllAscending();
            recordList = new ArrayList<>(tempList.size());
            for (StaffRepairTable item : tempList) {
                if (item.needUpdate &&
                        (item.company_name.equals("") || item.contact_person.equals("")
                                || item.report_date.equals("") || item.place.equals(""))
                ) {
                    reduceAttachmentRelation((T) item);
                    repairDao.deleteById(item.fake_id);
                } else {
                    recordList.add((T) item);
                }
            }
        }

        // With rows, the last one in ascending order is shown read-only and a fresh adapter is
        // set; with none, the no-content view offers an add button and search is disabled.
        if (recordList.size() > 0) {
            noContentTxt.setVisibility(View.GONE);
            listAdapter = new BusinessListAdapter<>(getContext(), recordList, DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD);
            listAdapter.setItemsClickListener(this);
            listAdapter.setOnItemsCheckListener(this);
            listView.setAdapter(listAdapter);

            initContent(recordList.get(recordList.size() - 1), false);
        } else {
            initNoContent(true);
        }

        // Requests made before the view existed are applied now that contentLayout and
        // processLines are set. A pending machine choice is only replayed together with a pending
        // assignment, and setAssignation clears AssignmentID itself.
        if (AssignmentID != -1) {
            setAssignation(AssignmentID);

            if (Assignment_process_id != -1) {
                setRecordMachines(Assignment_process_id, Assignment_series_id, Assignment_machines_id);
            }
        }

        // Work still goes to the local database while offline; the dialog only warns that nothing
        // is synced now.
        if (!checkNetworkConnection()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.txt_title_no_network_status))
                    .setMessage(getString(R.string.txt_message_will_not_sync_record))
                    .setPositiveButton(getText(R.string.options_confirm), null)
                    .show();
        }
    }

    /**
     * Coming back from the camera, a chooser or a viewer app clears the flag, so the next onStop
     * ends an edit again.
     */
    @Override
    public void onResume() {
        super.onResume();
        isChoseAttachment = false;
    }

    /**
     * Leaving the page while editing, other than to pick or view an attachment, ends the edit. A
     * record without all mandatory fields is deleted with its attachment references, and this also
     * applies to an existing record whose fields were emptied; a complete one is saved and synced
     * as if save had been tapped.
     */
    @Override
    public void onStop() {
        if ((boolean) edit_save.getTag() && !isChoseAttachment) {
            if (!checkMandatoryField(contentLayout.getChildAt(0), false)) {
                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    reduceAttachmentRelation(currentRecord);
                    recordDao.deleteById(((StaffRecordTable) currentRecord).fake_id);
                } else {
                    reduceAttachmentRelation(currentRecord);
                    repairDao.deleteById(((StaffRepairTable) currentRecord).fake_id);
                }
            } else {
                RecordAction(currentRecord, true, true);
            }
        }

        super.onStop();
    }

    /**
     * isAddable is true when there are no records at all: search is disabled and the add button
     * shown. false is used for an empty search result, where the add button is hidden and search
     * stays usable so the search can be changed.
     */
    private void initNoContent(boolean isAddable) {
        if (contentLayout.getChildCount() > 0)
            contentLayout.removeAllViews();

        // Its add button shares addRecordClick with the toolbar button. Its tag false makes that
        // handler disable delete, mail and search, and since this button is never selected the
        // handler always takes the add path.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_record_nocontent, null);
        ImageButton addRecord = view.findViewById(R.id.NoContent_btn_addRecord);
        addRecord.setOnClickListener(addRecordClick);

        if (isAddable) {
            if (searchLayout.getChildAt(0) != null) {
                searchLayout.getChildAt(0).setEnabled(false);
            }
            searchButton.setEnabled(false);
            getView().findViewById(R.id.relativelayout).setEnabled(false);

            addRecord.setVisibility(View.VISIBLE);
            addRecord.setTag(false);
        } else {
            addRecord.setVisibility(View.GONE);
        }

        // initContent, setAssignation and setRecordMachines look for this tag on child 0 to know
        // the form must be put back.
        view.setTag("NoContent");
        contentLayout.addView(view);

        currentRecord = null;
        // The edit button, list and status are hidden only if they were showing; initContent makes
        // them visible again.
        if (edit_save.getVisibility() == View.VISIBLE) {
            edit_save.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            statusTxt.setVisibility(View.GONE);
            noContentTxt.setVisibility(View.VISIBLE);

            currentRecord = null;
        }

        // No record is shown, so there is nowhere to add an attachment and the old thumbnails are
        // removed.
        addAttachment.setEnabled(false);
        attachmentLayout.removeAllViews();
    }

    /**
     * Shows a record in the form. newContent true makes it editable and fills today's date; false
     * shows it read-only with its stored machine, series and comments. The spinner listeners are
     * set again on every call because they capture this call's views.
     */
    @SuppressLint("SetTextI18n")
    private void initContent(final T currentRecord, boolean newContent) {
        if (edit_save.getVisibility() == View.GONE) {
            edit_save.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            statusTxt.setVisibility(View.VISIBLE);
            noContentTxt.setVisibility(View.GONE);
        }

        View recordContent;
        // Reuses the form already in place; otherwise puts back the cached visit or repair form,
        // inflating it the first time only.
        if (contentLayout.getChildCount() != 0 && !contentLayout.getChildAt(0).getTag().equals("NoContent")) {
            recordContent = contentLayout.getChildAt(0);
        } else {
            contentLayout.removeAllViews();

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                if (RecordView == null) {
                    RecordView = layoutInflater.inflate(R.layout.item_record_content, null);
                }
                recordContent = RecordView;
            } else {
                if (RepairView == null) {
                    RepairView = layoutInflater.inflate(R.layout.item_repair_content, null);
                }
                recordContent = RepairView;
            }

            recordContent.setTag("Content");
            contentLayout.addView(recordContent);
        }

        // Attachments are reloaded only when a different record object is shown, so repeated calls
        // for the same record keep its thumbnails and its pending update flags.
        if (this.currentRecord != currentRecord) {
            this.currentRecord = currentRecord;
            isAttachmentUpdated = false;
            isSpecUpdated = false;

            if (attachmentLayout.getChildCount() > 0) {
                attachmentLayout.removeAllViews();
            }

            // Attachment_IDs is a list such as "5&9&". split drops the trailing empty part, and an
            // empty list splits into one empty string, which the check below skips.
            String[] attachmentIDs = ((BusinessTable) currentRecord).Attachment_IDs.split("&");
            for (String s : attachmentIDs) {
                if (!s.equals("")) {
                    // Ids whose attachment row no longer exists are skipped; each one found starts
                    // a loader whose thumbnail reaches the handler later.
                    Attachment attachment = attachmentDao.getByFakeId(Integer.parseInt(s));
                    if (attachment != null) {
                        setCurrentAttachment(attachment);
                    }
                }
            }
        }

        if (searchLayout.getChildAt(0) != null) {
            searchLayout.getChildAt(0).setEnabled(true);
        }
        searchButton.setEnabled(true);
        getView().findViewById(R.id.relativelayout).setEnabled(true);

        final Spinner processLineSpinner = recordContent.findViewById(R.id.Record_spinner_processline);
        final TextView seriesSpinner = recordContent.findViewById(R.id.Record_spinner_chooseseries);
        final Spinner machines_x_spinner = recordContent.findViewById(R.id.Record_spinner_machineX);
        final Spinner machines_y_spinner = recordContent.findViewById(R.id.Record_spinner_machineY);

        // Spinner positions match indexes into processLines because the names are added in the
        // same order; the listeners and setRecordMachines depend on that.
        processLines = ProcessLineDao.getInstance(getContext()).getAllWithRelation(getContext());
        List<String> processLineNames = new ArrayList<>(processLines.size());
        for (ProcessLine item : processLines) {
            processLineNames.add(item.name);
        }

        processLineSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, processLineNames));
        processLineSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every process line needs at least one series. Choosing a line resets the series
                // to its first one, and an empty list throws here; the shown machine's series stays
                // when it belongs to the line.
                seriesList = SeriesDao.getInstance(getContext()).getByProessLineId(processLines.get(position).id);
                for (Series series : seriesList) {
                    if (recordMachine != null && series.id == recordMachine.series_id) return;
                }

                seriesSpinner.setText(seriesList.get(0).name);
                seriesSpinner.setTag(seriesList.get(0).id);
                setSeries(seriesList.get(0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        seriesSpinner.setOnClickListener(chooseSeriesClick);
        // Rebuilds the Y list for the selected series and X. A new adapter selects position 0, so
        // the Y callback below then names that machine unless the shown machine's Y is put back.
        machines_x_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                machines_y = MachineDao.getInstance(getContext()).getMachineYsByX(
                        (int) seriesSpinner.getTag(), machines_x.get(position)
                );
                ArrayAdapter<Integer> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, machines_y);
                machines_y_spinner.setAdapter(adapter);
                // The shown machine's Y stays when its series and X are the ones shown.
                if (recordMachine != null && recordMachine.series_id == (int) seriesSpinner.getTag() && recordMachine.x == machines_x.get(position)) {
                    machines_y_spinner.setSelection(machines_y.indexOf(recordMachine.y));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Resolves the series, X and Y now shown to one machine and stores its id in the tag of
        // the spec button or repair machine label, which is where saveRecord reads machine_id.
        machines_y_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The result is used without a null check, so every series, X and Y combination
                // the spinners offer must match a machine row.
                Machine machine = MachineDao.getInstance(getContext()).getByXY(
                        (int) seriesSpinner.getTag(),
                        machines_x.get(machines_x_spinner.getSelectedItemPosition()),
                        machines_y.get(position)
                );
                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    // Enabled whenever a machine is named, also on a read-only record, where the
                    // spec page then opens with clickable false.
                    Button spec = contentLayout.getChildAt(0).findViewById(R.id.Record_btn_spec);
                    spec.setEnabled(true);
                    spec.setText(isZh ? machine.name : machine.english_name);
                    spec.setTag(machine.id);
                } else {
                    TextView machineTxt = contentLayout.getChildAt(0).findViewById(R.id.Repair_txt_machineName);
                    machineTxt.setText(isZh ? machine.name : machine.english_name);
                    machineTxt.setTag(machine.id);
                }
                recordMachine = machine;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        recordContent.findViewById(R.id.Record_btn_send).setOnClickListener(onCommentSendClick);
        setContent(recordContent, currentRecord);
        // Runs after setContent has filled the fields; setContentEnable then sets focus,
        // backgrounds and the edit flag in the date and place tags from newContent.
        setContentEnable(recordContent, newContent);

        if (!newContent) {
            BusinessTable businessTable = (BusinessTable) currentRecord;
            // The spinners name the machine only after layout; until then the record's own
            // machine is shown, and a save keeps it.
            TextView machineView = recordContent.findViewById(DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD ? R.id.Record_btn_spec : R.id.Repair_txt_machineName);
            // Shown from the stored name and id at once; the spinner callbacks may replace both
            // when they run after layout.
            machineView.setText(businessTable.machine_name);
            machineView.setTag(businessTable.machine_id);
            recordMachine = MachineDao.getInstance(getContext()).getById(businessTable.machine_id);

            // A stored process line that is no longer listed falls back to the first one, whose
            // callback then resets the series.
            int pos = processLineNames.indexOf(businessTable.processline_name);
            if (pos != -1) {
                processLineSpinner.setSelection(pos);
            } else {
                processLineSpinner.setSelection(0);
            }

            // An empty series name means no machine was chosen: the series field shows its prompt
            // and the X spinner gets a single blank entry.
            if (!businessTable.series_name.equals("")) {
                seriesSpinner.setText(businessTable.series_name);
                seriesSpinner.setTag(businessTable.series_id);

                MachineDao machineDao = MachineDao.getInstance(getContext());
                machines_x = machineDao.getMachineXs(businessTable.series_id);
                machines_x_spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, machines_x));

                // machine_id -1 means no machine; otherwise the record's X is selected, which
                // leads the X callback to restore its Y.
                if (businessTable.machine_id != -1) {
                    Machine machine = machineDao.getById(businessTable.machine_id);
                    machines_x_spinner.setSelection(machines_x.indexOf(new Integer(machine.x)));
                } else {
                    machines_x_spinner.setSelection(0);
                }
            } else {
                seriesSpinner.setText(getText(R.string.button_record_choosemachine));
                machines_x_spinner.setAdapter(new ArrayAdapter<>(
                        getContext(), android.R.layout.simple_list_item_1, new String[]{""})
                );
            }

            // Comments are stored per table name and record fake_id; saveRecord and
            // onCommentSendClick use the same two names.
            String which = DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD ? "interviews" : "repairs";
            final LinearLayout commentLayout = recordContent.findViewById(R.id.Record_layout_comment);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Synced comments are listed with their converted time and without delete buttons.
            List<Comment> comments = CommentDao.getInstance(getContext()).getOnlineCommentByRecordID(which, businessTable.fake_id);
            if (comments.size() > 0) {
                for (Comment comment : comments) {
                    View commentItem = inflater.inflate(R.layout.item_comment, null);

                    // Expects "yyyy-MM-dd HH:mm:ss"; the month is set to its number minus one
                    // because Calendar months start at 0.
                    String[] dateAndTime = comment.date.split(" ");
                    String[] yyyyMMdd = dateAndTime[0].split("-");
                    String[] HHmmss = dateAndTime[1].split(":");

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, Integer.parseInt(yyyyMMdd[0]));
                    calendar.set(Calendar.MONTH, Integer.parseInt(yyyyMMdd[1]) - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(yyyyMMdd[2]));
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HHmmss[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(HHmmss[1]));
                    calendar.set(Calendar.SECOND, Integer.parseInt(HHmmss[2]));
                    // The fields were read as local time, so subtracting dMilliSecond gives the
                    // local time of the server's GMT+8 moment.
                    long websiteDate = calendar.getTimeInMillis() - dMilliSecond;

                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    calendar.setTimeInMillis(websiteDate);

                    TextView name = commentItem.findViewById(R.id.Comment_txt_name);
                    name.setText(comment.person_name);
                    TextView date = commentItem.findViewById(R.id.Comment_txt_date);
                    date.setText(sdf.format(calendar.getTime()));
                    TextView content = commentItem.findViewById(R.id.Comment_txt_content);
                    content.setText(comment.content);

                    commentLayout.addView(commentItem);
                }
            }

            // One listener for all stored offline comments: the button's tag is the comment row
            // and the row's tag is its Comment, so the removed row and the deleted comment always
            // match.
            View.OnClickListener deleteComment = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = (View) v.getTag();
                    commentLayout.removeView(view);
                    CommentDao.getInstance(getContext()).delete((Comment) view.getTag());
                }
            };

            // Comments only stored locally so far are listed without a date and with a delete
            // button wired to deleteComment.
            List<Comment> offlinecomments = CommentDao.getInstance(getContext()).getOfflineCommentByRecordID(which, businessTable.fake_id);
            if (offlinecomments.size() > 0) {
                for (Comment comment : offlinecomments) {
                    View commentItem = inflater.inflate(R.layout.item_comment, null);

                    TextView name = commentItem.findViewById(R.id.Comment_txt_name);
                    name.setText(comment.person_name);
                    TextView content = commentItem.findViewById(R.id.Comment_txt_content);
                    content.setText(comment.content);

                    commentItem.setTag(comment);
                    ImageButton deleteBtn = commentItem.findViewById(R.id.Comment_btn_delete);
                    deleteBtn.setTag(commentItem);
                    deleteBtn.setVisibility(View.VISIBLE);
                    deleteBtn.setOnClickListener(deleteComment);

                    commentLayout.addView(commentItem);
                }
            }
        } else {
            // A new record has no machine yet, so the spinner callbacks reset the series and Y
            // freely.
            recordMachine = null;
            String year = String.valueOf(myCalendar.get(Calendar.YEAR));
            String month, day;
            // Zero-padded to the yyyy-MM-dd form that onDateSet also produces; a month index of 2
            // becomes "03" and day 7 becomes "07".
            if (myCalendar.get(Calendar.MONTH) + 1 < 10) {
                month = "0" + String.valueOf(myCalendar.get(Calendar.MONTH) + 1);
            } else {
                month = String.valueOf(myCalendar.get(Calendar.MONTH) + 1);
            }
            if (myCalendar.get(Calendar.DAY_OF_MONTH) < 10) {
                day = "0" + String.valueOf(myCalendar.get(Calendar.DAY_OF_MONTH));
            } else {
                day = String.valueOf(myCalendar.get(Calendar.DAY_OF_MONTH));
            }
            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                EditText visitDate = recordContent.findViewById(R.id.Record_edit_visitdate);
                visitDate.setText(year + "-" + month + "-" + day);
            } else {
                EditText reportDate = recordContent.findViewById(R.id.Repair_edit_reportdate);
                reportDate.setText(year + "-" + month + "-" + day);
            }
        }
    }

    /**
     * Fills the form fields from the row and sets the listeners of the date, place, industry and
     * spec controls. The comment list is emptied here and refilled by initContent.
     */
    private void setContent(View recordContent, T content) {
        StatusSetterItem.setStatus(statusTxt, ((BusinessTable) content).status);
        LinearLayout commentLayout = recordContent.findViewById(R.id.Record_layout_comment);
        commentLayout.removeAllViews();

        if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
            EditText company_name = recordContent.findViewById(R.id.Record_edit_companyname);
            EditText contact_person = recordContent.findViewById(R.id.Record_edit_contactperson);
            EditText phone = recordContent.findViewById(R.id.Record_edit_phone);
            EditText email = recordContent.findViewById(R.id.Record_edit_email);
            EditText place = recordContent.findViewById(R.id.Record_edit_place);
            EditText visit_date = recordContent.findViewById(R.id.Record_edit_visitdate);
            // Kept in the field so onDateResult can compare the field it filled against it.
            revisited_date = recordContent.findViewById(R.id.Record_edit_revisiteddate);
            EditText expected_order_date = recordContent.findViewById(R.id.Record_edit_orderdate);
            EditText transaction_terms = recordContent.findViewById(R.id.Record_edit_transactionterms);

            StaffRecordTable staffRecordTable = (StaffRecordTable) content;
            company_name.setText(staffRecordTable.company_name);
            contact_person.setText(staffRecordTable.contact_person);
            phone.setText(staffRecordTable.phone);
            email.setText(staffRecordTable.email);
            place.setText(staffRecordTable.place);
            visit_date.setText(staffRecordTable.visit_date);
            revisited_date.setText(staffRecordTable.revisited_date);
            expected_order_date.setText(staffRecordTable.expected_order_date);
            transaction_terms.setText(staffRecordTable.transaction_terms);

            recordContent.findViewById(R.id.Record_btn_editIndustryItem).setOnClickListener(editIndustryItemClick);

            EditText industry = recordContent.findViewById(R.id.Record_txt_industry_content);
            industry.setText(staffRecordTable.industry);

            // These fields are never focusable; taps go through the click handlers, which check
            // the boolean tag set by setContentEnable.
            visit_date.setOnClickListener(dateEditClick);
            revisited_date.setOnClickListener(dateEditClick);
            expected_order_date.setOnClickListener(dateEditClick);
            place.setOnClickListener(positionClick);

            recordContent.findViewById(R.id.Record_btn_spec).setOnClickListener(OnSpecClick);
        } else {
            EditText company_name = recordContent.findViewById(R.id.Record_edit_companyname);
            EditText contact_person = recordContent.findViewById(R.id.Record_edit_contactperson);
            EditText phone = recordContent.findViewById(R.id.Record_edit_phone);
            EditText email = recordContent.findViewById(R.id.Record_edit_email);
            EditText place = recordContent.findViewById(R.id.Repair_edit_reportplace);
            EditText report_date = recordContent.findViewById(R.id.Repair_edit_reportdate);
            EditText purchase_date = recordContent.findViewById(R.id.Repair_edit_purchasedate);

            StaffRepairTable staffRepairTable = (StaffRepairTable) content;
            company_name.setText(staffRepairTable.company_name);
            contact_person.setText(staffRepairTable.contact_person);
            phone.setText(staffRepairTable.phone);
            email.setText(staffRepairTable.email);
            place.setText(staffRepairTable.place);
            report_date.setText(staffRepairTable.report_date);
            purchase_date.setText(staffRepairTable.purchase_date);

            report_date.setOnClickListener(dateEditClick);
            purchase_date.setOnClickListener(dateEditClick);
            place.setOnClickListener(positionClick);
        }
    }

    /**
     * Switches the form between edit mode (status true) and read-only. Plain text fields change
     * focusability, while the date and place fields stay unfocusable and carry the flag in their
     * tags for their click handlers.
     */
    private void setContentEnable(View recordcontent, boolean status) {
        addAttachment.setEnabled(status);
        statusTxt.setEnabled(status);
        recordcontent.findViewById(R.id.Record_edit_companyname).setFocusable(status);
        recordcontent.findViewById(R.id.Record_edit_contactperson).setFocusable(status);
        recordcontent.findViewById(R.id.Record_edit_phone).setFocusable(status);
        recordcontent.findViewById(R.id.Record_edit_email).setFocusable(status);
        recordcontent.findViewById(R.id.Record_edit_comment).setFocusable(status);

        recordcontent.findViewById(R.id.Record_edit_companyname).setFocusableInTouchMode(status);
        recordcontent.findViewById(R.id.Record_edit_contactperson).setFocusableInTouchMode(status);
        recordcontent.findViewById(R.id.Record_edit_phone).setFocusableInTouchMode(status);
        recordcontent.findViewById(R.id.Record_edit_email).setFocusableInTouchMode(status);
        recordcontent.findViewById(R.id.Record_edit_comment).setFocusableInTouchMode(status);

        recordcontent.findViewById(R.id.Record_spinner_processline).setEnabled(status);
        recordcontent.findViewById(R.id.Record_spinner_chooseseries).setEnabled(status);
        recordcontent.findViewById(R.id.Record_spinner_machineX).setEnabled(status);
        recordcontent.findViewById(R.id.Record_spinner_machineY).setEnabled(status);

        if (status) {
            recordcontent.findViewById(R.id.Record_layout_companyname).setBackgroundResource(R.drawable.edittext_bg_focus);
            recordcontent.findViewById(R.id.Record_layout_contactperson).setBackgroundResource(R.drawable.edittext_bg_focus);
            recordcontent.findViewById(R.id.Record_layout_phone).setBackgroundResource(R.drawable.edittext_bg_focus);
            recordcontent.findViewById(R.id.Record_layout_email).setBackgroundResource(R.drawable.edittext_bg_focus);
            recordcontent.findViewById(R.id.Record_btn_send).setVisibility(View.VISIBLE);
        } else {
            recordcontent.findViewById(R.id.Record_layout_companyname).setBackgroundResource(R.drawable.edittext_bg_unfocus);
            recordcontent.findViewById(R.id.Record_layout_contactperson).setBackgroundResource(R.drawable.edittext_bg_unfocus);
            recordcontent.findViewById(R.id.Record_layout_phone).setBackgroundResource(R.drawable.edittext_bg_unfocus);
            recordcontent.findViewById(R.id.Record_layout_email).setBackgroundResource(R.drawable.edittext_bg_unfocus);

            // Read-only mode also hides the comment send button and every comment delete button
            // present now, and drops any unsent comment draft.
            recordcontent.findViewById(R.id.Record_btn_send).setVisibility(View.GONE);
            LinearLayout commentLayout = recordcontent.findViewById(R.id.Record_layout_comment);
            for (int i = 0; i < commentLayout.getChildCount(); i++) {
                View view = commentLayout.getChildAt(i);
                ImageButton deleteBtn = view.findViewById(R.id.Comment_btn_delete);
                deleteBtn.setVisibility(View.GONE);
            }

            EditText edit = recordcontent.findViewById(R.id.Record_edit_comment);
            edit.setText("");
        }
        if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
            recordcontent.findViewById(R.id.Record_btn_editIndustryItem).setEnabled(status);
            recordcontent.findViewById(R.id.Record_edit_transactionterms).setFocusable(status);
            recordcontent.findViewById(R.id.Record_edit_transactionterms).setFocusableInTouchMode(status);

            recordcontent.findViewById(R.id.Record_txt_industry_content).setFocusable(status);
            recordcontent.findViewById(R.id.Record_txt_industry_content).setFocusableInTouchMode(status);

            // Set unfocusable in both modes so the keyboard never opens; their click handlers read
            // the tag set below instead.
            recordcontent.findViewById(R.id.Record_edit_place).setFocusable(false);
            recordcontent.findViewById(R.id.Record_edit_visitdate).setFocusable(false);
            recordcontent.findViewById(R.id.Record_edit_revisiteddate).setFocusable(false);
            recordcontent.findViewById(R.id.Record_edit_orderdate).setFocusable(false);

            recordcontent.findViewById(R.id.Record_edit_place).setTag(status);
            recordcontent.findViewById(R.id.Record_edit_visitdate).setTag(status);
            recordcontent.findViewById(R.id.Record_edit_revisiteddate).setTag(status);
            recordcontent.findViewById(R.id.Record_edit_orderdate).setTag(status);

            if (!status) {
                recordcontent.findViewById(R.id.Record_layout_transactionterms).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Record_layout_place).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Record_layout_visitdate).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Record_layout_revisiteddate).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Record_layout_orderdate).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Record_layout_industry).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Record_layout_machines).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Record_layout_description).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Record_btn_editIndustryItem).setVisibility(View.GONE);

                // Passed to the spec page, so it only allows changes in edit mode.
                isSpecClickable = false;
            } else {
                recordcontent.findViewById(R.id.Record_layout_transactionterms).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Record_layout_place).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Record_layout_visitdate).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Record_layout_revisiteddate).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Record_layout_orderdate).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Record_layout_industry).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Record_layout_machines).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Record_layout_description).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Record_btn_editIndustryItem).setVisibility(View.VISIBLE);

                isSpecClickable = true;
            }
        } else {
            recordcontent.findViewById(R.id.Repair_edit_reportplace).setFocusable(false);
            recordcontent.findViewById(R.id.Repair_edit_reportdate).setFocusable(false);
            recordcontent.findViewById(R.id.Repair_edit_purchasedate).setFocusable(false);

            recordcontent.findViewById(R.id.Repair_edit_reportplace).setTag(status);
            recordcontent.findViewById(R.id.Repair_edit_reportdate).setTag(status);
            recordcontent.findViewById(R.id.Repair_edit_purchasedate).setTag(status);

            if (!status) {
                recordcontent.findViewById(R.id.Repair_layout_reportplace).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Repair_layout_reportdate).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Repair_layout_purchasedate).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Repair_layout_machines).setBackgroundResource(R.drawable.edittext_bg_unfocus);
                recordcontent.findViewById(R.id.Repair_layout_description).setBackgroundResource(R.drawable.edittext_bg_unfocus);
            } else {
                recordcontent.findViewById(R.id.Repair_layout_reportplace).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Repair_layout_reportdate).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Repair_layout_purchasedate).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Repair_layout_machines).setBackgroundResource(R.drawable.edittext_bg_focus);
                recordcontent.findViewById(R.id.Repair_layout_description).setBackgroundResource(R.drawable.edittext_bg_focus);
            }
        }
    }

    /**
     * Validation that also shows the toast; onStop uses the two-argument form with false so no
     * toast appears while leaving.
     */
    private boolean checkMandatoryField(View view) {
        return checkMandatoryField(view, true);
    }

    /**
     * Passes only when company, contact person, place and the visit or report date are all
     * non-empty. Each empty one gets the unfilled background; setContentEnable sets the normal
     * backgrounds again on the next mode change.
     */
    private boolean checkMandatoryField(View view, boolean showToastMessage) {
        EditText company, person, place, date;
        if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
            company = view.findViewById(R.id.Record_edit_companyname);
            person = view.findViewById(R.id.Record_edit_contactperson);
            place = view.findViewById(R.id.Record_edit_place);
            date = view.findViewById(R.id.Record_edit_visitdate);
        } else {
            company = view.findViewById(R.id.Record_edit_companyname);
            person = view.findViewById(R.id.Record_edit_contactperson);
            place = view.findViewById(R.id.Repair_edit_reportplace);
            date = view.findViewById(R.id.Repair_edit_reportdate);
        }

        boolean isPass = !company.getText().toString().equals("") && !person.getText().toString().equals("")
                && !place.getText().toString().equals("") && !date.getText().toString().equals("");

        if (!isPass) {
            if (showToastMessage) {
                Toast.makeText(getContext(), getText(R.string.txt_message_checkMandatoryField), Toast.LENGTH_SHORT).show();
            }

            if (company.getText().toString().equals("")) {
                view.findViewById(R.id.Record_layout_companyname).setBackgroundResource(R.drawable.edittext_bg_unfilled);
            }

            if (person.getText().toString().equals("")) {
                view.findViewById(R.id.Record_layout_contactperson).setBackgroundResource(R.drawable.edittext_bg_unfilled);
            }

            if (place.getText().toString().equals("")) {
                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    view.findViewById(R.id.Record_layout_place).setBackgroundResource(R.drawable.edittext_bg_unfilled);
                } else {
                    view.findViewById(R.id.Repair_layout_reportplace).setBackgroundResource(R.drawable.edittext_bg_unfilled);
                }
            }

            if (date.getText().toString().equals("")) {
                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    view.findViewById(R.id.Record_layout_visitdate).setBackgroundResource(R.drawable.edittext_bg_unfilled);
                } else {
                    view.findViewById(R.id.Repair_layout_reportdate).setBackgroundResource(R.drawable.edittext_bg_unfilled);
                }
            }
        }

        return isPass;
    }

    /**
     * Copies the form into the row, stores it, then decides whether to sync. A row with real_id -1
     * is sent as ADD; an existing row is sent as UPDATE only if its AllText changed, attachments
     * or specs changed, or a new comment waits. Offline the row keeps needUpdate and the pending
     * flags instead.
     */
    @SuppressLint("DefaultLocale")
    private void saveRecord(View recordcontent, T content) {
        EditText company_name = recordcontent.findViewById(R.id.Record_edit_companyname);
        EditText contact_person = recordcontent.findViewById(R.id.Record_edit_contactperson);
        EditText phone = recordcontent.findViewById(R.id.Record_edit_phone);
        EditText email = recordcontent.findViewById(R.id.Record_edit_email);

        Spinner processline = recordcontent.findViewById(R.id.Record_spinner_processline);
        TextView series = recordcontent.findViewById(R.id.Record_spinner_chooseseries);

        // A save ends the adding state, so the add button turns back from discard to add.
        if ((boolean) addRecord.getTag()) {
            addRecord.setTag(false);
            addRecord.setImageResource(R.drawable.button_addrecord_click);
        }

        String originText, nowText;
        if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
            EditText place = recordcontent.findViewById(R.id.Record_edit_place);
            EditText industry = recordcontent.findViewById(R.id.Record_txt_industry_content);
            EditText visit_date = recordcontent.findViewById(R.id.Record_edit_visitdate);
            EditText revisited_date = recordcontent.findViewById(R.id.Record_edit_revisiteddate);
            EditText expected_order_date = recordcontent.findViewById(R.id.Record_edit_orderdate);
            EditText transaction_terms = recordcontent.findViewById(R.id.Record_edit_transactionterms);

            StaffRecordTable staffRecordTable = (StaffRecordTable) content;
            staffRecordTable.company_name = company_name.getText().toString();
            staffRecordTable.contact_person = contact_person.getText().toString();
            staffRecordTable.phone = phone.getText().toString();
            staffRecordTable.email = email.getText().toString();
            staffRecordTable.place = place.getText().toString();
            staffRecordTable.industry = industry.getText().toString();
            staffRecordTable.visit_date = visit_date.getText().toString();
            staffRecordTable.revisited_date = revisited_date.getText().toString();
            staffRecordTable.expected_order_date = expected_order_date.getText().toString();
            staffRecordTable.transaction_terms = transaction_terms.getText().toString();

            // Series and machine come from the views' tags, set by setSeries, initContent and the
            // Y callback; the series tag must hold an int by now.
            staffRecordTable.processline_name = (String) processline.getSelectedItem();
            staffRecordTable.series_name = series.getText().toString();
            staffRecordTable.series_id = (int) series.getTag();
            staffRecordTable.machine_id = (int) recordcontent.findViewById(R.id.Record_btn_spec).getTag();
            staffRecordTable.machine_name = ((Button) recordcontent.findViewById(R.id.Record_btn_spec)).getText().toString();

            staffRecordTable.status = statusTxt.getText().toString();
            staffRecordTable.principal = currentPerson;
            // AllText before and after setAllText tells whether any text of the record changed;
            // the old text also goes to GTService as OLDAllTEXT.
            originText = staffRecordTable.AllText;
            staffRecordTable.setAllText();
            nowText = staffRecordTable.AllText;

            recordDao.insertOrUpdate(staffRecordTable);
        } else {
            EditText place = recordcontent.findViewById(R.id.Repair_edit_reportplace);
            EditText report_date = recordcontent.findViewById(R.id.Repair_edit_reportdate);
            EditText purchase_date = recordcontent.findViewById(R.id.Repair_edit_purchasedate);

            StaffRepairTable staffRepairTable = (StaffRepairTable) content;
            staffRepairTable.company_name = company_name.getText().toString();
            staffRepairTable.contact_person = contact_person.getText().toString();
            staffRepairTable.phone = phone.getText().toString();
            staffRepairTable.email = email.getText().toString();
            staffRepairTable.place = place.getText().toString();
            staffRepairTable.report_date = report_date.getText().toString();
            staffRepairTable.purchase_date = purchase_date.getText().toString();

            staffRepairTable.processline_name = (String) processline.getSelectedItem();
            staffRepairTable.series_name = series.getText().toString();
            staffRepairTable.series_id = (int) series.getTag();
            staffRepairTable.machine_id = (int) recordcontent.findViewById(R.id.Repair_txt_machineName).getTag();
            staffRepairTable.machine_name = ((TextView) recordcontent.findViewById(R.id.Repair_txt_machineName)).getText().toString();

            staffRepairTable.status = statusTxt.getText().toString();
            staffRepairTable.principal = currentPerson;
            originText = staffRepairTable.AllText;
            staffRepairTable.setAllText();
            nowText = staffRepairTable.AllText;

            repairDao.insertOrUpdate(staffRepairTable);
        }

        CommentDao commentDao = CommentDao.getInstance(getContext());
        String which = DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD ? "interviews" : "repairs";
        BusinessTable businessTable = (BusinessTable) content;
        // A comment added since the last sync counts as a change even when nothing else differs.
        boolean isComment = commentDao.isNewComment(which, businessTable.fake_id);

        boolean isSameText = originText.equals(nowText);
        if (checkNetworkConnection()) {
            Intent intent = new Intent(getContext(), GTService.class);
            Bundle bundle = new Bundle();
            bundle.putInt("TYPE", DISPLAYPAGE);
            bundle.putSerializable("CONTENT", DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD ? (StaffRecordTable) content : (StaffRepairTable) content);
            bundle.putString("OLDAllTEXT", originText);

            // A row never uploaded is always sent; clearing isSameText makes the check below start
            // the service.
            if (businessTable.real_id == -1) {
                bundle.putString("OPERATE", "ADD");
                isSameText = false;
            } else if (!isSameText || isAttachmentUpdated || isSpecUpdated || isComment) {
                bundle.putBoolean("IS_ATTACHMENT_UPDATE", isAttachmentUpdated);
                bundle.putBoolean("IS_SPEC_UPDATE", isSpecUpdated);
                bundle.putString("OPERATE", "UPDATE");
            }
            // The service starts only when something changed; the flags are reset because the
            // bundle already carries them.
            if (!isSameText || isAttachmentUpdated || isSpecUpdated || isComment) {
                isAttachmentUpdated = false;
                isSpecUpdated = false;

                intent.putExtra("Bundle", bundle);
                getContext().startService(intent);
            }
        } else {
            // Offline, the pending flags are stored in the row itself so a later sync still knows
            // about attachment and spec changes.
            if (!isSameText || isAttachmentUpdated || isSpecUpdated || isComment) {
                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    StaffRecordTable table = (StaffRecordTable) content;
                    table.needUpdate = true;
                    table.isAttachmentUpdated = isAttachmentUpdated;
                    table.isSpecUpdated = isSpecUpdated;

                    recordDao.insertOrUpdate(table);
                } else {
                    StaffRepairTable table = (StaffRepairTable) content;
                    table.needUpdate = true;
                    table.isAttachmentUpdated = isAttachmentUpdated;
                    table.isSpecUpdated = isSpecUpdated;

                    repairDao.insertOrUpdate(table);
                }

                isAttachmentUpdated = false;
                isSpecUpdated = false;
            }
        }

        // Redraws the list so the saved row shows its new values.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Releases one reference of each attachment listed on the record. It must run before the
     * record row is deleted, because the id list lives on the row.
     */
    private void reduceAttachmentRelation(T content) {
        String[] idstring = ((BusinessTable) content).Attachment_IDs.split("&");
        for (String s : idstring) {
            if (!s.equals("")) {
                Attachment attachment = attachmentDao.getByFakeId(Integer.parseInt(s));
                if (attachment != null) {
                    attachment.relation--;
                    attachmentDao.update(attachment);
                }
            }
        }

        // Called once after all decrements rather than once per attachment.
        attachmentDao.clean(getContext());
    }

    /*From Outside*/
    public void setAssignation(int id) {
        // Called from outside to show a record by fake_id, or to start a new one with -2. Before
        // the view exists it only stores the id for onViewCreated.
        this.AssignmentID = id;
        if (contentLayout == null) {
            return;
        }

        View recordContent;
        // Puts the form back if the no-content view is showing, the same way initContent does.
        if (contentLayout.getChildCount() != 0 && !contentLayout.getChildAt(0).getTag().equals("NoContent")) {
            recordContent = contentLayout.getChildAt(0);
        } else {
            contentLayout.removeAllViews();

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                if (RecordView == null) {
                    RecordView = layoutInflater.inflate(R.layout.item_record_content, null);
                }
                recordContent = RecordView;
            } else {
                if (RepairView == null) {
                    RepairView = layoutInflater.inflate(R.layout.item_repair_content, null);
                }
                recordContent = RepairView;
            }

            recordContent.setTag("Content");
            contentLayout.addView(recordContent);
        }
        // -2 acts as a tap on the toolbar's add button, so any pending record is saved first.
        if (AssignmentID == -2) {
            addRecordClick.onClick(addRecord);
        } else {
            // Shown and made the current record, as a tap on its list row does.
            for (T item : recordList) {
                if (((BusinessTable) item).fake_id == id) {
                    initContent(item, false);
                }
            }
        }
        // Cleared so onViewCreated never replays a request that already ran.
        AssignmentID = -1;
    }

    /**
     * Selects process line, series and machine for the shown record and, on the visit page, copies
     * preset spec choices for that machine onto it. process_id -1 means nothing to do, and before
     * the view exists the ids are only stored.
     */
    public void setRecordMachines(int process_id, int series_id, int machine_id) {
        if (process_id == -1) {
            return;
        }
        Assignment_process_id = process_id;
        Assignment_series_id = series_id;
        Assignment_machines_id = machine_id;

        if (contentLayout == null) {
            return;
        }

        View recordContent;
        if (contentLayout.getChildCount() != 0 && !contentLayout.getChildAt(0).getTag().equals("NoContent")) {
            recordContent = contentLayout.getChildAt(0);
        } else {
            contentLayout.removeAllViews();

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                if (RecordView == null) {
                    RecordView = layoutInflater.inflate(R.layout.item_record_content, null);
                }
                recordContent = RecordView;
            } else {
                if (RepairView == null) {
                    RepairView = layoutInflater.inflate(R.layout.item_repair_content, null);
                }
                recordContent = RepairView;
            }

            recordContent.setTag("Content");
            contentLayout.addView(recordContent);
        }
        // An id not found in processLines leaves the spinner where it was.
        for (int i = 0; i < processLines.size(); i++) {
            ProcessLine processLine = processLines.get(i);
            if (processLine.id == process_id) {
                Spinner processLineSpinner = recordContent.findViewById(R.id.Record_spinner_processline);
                processLineSpinner.setSelection(i);
                break;
            }
        }

        Series series = SeriesDao.getInstance(getContext()).getById(series_id);
        // setSeries reloads machines_x, which the index lookup below needs.
        setSeries(series);

        Spinner machines_x_spinner = recordContent.findViewById(R.id.Record_spinner_machineX);
        Machine machine = MachineDao.getInstance(getContext()).getById(machine_id);
        // Set before the X selection so the spinner callbacks keep this machine's series and Y.
        recordMachine = machine;
        machines_x_spinner.setSelection(machines_x.indexOf(new Integer(machine.x)));

        if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
            setSelectedSpecByPresent(Assignment_machines_id);
        }

        Assignment_process_id = -1;
        Assignment_series_id = -1;
        Assignment_machines_id = -1;
    }

    /**
     * Turns each preset selection for the machine into an "ITEM" MachineSpecSelected row on the
     * current record, then clears the presets, so they apply once. currentRecord must be a visit
     * record here.
     */
    private void setSelectedSpecByPresent(int machines_id) {
        int record_fake_id = ((StaffRecordTable) currentRecord).fake_id;

        PresentSelectDao preDao = PresentSelectDao.getInstance(getContext());
        MachineSpecSelectedDao specSelectedDao = MachineSpecSelectedDao.getInstance(getContext());

        List<PresentSelectTable> table = preDao.getByMachine_id(machines_id);
        for (PresentSelectTable item : table) {
            MachineSpecSelected machineSpecSelected = new MachineSpecSelected();
            machineSpecSelected.machine_id = machines_id;
            machineSpecSelected.record_fake_id = record_fake_id;
            machineSpecSelected.selected_id = item.selectedChild;
            machineSpecSelected.type = "ITEM";
            machineSpecSelected.isAlive = true;
            specSelectedDao.insert(machineSpecSelected);
        }

        preDao.cleanByMachine(machines_id);
    }

    /**
     * Starts a loader for one thumbnail; the handler receives it tagged with this record's
     * fake_id, so a late result for another record is not shown.
     */
    private void setCurrentAttachment(Attachment attachment) {
        BusinessAttachmentLoader attachmentLoader = new BusinessAttachmentLoader(
                getContext(), handler, ((BusinessTable) currentRecord).fake_id, attachment
        );

        // Both sizes stay 0 until onViewCreated measures the display; with 0 the loader keeps its
        // own size.
        if (THUMBNAIL_HEIGHT != 0 && THUMBNAIL_WIDTH != 0) {
            attachmentLoader.setTHUMBNAIL_SIZE(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        }

        attachmentLoader.start();
    }

    /**
     * Leaves check mode from outside and unselects both selection buttons.
     */
    public void unSelect() {
        isSelecting = false;
        deleteRecord.setSelected(false);
        mailRecord.setSelected(false);

        if (listAdapter != null) {
            listAdapter.setSelecting(false);
        }
    }

    /**
     * isEdit and isSave both true saves item and returns the form to read-only. isEdit true with
     * isSave false shows item editable. isEdit false switches to item read-only, first saving the
     * pending lastRecord; if that fails validation the switch is cancelled.
     */
    private void RecordAction(T item, boolean isEdit, boolean isSave) {
        if (isEdit) {
            if (isSave) {
                edit_save.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.status_background_quotes));
                edit_save.setText(getText(R.string.button_record_edit));
                edit_save.setTag(false);
                lastRecord = null;
                // lastRecord is cleared before saving, so a completed save never leaves a pending
                // record behind.
                saveRecord(contentLayout.getChildAt(0), item);
            } else {
                initContent(item, false);
            }

            // After a save the form becomes read-only; after opening, editable.
            setContentEnable(contentLayout.getChildAt(0), !isSave);
        } else {
            if (lastRecord != null) {
                if (!checkMandatoryField(contentLayout.getChildAt(0))) {
                    return;
                }

                RecordAction(lastRecord, true, true);
            }

            initContent(item, false);
        }
    }

    /**
     * Adds each row whose AllText contains key to resultList, keeping list order; the caller must
     * empty resultList first.
     */
    private synchronized void allContentSearch(List<T> list, List<T> resultList, CharSequence key) {
        for (T item : list) {
            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                if (((StaffRecordTable) item).AllText.contains(key)) {
                    resultList.add(item);
                }
            } else if (DISPLAYPAGE == DISPLAY_PAGE_REPAIR) {
                if (((StaffRepairTable) item).AllText.contains(key)) {
                    resultList.add(item);
                }
            }
        }
    }

    /**
     * Keeps rows whose industry equals the key exactly; only called on the visit page.
     */
    private synchronized void industrySearch(CharSequence key) {
        if (searchResultList.size() > 0) {
            searchResultList.removeAll(searchResultList);
        }
        for (T item : recordList) {
            if (((StaffRecordTable) item).industry.equals(key)) {
                searchResultList.add(item);
            }
        }
    }

    /**
     * Lists rows whose visit or report date lies within the given days, both ends included, and
     * shows the last of them. Either bound may be an empty string, meaning open; with both empty
     * the full list comes back.
     */
    private synchronized void dateSearch(String date1, String date2) {
        if (searchResultList.size() > 0) {
            searchResultList.removeAll(searchResultList);
        }
        // The start is moved one hour back and the end one hour forward from midnight, while rows
        // sit at midnight. For start day D the bound is 23:00 of day D-1, so a row dated D, at
        // 00:00, lies after it and is kept, while a row dated D-1 does not.
        Calendar calendar1 = transformDatesFromString(date1, -1);
        Calendar calendar2 = transformDatesFromString(date2, 1);

        if (calendar1 != null) {
            Log.v("Calendar1", String.valueOf(calendar1.get(Calendar.YEAR)) + "-" +
                    String.valueOf(calendar1.get(Calendar.MONTH) + 1) + "-" +
                    String.valueOf(calendar1.get(Calendar.DAY_OF_MONTH))
            );
        }
        if (calendar2 != null) {
            Log.v("Calendar2", String.valueOf(calendar2.get(Calendar.YEAR)) + "-" +
                    String.valueOf(calendar2.get(Calendar.MONTH) + 1) + "-" +
                    String.valueOf(calendar2.get(Calendar.DAY_OF_MONTH))
            );
        }

        for (T item : recordList) {
            // A missing bound accepts every row.
            boolean afterStart = calendar1 == null;
            boolean beforeEnd = calendar2 == null;
            // Both bounds empty: the full list is restored and the method ends on the first pass.
            if (afterStart && beforeEnd) {
                searchResultList.removeAll(searchResultList);
                listAdapter.setItems(recordList);
                initContent(recordList.get(recordList.size() - 1), false);
                return;
            }

            Calendar item_date;
            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                item_date = transformDatesFromString(((StaffRecordTable) item).visit_date, 0);

                Log.v("visit_calendar", String.valueOf(item_date.get(Calendar.YEAR)) + "-" +
                        String.valueOf(item_date.get(Calendar.MONTH) + 1) + "-" +
                        String.valueOf(item_date.get(Calendar.DAY_OF_MONTH)));

                if (calendar1 != null) {
                    afterStart = calendar1.before(item_date);
                }
                if (calendar2 != null) {
                    beforeEnd = calendar2.after(item_date);
                }
            } else {
                item_date = transformDatesFromString(((StaffRepairTable) item).report_date, 0);
                if (calendar1 != null) {
                    afterStart = calendar1.before(item_date);
                }
                if (calendar2 != null) {
                    beforeEnd = calendar2.after(item_date);
                }
            }

            if (afterStart && beforeEnd) {
                searchResultList.add(item);
            }
        }
        // An empty record list skips the loop and ends here with an empty result and the
        // no-content view.
        listAdapter.setItems(searchResultList);

        if (searchResultList.size() > 0) {
            initContent(searchResultList.get(searchResultList.size() - 1), false);
        } else {
            initNoContent(false);
        }
    }

    /**
     * Parses "yyyy-MM-dd" into a Calendar at hour 0 of that day plus num hours; an empty string
     * gives null. Minutes and seconds keep those of the current time, which all three calendars in
     * dateSearch share closely enough for the one-hour margins.
     */
    private Calendar transformDatesFromString(String s, int num) {
        Calendar calendar = null;
        if (!s.equals("")) {
            String[] strings = s.split("-");
            int[] dates = new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                dates[i] = Integer.parseInt(strings[i]);
            }

            calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, dates[0]);
            calendar.set(Calendar.MONTH, dates[1] - 1);
            calendar.set(Calendar.DAY_OF_MONTH, dates[2]);
            calendar.set(Calendar.HOUR_OF_DAY, 0);

            // num -1 gives 23:xx of the previous day and +1 gives 01:xx of the same day.
            calendar.add(Calendar.HOUR_OF_DAY, num);
        }

        return calendar;
    }

    /**
     * Receiver for the attachment loaders, the background copy in onActivityResult and the mail
     * thread; the "TASK" string in the message data picks the case, and an unknown task is
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            switch (bundle.getString("TASK", "")) {
                case "Record_Attachment":
                    Bitmap bitmap = bundle.getParcelable("Thumbnail");
                    // Thumbnails arrive on the main thread from BusinessAttachmentLoader. One is
                    // shown only if it still belongs to the record on screen, because loads
                    // started for an earlier record can arrive late, also when no record is shown.
                    if (bitmap != null && currentRecord != null && bundle.getInt("record_id", -1) == ((BusinessTable) currentRecord).fake_id) {
                        int id = bundle.getInt("attachment_id", -1);
                        if (id != -1) {
                            Log.e("imageView","imageView");
                            ImageView imageView = new ImageView(getContext());
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                                    UtilTool.getDP(getActivity(), 80), UtilTool.getDP(getActivity(), 80)
                            ));
                            imageView.setImageBitmap(bitmap);

                            imageView.setTag(id);
                            imageView.setOnClickListener(onAttachmentClick);
                            imageView.setOnLongClickListener(onAttachmentDelete);

                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            int padding = UtilTool.getDP(getActivity(), 4);
                            imageView.setPadding(padding, padding, padding, padding);
                            imageView.setBackgroundResource(R.drawable.bg_attachment);

                            attachmentLayout.addView(imageView);
                        }
                    } else {
                        // A thumbnail for a record no longer shown is recycled. No thumbnail means
                        // the attachment could not be loaded: its row is deleted and its id is
                        // taken out of the owning record's Attachment_IDs.
                        if (bitmap != null) {
                            bitmap.recycle();
                        } else {
                            int record_id = bundle.getInt("record_id", -1);

                            int attachment_fake_id = bundle.getInt("attachment_id", -1);
                            Attachment attachment = attachmentDao.getByFakeId(attachment_fake_id);
                            if (attachment != null) {
                                attachmentDao.delete(attachment);
                            }

                            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                                StaffRecordTable staffRecordTable = recordDao.getByFakeID(record_id);
                                if (staffRecordTable != null) {
                                    String target = String.valueOf(attachment_fake_id);
                                    // contains is a substring test, so target "3" also matches
                                    // "13&". The rebuild keeps every id that is not exactly "3",
                                    // so "3&13&" becomes "13&" and "13&" stays "13&".
                                    if (staffRecordTable.Attachment_IDs.contains(target)) {
                                        String[] idstring = staffRecordTable.Attachment_IDs.split("&");
                                        staffRecordTable.Attachment_IDs = "";
                                        for (String s : idstring) {
                                            if (!s.equals(target)) {
                                                staffRecordTable.Attachment_IDs += s + "&";
                                            }
                                        }

                                        recordDao.insertOrUpdate(staffRecordTable);
                                    }
                                }
                            } else {
                                StaffRepairTable staffRepairTable = repairDao.getByFakeID(record_id);
                                if (staffRepairTable != null) {
                                    String target = String.valueOf(attachment_fake_id);
                                    if (staffRepairTable.Attachment_IDs.contains(target)) {
                                        String[] idstring = staffRepairTable.Attachment_IDs.split("&");
                                        staffRepairTable.Attachment_IDs = "";
                                        for (String s : idstring) {
                                            if (!s.equals(target)) {
                                                staffRepairTable.Attachment_IDs += s + "&";
                                            }
                                        }

                                        repairDao.insertOrUpdate(staffRepairTable);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Result of the background copy in onActivityResult, sent whether or not the copy
                // worked. The dialog is dismissed either way, and the attachment is added to the
                // shown record only if its row is found.
                case "Drive_Attachment":
                    progressDialog.dismiss();
                    progressDialog = null;

                    int attachment_fake_id = bundle.getInt("attachment_fake_id", -1);
                    Attachment attachment = AttachmentDao.getInstance(getContext()).getByFakeId(attachment_fake_id);
                    if (attachment != null) {
                        // As at the end of onActivityResult: the id is appended to the shown
                        // record, the record is stored and the thumbnail loaded.
                        if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                            ((StaffRecordTable) currentRecord).Attachment_IDs += String.valueOf(attachment.getFake_id()) + "&";
                            recordDao.insertOrUpdate(((StaffRecordTable) currentRecord));
                        } else {
                            ((StaffRepairTable) currentRecord).Attachment_IDs += String.valueOf(attachment.getFake_id()) + "&";
                            repairDao.insertOrUpdate(((StaffRepairTable) currentRecord));
                        }
                        isAttachmentUpdated = true;
                        setCurrentAttachment(attachment);
                    }
                    break;
                // Both mail outcomes close the email dialog and take the adapter out of check
                // mode.
                case "EMAIL_COMPLETE":
                    Toast.makeText(getContext(), "Email Complete!", Toast.LENGTH_SHORT).show();
                    if (emailPage != null) {
                        emailPage.dismiss();
                        emailPage = null;
                    }
                    listAdapter.setSelecting(false);
                    break;
                case "EMAIL_ERROR":
                    Toast.makeText(getContext(), "Email Error.", Toast.LENGTH_SHORT).show();
                    if (emailPage != null) {
                        emailPage.dismiss();
                        emailPage = null;
                    }

                    listAdapter.setSelecting(false);
                    break;
            }
        }
    };

    /**
     * Receives yyyy-MM-dd from onDateSet or an empty string from the clean button. A result for a
     * search date reruns dateSearch with both fields; any other result fills the form field that
     * opened the picker.
     */
    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    private void onDateResult(String result) {
        if (currentSelect == date1 || currentSelect == date2) {
            ((AutofitTextView) currentSelect).setText(result);
            dateSearch(date1.getText().toString(), date2.getText().toString());
            return;
        }

        ((EditText) currentSelect).setText(result);
        // Setting a revisit date switches the status to revisit; clearing it leaves the status as
        // it is.
        if (currentSelect == revisited_date) {
            if (!result.equals("")) {
                StatusSetterItem.setStatus(statusTxt, getString(R.string.txt_record_status_revisit));
            }
        }
    }

    /**
     * True while the active network is connected or connecting; nothing here waits for a
     * connection.
     */
    private boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Turns a captured or picked item into an Attachment row and appends its id to the shown
     * record. A camera photo without URI is stored as a PNG copy, a URI without a local path is
     * copied on a thread, and a local file is used in place and shared through FileTable's
     * relation count. Cancelled results are ignored.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FileDao fileDao = FileDao.getInstance(getContext());
        if (resultCode == Activity.RESULT_OK) {
            Attachment attachment = null;

            final Uri uri = data.getData();
            if (uri == null) {
                // The capture intent carries no output URI, so the photo arrives as a bitmap extra
                // under "data".
                if (requestCode == REQUECT_CODE_PHOTO) {
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    if (bitmap != null) {
                        // Both rows are inserted first so their fake ids exist; the attachment's
                        // id then names the file.
                        attachment = new Attachment();
                        attachmentDao.insert(attachment);
                        FileTable addingFileTable = new FileTable();
                        fileDao.insert(addingFileTable);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] bytes = stream.toByteArray();

                        File MyAttachmentDirectory = new File(getContext().getFilesDir(), "attachments");

                        if (!MyAttachmentDirectory.exists()) {
                            MyAttachmentDirectory.mkdir();
                        }

                        // Written into the app's own files/attachments directory.
                        File file = new File(MyAttachmentDirectory, "MyPhoto_AttachmentID_" + attachment.getFake_id() + ".png");
                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            bos.write(bytes, 0, bytes.length);
                            bos.flush();
                            bos.close();

                            attachment.file_id = -1;
                            attachment.file_fake_id = addingFileTable.getFake_id();
                            // relation 1: the record being edited is the only user of the new
                            // attachment and of the new file row.
                            attachment.relation = 1;
                            attachment.lang = "";
                            attachmentDao.update(attachment);

                            addingFileTable.mime_type = "image/png";
                            addingFileTable.filepath = file.getAbsolutePath();
                            addingFileTable.fileUrl = "";
                            addingFileTable.isDownload = true;
                            addingFileTable.relation = 1;
                            fileDao.update(addingFileTable);
                        } catch (IOException e) {
                            e.printStackTrace();
                            fileDao.delete(addingFileTable);
                            attachmentDao.delete(attachment);
                        }
                    }
                }
            } else {
                // An empty path means the URI has no local file, so its content is read through
                // the content resolver instead.
                String path = mFileLoader.getAbsolutePathFromUri(getContext(), uri);
                if (path.equals("")) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Drive File Downloading...");
                    progressDialog.setProgressStyle(android.R.style.Widget_DeviceDefault_Light_ProgressBar_Large_Inverse);
                    progressDialog.show();

                    // The copy runs off the main thread behind a non-cancelable progress dialog;
                    // the handler finishes the job on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Attachment attachment = new Attachment();
                            attachmentDao.insert(attachment);
                            FileTable addingFileTable = new FileTable();
                            final FileDao fileDao = FileDao.getInstance(getContext());
                            fileDao.insert(addingFileTable);

                            try {
                                String mimeType = mFileLoader.getFileTypeFromUri(getContext(), uri);
                                BufferedInputStream is = new BufferedInputStream(getContext().getContentResolver().openInputStream(uri));

                                File MyAttachmentDirectory = new File(getContext().getFilesDir(), "attachments");
                                if (!MyAttachmentDirectory.exists()) {
                                    MyAttachmentDirectory.mkdir();
                                }

                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                // The extension comes from the MIME type, for example "pdf" for
                                // application/pdf.
                                String extension = mime.getExtensionFromMimeType(mimeType);
                                File file = new File(MyAttachmentDirectory, "MyDriveFile_AttachmentID_" + attachment.getFake_id() + "." + extension);
                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                                byte[] buffer = new byte[1024];

                                int read;
                                // Copies in 1024-byte blocks until read returns -1 at the end of
                                // the stream.
                                while ((read = is.read(buffer)) != -1) {
                                    bos.write(buffer, 0, read);
                                }

                                bos.flush();
                                bos.close();
                                is.close();

                                attachment.file_id = -1;
                                attachment.file_fake_id = addingFileTable.getFake_id();
                                attachment.relation = 1;
                                attachment.lang = "";
                                attachmentDao.update(attachment);

                                addingFileTable.mime_type = mimeType;
                                addingFileTable.filepath = file.getAbsolutePath();
                                addingFileTable.fileUrl = "";
                                addingFileTable.isDownload = true;
                                addingFileTable.relation = 1;
                                fileDao.update(addingFileTable);
                            } catch (IOException e) {
                                e.printStackTrace();
                                fileDao.delete(addingFileTable);
                                attachmentDao.delete(attachment);
                            } finally {
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("TASK", "Drive_Attachment");
                                bundle.putInt("attachment_fake_id", attachment.getFake_id());
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }
                        }
                    }).start();
                } else {
                    String mimeType = mFileLoader.getFileTypeFromUri(getContext(), uri);
                    // A file already known by its path gains one more user instead of a second
                    // row.
                    FileTable fileTable = fileDao.getByFilePath(path);
                    if (fileTable != null) {
                        fileTable.relation++;
                        fileDao.update(fileTable);
                    } else {
                        fileTable = new FileTable();
                        fileTable.mime_type = mimeType;
                        fileTable.filepath = path;
                        fileTable.isDownload = true;
                        fileTable.fileUrl = "";
                        // One user, as for the copied files: a row without one is deleted by
                        // FileDao.clean together with the user's own file.
                        fileTable.relation = 1;
                        fileDao.insert(fileTable);
                    }

                    attachment = new Attachment();
                    attachment.file_id = -1;
                    attachment.file_fake_id = fileTable.getFake_id();
                    attachment.relation = 1;
                    // Marks an attachment that points at the file in place; the copies made above
                    // get an empty lang.
                    attachment.lang = "EXTERNAL";
                    attachmentDao.insert(attachment);
                }
            }

            // The id is appended with a trailing "&", the form initContent and
            // reduceAttachmentRelation split on, and the row is stored at once, before the next
            // save.
            if (attachment != null) {
                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    ((StaffRecordTable) currentRecord).Attachment_IDs += String.valueOf(attachment.getFake_id()) + "&";
                    recordDao.insertOrUpdate(((StaffRecordTable) currentRecord));
                } else {
                    ((StaffRepairTable) currentRecord).Attachment_IDs += String.valueOf(attachment.getFake_id()) + "&";
                    repairDao.insertOrUpdate(((StaffRepairTable) currentRecord));
                }

                // Makes the next save send an UPDATE even if no text changed.
                isAttachmentUpdated = true;
                setCurrentAttachment(attachment);
            }
        }
    }

    /**
     * ChooseStatus result; only the label changes, and saveRecord reads the status back from it.
     */
    @Override
    public void statusSelected(String status) {
        StatusSetterItem.setStatus(statusTxt, status);
    }

    @Override
    public void OnSelect(Series series) {
        setSeries(series);
    }

    /**
     * Shows a series and reloads its X values; selecting position 0 fires the X callback, which
     * loads Y and names a machine. A null series leaves everything as it was.
     */
    @SuppressLint("SetTextI18n")
    private void setSeries(Series series) {
        if (series == null) {
            return;
        }

        View recordcontent = contentLayout.getChildAt(0);

        TextView seriesTxt = recordcontent.findViewById(R.id.Record_spinner_chooseseries);
        Spinner machines_x_spinner = recordcontent.findViewById(R.id.Record_spinner_machineX);

        seriesTxt.setText(series.name);
        seriesTxt.setTag(series.id);
        machines_x = MachineDao.getInstance(getContext()).getMachineXs(series.id);
        machines_x_spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, machines_x));

        if (machines_x.size() > 0) {
            machines_x_spinner.setSelection(0);
        }
    }

    /**
     * List adapter callback with the tapped row in "Item" and the action in "isEdit" and "isSave".
     * A save first needs the form's mandatory fields; afterwards the toolbar buttons are enabled
     * again.
     */
    @Override
    public void onClick(Bundle bundle) {
        boolean isSave = bundle.getBoolean("isSave", false);
        if (isSave) {
            if (!checkMandatoryField(contentLayout.getChildAt(0))) {
                return;
            }
        }

        RecordAction((T) bundle.getSerializable("Item"), bundle.getBoolean("isEdit", false), isSave);
        deleteRecord.setEnabled(true);
        mailRecord.setEnabled(true);
        searchButton.setEnabled(true);
        addRecord.setEnabled(true);
    }

    /**
     * Switches the mail icon when at least one row is checked.
     */
    @Override
    public void onCheckChange(int checkedItems) {
        if (checkedItems > 0) {
            mailRecord.setImageResource(R.drawable.business_mail_s2);
        } else {
            mailRecord.setImageResource(R.drawable.button_email_click);
        }
    }

    /**
     * monthIndex is 0-based; monthIndex 2 and day 7 give "-03-07".
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthIndex, int day) {
        String month;
        if (monthIndex + 1 < 10) {
            month = "0" + String.valueOf(monthIndex + 1);
        } else {
            month = String.valueOf(monthIndex + 1);
        }

        String date = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);

        onDateResult(String.valueOf(year) + "-" + month + "-" + date);
    }

    /**
     * MapPage result: the chosen place is written into the place field that opened the map.
     */
    @Override
    public void getResult(String result) {
        ((EditText) currentSelect).setText(result);
    }

    /**
     * Launches the chosen capture or picker, or requests missing permissions with request code 0
     * and returns. isChoseAttachment is set only when an activity is actually started.
     */
    @Override
    public void OnChose(int type) {
        isChoseAttachment = false;

        switch (type) {
            case ChooseSourceDialog.CHOOSE_PHOTO:
                if (ActivityCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    addingAttachment = type;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    return;
                }
                isChoseAttachment = true;
                addingAttachment = -1;
                Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(photo, REQUECT_CODE_PHOTO);
                break;
            case ChooseSourceDialog.CHOOSE_VIDEO:
                if (ActivityCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    addingAttachment = type;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    return;
                }
                isChoseAttachment = true;
                addingAttachment = -1;
                Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // 1 asks the camera app for high-quality video.
                video.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(video, REQUECT_CODE_VIDEO);
                break;
            case ChooseSourceDialog.CHOOSE_FILES:
                if (ActivityCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    addingAttachment = type;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    return;
                }
                PackageManager packageManager = getContext().getPackageManager();
                Intent files = new Intent(Intent.ACTION_GET_CONTENT);
                files.setType("*/*");
                // The chooser opens only if some activity handles GET_CONTENT for any type;
                // otherwise the tap does nothing.
                List<ResolveInfo> list = packageManager.queryIntentActivities(files, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    isChoseAttachment = true;
                    addingAttachment = -1;
                    startActivityForResult(Intent.createChooser(files, getString(R.string.txt_PickAFile)), REQUECT_CODE_FILES);
                }
                break;
        }
    }

    /**
     * Opens the spec page for the machine held in the spec button's tag, for the selected process
     * line and the current visit record.
     */
    private View.OnClickListener OnSpecClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            int machine_id = (int) v.getTag();
            // An id below 1, such as -1 from a record without a machine, opens nothing.
            if (machine_id < 1) {
                return;
            }

            Spinner processLine = (Spinner) contentLayout.getChildAt(0).findViewById(R.id.Record_spinner_processline);
            int position = processLine.getSelectedItemPosition();

            MachineSpecificationPage specificationPage = new MachineSpecificationPage();
            Bundle bundle = new Bundle();
            bundle.putInt("machine_id", machine_id);
            bundle.putInt("process_id", processLines.get(position).id);
            bundle.putInt("record_fake_id", ((StaffRecordTable) currentRecord).fake_id);
            bundle.putBoolean("clickable", isSpecClickable);
            specificationPage.setArguments(bundle);
            specificationPage.setOnSpecSaveListener(RecordPage.this);

            specificationPage.show(transaction, "dialog");
        }
    };

    /**
     * The spec page saved selections for this record; the next save sends them.
     */
    @Override
    public void OnSpecSave() {
        isSpecUpdated = true;
    }

    private View.OnClickListener onStatusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            ChooseStatus statusPage = new ChooseStatus();
            statusPage.setListener(RecordPage.this);
            // The repair page gets its own set of statuses.
            statusPage.setIsRepair(DISPLAYPAGE == DISPLAY_PAGE_REPAIR);

            statusPage.show(transaction, "dialog");
        }
    };

    private View.OnClickListener chooseSeriesClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Spinner processLineSpinner = contentLayout.getChildAt(0).findViewById(R.id.Record_spinner_processline);
            // The series dialog is limited to the process line selected now.
            int selectedProcess = processLineSpinner.getSelectedItemPosition();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);
            ChooseSeries dialogFragment = new ChooseSeries();
            dialogFragment.setProcessLineID(processLines.get(selectedProcess).id);
            dialogFragment.setOnSeriesSelectedListener(RecordPage.this);
            dialogFragment.show(transaction, "dialog");
        }
    };

    /**
     * A pending edit is validated and saved before searching. The method dialog offers content,
     * date and, on the visit page, industry; each input view's tag holds its method index, so
     * picking the method already shown changes nothing.
     */
    private View.OnClickListener searchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((boolean) edit_save.getTag()) {
                if (!checkMandatoryField(contentLayout.getChildAt(0))) {
                    return;
                }

                RecordAction(currentRecord, true, true);
            }

            String[] search;
            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                search = new String[]{
                        getString(R.string.txt_search_content),
                        getString(R.string.txt_search_date),
                        getString(R.string.txt_search_industry)
                };
            } else {
                search = new String[]{
                        getString(R.string.txt_search_content),
                        getString(R.string.txt_search_date)
                };
            }

            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.txt_title_choose_search_method))
                    .setItems(search, new DialogInterface.OnClickListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (searchLayout.getChildAt(0) == null ||
                                    (int) searchLayout.getChildAt(0).getTag() != which) {

                                if (searchLayout.getChildCount() > 0) {
                                    searchLayout.removeAllViews();
                                }

                                // Switching method clears the old result and shows all rows again.
                                if (searchResultList.size() > 0) {
                                    searchResultList.removeAll(searchResultList);
                                }

                                listAdapter.setItems(recordList);
                                listAdapter.notifyDataSetChanged();

                                switch (which) {
                                    case 0:
                                        EditText editText = new EditText(getContext());
                                        editText.setTag(0);
                                        editText.addTextChangedListener(onContentSearch);
                                        searchLayout.addView(editText);
                                        break;
                                    case 1:
                                        View searchDate = LayoutInflater.from(getContext()).inflate(R.layout.item_search_date, null);
                                        searchDate.setTag(1);

                                        date1 = searchDate.findViewById(R.id.Record_search_date1);
                                        date2 = searchDate.findViewById(R.id.Record_search_date2);

                                        // true lets dateEditClick open the picker for these
                                        // fields, which setContentEnable never changes.
                                        date1.setTag(true);
                                        date2.setTag(true);

                                        date1.setOnClickListener(dateEditClick);
                                        date2.setOnClickListener(dateEditClick);

                                        searchLayout.addView(searchDate);
                                        break;
                                    case 2:
                                        Spinner spinner = new Spinner(getContext());

                                        SharedPreferences sp = getContext().getSharedPreferences("Industry", Context.MODE_PRIVATE);
                                        // Industries are stored per person; the spinner lists them
                                        // sorted, after the blank entry.
                                        Set<String> set = sp.getStringSet(currentPerson, null);
                                        TreeSet<String> treeSet = new TreeSet<>();
                                        // The blank entry sorts first in the TreeSet and means no
                                        // filter. With no stored set, it is stored for this person.
                                        treeSet.add("");
                                        if (set == null) {
                                            SharedPreferences.Editor edit = sp.edit();
                                            edit.putStringSet(currentPerson, treeSet);
                                            edit.apply();
                                        } else {
                                            for (String item : set) {
                                                treeSet.add(item);
                                            }
                                        }
                                        spinner.setAdapter(new IndustrySpinnerAdapter(getContext(), treeSet));
                                        spinner.setTag(2);
                                        spinner.setOnItemSelectedListener(onIndusterSearch);

                                        searchLayout.addView(spinner);
                                        break;
                                }
                            }
                        }
                    })
                    .show();
        }
    };

    /**
     * First tap adds a new editable record and turns the button into discard; second tap deletes
     * that new record and turns it back.
     */
    private ImageButton.OnClickListener addRecordClick = new ImageButton.OnClickListener() {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onClick(View v) {
            // The tag gives the state for delete, mail and search: false on the first tap disables
            // them while a record is added, true on the discard tap enables them.
            boolean reverse = (boolean) v.getTag();

            deleteRecord.setEnabled(reverse);
            mailRecord.setEnabled(reverse);
            searchButton.setEnabled(reverse);

            // Unselected means add: end any edit, save a pending record, then create a new row.
            // Selected means discard the new row, which is always the last in recordList.
            if (!v.isSelected()) {
                // editClick saves the record under edit when it is lastRecord; if that check
                // fails, the check below fails too and the add stops.
                if ((boolean) edit_save.getTag()) {
                    editClick.onClick(edit_save);
                }

                // Only a pending record is saved; a shown one is already stored.
                if (lastRecord != null) {
                    if (!checkMandatoryField(contentLayout.getChildAt(0))) {
                        return;
                    }

                    RecordAction(lastRecord, true, true);
                }

                edit_save.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.status_background_complete));
                edit_save.setText(getText(R.string.button_record_save));
                edit_save.setTag(true);

                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    StaffRecordTable staffRecordTable = new StaffRecordTable();
                    // real_id -1 marks a row the server has not seen; saveRecord sends it as ADD.
                    staffRecordTable.real_id = -1;
                    staffRecordTable.status = getString(R.string.txt_record_status_new);
                    staffRecordTable.AllText = "";

                    // Inserted before editing so the row already has a fake_id for attachments and
                    // comments; the discard tap removes it, and onStop removes it if still
                    // incomplete.
                    recordDao.insert(staffRecordTable);
                    recordList.add((T) staffRecordTable);

                    // A new adapter in adding mode replaces the old one.
                    listAdapter = new BusinessListAdapter<>(getContext(), recordList, true);
                    listAdapter.setAdding(true);
                    listAdapter.setItemsClickListener(RecordPage.this);
                    listAdapter.setOnItemsCheckListener(RecordPage.this);
                    listView.setAdapter(listAdapter);

                    initContent((T) staffRecordTable, true);
                    lastRecord = (T) staffRecordTable;
                } else {
                    StaffRepairTable staffRepairTable = new StaffRepairTable();
                    staffRepairTable.real_id = -1;
                    staffRepairTable.status = getString(R.string.txt_record_status_new);
                    staffRepairTable.AllText = "";

                    repairDao.insert(staffRepairTable);
                    recordList.add((T) staffRepairTable);

                    listAdapter = new BusinessListAdapter<>(getContext(), recordList, false);
                    listAdapter.setAdding(true);
                    listAdapter.setItemsClickListener(RecordPage.this);
                    listAdapter.setOnItemsCheckListener(RecordPage.this);
                    listView.setAdapter(listAdapter);

                    initContent((T) staffRepairTable, true);
                    lastRecord = (T) staffRepairTable;
                }

                isSelecting = false;
                addRecord.setTag(true);
                addRecord.setSelected(true);

                deleteRecord.setSelected(false);
                mailRecord.setSelected(false);

                addRecord.setImageResource(R.drawable.button_delete_click);
            } else {
                // Released and deleted from the database, then removed from the list.
                reduceAttachmentRelation(recordList.get(recordList.size() - 1));
                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    recordDao.deleteById(((StaffRecordTable) recordList.get(recordList.size() - 1)).fake_id);
                } else {
                    repairDao.deleteById(((StaffRepairTable) recordList.get(recordList.size() - 1)).fake_id);
                }
                recordList.remove(recordList.size() - 1);

                listAdapter.setAdding(false);
                listAdapter.notifyDataSetChanged();

                if (recordList.size() > 0) {
                    initContent(recordList.get(recordList.size() - 1), false);
                } else {
                    initNoContent(true);
                }

                lastRecord = null;

                addRecord.setTag(false);
                addRecord.setSelected(false);

                edit_save.setTag(false);
                edit_save.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.status_background_quotes));
                edit_save.setText(getText(R.string.button_record_edit));

                addRecord.setImageResource(R.drawable.button_addrecord_click);
            }
        }
    };

    /**
     * Two-phase toggle for delete and mail: the first tap puts the list in check mode, the second
     * acts on the checked rows and leaves it.
     */
    private View.OnClickListener selectRecordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing to select while the no-content view shows.
            if (noContentTxt.getVisibility() == View.VISIBLE) {
                return;
            }

            String tag = (String) v.getTag();
            // Second tap on delete: each checked row leaves the search results and the full list,
            // releases its attachments and is deleted locally; rows the server knows (real_id not
            // -1) are collected for a server delete.
            if (isSelecting && tag.equals("Deleted")) {
                List<T> content = listAdapter.getSelectedItems();
                ArrayList<Integer> ids = new ArrayList<>();

                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                    for (int i = 0; i < content.size(); i++) {
                        StaffRecordTable table = (StaffRecordTable) content.get(i);

                        if (searchResultList.contains(table)) {
                            searchResultList.remove(table);
                        }
                        recordList.remove(table);

                        reduceAttachmentRelation((T) table);
                        recordDao.insertOrUpdate(table);

                        if (table.real_id != -1) {
                            ids.add(table.real_id);
                        }

                        recordDao.deleteById(table.fake_id);
                    }
                } else {
                    for (int i = 0; i < content.size(); i++) {
                        StaffRepairTable table = (StaffRepairTable) content.get(i);

                        if (searchResultList.contains(table)) {
                            searchResultList.remove(table);
                        }
                        recordList.remove(table);

                        reduceAttachmentRelation((T) table);
                        repairDao.insertOrUpdate(table);

                        if (table.real_id != -1) {
                            ids.add(table.real_id);
                        }

                        repairDao.deleteById(table.fake_id);
                    }
                }

                // Online the ids go to GTService at once; offline they are queued as "TYPE&id"
                // strings, for example "0&42" for repair id 42, under DeleteRecordSet in the
                // account preferences.
                if (ids.size() > 0) {
                    if (checkNetworkConnection()) {
                        Intent intent = new Intent(getContext(), GTService.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("TYPE", DISPLAYPAGE);
                        bundle.putString("OPERATE", "DELETE");
                        bundle.putIntegerArrayList("Delete_ID_List", ids);
                        intent.putExtra("Bundle", bundle);

                        getContext().startService(intent);
                    } else {
                        // Queue the deletions until the network is back
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
                        // The stored set is copied before adding, since the set returned by
                        // getStringSet must not be changed in place.
                        Set<String> set = new TreeSet<>(sharedPreferences.getStringSet("DeleteRecordSet", new TreeSet<String>()));
                        for (int id : ids) {
                            set.add(DISPLAYPAGE + "&" + id);
                        }

                        sharedPreferences.edit().putStringSet("DeleteRecordSet", set).apply();
                    }
                }

                // Shows the last search result if a search is active, else the last record, else
                // the no-content view.
                if (content.size() > 0) {
                    if (recordList.size() > 0) {
                        if (searchResultList.size() > 0) {
                            initContent(searchResultList.get(searchResultList.size() - 1), false);
                        } else {
                            initContent(recordList.get(recordList.size() - 1), false);
                        }
                    } else {
                        initNoContent(true);
                    }
                }

                listAdapter.setSelecting(false);
                mailRecord.setEnabled(true);
                addRecord.setEnabled(true);
            } else if (isSelecting && tag.equals("Mailed")) {
                if (listAdapter.getSelectedItems().size() > 0) {
                    final SharedPreferences sharedPreferences = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);

                    Bundle bundle = new Bundle();
                    bundle.putString("Account", sharedPreferences.getString("Account", ""));

                    emailPage = new EmailPage();
                    emailPage.setArguments(bundle);
                    emailPage.setCancelable(false);
                    emailPage.setOnEmailDecideListener(new EmailPage.OnEmailDecideListener() {
                        @Override
                        public void OnDecide(List<String> emails) {
                            // No addresses chosen ends check mode without mailing.
                            if (emails == null || emails.size() == 0) {
                                listAdapter.setSelecting(false);
                                return;
                            }

                            // Network work runs off the main thread; the outcome reaches the
                            // handler as EMAIL_COMPLETE or EMAIL_ERROR.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    List<?> items = listAdapter.getSelectedItems();
                                    // The checked rows are stored before mailing.
                                    if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                                        for (Object o : items) {
                                            recordDao.insertOrUpdate((StaffRecordTable) o);
                                        }
                                    } else {
                                        for (Object o : items) {
                                            repairDao.insertOrUpdate((StaffRepairTable) o);
                                        }
                                    }

                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("token", sharedPreferences.getString("Token", ""));
                                        object.put("mail_to", new JSONArray(emails));

                                        for (Object o : items) {
                                            BusinessTable table = (BusinessTable) o;
                                            int real_id = table.real_id;
                                            Log.v("Send ID:", real_id + "");

                                            // Rows never uploaded have no server id and are
                                            // skipped; one post goes per row to the interviews or
                                            // repairs mail endpoint.
                                            if (real_id != -1) {
                                                if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                                                    Connecter.getInstance().PostJSONObject("interviews/" + real_id + "/mail", object);
                                                } else {
                                                    Connecter.getInstance().PostJSONObject("repairs/" + real_id + "/mail", object);
                                                }
                                            }
                                        }

                                        // Only a JSONException leads to EMAIL_ERROR.
                                        bundle.putString("TASK", "EMAIL_COMPLETE");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        bundle.putString("TASK", "EMAIL_ERROR");
                                    } finally {
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        }
                    });

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        transaction.remove(prev);
                    }

                    emailPage.show(transaction, "dialog");
                } else {
                    listAdapter.setSelecting(false);
                }

                deleteRecord.setEnabled(true);
                addRecord.setEnabled(true);
                mailRecord.setImageResource(R.drawable.button_email_click);
            } else {
                // First tap: mail needs a network; otherwise the list enters check mode and the
                // other toolbar buttons are disabled until the second tap.
                if (tag.equals("Mailed") && !checkNetworkConnection()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.txt_title_turn_network))
                            .setMessage(getString(R.string.txt_message_need_network))
                            .setPositiveButton(getText(R.string.options_confirm), null)
                            .show();
                    return;
                } else {
                    if (tag.equals("Mailed")) {
                        deleteRecord.setEnabled(false);
                        addRecord.setEnabled(false);
                    } else {
                        mailRecord.setEnabled(false);
                        addRecord.setEnabled(false);
                    }
                }
                listAdapter.setSelecting(true);
            }

            // Flipped on each tap that gets here, so the next tap on the same button acts on the
            // checked rows.
            isSelecting = !isSelecting;
            v.setSelected(isSelecting);
        }
    };

    /**
     * Toggles between edit mode and save for the shown record, saving any other pending record
     * first.
     */
    private View.OnClickListener editClick = new View.OnClickListener() {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onClick(View v) {
            // Tapped while the pending record is shown: validate and save it, then enable the
            // toolbar again.
            if (lastRecord != null && currentRecord == lastRecord) {
                if (!checkMandatoryField(contentLayout.getChildAt(0))) {
                    return;
                }

                RecordAction(lastRecord, true, true);

                deleteRecord.setEnabled(true);
                mailRecord.setEnabled(true);
                searchButton.setEnabled(true);
                addRecord.setEnabled(true);
            } else {
                // Otherwise enter edit mode for the shown record, first saving any other pending
                // one; the toolbar stays disabled until the save.
                if (lastRecord != null) {
                    if (!checkMandatoryField(contentLayout.getChildAt(0))) {
                        return;
                    }
                    RecordAction(lastRecord, true, true);
                }

                // The shown record becomes the pending one that later actions save.
                lastRecord = currentRecord;

                RecordAction(currentRecord, true, false);
                edit_save.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.status_background_complete));
                edit_save.setText(getText(R.string.button_record_save));
                edit_save.setTag(true);

                deleteRecord.setEnabled(false);
                mailRecord.setEnabled(false);
                searchButton.setEnabled(false);
                addRecord.setEnabled(false);
            }

            addRecord.setSelected(false);
        }
    };

    private View.OnClickListener dateEditClick = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View v) {
            // The tag is false on read-only forms, so the picker does not open.
            if (!(boolean) v.getTag()) {
                return;
            }

            currentSelect = v;
            if (datePickerDialog == null) {
                datePickerDialog = new DatePickerDialog(
                        getContext(), RecordPage.this,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)
                );
                // The negative button clears the field by sending an empty string.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.options_clean), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDateResult("");
                    }
                });
            } else {
                // A reused picker is reset to myCalendar, not to the tapped field's date.
                datePickerDialog.updateDate(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
            }

            datePickerDialog.show();
        }
    };

    private View.OnClickListener positionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same edit-mode gate as the date fields; MapPage starts at the field's current text
            // and answers through getResult.
            if (!(boolean) v.getTag()) {
                return;
            }

            currentSelect = v;
            String place = ((EditText) currentSelect).getText().toString();

            MapPage mapPage = new MapPage();
            mapPage.setCallBack(RecordPage.this);

            Bundle bundle = new Bundle();
            bundle.putString("initPlace", place);
            mapPage.setArguments(bundle);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }

            mapPage.show(transaction, "dialog");
        }
    };

    private View.OnClickListener editIndustryItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IndustrySelectPage page = new IndustrySelectPage();
            page.setCurrentPerson(currentPerson);
            page.setOnIndustryAddListener(new IndustrySelectPage.OnIndustryAddListener() {
                @Override
                public void OnIndustryAdd(CharSequence text) {
                    // The chosen industry goes into the cached visit form's industry field.
                    if (RecordView != null) {
                        EditText textView = RecordView.findViewById(R.id.Record_txt_industry_content);
                        textView.setText(text);
                    }
                }
            });

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }

            page.setCancelable(false);
            page.show(transaction, "dialog");
        }
    };

    private View.OnClickListener addAttachmentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the child fragment manager; ChooseSourceDialog answers through OnChose.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }

            ChooseSourceDialog chooseSourceDialog = new ChooseSourceDialog();
            chooseSourceDialog.setOnClickListener(RecordPage.this);
            chooseSourceDialog.show(transaction, "dialog");
        }
    };

    private View.OnClickListener onCommentSendClick = new View.OnClickListener() {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onClick(View v) {
            // Stores a typed comment for the shown record as not yet synced (isUpdate false) and
            // adds it to the list with a delete button. Empty text is ignored; saveRecord later
            // counts it as a new comment.
            View view = contentLayout.getChildAt(0);

            final EditText commentEdit = view.findViewById(R.id.Record_edit_comment);
            String text = commentEdit.getText().toString();
            if (text.equals("")) {
                return;
            }
            commentEdit.setText("");

            Comment comment = new Comment();
            comment.record_id = ((BusinessTable) currentRecord).fake_id;
            comment.person_name = currentPerson;
            comment.which = DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD ? "interviews" : "repairs";
            comment.content = text;
            comment.isUpdate = false;

            CommentDao.getInstance(getContext()).insert(comment);

            final LinearLayout commentLayout = view.findViewById(R.id.Record_layout_comment);
            @SuppressLint("InflateParams")
            final View commentItem = LayoutInflater.from(getContext()).inflate(R.layout.item_comment, null);

            TextView name = commentItem.findViewById(R.id.Comment_txt_name);
            name.setText(currentPerson);
            TextView content = commentItem.findViewById(R.id.Comment_txt_content);
            content.setText(text);

            ImageButton deleteBtn = commentItem.findViewById(R.id.Comment_btn_delete);
            deleteBtn.setTag(comment);
            deleteBtn.setVisibility(View.VISIBLE);
            // The button's tag is the Comment, so deletion removes exactly that row.
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentLayout.removeView(commentItem);
                    CommentDao.getInstance(getContext()).delete((Comment) v.getTag());
                }
            });

            commentLayout.addView(commentItem);
        }
    };

    private View.OnClickListener onAttachmentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the attachment's fake_id, set when the thumbnail was added.
            int id = (int) v.getTag();
            Attachment attachment = attachmentDao.getByFakeId(id);
            if (attachment == null) {
                Toast.makeText(getContext(), "Oops, there is something wrong.", Toast.LENGTH_SHORT).show();
                return;
            }

            FileTable fileTable = FileDao.getInstance(getContext()).getByFake_Id(attachment.file_fake_id);
            if (fileTable == null) {
                Toast.makeText(getContext(), "Oops, there is something wrong.", Toast.LENGTH_SHORT).show();
                return;
            }

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                transaction.remove(prev);
            }

            // Videos and JPEG or PNG images open in MediaPreview, PDFs in PdfContent; any other
            // type goes to an outside app.
            switch (fileTable.mime_type) {
                case "video/3gpp":
                case "video/mp4":
                case "video/x-ms-wmv":
                case "video/x-msvideo":
                    MediaPreview mediaPreview = new MediaPreview();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", MediaPreview.TYPE_VIDEO);
                    bundle.putSerializable("attachment", null);
                    bundle.putSerializable("fileTable", fileTable);
                    mediaPreview.setArguments(bundle);

                    mediaPreview.show(transaction, "dialog");
                    break;
                case "image/jpeg":
                case "image/png":
                    mediaPreview = new MediaPreview();
                    bundle = new Bundle();
                    bundle.putInt("type", MediaPreview.TYPE_PHOTO);
                    bundle.putSerializable("attachment", null);
                    bundle.putSerializable("fileTable", fileTable);
                    mediaPreview.setArguments(bundle);

                    mediaPreview.show(transaction, "dialog");
                    break;
                case "application/pdf":
                    PdfContent pdfContent = new PdfContent();
                    pdfContent.setPDF(fileTable.filepath, null, "path");
                    pdfContent.show(transaction, "dialog");
                    break;
                default:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Local files are shared through FileProvider with read permission; others
                    // open from fileUrl.
                    if (fileTable.isDownload) {
                        File file = new File(fileTable.filepath);
                        Uri uri = FileProvider.getUriForFile(getContext(), "com.daldenix.vtecsalemaster", file);
                        intent.setDataAndType(uri, fileTable.mime_type);
                    } else {
                        Uri uri = Uri.parse(fileTable.fileUrl);
                        intent.setDataAndType(uri, fileTable.mime_type);
                    }
                    // Keeps onStop from ending the edit while the viewer app is in front.
                    isChoseAttachment = true;
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                    break;
            }
        }
    };

    private View.OnLongClickListener onAttachmentDelete = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // Attachments can only be removed in edit mode.
            if (!(boolean) edit_save.getTag()) {
                return false;
            }

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.txt_title_delete_attachment)
                    .setMessage(R.string.txt_message_delete_attachment)
                    .setPositiveButton(R.string.options_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int id = (int) v.getTag();
                            String target = String.valueOf(id);
                            Attachment attachment = attachmentDao.getByFakeId(id);

                            // Drops this record's reference, then the id is taken out of
                            // Attachment_IDs.
                            attachment.relation--;
                            attachmentDao.update(attachment);
                            attachmentDao.clean(getContext());

                            attachmentLayout.removeView(v);
                            isAttachmentUpdated = true;

                            if (DISPLAYPAGE == DISPLAY_PAGE_VISITRECORD) {
                                String[] idstring = ((StaffRecordTable) currentRecord).Attachment_IDs.split("&");
                                StringBuilder stringBuilder = new StringBuilder();
                                boolean isDeleted = false;

                                // Only the first matching id is removed, so a repeated id keeps
                                // its later copies: "4&7&4&" with target 4 becomes "7&4&".
                                for (String s : idstring) {
                                    if (isDeleted) {
                                        stringBuilder.append(s).append("&");
                                        continue;
                                    }

                                    if (s.equals(target)) {
                                        isDeleted = true;
                                    } else {
                                        stringBuilder.append(s).append("&");
                                    }
                                }

                                ((StaffRecordTable) currentRecord).Attachment_IDs = stringBuilder.toString();
                                recordDao.insertOrUpdate((StaffRecordTable) currentRecord);
                            } else {
                                String[] idstring = ((StaffRepairTable) currentRecord).Attachment_IDs.split("&");
                                StringBuilder stringBuilder = new StringBuilder();
                                boolean isDeleted = false;

                                for (String s : idstring) {
                                    if (isDeleted) {
                                        stringBuilder.append(s).append("&");
                                        continue;
                                    }

                                    if (s.equals(target)) {
                                        isDeleted = true;
                                    } else {
                                        stringBuilder.append(s).append("&");
                                    }
                                }

                                ((StaffRepairTable) currentRecord).Attachment_IDs = stringBuilder.toString();
                                repairDao.insertOrUpdate((StaffRepairTable) currentRecord);
                            }
                        }
                    })
                    .setNegativeButton(R.string.options_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return false;
        }
    };

    private TextWatcher onContentSearch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change searches all rows again from recordList; an empty text restores the full
            // list.
            if (s.length() > 0) {
                if (searchResultList.size() > 0) {
                    searchResultList.removeAll(searchResultList);
                }

                allContentSearch(recordList, searchResultList, s);

                listAdapter.setItems(searchResultList);
                if (searchResultList.size() > 0) {
                    initContent(searchResultList.get(searchResultList.size() - 1), false);
                } else {
                    initNoContent(false);
                }
            } else {
                searchResultList.removeAll(searchResultList);
                listAdapter.setItems(recordList);

                if (recordList.size() > 0) {
                    initContent(recordList.get(recordList.size() - 1), false);
                } else {
                    initNoContent(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private AdapterView.OnItemSelectedListener onIndusterSearch = new AdapterView.OnItemSelectedListener() {
        // Starts at 0, so the spinner's first automatic selection of the blank entry does not
        // trigger a search.
        int lastPosition = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (lastPosition == position) {
                return;
            }

            CharSequence key = ((TextView) view).getText();
            // The blank entry restores all rows and shows the last one.
            if (key.equals("")) {
                searchResultList.removeAll(searchResultList);
                listAdapter.setItems(recordList);
                initContent(recordList.get(recordList.size() - 1), false);
            } else {
                industrySearch(key);

                listAdapter.setItems(searchResultList);
                if (searchResultList.size() > 0) {
                    initContent(searchResultList.get(searchResultList.size() - 1), false);
                } else {
                    initNoContent(false);
                }
            }

            lastPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
}
