/*
 * Shows a manager the interview and repair records of staff picked through two spinners: units
 * load on each resume, picking a unit loads its members, and picking a member loads both of that
 * person's record lists. Each request runs on its own thread and reports back by posting a Message
 * whose Bundle holds a "Task" code to the main-thread handler, which dismisses the progress dialog
 * and updates the views. A 401 seen by checkToken sets needLogout, and the handler then closes the
 * activity with result 401. isRecord picks between the two lists and the two detail views;
 * comments typed in a detail view appear at once but are posted only when the editor closes.
 */
package com.daldenix.vtecsalemaster.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.Business.EmailPage;
import com.daldenix.vtecsalemaster.Fragment.Manager.MachineSpecificationViewOnlyPage;
import com.daldenix.vtecsalemaster.Fragment.Manager.ShowAttachmentPage;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Comment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Machine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.StatusSetter;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the list's item click listener: clicking a record in contentList lands in onItemClick,
 * which fills the detail frame.
 */
public class ManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Read from the "VTEC_Account" preferences in onCreate; token goes into every request URL or
     * POST body, and user_id both selects the unit list and is sent as the author of posted
     * comments.
     */
    private String  token,user_id,Account;

    /**
     * Task codes carried in each Message's Bundle under "Task"; the handler switches on them, and
     * a Bundle with no code reads as -1, matches no case and still gets the progress dialog
     * dismissed.
     */
    private final int GETUNITS = 25,GETUSERS = 26,GETRECORDS = 27,COMMENTSAVESUCCESS = 28,COMMENTSAVEERROR = 29;
    /**
     * The codes only need to differ from one another, since they never leave this class.
     */
    private final int EMAILSUCCESS = 30,EMAILERROR = 31,SHOWSPEC = 32,SPECGETERROR = 33,GETERROR = 34;

    private Spinner unitSpinner,staffSpinner;
    private UnitSpinnerAdapter unitSpinnerAdapter;
    private StaffSpinnerAdapter staffSpinnerAdapter;
    /**
     * Backing lists of the two spinners; worker threads refill them and the handler then notifies
     * the adapters.
     */
    private List<Department> departmentList;
    private List<Staff> staffList;

    private ListView contentList;
    private RecordListAdapter recordListAdapter;
    /**
     * Replaced as whole lists on the main thread after each staff load; isRecord decides which one
     * the list, adapter and detail view use.
     */
    private List<Interview> interviewList;
    private List<Repair> repairList;
    /**
     * isZh is passed to StatusSetter when statuses are parsed; needLogout is set by checkToken on
     * worker threads and read by the handler before any task.
     */
    private boolean isZh,needLogout;
    private boolean isRecord;

    private Button recordBtn,repairBtn;
    private TextView noContentText;

    /**
     * Handles both type buttons. A click on the button already selected does nothing; otherwise
     * the shown record is closed, isRecord flips, and the list, labels and buttons are reset for
     * the other type.
     */
    private View.OnClickListener onTypeSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if((isRecord && v == recordBtn) || (!isRecord && v == repairBtn))
                return;

            // Clearing the last shown records makes the next list click redraw even when it hits
            // the record that was shown before the switch.
            lastInterView = null;
            lastRepair = null;

            // Comments added to the record shown are posted before its view leaves the frame.
            if(contentLayout.getChildAt(0) != null)
                SendAndHideCommentEditor();

            // The flip comes after the save above, so that save still reads the old type's view
            // and files its comments under the old type.
            isRecord = !isRecord;

            if(isRecord)
                principalField.setText(getText(R.string.txt_record_principal));
            else
                principalField.setText(getText(R.string.txt_repair_principal));

            recordBtn.setSelected(isRecord);
            repairBtn.setSelected(!isRecord);



            // Selections belong to one type, so they are dropped; notifyDataSetChanged makes the
            // adapter re-read its count and rows from the other list.
            recordListAdapter.cleanSelect();
            recordListAdapter.notifyDataSetChanged();

            // The detail frame is emptied, and the attachment and edit buttons stay off until a
            // record of the new type is clicked.
            contentLayout.removeAllViews();

            attachmentBtn.setEnabled(false);
            edit_save.setEnabled(false);

            // Shows the no-content text in place of the list when the new type has no records.
            checkListDisplay();


        }
    };

    /**
     * True while the list shows check boxes for choosing records to mail; toggled by emailBtn.
     */
    private boolean isSelecting;
    private ImageButton emailBtn;
    /**
     * emailPage is kept so the handler can dismiss it after the mail result; showAttachmentPage is
     * kept so onItemClick and onStop can delete its downloaded file.
     */
    private EmailPage emailPage;
    private ShowAttachmentPage showAttachmentPage;
    private ImageButton attachmentBtn;
    private ImageButton edit_save;
    /**
     * Opens the attachment page for the record held in attachmentBtn's tag, which
     * setInterviewContent or setRepairContent sets to the shown Interview or Repair, or to null
     * when it has no zip.
     */
    private View.OnClickListener onAttachmentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A null tag means the shown record has no attachment.
            if(v.getTag() == null)
                return;

            String url;
            int size;
            // The tag's class follows isRecord, because a type switch disables the button until a
            // record of the new type sets it again.
            if(isRecord) {
                Interview tag = (Interview) v.getTag();
                url =tag.AttachmentURL;
                size = tag.AttachmentSize;

            }
            else{
                Repair tag = (Repair) v.getTag();
                url =tag.AttachmentURL;
                size = tag.AttachmentSize;
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Every dialog here uses the tag "dialog"; one still attached is removed in the same
            // transaction before this one is shown.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            // A page that already exists is shown again with the URL and size it was built with;
            // onItemClick drops it when another record is shown, so a new page is built for that
            // record.
            if(showAttachmentPage==null) {
                showAttachmentPage = new ShowAttachmentPage();

                Bundle bundle = new Bundle();
                bundle.putString("zipUrl", url);
                bundle.putInt("fileSize", size);
                showAttachmentPage.setArguments(bundle);

            }

            showAttachmentPage.show(ft, "dialog");

        }
    };
    private TextView principalField,principalValue;
    private TextView status;
    private FrameLayout contentLayout;
    /**
     * One field serves every loader: each load replaces it, and the handler dismisses and clears
     * whatever it holds when any message arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * The signed-in user's display name, written as the author of comments added here.
     */
    private String Name;

    /**
     * Set to the current time when the activity is created; new comments take their date text from
     * its fields.
     */
    Calendar myCalendar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);

        Log.e("ManagerActivity","ManagerActivity");

        myCalendar = Calendar.getInstance();

        // An empty or missing ID shows a toast and closes the activity.
        SharedPreferences sharedPreferences = getSharedPreferences("VTEC_Account",MODE_PRIVATE);
        Name = sharedPreferences.getString("Name", "");
        token = sharedPreferences.getString("Token","");
        user_id = sharedPreferences.getString("ID",null);
        Account = sharedPreferences.getString("Account","");
        if(user_id == null || user_id.equals("")) {
            Toast.makeText(getApplicationContext(),"User ID Get Error.",Toast.LENGTH_SHORT).show();
            finish();
        }

        // True when the app's language code is Chinese; StatusSetter uses it to render statuses.
        isZh = UserInfoItems.getLanguageCode().equals(Locale.CHINESE.getLanguage());

        findViewById(R.id.Manager_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });





        // The edit/save toggle: its Boolean tag is false in edit mode, where a click opens the
        // shown view's comment editor and swaps to the save icon, and true in save mode, where a
        // click posts new comments and closes the editor.
        edit_save = (ImageButton) findViewById(R.id.Record_btn_edit_save);
        edit_save.setEnabled(false);
        edit_save.setTag(Boolean.valueOf(false));
        edit_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((Boolean)v.getTag())
                    SendAndHideCommentEditor();
                else {
                    edit_save.setImageResource(R.drawable.button_save_click);
                    edit_save.setTag(Boolean.valueOf(true));
                    ((isRecord)?interviewView:repairView).findViewById(R.id.Record_comment_editor).setVisibility(View.VISIBLE);
                }
            }
        });

        recordBtn = (Button) findViewById(R.id.Manager_btn_record);

        // The screen starts on interviews, matching the principal label set below.
        recordBtn.setSelected(true);
        isRecord = true;

        repairBtn = (Button) findViewById(R.id.Manager_btn_repair);

        recordBtn.setOnClickListener(onTypeSelect);
        repairBtn.setOnClickListener(onTypeSelect);

        contentList = (ListView) findViewById(R.id.Manager_list);
        contentList.setOnItemClickListener(this);
        interviewList = new ArrayList<>();
        repairList = new ArrayList<>();
        // The adapter reads interviewList and repairList through the fields, so lists swapped in
        // later are picked up on the next notify.
        recordListAdapter = new RecordListAdapter();
        contentList.setAdapter(recordListAdapter);

        noContentText = (TextView) findViewById(R.id.Manager_txt_nocontent);

        principalField = ((TextView)findViewById(R.id.Manager_txt_principalField));
        principalField.setText(getText(R.string.txt_record_principal));
        principalValue = ((TextView)findViewById(R.id.Manager_txt_principalValue));

        status = ((TextView)findViewById(R.id.Manager_txt_status));

        contentLayout = (FrameLayout) findViewById(R.id.Manager_layout_content);

        isSelecting = false;

        // Enabled only while the current type has records, through checkListDisplay.
        emailBtn = (ImageButton) findViewById(R.id.Manager_btn_email);
        emailBtn.setEnabled(false);
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three-state click: not selecting turns selection on; selecting with nothing
                // checked turns it off here; selecting with checks opens the mail page and then
                // turns selection off. For example, with two interviews checked and isRecord true,
                // the page is built and both interviews are copied for mailing.
                if(isSelecting && ((isRecord && recordListAdapter.selectInterviews.size() == 0) || (!isRecord && recordListAdapter.selectRepairs.size() == 0))) {
                    isSelecting = !isSelecting;
                    recordListAdapter.cleanSelect();
                    recordListAdapter.notifyDataSetChanged();
                    return;
                }

                if(isSelecting) {

                    emailPage = new EmailPage();

                    Bundle bundle = new Bundle();
                    bundle.putString("Account", Account);
                    emailPage.setArguments(bundle);

                    emailPage.setCancelable(false);
                    // The selection is cleared below once the page is open, so the page keeps
                    // its own copy of the records to mail.
                    final List<Interview> mailInterviews = new ArrayList<>(recordListAdapter.selectInterviews);
                    final List<Repair> mailRepairs = new ArrayList<>(recordListAdapter.selectRepairs);
                    emailPage.setOnEmailDecideListener(new EmailPage.OnEmailDecideListener() {
                        @Override
                        public void OnDecide(final List<String> emails) {
                            // Nothing is posted when the page returns no addresses.
                            if (emails != null && emails.size() != 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = new Message();
                                        Bundle bundle = new Bundle();
                                        try {
                                            JSONObject postBody = new JSONObject();
                                            // One body serves every record: the same token and
                                            // address list are sent to each record's mail endpoint
                                            // in turn.
                                            postBody.put("token", token);
                                            postBody.put("mail_to",new JSONArray(emails));
                                            String response = null;
                                            if(isRecord)
                                                for (Interview interview : mailInterviews) {
                                                    response = Connecter.getInstance().PostJSONObject("interviews/" + interview.id + "/mail", postBody);
                                                    // A POST that fails returns null and is reported as an error.
                                                    if (response == null)
                                                        throw new JSONException("No response");
                                                }
                                            else
                                                for (Repair repair : mailRepairs) {
                                                    response = Connecter.getInstance().PostJSONObject("repairs/" + repair.id + "/mail", postBody);
                                                    if (response == null)
                                                        throw new JSONException("No response");
                                                }

                                            // Only the last record's response is checked for an
                                            // expired session.
                                            checkToken(response);
                                            bundle.putInt("Task", EMAILSUCCESS);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Any failure ends the loop, so records after the
                                            // failing one are not mailed; the handler then shows
                                            // an error toast and closes the page.
                                            bundle.putInt("Task", EMAILERROR);
                                        } finally {
                                            msg.setData(bundle);
                                            // Sent from finally so the handler always gets a
                                            // result and closes the email page.
                                            handler.sendMessage(msg);
                                        }

                                    }
                                }).start();

                            }
                        }
                    });

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    emailPage.show(ft, "dialog");
                }

                // Reached by every branch that does not return: entering selection shows empty
                // check boxes, and leaving it after opening the page hides them and drops the
                // checks, which the page's copies no longer need.
                isSelecting = !isSelecting;
                recordListAdapter.cleanSelect();
                recordListAdapter.notifyDataSetChanged();
            }
        });

        attachmentBtn = (ImageButton) findViewById(R.id.Manager_btn_attachment);
        attachmentBtn.setEnabled(false);
        attachmentBtn.setOnClickListener(onAttachmentClick);

        // The unit spinner stays disabled until the handler sees a non-empty unit list.
        unitSpinner = (Spinner) findViewById(R.id.Manager_spinner_units);
        departmentList = new ArrayList<>();
        unitSpinnerAdapter = new UnitSpinnerAdapter();
        unitSpinner.setEnabled(false);
        unitSpinner.setAdapter(unitSpinnerAdapter);
        // Picking a unit starts loading its members; positions map straight into departmentList
        // because the adapter reads the same list.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                initStaffSpinner(departmentList.get(position).id);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        staffSpinner = (Spinner) findViewById(R.id.Manager_spinner_staffs);
        staffList = new ArrayList<>();
        staffSpinnerAdapter = new StaffSpinnerAdapter();
        staffSpinner.setEnabled(false);
        staffSpinner.setAdapter(staffSpinnerAdapter);
        staffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The principal label shows the chosen person before their records finish loading.
                principalValue.setText(staffList.get(position).staff_name);

                // Loads both the interview and the repair list of this person, whatever the
                // current type.
                initStaffItemList(staffList.get(position).id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Each resume checks for a network and, when one is connected, loads the units of user_id
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // Without a network no load starts: the dialog either opens wireless settings, after which
        // the next resume tries again, or closes the activity.
        if(!isConnected){
            new AlertDialog.Builder(this).setTitle(R.string.txt_title_ask_for_network).setMessage(R.string.txt_message_manager_function_need_network).setPositiveButton(R.string.options_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
        }).setNegativeButton(R.string.options_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
        }).show();

            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The groups of this user; an array is expected, and a null response goes straight
                // to GETERROR.
                String response = Connecter.getInstance().getJSONContent("users/" + user_id + "/groups?token=" + token);
                if(response != null) {

                    Bundle bundle = new Bundle();

                    try {

                        // Runs before parsing so a 401 body, which is an object, sets needLogout;
                        // that object then fails to parse as an array and GETERROR is queued, but
                        // the handler closes the activity before reading it.
                        checkToken(response);

                        JSONArray jsonArray = new JSONArray(response);
                        // Every resume loads the units again, so the list is refilled.
                        departmentList.removeAll(departmentList);
                        for(int i=0;i < jsonArray.length();i++){

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Only entries with is_group equal to 1 become units; when every entry
                            // is skipped the list stays empty and the spinner stays disabled.
                            if(jsonObject.getInt("is_group") == 1) {
                                Department department = new Department();
                                department.id = jsonObject.getInt("id");
                                department.department_name = jsonObject.getString("display_name");

                                departmentList.add(department);
                            }

                        }

                        bundle.putInt("Task", GETUNITS);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        bundle.putInt("Task", GETERROR);
                    }
                    finally {
                        // Sent from finally so the handler dismisses the progress dialog on
                        // success and on parse errors alike.
                        Message msg = handler.obtainMessage();
                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                }else{
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", GETERROR);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }

            }
        }).start();

    }

    @Override
    protected void onStop() {

        // A downloaded attachment is deleted when the activity stops, unless isOpeningFile()
        // returns true; then the page and its file are kept.
        if(showAttachmentPage != null && !showAttachmentPage.isOpeningFile()){
            showAttachmentPage.deleteFile();
            showAttachmentPage = null;
        }

        super.onStop();
    }

    /**
     * Flags an expired session. The flag is reset on every call, so only the most recent response
     * decides it. Only bodies starting with '{' are parsed, so a JSON array such as a record list,
     * or an empty body, never sets the flag.
     */
    private void checkToken(String response) throws JSONException {

        needLogout = false;
        // For example, a body of {"status_code":401} sets the flag, while "[]" or null leaves it
        // false.
        if(response != null && response.length() > 0 && response.charAt(0) == '{'){
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.has("status_code") && jsonObject.getInt("status_code") == 401)
                needLogout = true;
        }
    }

    /**
     * Loads the members of one unit into staffList and queues GETUSERS, or GETERROR on a null or
     * unparsable response.
     */
    private void initStaffSpinner(final int group_id){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The old members are dropped before the request, so a failed load leaves the list
                // empty.
                staffList.removeAll(staffList);

                String response = Connecter.getInstance().getJSONContent("groups/" + group_id + "/users?token=" + token);
                if(response != null) {

                    Bundle bundle = new Bundle();

                    try {

                        checkToken(response);

                        JSONArray jsonArray = new JSONArray(response);
                        for(int i=0;i < jsonArray.length();i++){

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            jsonObject.getString("id");

                            Staff staff = new Staff();
                            staff.id = jsonObject.getInt("id");
                            staff.staff_name = jsonObject.getString("name");

                            staffList.add(staff);

                        }

                        bundle.putInt("Task", GETUSERS);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        bundle.putInt("Task", GETERROR);
                    }
                    finally {
                        Message msg = handler.obtainMessage();
                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                }else{
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", GETERROR);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Loads one person's interviews and repairs with two requests made one after the other, then
     * queues GETRECORDS whether or not parsing succeeded.
     */
    private void initStaffItemList(final int staff_id){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                String response_interviews = Connecter.getInstance().getJSONContent("users/" + staff_id + "/interviews?token=" + token);
                String response_repairs = Connecter.getInstance().getJSONContent("users/" + staff_id + "/repairs?token=" + token);

                // Both requests complete before the lists are refilled. They are filled apart and
                // handed over on the main thread, where the list's adapter reads them.
                final List<Interview> interviews = new ArrayList<>();
                final List<Repair> repairs = new ArrayList<>();

                try {

                    // The repairs response is checked only when the interviews one did not flag a
                    // 401, because each call resets needLogout and would otherwise clear the flag.
                    checkToken(response_interviews);
                    if(!needLogout)
                        checkToken(response_repairs);

                    // A body of two characters or fewer, such as "[]", counts as no records and is
                    // not parsed.
                    if(response_interviews!=null && response_interviews.length() > 2) {
                        JSONArray jsonArray = new JSONArray(response_interviews);
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            Interview interview = new Interview();

                            interview.id = jsonObject.getInt("id");

                            String machine_id = jsonObject.getString("machine_id");
                            // A JSON null machine_id reads back as the text "null" and becomes -1,
                            // which setInterviewContent treats as no machine.
                            interview.machine_id = machine_id.equals("null")?-1:Integer.parseInt(machine_id);
                            interview.company_name = jsonObject.getString("company_name");
                            interview.contact = jsonObject.getString("contact");
                            interview.phone = jsonObject.getString("phone");
                            interview.email = jsonObject.getString("email");
                            interview.visit_place = jsonObject.getString("visit_place");
                            interview.visit_date = jsonObject.getString("visit_date");
                            interview.revisited_date = jsonObject.getString("revisited_date");
                            interview.expected_order_date = jsonObject.getString("expected_order_date");
                            interview.process_type = jsonObject.getString("process_type");
                            interview.transaction_condition = jsonObject.getString("transaction_condition");
                            interview.visit_machine = jsonObject.getString("visit_machine");
                            // The raw status is turned into display text here, in the language
                            // chosen by isZh.
                            interview.status = StatusSetter.transformDownloadENUM(jsonObject.getString("status"),isZh);

                            interview.commentList = new ArrayList<Comment>();
                            // Comments are added from the last array entry to the first; see
                            // getComments.
                            getComments(jsonObject.getJSONArray("comments"),interview.commentList);

                            JSONArray attachments = jsonObject.getJSONArray("attachments");
                            // Only zip attachments are kept; with several, the last one in the
                            // array wins, and with none the URL stays null and the attachment
                            // button stays off.
                            for(int j=0;j<attachments.length();j++){
                                JSONObject document = attachments.getJSONObject(j);
                                if(document.getString("attachment_type").equals("zip")) {
                                    JSONObject file = document.getJSONObject("file");
                                    interview.AttachmentURL = file.getString("public_url");
                                    interview.AttachmentSize = file.getInt("size");
                                }
                            }

                            interviews.add(interview);

                        }
                    }

                    if(response_repairs!=null && response_repairs.length()>2) {
                        JSONArray jsonArray = new JSONArray(response_repairs);
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            Repair repair = new Repair();

                            repair.id = jsonObject.getInt("id");

                            repair.company_name = jsonObject.getString("company_name");
                            repair.contact = jsonObject.getString("contact");
                            repair.phone = jsonObject.getString("phone");
                            repair.email = jsonObject.getString("email");
                            repair.report_place = jsonObject.getString("report_place");
                            repair.report_date = jsonObject.getString("report_date");
                            repair.purchase_date = jsonObject.getString("purchase_date");
                            repair.repair_machine = jsonObject.getString("repair_machine");
                            repair.status = StatusSetter.transformDownloadENUM(jsonObject.getString("status"),isZh);

                            repair.commentList = new ArrayList<Comment>();
                            getComments(jsonObject.getJSONArray("comments"),repair.commentList);

                            JSONArray attachments = jsonObject.getJSONArray("attachments");
                            for(int j=0;j<attachments.length();j++){
                                JSONObject document = attachments.getJSONObject(j);
                                if(document.getString("attachment_type").equals("zip")) {
                                    JSONObject file = document.getJSONObject("file");
                                    repair.AttachmentURL = file.getString("public_url");
                                    repair.AttachmentSize = file.getInt("size");
                                }
                            }

                            repairs.add(repair);

                        }
                    }

                } catch (JSONException e) {
                    // A parse failure keeps what was parsed before it: the records added ahead of
                    // the failing entry are still handed over.
                    e.printStackTrace();
                } finally {
                    // runOnUiThread from this worker thread posts to the main queue, and the
                    // message below joins the same queue after it, so the lists are swapped in
                    // before GETRECORDS is handled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            interviewList = interviews;
                            repairList = repairs;
                        }
                    });
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", GETRECORDS);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * Shows the repair at the given list position in the detail frame and returns true, or returns
     * false without touching the views when it is already the one shown.
     */
    private boolean setRepairContent(int position){

        Repair repair = repairList.get(position);

        if(lastRepair == repair)
            return false;

        // The repair view is inflated once, on the first repair shown, and reused; its send button
        // adds typed comments locally.
        if(repairView == null) {
            contentLayout.removeAllViews();
            repairView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_repair_manager_content, null);
            repairView.setTag(Boolean.valueOf(isRecord));
            repairView.findViewById(R.id.Record_btn_send).setOnClickListener(onCommentSendClick);
            contentLayout.addView(repairView);
        }
        //Not the same type, switch
        else if(contentLayout.getChildAt(0) != repairView){
            contentLayout.removeAllViews();
            contentLayout.addView(repairView);
        }

        View contentView = repairView;

        ((TextView)contentView.findViewById(R.id.Record_content_companyname)).setText(repair.company_name);
        ((TextView)contentView.findViewById(R.id.Record_content_contactperson)).setText(repair.contact);
        ((TextView)contentView.findViewById(R.id.Record_content_phone)).setText(repair.phone);
        ((TextView)contentView.findViewById(R.id.Record_content_email)).setText(repair.email);
        ((TextView)contentView.findViewById(R.id.Repair_content_reportplace)).setText(repair.report_place);
        ((TextView)contentView.findViewById(R.id.Repair_content_reportdate)).setText(repair.report_date);
        ((TextView)contentView.findViewById(R.id.Repair_content_purchasedate)).setText(repair.purchase_date);
        // repair_machine is split on underscores: "A_B_C" gives line A, series B and machine C;
        // any other count, such as "A_B", goes whole into the machine field and leaves line and
        // series as they were.
        String[] info = repair.repair_machine.split("_");
        if(info.length == 3) {
            ((TextView) contentView.findViewById(R.id.Repair_content_line)).setText(info[0]);
            ((TextView) contentView.findViewById(R.id.Repair_content_series)).setText(info[1]);
            ((TextView) contentView.findViewById(R.id.Repair_content_machine)).setText(info[2]);
        }
        else{
            ((TextView) contentView.findViewById(R.id.Repair_content_machine)).setText(repair.repair_machine);
        }

        StatusSetter.setStatus(status, repair.status);

        // Comments collected when the editor closes are posted against this id.
        currentRecordID = repair.id;

        ((LinearLayout)contentView.findViewById(R.id.Record_layout_comment)).removeAllViews();
        // displayComments only appends, which is why the comment area is emptied just before.
        displayComments(repair.commentList);

        // The button carries the record itself so onAttachmentClick can read its URL and size.
        if(repair.AttachmentURL != null && !repair.AttachmentURL.equals("")){
            attachmentBtn.setEnabled(true);
            attachmentBtn.setTag(repair);
        }else{
            attachmentBtn.setEnabled(false);
            attachmentBtn.setTag(null);
        }

        // Remembering the record makes a repeat click on it return false, which keeps onItemClick
        // from deleting the attachment page's file.
        lastRepair = repair;

        return true;

    }

    /**
     * Same flow as setRepairContent for interviews, plus the spec button, which is shown and
     * enabled only when the interview has a machine.
     */
    private boolean setInterviewContent(int position){
        Interview interview = interviewList.get(position);

        if(lastInterView == interview)
            return false;

        if(interviewView == null) {
            contentLayout.removeAllViews();
            interviewView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_record_manager_content, null);
            interviewView.setTag(Boolean.valueOf(isRecord));
            interviewView.findViewById(R.id.Record_btn_send).setOnClickListener(onCommentSendClick);
            interviewView.findViewById(R.id.Record_btn_spec).setOnClickListener(onSpecClick);
            contentLayout.addView(interviewView);
        }
        else if(contentLayout.getChildAt(0) != interviewView){
            contentLayout.removeAllViews();
            contentLayout.addView(interviewView);
        }

        View contentView = interviewView;

            ((TextView) contentView.findViewById(R.id.Record_content_companyname)).setText(interview.company_name);
            ((TextView) contentView.findViewById(R.id.Record_content_contactperson)).setText(interview.contact);
            ((TextView) contentView.findViewById(R.id.Record_content_phone)).setText(interview.phone);
            ((TextView) contentView.findViewById(R.id.Record_content_email)).setText(interview.email);
            ((TextView) contentView.findViewById(R.id.Record_content_place)).setText(interview.visit_place);
            ((TextView) contentView.findViewById(R.id.Record_content_visitdate)).setText(interview.visit_date);
            ((TextView) contentView.findViewById(R.id.Record_content_revisiteddate)).setText(interview.revisited_date);
            ((TextView) contentView.findViewById(R.id.Record_content_orderdate)).setText(interview.expected_order_date);
            ((TextView) contentView.findViewById(R.id.Record_content_industry)).setText(interview.process_type);
            ((TextView) contentView.findViewById(R.id.Record_content_transactionterms)).setText(interview.transaction_condition);
        // machine_id -1 means no machine: the machine field shows a fixed message and the spec
        // button is hidden.
        if(interview.machine_id != -1) {
            String[] info = interview.visit_machine.split("_");
            if (info.length == 3) {
                ((TextView) contentView.findViewById(R.id.Record_content_line)).setText(info[0]);
                ((TextView) contentView.findViewById(R.id.Record_content_series)).setText(info[1]);
                ((TextView) contentView.findViewById(R.id.Record_content_machine)).setText(info[2]);
            } else {
                ((TextView) contentView.findViewById(R.id.Record_content_machine)).setText(interview.visit_machine);
            }
            contentView.findViewById(R.id.Record_btn_spec).setVisibility(View.VISIBLE);
        }else{
            ((TextView) contentView.findViewById(R.id.Record_content_machine)).setText(getText(R.string.txt_message_no_machine));
            contentView.findViewById(R.id.Record_btn_spec).setVisibility(View.GONE);
        }

        StatusSetter.setStatus(status,interview.status);

        interviewView.findViewById(R.id.Record_btn_spec).setEnabled(interview.machine_id != -1);
        // onSpecClick reads the interview from this tag to fetch its specifications.
        interviewView.findViewById(R.id.Record_btn_spec).setTag(interview);

        currentRecordID = interview.id;

        ((LinearLayout) contentView.findViewById(R.id.Record_layout_comment)).removeAllViews();
        displayComments(interview.commentList);

        if (interview.AttachmentURL != null && !interview.AttachmentURL.equals("")) {
            attachmentBtn.setEnabled(true);
            attachmentBtn.setTag(interview);
        } else {
            attachmentBtn.setEnabled(false);
            attachmentBtn.setTag(null);
        }

        lastInterView = interview;

        return true;

    }

    /**
     * Appends one row per comment to the comment area of the view chosen by isRecord; an empty
     * list adds nothing.
     */
    private void displayComments(List<Comment> commentList){
        if(commentList.size() > 0 ){
            LinearLayout commentContainer = (LinearLayout) (isRecord?interviewView:repairView).findViewById(R.id.Record_layout_comment);
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            for(Comment comment:commentList ){
                View layout = inflater.inflate(R.layout.item_comment,null);
                ((TextView)layout.findViewById(R.id.Comment_txt_name)).setText(comment.person_name);
                ((TextView)layout.findViewById(R.id.Comment_txt_name)).setTextColor(Color.BLACK);
                ((TextView)layout.findViewById(R.id.Comment_txt_date)).setText(comment.date);
                ((TextView)layout.findViewById(R.id.Comment_txt_date)).setTextColor(Color.BLACK);
                ((TextView)layout.findViewById(R.id.Comment_txt_content)).setText(comment.content);
                ((TextView)layout.findViewById(R.id.Comment_txt_content)).setTextColor(Color.BLACK);


                commentContainer.addView(layout);

            }

        }
    }

    /**
     * Fills comments walking the JSON array from its last entry to its first, so entries a, b, c
     * are added as c, b, a. A parse error ends the walk and keeps the comments already added.
     */
    private void getComments(JSONArray jsonArray, List<Comment> comments){

        try {

            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(jsonArray.length() - i - 1);

                Comment comment = new Comment();
                comment.real_id = jsonObject.getInt("id");
                comment.content=jsonObject.getString("body");
                comment.date = jsonObject.getString("created_at");
                comment.person_name = jsonObject.getJSONObject("user").getString("name");

                comments.add(comment);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Id of the record shown, set by setInterviewContent or setRepairContent and stored in each
     * comment collected by SendAndHideCommentEditor.
     */
    private int currentRecordID;
    /**
     * Puts edit_save back in edit mode, posts the comments added since the editor opened, then
     * hides the editor and clears its text. The view is chosen by isRecord, so it must run while
     * isRecord still names the type of the shown view.
     */
    private void SendAndHideCommentEditor(){

        edit_save.setImageResource(R.drawable.button_edit_click);
        edit_save.setTag(Boolean.valueOf(false));

        LinearLayout layout = (LinearLayout) (isRecord?interviewView:repairView).findViewById(R.id.Record_layout_comment);

        List<Comment> comments = new ArrayList<>();

        // Comments added in this session are the only children whose delete button is visible.
        // They are collected and marked with real_id -1 as new. Their delete button is then
        // hidden, so a later call does not collect them again, and carries the comment, so a
        // failed post shows it again.
        for(int i=0;i<layout.getChildCount();i++) {
            View child = layout.getChildAt(i);
            View delete = child.findViewById(R.id.Comment_btn_delete);
            if(delete.getVisibility() == View.VISIBLE){
                Comment comment = new Comment();
                comment.person_name = Name;
                comment.date = ((TextView)child.findViewById(R.id.Comment_txt_date)).getText().toString();
                comment.content=((TextView)child.findViewById(R.id.Comment_txt_content)).getText().toString();
                // which and record_id together form the comment endpoint path in saveComments.
                comment.which=isRecord?"interviews":"repairs";
                comment.record_id=currentRecordID;
                comment.real_id=-1;
                comments.add(comment);
                delete.setVisibility(View.GONE);
                delete.setTag(comment);
            }

        }

        // Returns at once on an empty list, so closing the editor with nothing new sends no
        // request.
        saveComments(comments);

        (isRecord?interviewView:repairView).findViewById(R.id.Record_comment_editor).setVisibility(View.INVISIBLE);
        ((EditText)(isRecord?interviewView:repairView).findViewById(R.id.Record_edit_comment)).setText("");

    }

    /**
     * Adds the typed text as a local comment row at the end of the shown view's comment area;
     * nothing is sent until the editor closes.
     */
    private View.OnClickListener onCommentSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View child = contentLayout.getChildAt(0);

            EditText edit_content = child.findViewById(R.id.Record_edit_comment);
            String content = edit_content.getText().toString();

            // Empty text adds nothing.
            if(content.equals(""))
                return;
            edit_content.setText("");

            // Fields are joined without zero padding, so a minute of 5 shows as "5"; the date is
            // only displayed, since saveComments posts just the body and user_id.
            String date = myCalendar.get(Calendar.YEAR)+"/"+(myCalendar.get(Calendar.MONTH)+1)+"/"+ myCalendar.get(Calendar.DAY_OF_MONTH)+"  "+
                    myCalendar.get(Calendar.HOUR_OF_DAY)+":"+ myCalendar.get(Calendar.MINUTE)+":"+ myCalendar.get(Calendar.SECOND);

            final LinearLayout commentLayout = (LinearLayout) child.findViewById(R.id.Record_layout_comment);
            final View commentItem = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_comment,null);
            ((TextView)commentItem.findViewById(R.id.Comment_txt_name)).setText(Name);
            ((TextView)commentItem.findViewById(R.id.Comment_txt_name)).setTextColor(Color.BLACK);
            ((TextView)commentItem.findViewById(R.id.Comment_txt_date)).setText(date);
            ((TextView)commentItem.findViewById(R.id.Comment_txt_date)).setTextColor(Color.BLACK);
            ((TextView)commentItem.findViewById(R.id.Comment_txt_content)).setText(content);
            ((TextView)commentItem.findViewById(R.id.Comment_txt_content)).setTextColor(Color.BLACK);

            // The visible delete button marks the row as new, and SendAndHideCommentEditor
            // collects exactly those rows; until then it removes the row outright.
            ImageButton delete = commentItem.findViewById(R.id.Comment_btn_delete);
            delete.setVisibility(View.VISIBLE);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentLayout.removeView(commentItem);
                }
            });

            commentLayout.addView(commentItem);

        }
    };

    /**
     * Posts each new comment of the list on a worker thread, one request each, and queues
     * COMMENTSAVESUCCESS or COMMENTSAVEERROR.
     */
    private void saveComments(final List<Comment> commentList){

        if(commentList == null || commentList.size() == 0)
            return;

        progressDialog = new ProgressDialog(ManagerActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Saving...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    for(Comment comment:commentList) {

                        // Comments not marked -1 were already posted, so they are skipped.
                        if(comment.real_id != -1)
                            continue;

                        JSONObject record = new JSONObject();
                        record.put("token", token);
                        JSONObject commentObject = new JSONObject();
                        commentObject.put("user_id", user_id);
                        commentObject.put("body", comment.content);

                        record.put("comment", commentObject);

                        String response = Connecter.getInstance().PostJSONObject(comment.which + "/" + comment.record_id + "/comment/add", record);

                        // A POST that fails returns null and is reported as an error.
                        if (response == null)
                            throw new JSONException("No response");
                        checkToken(response);

                        // On a 401 the loop stops and the success message below still goes out,
                        // but the handler sees needLogout first and closes the activity.
                        if (needLogout)
                            break;
                        // Posted: the comment is no longer new.
                        comment.real_id = 0;

                    }

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", COMMENTSAVESUCCESS);
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", COMMENTSAVEERROR);
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                }

            }
        }).start();
    }

    /**
     * Fetches the saved specifications of the interview in the clicked button's tag and opens them
     * read-only, using the local machine and series tables to find the process line id.
     */
    private View.OnClickListener onSpecClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            progressDialog = new ProgressDialog(ManagerActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Interview interview = (Interview) v.getTag();
                    Message msg = handler.obtainMessage();

                    Bundle b = new Bundle();
                    try {
                        String response = Connecter.getInstance().getJSONContent("interviews/"+interview.id+"/specifications?token=" + token);

                        // checkToken accepts null, so it can run before the null check.
                        checkToken(response);

                        if (response != null) {

                            // The machine comes from the local database by the interview's
                            // machine_id, and its series supplies the process line id the page
                            // needs.
                            Machine machine = MachineDao.getInstance(getApplicationContext()).getById(interview.machine_id);
                            Series series = SeriesDao.getInstance(getApplicationContext()).getById(machine.series_id);

                            b.putInt("Task", SHOWSPEC);
                            b.putInt("machine_id", interview.machine_id);
                            b.putInt("process_id", series.processline_id);
                            b.putString("selectSpecJSONString", response);

                            msg.setData(b);

                        }else{
                            b.putInt("Task", SPECGETERROR);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        b.putInt("Task", SPECGETERROR);
                    } finally {

                        // Sent from finally so the handler dismisses the progress dialog on every
                        // path.
                        msg.sendToTarget();

                    }

                }
            }).start();

        }
    };

    /**
     * Created on the main thread with the activity, so its messages run there; worker threads
     * reach the views only through it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // needLogout is checked before the task, so any message after a 401 closes the
            // activity with result 401 instead of updating views.
            if(needLogout) {
                setResult(401);
                finish();
            }else {

                Bundle b = msg.getData();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                switch (b.getInt("Task", -1)) {
                    case GETUNITS:
                        // An empty unit list leaves the spinner disabled.
                        if(departmentList.size()>0) {
                            unitSpinnerAdapter.notifyDataSetChanged();
                            unitSpinner.setEnabled(true);
                        }
                        break;
                    case GETUSERS:
                        // An empty member list leaves the staff spinner disabled.
                        if(staffList.size()>0) {
                            staffSpinnerAdapter.notifyDataSetChanged();
                            staffSpinner.setEnabled(true);
                        }
                        break;
                    case GETRECORDS:
                        // The lists were swapped in by the runnable queued ahead of this message.
                        recordListAdapter.notifyDataSetChanged();
                        checkListDisplay();
                        break;
                    case COMMENTSAVESUCCESS:
                        Toast.makeText(getApplicationContext(), "Comment saving success.", Toast.LENGTH_SHORT).show();
                        break;
                    case COMMENTSAVEERROR:
                        Toast.makeText(getApplicationContext(), "Comment saving error.", Toast.LENGTH_SHORT).show();
                        // Comments still shown that were not posted get their delete button back,
                        // so the next close of the editor sends them again.
                        for (View recordView : new View[]{interviewView, repairView}) {
                            LinearLayout layout = recordView == null ? null : (LinearLayout) recordView.findViewById(R.id.Record_layout_comment);
                            for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
                                View delete = layout.getChildAt(i).findViewById(R.id.Comment_btn_delete);
                                if (delete.getTag() instanceof Comment && ((Comment) delete.getTag()).real_id == -1)
                                    delete.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case EMAILSUCCESS:
                        Toast.makeText(getApplicationContext(), "Email sending success.", Toast.LENGTH_SHORT).show();
                        // The email page is closed on success and on error alike.
                        if (emailPage != null) {
                            emailPage.dismiss();
                            emailPage = null;
                        }
                        break;
                    case EMAILERROR:
                        Toast.makeText(getApplicationContext(), "Email sending error.", Toast.LENGTH_SHORT).show();
                        if (emailPage != null) {
                            emailPage.dismiss();
                            emailPage = null;
                        }
                        break;
                    case SHOWSPEC:

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        // The spec page gets the ids as arguments and the fetched JSON string
                        // through setHistoryListJSON.
                        MachineSpecificationViewOnlyPage specsPage = new MachineSpecificationViewOnlyPage();
                        Bundle bundle = new Bundle();
                        bundle.putInt("machine_id", b.getInt("machine_id"));
                        bundle.putInt("process_id", b.getInt("process_id"));
                        specsPage.setArguments(bundle);
                        specsPage.setHistoryListJSON(b.getString("selectSpecJSONString"));

                        specsPage.show(ft, "dialog");

                        break;
                    case SPECGETERROR:
                        Toast.makeText(getApplicationContext(), "Spec content sending error.", Toast.LENGTH_SHORT).show();
                        break;
                    case GETERROR:
                        Toast.makeText(getApplicationContext(), "Something Error, please check your network connection.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };
    /**
     * The records last shown in the detail frame; cleared on a type switch so the same record can
     * be redrawn.
     */
    private Interview lastInterView = null;
    private Repair lastRepair = null;
    /**
     * Detail views, one per type, inflated on the first record of that type and reused for every
     * later one; null until then.
     */
    private View interviewView;
    private View repairView;

    /**
     * Posts any comments added since the editor was opened to the record shown, then shows the
     * clicked record. It then always closes the comment editor.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The edit button becomes usable once a record has been clicked.
        edit_save.setEnabled(true);

        // Skipped while the frame is empty, as the view for the current type may not exist yet.
        if(contentLayout.getChildAt(0) != null)
            SendAndHideCommentEditor();

        // Only a change of record discards the attachment page and its file; clicking the shown
        // record again keeps them.
        if(isRecord?setInterviewContent(position):setRepairContent(position)) {
            if (showAttachmentPage != null) {
                showAttachmentPage.deleteFile();
                showAttachmentPage = null;
            }
        }

        // Runs even when the same record was clicked, leaving the toggle in edit mode with the
        // editor hidden; rows collected above are not collected again, as their delete buttons are
        // now hidden.
        SendAndHideCommentEditor();

    }

    /**
     * Switches between the list and the no-content text for the current type; an empty type also
     * clears the detail frame and disables the email, attachment and edit buttons.
     */
    private void checkListDisplay(){
        if(isRecord) {
            if (interviewList.size() == 0) {
                contentList.setVisibility(View.GONE);
                noContentText.setVisibility(View.VISIBLE);
                contentLayout.removeAllViews();
                emailBtn.setEnabled(false);
                attachmentBtn.setEnabled(false);
                edit_save.setEnabled(false);
            } else {
                contentList.setVisibility(View.VISIBLE);
                noContentText.setVisibility(View.GONE);
                emailBtn.setEnabled(true);
            }
        }else{
            if (repairList.size() == 0) {
                contentList.setVisibility(View.GONE);
                noContentText.setVisibility(View.VISIBLE);
                contentLayout.removeAllViews();
                emailBtn.setEnabled(false);
                attachmentBtn.setEnabled(false);
                edit_save.setEnabled(false);
            } else {
                contentList.setVisibility(View.VISIBLE);
                noContentText.setVisibility(View.GONE);
                emailBtn.setEnabled(true);
            }
        }


    }

    /**
     * List rows for whichever type isRecord names, plus the check boxes used to pick records for
     * mail; it is also the check boxes' click listener.
     */
    private class RecordListAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater inflater;

        /**
         * Checked records of each type. Interview and Repair do not override equals, so indexOf
         * and remove match the very same object.
         */
        private List<Interview> selectInterviews = new ArrayList<>();
        private List<Repair> selectRepairs = new ArrayList<>();

        public RecordListAdapter(){
            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            if(isRecord)
                return interviewList.size();
            else
                return repairList.size();
        }

        @Override
        public Object getItem(int position) {
            if(isRecord)
                return interviewList.get(position);
            else
                return repairList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Rows are recycled: a new row gets its holder and check box listener once, and a
            // reused one takes them from its tag.
            if(convertView==null){

                convertView = inflater.inflate(R.layout.item_business_list,null);

                holder = new ViewHolder();
                holder.status = ((TextView)convertView.findViewById(R.id.BusinessList_txt_status));
                holder.companyname = ((TextView)convertView.findViewById(R.id.BusinessList_txt_companyname));
                holder.companyname.setTextColor(Color.BLACK);

                holder.date = ((TextView)convertView.findViewById(R.id.BusinessList_txt_date));
                holder.date.setTextColor(Color.BLACK);

                holder.checkBox = ((CheckBox)convertView.findViewById(R.id.BusinessList_check_select));
                holder.checkBox.setOnClickListener(this);

                convertView.setTag(holder);

            }else{
                holder = (ViewHolder) convertView.getTag();

            }

            if(isRecord) {
                StatusSetter.setStatus(holder.status,interviewList.get(position).status);
                holder.companyname.setText(interviewList.get(position).company_name);
                holder.date.setText(interviewList.get(position).visit_date);

            }else {
                StatusSetter.setStatus(holder.status,repairList.get(position).status);

                holder.companyname.setText(repairList.get(position).company_name);
                holder.date.setText(repairList.get(position).report_date);
            }

            // The position in the tag tells onClick which record the box belongs to, since a
            // recycled row may now show another position.
            holder.checkBox.setTag(position);

            // In selection mode a reused row's box is set from the selection list, so a box
            // checked for one record does not show on another.
            if(isSelecting){
                holder.checkBox.setVisibility(View.VISIBLE);
                int index = isRecord ? selectInterviews.indexOf(interviewList.get(position)) : selectRepairs.indexOf(repairList.get(position));
                holder.checkBox.setChecked(index==-1?false:true);

            }else{
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }

        /**
         * Adds or removes the row's record from the current type's selection as the box is checked
         * or unchecked.
         */
        @Override
        public void onClick(View v) {
            CheckBox c = (CheckBox) v;
            int position = (int) v.getTag();

            if(c.isChecked()){
                if(isRecord)
                    selectInterviews.add(interviewList.get(position));
                else
                    selectRepairs.add(repairList.get(position));
            }else{
                if(isRecord)
                    selectInterviews.remove(interviewList.get(position));
                else
                    selectRepairs.remove(repairList.get(position));
            }

        }

        private class ViewHolder{
            TextView status;
            TextView companyname;
            TextView date;
            CheckBox checkBox;

        }

        /**
         * Empties both selections; callers notify the adapter afterwards so the boxes redraw.
         */
        public void cleanSelect(){
            selectInterviews.removeAll(selectInterviews);
            selectRepairs.removeAll(selectRepairs);
        }

    }

    /**
     * Spinner rows showing unit names from departmentList.
     */
    private class UnitSpinnerAdapter extends BaseAdapter{

        private LayoutInflater inflater;

        public UnitSpinnerAdapter(){
            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return departmentList.size();
        }

        @Override
        public Object getItem(int position) {
            return departmentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView myTextView;
            if(convertView==null) {
                // New views are set up once: full width, padded by half_grid_unit and drawn in
                // black; reused views skip this.
                convertView = inflater.inflate(android.R.layout.simple_spinner_item,null);
                myTextView = (TextView) convertView.findViewById(android.R.id.text1);
                myTextView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int padding = getResources().getDimensionPixelSize(R.dimen.half_grid_unit);
                myTextView.setPadding(padding,padding,padding,padding);
                myTextView.setTextColor(Color.BLACK);
            }
            else{
                myTextView = (TextView) convertView.findViewById(android.R.id.text1);
            }

            // AutofitHelper shrinks the text so each name stays on one line.
            AutofitHelper.create(myTextView).setMaxLines(1);

            myTextView.setText(departmentList.get(position).department_name);

            return convertView;
        }
    }

    /**
     * Spinner rows showing names from staffList, built like the unit rows.
     */
    private class StaffSpinnerAdapter extends BaseAdapter{

        private LayoutInflater inflater;

        public StaffSpinnerAdapter(){
            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return staffList.size();
        }

        @Override
        public Object getItem(int position) {
            return staffList.get(position);
        }

        // The staff id: another unit's list changes the selected id, so the spinner reports its
        // selection again and that person is shown.
        @Override
        public long getItemId(int position) {
            return staffList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView myTextView;
            if(convertView==null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_item,null);
                myTextView = (TextView) convertView.findViewById(android.R.id.text1);
                myTextView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int padding = getResources().getDimensionPixelSize(R.dimen.half_grid_unit);
                myTextView.setPadding(padding,padding,padding,padding);

                myTextView.setTextColor(Color.BLACK);
            }
            else{
                myTextView = (TextView) convertView.findViewById(android.R.id.text1);
            }

            AutofitHelper.create(myTextView).setMaxLines(1);

            myTextView.setText(staffList.get(position).staff_name);

            return convertView;
        }
    }

    /**
     * One unit: id from "id" and name from "display_name".
     */
    private class Department{

        public int id;

        public String department_name;

    }

    /**
     * One person: id from "id" and name from "name"; the id is used to load that person's records.
     */
    private class Staff{

        public int id;

        public String staff_name;

    }

    /**
     * One interview record parsed in initStaffItemList. machine_id is -1 when there is no machine,
     * AttachmentURL is null when there is no zip attachment, and status holds display text from
     * StatusSetter.
     */
    private class Interview{

        public String status;
        public int id;
        public int AttachmentSize;
        public String AttachmentURL;
        public List<Comment> commentList;
        public int machine_id;
        public String company_name;
        public String contact;
        public String phone;
        public String email;
        public String visit_place;
        public String visit_date;
        public String revisited_date;
        public String expected_order_date;
        public String process_type;
        public String transaction_condition;
        public String visit_machine;
    }

    /**
     * One repair record parsed in initStaffItemList; fields follow Interview but without a machine
     * id, so a repair has no spec view.
     */
    private class Repair{
        public int AttachmentSize;

        public String status;
        public int id;
        public String AttachmentURL;
        public List<Comment> commentList;
        public String company_name;
        public String contact;
        public String phone;
        public String email;
        public String report_place;
        public String report_date;
        public String purchase_date;
        public String repair_machine;

    }

}
