/*
 * Hosts the visit-record, compare and repair screens as fragments in one content area and starts
 * pending uploads and deletions when a network is present. onCreate asks for location, camera and
 * storage permissions, offers to open the location settings if GPS is off, and builds the header
 * and the tab buttons. It then adds the first fragment chosen by the launching intent's "Bundle"
 * extra. Tab presses reach callbackFromButtons, which hides every fragment and shows or creates
 * the chosen one. The three page fields are created lazily and kept for the activity's lifetime,
 * so later permission results and the back button act on the same instances.
 */
package com.daldenix.vtecsalemaster.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.Business.ChooseSourceDialog;
import com.daldenix.vtecsalemaster.Fragment.Business.ComparePage;
import com.daldenix.vtecsalemaster.Fragment.Business.RecordPage;
import com.daldenix.vtecsalemaster.Interface.ButtonsCallBack;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Service.GTService;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.BusinessButtons;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRecordDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRepairDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRepairTable;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives tab changes from BusinessButtons through ButtonsCallBack.
 */
public class BusinessActivity extends AppCompatActivity implements ButtonsCallBack{
    /**
     * These ids are both the "FragmentID" values read from intents and button callbacks and the
     * cases of the fragment switches.
     */
    public static final int FRAGMENTID_RECORD = 0;
    public static final int FRAGMENTID_COMPARE = 1;
    public static final int FRAGMENTID_REPAIR = 2;
    /**
     * Request code passed to the location settings screen so that onActivityResult can recognise
     * its return.
     */
    public static final int REQUESTCODE_SETGPS = 3;
    /**
     * Id of the fragment shown now; callbackFromButtons compares against it to ignore a press on
     * the active tab.
     */
    private int currentFragment;
    private RecordPage visit_record_page;
    private ComparePage comparePage;
    private RecordPage repair_page;
    /**
     * Read from the launch bundle; together with series_id it decides whether going back reopens
     * PresentActivity.
     */
    private boolean fromPresent;
    /**
     * Defaults to -1 when the launch bundle has no "series_id", and -1 stops the return to
     * PresentActivity.
     */
    private int series_id;
    /**
     * Back press handler: it first closes an open comparison result, and only leaves the activity
     * when none is showing.
     */
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the compare page shows a comparison, the first back press only hides that
            // result and the activity stays open.
            if(comparePage != null && comparePage.isVS()){
                comparePage.hideResultMove();
            } else {
                // A launch from PresentActivity with a known series reopens its show fragment for
                // that series before finishing, so the user lands back where they came from.
                if (fromPresent && series_id != -1) {
                    Bundle presentBundle = new Bundle();
                    presentBundle.putInt("FragmentID", PresentActivity.FRAGMENT_SHOW);
                    presentBundle.putInt("series_id",series_id);
                    Intent intent = new Intent();
                    intent.setClass(BusinessActivity.this, PresentActivity.class);
                    intent.putExtra("Bundle", presentBundle);
                    startActivity(intent);
                }
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not handed to the superclass, so previously attached fragments are
        // not restored and the page is always rebuilt from the intent below.
        super.onCreate(null);
        setContentView(R.layout.activity_business);
        Log.e("BusinessActivity", "BusinessActivity");
        // If any one of the three permissions is missing, all three are requested together with
        // request code 0; the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS prompt only appears when location permission is already granted. On a first run
        // the permission request above is still pending, so this check fails and no prompt is
        // shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
                .PERMISSION_GRANTED && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.txt_message_gpsnoturnon))
                    .setMessage(getString(R.string.txt_title_ask_for_gps))
                    .setPositiveButton(R.string.options_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The result comes back to onActivityResult under REQUESTCODE_SETGPS,
                            // which checks GPS again.
                            startActivityForResult(intent, REQUESTCODE_SETGPS);

                        }
                    })
                    .setNegativeButton(R.string.options_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getApplicationContext(), getText(R.string.txt_message_gpsnoturnon), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
                }

        LinearLayout Body = (LinearLayout) findViewById(R.id.Main_Head);
        RelativeLayout rl = new RelativeLayout(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(param);
        Body.addView(rl);

        RelativeLayout.LayoutParams RP_name = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RP_name.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        TextView tv = new TextView(this);
        tv.setLayoutParams(RP_name);
        tv.setTextColor(-2072311);
        tv.setGravity(15);
        // The header shows the signed-in name stored in the "VTEC_Account" preferences, or nothing
        // if no name is stored.
        SharedPreferences preference = getSharedPreferences("VTEC_Account", 0);
        tv.setText(preference.getString("Name",""));

        rl.addView(tv);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int layout_width = metrics.widthPixels;
        // The buttons are 9.5% of the screen width, truncated; for example 1080 px gives 102 px.
        int button_width = (int) (layout_width * 0.095);

        // The compare button gets the click listener for FRAGMENTID_COMPARE, and
        // setBusinessCallBack presumably routes presses back to callbackFromButtons.
        BusinessButtons businessButtons = new BusinessButtons(this,R.id.Business_btn_record,R.id.Business_btn_compare,R.id.Business_btn_repair, true);
        businessButtons.setBusinessCallBack();
        businessButtons.setOnClickListener(FRAGMENTID_COMPARE);
        businessButtons.setButtonWidth(button_width);

        Intent in = getIntent();
        Bundle bundle = in.getBundleExtra("Bundle");
        // The launching intent must carry a "Bundle" extra; without it these reads fail on a null
        // bundle.
        fromPresent = bundle.getBoolean("FromPresent", false);
        series_id = bundle.getInt("series_id", -1);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // SelectedID -1 means nothing is preselected. A missing "FragmentID" reads as 0, which
        // opens the record page.
        int SelectedID = bundle.getInt("SelectedID", -1);
        currentFragment = bundle.getInt("FragmentID");
        switch(currentFragment){
            case FRAGMENTID_RECORD:

                visit_record_page = new RecordPage();
                Bundle choose_page = new Bundle();
                choose_page.putInt("DISPLAYPAGE", RecordPage.DISPLAY_PAGE_VISITRECORD);
                visit_record_page.setArguments(choose_page);
                fragmentTransaction.add(R.id.Business_layout_content, visit_record_page);

                // Any SelectedID other than -1 is passed on as the assignation. The value -2 also
                // passes the process, series and machine ids from the same bundle, each -1 when
                // absent.
                if(SelectedID != -1) {
                    visit_record_page.setAssignation(SelectedID);

                    if(SelectedID == -2){
                        visit_record_page.setRecordMachines(bundle.getInt("process_id", -1), bundle.getInt("series_id", -1), bundle.getInt("machine_id",-1));
                    }
                }


                break;
            case FRAGMENTID_COMPARE:

                comparePage = new ComparePage();
                Bundle language = new Bundle();
                language.putString("languageCode", UserInfoItems.getLanguageCode());
                comparePage.setArguments(language);
                fragmentTransaction.add(R.id.Business_layout_content, comparePage);


                // For the compare page, a selected id preselects that machine.
                if(SelectedID != -1) {
                    comparePage.setAssignment_machine_id(SelectedID);
                }

                break;
            case FRAGMENTID_REPAIR:

                repair_page = new RecordPage();
                Bundle page = new Bundle();
                page.putInt("DISPLAYPAGE", RecordPage.DISPLAY_PAGE_REPAIR);
                repair_page.setArguments(page);
                fragmentTransaction.add(R.id.Business_layout_content, repair_page);

                if(SelectedID != -1) {
                    repair_page.setAssignation(SelectedID);

                    if(SelectedID == -2){
                        repair_page.setRecordMachines(bundle.getInt("process_id", -1), bundle.getInt("series_id", -1), bundle.getInt("machine_id",-1));
                    }
                }
                break;
        }

        // Only one fragment is added here; the others are created on first use in
        // callbackFromButtons.
        fragmentTransaction.commit();
        ImageButton Back = (ImageButton) findViewById(R.id.Business_btn_back);
        Back.setOnClickListener(backClick);


        //sync interview data
        if(checkNetworkConnection()) {
            // Uploading and deletion only start when checkNetworkConnection reports an active or
            // connecting network at creation time.
            final StaffRecordDao staffRecordDao = StaffRecordDao.getInstance(this);
            final StaffRepairDao staffRepairDao = StaffRepairDao.getInstance(this);


            // clean error record before distribute to do update.
            staffRecordDao.cleanErrorRecord();
            staffRepairDao.cleanErrorRecord();


            // Lists are read after the error records are cleaned, so removed records are not
            // offered for upload.
            final java.util.List<StaffRecordTable> interviewList = staffRecordDao.getUnUploadRecord();
            final java.util.List<StaffRepairTable> repairList = staffRepairDao.getUnUploadRecord();

            // The user is asked only if at least one visit or repair record is still waiting for
            // upload; answering no leaves them for the next launch.
            if (interviewList.size() > 0 || repairList.size() > 0) {

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.txt_title_ask_for_sync_record))
                        .setMessage(getString(R.string.txt_message_ask_for_sync_record))
                        .setPositiveButton(getText(R.string.options_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                for (StaffRecordTable info : interviewList) {
                                    Intent serviceIntent = new Intent(BusinessActivity.this, GTService.class);
                                    Bundle record = new Bundle();
                                    record.putInt("TYPE", RecordPage.DISPLAY_PAGE_VISITRECORD);
                                    record.putSerializable("CONTENT", info);
                                    // Each record becomes its own GTService start. A real_id of -1
                                    // marks a record the backend does not have yet, so it is sent
                                    // as "ADD". Any other value is sent as "UPDATE" with flags
                                    // saying whether the attachments or the spec changed.
                                    if(info.real_id == -1){
                                        record.putString("OPERATE", "ADD");
                                    } else {
                                        record.putBoolean("IS_ATTACHMENT_UPDATE", info.isAttachmentUpdated);
                                        record.putBoolean("IS_SPEC_UPDATE", info.isSpecUpdated);
                                        record.putString("OPERATE", "UPDATE");
                                    }
                                    serviceIntent.putExtra("Bundle", record);
                                    startService(serviceIntent);
                                }
                                // Repair records follow the same ADD/UPDATE rule, with TYPE set to
                                // the repair page id so the service can tell them apart.
                                for (StaffRepairTable info : repairList) {
                                    Intent serviceIntent = new Intent(BusinessActivity.this, GTService.class);
                                    Bundle record = new Bundle();
                                    record.putInt("TYPE", RecordPage.DISPLAY_PAGE_REPAIR);
                                    record.putSerializable("CONTENT", info);
                                    if(info.real_id == -1){
                                        record.putString("OPERATE", "ADD");
                                    } else {
                                        record.putBoolean("IS_ATTACHMENT_UPDATE", info.isAttachmentUpdated);
                                        record.putBoolean("IS_SPEC_UPDATE", info.isSpecUpdated);
                                        record.putString("OPERATE", "UPDATE");
                                    }
                                    serviceIntent.putExtra("Bundle", record);
                                    startService(serviceIntent);
                                }

                            }
                        })
                        .setNegativeButton(getText(R.string.options_no), null).show();

            }

            // send pending record deletions to the backend
            new Thread(new Runnable() {
                // Runs off the main thread because the Connecter posts are made in sequence inside
                // this loop.
                @Override
                public void run() {
                    SharedPreferences sp_report = BusinessActivity.this.getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE);
                    // An empty token is sent if none is stored; the same JSON body is used for
                    // every deletion.
                    String Token = sp_report.getString("Token", "");

                    JSONObject upload_record = new JSONObject();
                    try {
                        upload_record.put("token", Token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A copy: the set returned by getStringSet must not be modified, and emptying it
                    // in place would store nothing, so the entries came back after a restart.
                    Set<String> DeleteRecordSet = new HashSet<>(sp_report.getStringSet("DeleteRecordSet", Collections.<String>emptySet()));
                    Iterator<String> it = DeleteRecordSet .iterator();

                    while(it.hasNext()){
                        String single = it.next();
                        // Entries have the form "type&id". For example "1&42" posts to
                        // "interviews/42/delete" and "0&7" posts to "repairs/7/delete". Only the
                        // part before the first "&" chooses the endpoint.
                        String[] split = single.split("&");

                        switch (split[0]){
                            case "0":{
                                Connecter.getInstance().PostJSONObject("repairs/"+ split[1]+"/delete", upload_record);
                                break;
                            }
                            case "1":{
                                Connecter.getInstance().PostJSONObject("interviews/"+ split[1] +"/delete", upload_record);
                                break;
                            }
                            // Entries with any other type are skipped, but they are still cleared
                            // below.
                            default:{

                            }
                        }
                    }

                    // The whole set is emptied after the loop, whatever the posts returned, and
                    // the empty set is written back with a synchronous commit.
                    DeleteRecordSet.removeAll(DeleteRecordSet);
                    sp_report.edit().putStringSet("DeleteRecordSet", DeleteRecordSet).commit();

                }
            }).start();

        }
    }

    /**
     * Counts a connecting network as available; no network at all gives false.
     */
    private boolean checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null && ni.isConnectedOrConnecting();
    }

    @Override
    public void callbackFromButtons(Bundle bundle) {
        // Pressing the tab that is already shown does nothing, so no fragment is hidden or
        // re-added.
        if(currentFragment == bundle.getInt("FragmentID"))
        {
            return;
        }

        currentFragment = bundle.getInt("FragmentID");

        // hideAllFrag commits its own transaction before this one starts, so every page is hidden
        // before the chosen one is shown or added.
        hideAllFrag();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch(currentFragment){
            case FRAGMENTID_RECORD:
                // The compare page uses its own background; the record and repair pages share the
                // main background.
                findViewById(R.id.Business_frame).setBackgroundResource(R.drawable.bg_main);
                if(visit_record_page == null)
                {
                    visit_record_page = new RecordPage();
                    Bundle choose_page = new Bundle();
                    choose_page.putInt("DISPLAYPAGE", RecordPage.DISPLAY_PAGE_VISITRECORD);
                    visit_record_page.setArguments(choose_page);
                    fragmentTransaction.add(R.id.Business_layout_content, visit_record_page);

                }
                else
                {
                    fragmentTransaction.show(visit_record_page);
                }


                break;
            case FRAGMENTID_COMPARE:
                findViewById(R.id.Business_frame).setBackgroundResource(R.drawable.bg_compare);
                if(comparePage == null){
                    comparePage = new ComparePage();
                    Bundle language = new Bundle();
                    language.putString("languageCode", UserInfoItems.getLanguageCode());
                    comparePage.setArguments(language);
                    fragmentTransaction.add(R.id.Business_layout_content, comparePage);
                } else {
                    fragmentTransaction.show(comparePage);
                }

                break;
            case FRAGMENTID_REPAIR:
                findViewById(R.id.Business_frame).setBackgroundResource(R.drawable.bg_main);
                if(repair_page == null){
                    repair_page = new RecordPage();
                    Bundle page = new Bundle();
                    page.putInt("DISPLAYPAGE", RecordPage.DISPLAY_PAGE_REPAIR);
                    repair_page.setArguments(page);
                    fragmentTransaction.add(R.id.Business_layout_content, repair_page);
                } else {
                    fragmentTransaction.show(repair_page);
                }
                break;
        }

        fragmentTransaction.commit();
    }

    /**
     * Hides every page created so far and clears the selection state of the two record pages; null
     * pages were never added and are skipped.
     */
    private void hideAllFrag(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(visit_record_page != null){
            fragmentTransaction.hide(visit_record_page);
            visit_record_page.unSelect();
        }

        if(comparePage != null){
            fragmentTransaction.hide(comparePage);
        }

        if(repair_page != null){
            fragmentTransaction.hide(repair_page);
            repair_page.unSelect();
        }

        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the GPS settings round trip is handled; the result code is ignored and the provider
        // state is read again directly.
        if(requestCode == REQUESTCODE_SETGPS){
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                Toast.makeText(getApplicationContext(), getText(R.string.txt_message_gpsnoturnon), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Resumes an attachment that was waiting for permission. The visit page is checked first,
        // so the repair page is handled only when the visit page has nothing pending.
        if(visit_record_page != null && visit_record_page.addingAttachment != -1){
            switch(visit_record_page.addingAttachment){
                case ChooseSourceDialog.CHOOSE_VIDEO:
                case ChooseSourceDialog.CHOOSE_PHOTO:{
                    // Photos and videos need both camera and storage permission, while files need
                    // storage only. If they are refused, addingAttachment is reset to -1 so the
                    // request is not resumed later.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        visit_record_page.OnChose(visit_record_page.addingAttachment);
                    } else {
                        visit_record_page.addingAttachment = -1;
                    }
                    break;
                }
                case ChooseSourceDialog.CHOOSE_FILES:{
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        visit_record_page.OnChose(visit_record_page.addingAttachment);
                    } else {
                        visit_record_page.addingAttachment = -1;
                    }
                    break;
                }
            }
        } else if(repair_page != null && repair_page.addingAttachment != -1){
            // Same rules as for the visit page, applied to the repair page's pending attachment.
            switch(repair_page.addingAttachment){
                case ChooseSourceDialog.CHOOSE_VIDEO:
                case ChooseSourceDialog.CHOOSE_PHOTO:{
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        repair_page.OnChose(repair_page.addingAttachment);
                    } else {
                        repair_page.addingAttachment = -1;
                    }
                    break;
                }
                case ChooseSourceDialog.CHOOSE_FILES:{
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        repair_page.OnChose(repair_page.addingAttachment);
                    } else {
                        repair_page.addingAttachment = -1;
                    }
                    break;
                }
            }
        }
    }
}
