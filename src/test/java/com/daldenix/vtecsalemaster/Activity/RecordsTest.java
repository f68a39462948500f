/*
 * Robolectric tests of the visit and repair record pages in BusinessActivity, opened from a
 * presentation that PresentTest.present builds after logIn(). Each test edits a page through its
 * views. A save starts service intents that runServices() drains and runs through GTService, and
 * the results are read back from the backend through Connecter with served(), hasComment() and
 * get(). network() switches the shadow connectivity so offline saves can be made, and
 * business(getIntent()) reopens the screen so the sync on opening and its confirmation dialog can
 * be checked. Some tests set REAL_SPINNER, and tearDown clears it after each test.
 */
package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.account;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daldenix.vtecsalemaster.Fragment.Business.ChooseSeries;
import com.daldenix.vtecsalemaster.Fragment.Business.ChooseSourceDialog;
import com.daldenix.vtecsalemaster.Fragment.Business.ChooseStatus;
import com.daldenix.vtecsalemaster.Fragment.Business.EmailPage;
import com.daldenix.vtecsalemaster.Fragment.Business.IndustrySelectPage;
import com.daldenix.vtecsalemaster.Fragment.Business.MachineSpecificationPage;
import com.daldenix.vtecsalemaster.Fragment.Business.MapPage;
import com.daldenix.vtecsalemaster.Fragment.Business.RecordPage;
import com.daldenix.vtecsalemaster.Fragment.Present.ShowSpecPage;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Service.GTService;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.BackendData.CommentSync;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.ORM.BusinessTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CommentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineSpecSelectedDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRecordDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRepairDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Comment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecSelected;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /** The sample data's FX series, which the catalogue shows first. */
    private static final int FX = 3;
    /** The GH series, the Stamping Line's second: GH-200 (200,1), GH-300 (300,1), GH-300L (300,2). */
    private static final int GH = 2;
    /** Set by a test whose spinner callbacks come on layout, as on a device; cleared after each test. */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    @Before
    public void setUp() throws Exception {
        TestApp.backend();
        // Location, camera and storage are granted before each test so that the map, camera and
        // file paths run without any permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in, downloads a series from its tile, presents it and presses the present screen's
     * record or repair button; the started BusinessActivity is built from its intent.
     */
    static BusinessActivity open(int button) throws Exception {
        // PresentTest.present downloads and opens FX, so every test starts from a presentation of
        // a series that is already downloaded.
        PresentActivity present = PresentTest.present(logIn(), FX);
        present.findViewById(button).performClick();
        // The button starts BusinessActivity, and its intent is captured and built by business()
        // as the system would.
        return business(shadowOf(present).getNextStartedActivity());
    }

    static BusinessActivity business(Intent intent) throws InterruptedException {
        BusinessActivity business = Robolectric.buildActivity(BusinessActivity.class, intent).setup().get();
        // One idle pass lets the pages that BusinessActivity adds finish, so page() can find the
        // one on show.
        TestApp.idleUntil(() -> true, 0);
        return business;
    }

    /** The record or repair page on show. */
    static RecordPage<?> page(BusinessActivity business) {
        // The result is the first RecordPage that is not hidden. If no page is visible it returns
        // null, and callers then fail on use.
        for (Fragment f : business.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordPage && !f.isHidden()) return (RecordPage<?>) f;
        }
        return null;
    }

    /** The record shown on the page's right side. */
    static View record(RecordPage<?> page) {
        // The record form is the first child of the page's content layout, and every field lookup
        // in these tests goes through it.
        return ((ViewGroup) page.getView().findViewById(R.id.Record_layout_content)).getChildAt(0);
    }

    static void click(RecordPage<?> page, int id) throws InterruptedException {
        page.getView().findViewById(id).performClick();
        TestApp.idleUntil(() -> true, 0);
    }

    /** The dialog a page's button opened, from the activity's or the page's fragment manager. */
    static <T extends Fragment> T dialog(RecordPage<?> page, Class<T> type) throws InterruptedException {
        TestApp.idleUntil(() -> true, 0);
        // Some dialogs are added to the activity's fragment manager and others to the page's child
        // manager, both under the tag "dialog", so both are searched.
        Fragment f = page.getParentFragmentManager().findFragmentByTag("dialog");
        if (!type.isInstance(f)) f = page.getChildFragmentManager().findFragmentByTag("dialog");
        // If neither manager holds a fragment of the type, f is null and the cast returns null.
        return type.cast(f);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Types company and contact, and the place as a typed address on the map page. */
    static void fillRequired(RecordPage<?> page, String company) throws InterruptedException {
        type(record(page), R.id.Record_edit_companyname, company);
        type(record(page), R.id.Record_edit_contactperson, "Mr. Lin");
        View place = record(page).findViewById(R.id.Record_edit_place);
        (place != null ? place : record(page).findViewById(R.id.Repair_edit_reportplace)).performClick();
        MapPage map = dialog(page, MapPage.class);
        type(map.getView(), R.id.Map_edit_searchTxt, "Taichung Industrial Park");
        // Confirming the map page with a typed search text stores that text as the place, which
        // later reaches the backend as visit_place or report_place.
        map.getView().findViewById(R.id.Map_btn_confirm).performClick();
    }

    /** Adds a record with the required fields and saves it; returns its row. */
    static BusinessTable addRecord(RecordPage<?> page, String company) throws Exception {
        // The save button's tag holds a Boolean for edit mode. A new record is started only when
        // the page is not editing yet, so callers may already have pressed add.
        if (!(boolean) page.getView().findViewById(R.id.Record_btn_edit_save).getTag()) {
            click(page, R.id.Record_btn_addRecord);
        }
        fillRequired(page, company);
        click(page, R.id.Record_btn_edit_save);
        // A visit form has the place field, so its presence decides which DAO the saved row is
        // read from.
        boolean visit = record(page).findViewById(R.id.Record_edit_place) != null;
        // The first row that getAll() returns is taken as the new record.
        return (BusinessTable) (visit ? StaffRecordDao.getInstance(app()).getAll().get(0)
                : StaffRepairDao.getInstance(app()).getAll().get(0));
    }

    /** Adds and saves a record online and waits for the stand-in's id; returns its row. */
    static BusinessTable addSyncedRecord(RecordPage<?> page, String company) throws Exception {
        BusinessTable row = addRecord(page, company);
        // A new record's save must start exactly one service, with the ADD operation.
        assertEquals("ADD", runServices());
        // real_id stays -1 until the backend's id is written back, so the test waits until it
        // changes and then reads the row again.
        waitFor(() -> row(row).real_id != -1);
        return row(row);
    }

    /** The stored row of a record. */
    static BusinessTable row(BusinessTable record) {
        // Rows are found by fake_id, the local key, because the object passed in may hold values
        // read before the sync.
        return record instanceof StaffRecordTable
                ? StaffRecordDao.getInstance(app()).getByFakeID(record.fake_id)
                : StaffRepairDao.getInstance(app()).getByFakeID(record.fake_id);
    }

    /**
     * Runs the sync requests the app started as the host does, on a marshalled copy of each
     * intent, and returns their operations.
     */
    static String runServices() {
        StringBuilder operations = new StringBuilder();
        Intent intent;
        // The loop drains every service the app started, so several saves made offline come out in
        // start order, for example "ADD UPDATE".
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            // Writing the intent to a Parcel and reading it back gives the service a marshalled
            // copy, so extras that cannot survive that round trip would fail here as on a device.
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // The "OPERATE" value from the "Bundle" extra is appended with a space, and the final
            // trim leaves "" when no service was started.
            operations.append(copy.getBundleExtra("Bundle").getString("OPERATE")).append(' ');
            // Each copy runs in its own GTService with start id 1.
            Robolectric.buildService(GTService.class, copy).create().startCommand(0, 1);
        }
        return operations.toString().trim();
    }

    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null as the active network makes the app see no connection. Otherwise a
        // connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void waitFor(Callable<Boolean> condition) throws InterruptedException {
        // Checked exceptions from the condition, such as JSON errors, are rethrown as
        // AssertionError because the idle condition cannot throw them.
        TestApp.idleUntil(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    static String token() {
        // The default is an empty string, so a missing token still builds a request URL.
        return account(app()).getString("Token", "");
    }

    static String get(String path) {
        // The token is sent as a query parameter on every backend read.
        return Connecter.getInstance().getJSONContent(path + "?token=" + token());
    }

    /** One of the user's records as the stand-in lists it; null when it has none with that id. */
    static JSONObject served(String kind, int id) throws Exception {
        // The backend lists all of the user's records of one kind, "interviews" for visits or
        // "repairs", and the list is searched by id.
        JSONArray all = new JSONArray(get("users/" + account(app()).getString("ID", "") + "/" + kind));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    /** Checks the row of the record list at a shown position. */
    static void check(RecordPage<?> page, int position) {
        ListView list = page.getView().findViewById(R.id.Record_list);
        ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.BusinessList_check_select)).performClick();
    }

    static int listed(RecordPage<?> page) {
        return ((ListView) page.getView().findViewById(R.id.Record_list)).getAdapter().getCount();
    }

    /** Adds the first industry on the record's industry page and picks it. */
    static void industry(RecordPage<?> page, String name) throws InterruptedException {
        record(page).findViewById(R.id.Record_btn_editIndustryItem).performClick();
        IndustrySelectPage industry = dialog(page, IndustrySelectPage.class);
        // The typed industry is added and then the first row of the industry list is tapped, which
        // picks it for the record.
        type(industry.getView(), R.id.industry_edit, name);
        industry.getView().findViewById(R.id.indusrty_add).performClick();
        ListView industries = industry.getView().findViewById(R.id.indusrty_list);
        industries.getAdapter().getView(0, null, industries).findViewById(R.id.industry_name).performClick();
    }

    @After
    public void tearDown() {
        // Clearing the property after each test keeps the real spinner behaviour from reaching the
        // next test.
        System.clearProperty(REAL_SPINNER);
    }

    @Test
    public void aNewVisitRecordIsStoredOnTheStandInAndTheRowGetsItsId() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        fillRequired(page, "Acme Forge");
        click(page, R.id.Record_txt_status);
        // The Quotes status is stored and sent as "QUOTATION", which the backend check below
        // expects.
        dialog(page, ChooseStatus.class).getView().findViewById(R.id.Status_Quotes).performClick();
        industry(page, "Fasteners");
        record(page).findViewById(R.id.Record_spinner_chooseseries).performClick();
        // The choose button keeps the series the dialog offers, which sets the line and the
        // machine spinners.
        dialog(page, ChooseSeries.class).getView().findViewById(R.id.ChooseSeries_btn_choose).performClick();
        Spinner x = record(page).findViewById(R.id.Record_spinner_machineX);
        // Selecting index 1 on the X spinner changes the machine, and the spec button's text is
        // updated to FX-800 asynchronously, so the test waits for it.
        x.setSelection(1);
        TestApp.idleUntil(() -> ((TextView) record(page).findViewById(R.id.Record_btn_spec)).getText().toString().equals("FX-800"), 5000);
        click(page, R.id.Record_btn_edit_save);
        assertEquals("ADD", runServices());

        StaffRecordDao dao = StaffRecordDao.getInstance(app());
        waitFor(() -> dao.getAll().get(0).real_id != -1);
        JSONObject served = served("interviews", dao.getAll().get(0).real_id);
        assertEquals("Acme Forge", served.getString("company_name"));
        assertEquals("Taichung Industrial Park", served.getString("visit_place"));
        assertEquals("QUOTATION", served.getString("status"));
        assertEquals("Fasteners", served.getString("process_type"));
        // Machine id 8 is the id the backend stores for the FX-800 picked above.
        assertEquals(8, served.getInt("machine_id"));
        // visit_machine joins its parts with " _ ", and the series and the model end it.
        assertTrue(served.getString("visit_machine"), served.getString("visit_machine").endsWith(" _ FX 系列 _ FX-800"));
    }

    @Test
    public void savingAgainAfterAnEditSendsOnlyTheChangedFields() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        BusinessTable row = addSyncedRecord(page, "Bolt Works");
        // the contact is changed on the server meanwhile
        Connecter.getInstance().PostJSONObject("interviews/" + row.real_id + "/update",
                new JSONObject().put("token", token()).put("contact", "Ms. Wu"));

        // The first tap on the save button enters edit mode, and the second one saves.
        click(page, R.id.Record_btn_edit_save);
        type(record(page), R.id.Record_edit_phone, "04-2359-0000");
        ((Spinner) record(page).findViewById(R.id.Record_spinner_machineX)).setSelection(1);
        TestApp.idleUntil(() -> machine(page).equals("FX-800"), 5000);
        click(page, R.id.Record_btn_edit_save);
        assertEquals("UPDATE", runServices());
        waitFor(() -> served("interviews", row.real_id).getString("phone").equals("04-2359-0000"));
        // The contact set on the backend survives because only the phone and the machine changed
        // locally.
        assertEquals("Ms. Wu", served("interviews", row.real_id).getString("contact"));
        assertTrue(served("interviews", row.real_id).getString("visit_machine").endsWith(" _ FX-800"));
        // An update keeps the backend id that the add assigned.
        assertEquals(row.real_id, row(row).real_id);
    }

    @Test
    public void aMissingRequiredFieldIsRefusedWithItsMessage() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        // An empty company name leaves a required field empty.
        fillRequired(page, "");
        click(page, R.id.Record_btn_edit_save);
        assertEquals(app().getString(R.string.txt_message_checkMandatoryField), ShadowToast.getTextOfLatestToast());
        // The button still shows the save label, so the page stays in edit mode after the refusal.
        assertEquals(app().getString(R.string.button_record_save),
                ((TextView) page.getView().findViewById(R.id.Record_btn_edit_save)).getText().toString());
        // No service is started, so nothing is sent for the refused record.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /** Writes a comment on the record being edited and sends it. */
    static void comment(RecordPage<?> page, String text) {
        type(record(page), R.id.Record_edit_comment, text);
        // A comment sent on a record that is not yet synced is held and uploaded once the record
        // has a backend id, as the next test checks.
        record(page).findViewById(R.id.Record_btn_send).performClick();
    }

    static boolean hasComment(String record, String body) throws Exception {
        // The comments are read from the record's comments path and matched on their exact body.
        JSONArray comments = new JSONArray(get(record + "/comments"));
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("body").equals(body)) return true;
        }
        return false;
    }

    @Test
    public void aRepairRecordIsStoredWithItsCommentAndAnEditIsSentAsAnUpdate() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_repair));
        // The comment is written before the record's first save, so it must reach the backend only
        // after the record has an id.
        comment(page, "Oil leak at the ram");
        BusinessTable row = addSyncedRecord(page, "Pacific Press");
        JSONObject served = served("repairs", row.real_id);
        assertEquals("Pacific Press", served.getString("company_name"));
        assertEquals("Taichung Industrial Park", served.getString("report_place"));
        waitFor(() -> hasComment("repairs/" + row.real_id, "Oil leak at the ram"));

        // The record is edited and saved again, which must start an update and not a second add.
        click(page, R.id.Record_btn_edit_save);
        type(record(page), R.id.Record_edit_phone, "04-2359-1111");
        click(page, R.id.Record_btn_edit_save);
        assertEquals("UPDATE", runServices());
        waitFor(() -> served("repairs", row.real_id).getString("phone").equals("04-2359-1111"));
    }

    @Test
    public void aCommentIsPostedAndOneAddedOnTheStandInComesBackThroughCommentSync() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        comment(page, "Call back on Monday");
        BusinessTable row = addSyncedRecord(page, "Delta Tools");
        waitFor(() -> hasComment("interviews/" + row.real_id, "Call back on Monday"));

        // A comment from another user is added on the backend directly through Connecter, so it
        // exists only there.
        JSONObject comment = new JSONObject().put("user_id", "2").put("body", "Quote sent");
        Connecter.getInstance().PostJSONObject("interviews/" + row.real_id + "/comment/add",
                new JSONObject().put("token", token()).put("comment", comment));
        // Building a new MainActivity is the step after which the comment is expected in
        // CommentDao, read by the record's fake id.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> {
            for (Comment c : CommentDao.getInstance(app()).getOnlineCommentByRecordID("interviews", row.fake_id)) {
                if (c.content.equals("Quote sent")) return true;
            }
            return false;
        });
    }

    /** Taps a source on the attachment source dialog: a press and a release in place. */
    static ShadowActivity.IntentForResult attach(BusinessActivity business, RecordPage<?> page, int source) throws Exception {
        // Each source option is tapped by dispatching a down and an up touch at (5, 5) at the same
        // time, not by performClick.
        click(page, R.id.Record_btn_addAttachment);
        View option = dialog(page, ChooseSourceDialog.class).getView().findViewById(source);
        long now = SystemClock.uptimeMillis();
        option.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        option.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        TestApp.idleUntil(() -> true, 0);
        // The source's request is read back as the activity's latest for-result start, so the
        // caller can check its action and reply to it.
        return shadowOf(business).getNextStartedActivityForResult();
    }

    static int thumbnails(RecordPage<?> page) {
        return ((ViewGroup) page.getView().findViewById(R.id.Record_layout_AttachmentThumbnail)).getChildCount();
    }

    @Test
    public void photoVideoAndFileAttachmentsAreZippedAndUploaded() throws Exception {
        BusinessActivity business = open(R.id.Present_btn_record);
        RecordPage<?> page = page(business);

        ShadowActivity.IntentForResult photo = attach(business, page, R.id.ChooseSource_layout_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // The camera's reply carries a 64 by 48 bitmap in the "data" extra, as a thumbnail capture
        // returns.
        shadowOf(business).receiveResult(photo.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        File clip = new File(app().getExternalFilesDir(null), "clip.mp4");
        // The "video" is a small text file, so the content that arrives in the upload can be
        // compared byte for byte.
        Files.write(clip.toPath(), "not really a video".getBytes(StandardCharsets.UTF_8));
        ShadowActivity.IntentForResult video = attach(business, page, R.id.ChooseSource_layout_video);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        shadowOf(business).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        Uri picked = Uri.parse("content://com.example.documents/document/price-list");
        // The picked document's content is served through the shadow content resolver from the
        // registered stream.
        shadowOf(app().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("price list".getBytes(StandardCharsets.UTF_8)));
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.documents";
        picker.activityInfo.name = "Picker";
        // A resolving activity is registered for GET_CONTENT of any type, so the app's file
        // chooser has a target.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), picker);
        ShadowActivity.IntentForResult file = attach(business, page, R.id.ChooseSource_layout_files);
        assertEquals(Intent.ACTION_CHOOSER, file.intent.getAction());
        shadowOf(business).receiveResult(file.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // All three attachments must show as thumbnails before the save, or some could be left out
        // of the upload.
        TestApp.idleUntil(() -> thumbnails(page) == 3, 10000);

        BusinessTable row = addSyncedRecord(page, "Echo Metal");
        // The three files are uploaded as a single attachment, a zip archive.
        waitFor(() -> served("interviews", row.real_id).getJSONArray("attachments").length() == 1);
        String url = served("interviews", row.real_id).getJSONArray("attachments").getJSONObject(0)
                .getJSONObject("file").getString("public_url");
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new URL(url).openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Numeric suffixes such as "_12" are removed from entry names so that the checks
                // do not depend on generated ids. ISO-8859-1 keeps every byte as one char, so the
                // PNG signature can be compared.
                entries.put(e.getName().replaceAll("_\\d+", ""), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        assertEquals(entries.keySet().toString(), 3, entries.size());
        assertTrue(entries.get("MyPhoto_AttachmentID.png").startsWith("\u0089PNG"));
        assertEquals("not really a video", entries.get("clip.mp4"));
        // The picked document's entry name is not checked, only that some entry holds its text.
        assertTrue(entries.keySet().toString(), entries.containsValue("price list"));
    }

    @Test
    public void aThumbnailArrivingAfterASearchFoundNothingIsDropped() throws Exception {
        BusinessActivity business = open(R.id.Present_btn_record);
        RecordPage<?> page = page(business);
        ShadowActivity.IntentForResult photo = attach(business, page, R.id.ChooseSource_layout_photo);
        shadowOf(business).receiveResult(photo.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        // The photo's thumbnail is on the page before the two records are added.
        TestApp.idleUntil(() -> thumbnails(page) == 1, 10000);
        addRecord(page, "Victor Dies");
        addRecord(page, "Whiskey Rams");
        search(page, 0);
        EditText text = (EditText) ((ViewGroup) page.getView().findViewById(R.id.Record_layout_search)).getChildAt(0);
        // Text search filters the list as the text changes, and a match on "Victor" starts loading
        // that record's thumbnail.
        text.setText("Victor");     // its thumbnail loads
        text.setText("Yankee");     // found nothing
        long end = System.currentTimeMillis() + 1000;
        // The test waits for a full second of real time, so a thumbnail load still running has
        // time to arrive after the empty result.
        TestApp.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        // A late thumbnail must not be added to a list that found nothing.
        assertEquals(0, thumbnails(page));
    }

    @Test
    public void theMachineSpecificationPickedIsSavedAndUploaded() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        record(page).findViewById(R.id.Record_btn_spec).performClick();
        MachineSpecificationPage spec = dialog(page, MachineSpecificationPage.class);
        View progress = spec.getView().findViewById(R.id.Spec_progress);
        // The spec dialog loads its rows asynchronously and hides its progress bar when they are
        // in place.
        TestApp.idleUntil(() -> progress.getVisibility() == View.GONE, 10000);
        ViewGroup rows = spec.getView().findViewById(R.id.Spec_layout_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The option is found by the text of its checkbox among the dialog's rows, and
            // non-checkbox rows are skipped.
            if (rows.getChildAt(i) instanceof CheckBox && ((CheckBox) rows.getChildAt(i)).getText().toString().equals("Gas heating")) {
                rows.getChildAt(i).performClick();
            }
        }
        spec.getView().findViewById(R.id.Spec_btn_save).performClick();
        BusinessTable row = addSyncedRecord(page, "Foxtrot Gears");

        Set<Integer> picked = new TreeSet<>();
        for (MachineSpecSelected selected : MachineSpecSelectedDao.getInstance(app()).getByRecordID(row.fake_id)) {
            picked.add(selected.selected_id);
        }
        // The picked option is stored locally under the expected specification id, 202.
        assertTrue(picked.toString(), picked.contains(202));
        Set<Integer> uploaded = new TreeSet<>();
        waitFor(() -> {
            JSONArray served = new JSONObject(get("interviews/" + row.real_id + "/specifications"))
                    .getJSONArray("interview_specifications");
            // The backend is polled until at least one specification comes back, and the uploaded
            // set must then equal the locally stored set.
            for (int i = 0; i < served.length(); i++) uploaded.add(served.getJSONObject(i).getInt("specification_id"));
            return !uploaded.isEmpty();
        });
        assertEquals(picked, uploaded);
    }

    @Test
    public void aSyncedRecordDeletedGoesFromTheStandInAndOneDeletedOfflineGoesWhenTheScreenOpensOnline() throws Exception {
        BusinessActivity business = open(R.id.Present_btn_record);
        RecordPage<?> page = page(business);
        BusinessTable first = addSyncedRecord(page, "Golf Castings");
        BusinessTable second = addSyncedRecord(page, "Hotel Dies");

        // The first tap turns on delete mode, the check marks row 0, and the second tap deletes
        // the checked rows.
        click(page, R.id.Record_btn_delete);
        check(page, 0);
        click(page, R.id.Record_btn_delete);
        assertEquals("DELETE", runServices());
        // Row 0 holds the second record, the one added last, and it disappears from the backend.
        waitFor(() -> served("interviews", second.real_id) == null);

        network(false);
        click(page, R.id.Record_btn_delete);
        check(page, 0);
        click(page, R.id.Record_btn_delete);
        // Offline, the delete removes the row locally and starts no service, while the record
        // stays on the backend.
        assertEquals("", runServices());
        assertEquals(0, listed(page));
        assertTrue(served("interviews", first.real_id) != null);

        network(true);
        // Reopening the screen online sends the delete that was made offline.
        business(business.getIntent());
        waitFor(() -> served("interviews", first.real_id) == null);
    }

    /** Picks a search method from the search dialog. */
    static void search(RecordPage<?> page, int method) throws InterruptedException {
        click(page, R.id.Record_btn_search);
        // The search methods appear in an androidx AlertDialog, and its list item at the given
        // index is clicked. Index 0 is text, 1 is a date range and 2 is industry in these tests.
        ListView methods = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        methods.performItemClick(methods.getAdapter().getView(method, null, methods), method, method);
        TestApp.idleUntil(() -> true, 0);
    }

    /** Sets a date through a date field's picker. */
    static void pickDate(View field, int year, int month, int day) throws InterruptedException {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 is March.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> true, 0);
    }

    static String shownCompany(RecordPage<?> page) {
        return ((EditText) record(page).findViewById(R.id.Record_edit_companyname)).getText().toString();
    }

    @Test
    public void searchByTextAndByDateRangeFindsTheRecord() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        addRecord(page, "India Springs");
        click(page, R.id.Record_btn_addRecord);
        // The date is picked on a new form, and addRecord then skips its own add tap because the
        // page is already editing.
        pickDate(record(page).findViewById(R.id.Record_edit_visitdate), 2024, 2, 7);
        addRecord(page, "Juliet Bearings");
        click(page, R.id.Record_btn_addRecord);
        addRecord(page, "Kilo Valves");

        search(page, 0);
        ((EditText) ((ViewGroup) page.getView().findViewById(R.id.Record_layout_search)).getChildAt(0)).setText("Juliet");
        // Typing in the search field filters the list at once and shows the one match.
        assertEquals(1, listed(page));
        assertEquals("Juliet Bearings", shownCompany(page));

        search(page, 1);
        // Switching to the date search clears the text filter, so all three records are listed
        // again.
        assertEquals(3, listed(page));
        pickDate(page.getView().findViewById(R.id.Record_search_date1), 2024, 2, 7);
        // A range with the same start and end date matches only records on that day.
        pickDate(page.getView().findViewById(R.id.Record_search_date2), 2024, 2, 7);
        assertEquals(1, listed(page));
        assertEquals("Juliet Bearings", shownCompany(page));
    }

    @Test
    public void emailingSelectedRecordsPostsToTheStandIn() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        BusinessTable row = addSyncedRecord(page, "Lima Hydraulics");
        click(page, R.id.Record_btn_email);
        check(page, 0);
        // As with delete, the first tap enters selection mode and the second opens the email page
        // for the checked rows.
        click(page, R.id.Record_btn_email);
        EmailPage email = dialog(page, EmailPage.class);
        type(email.getView(), R.id.email_edit, "manager@example.com");
        email.getView().findViewById(R.id.email_send).performClick();
        // The send is done once the "Email Complete!" toast appears.
        TestApp.idleUntil(() -> "Email Complete!".equals(ShadowToast.getTextOfLatestToast()), 10000);
        boolean mailed = false;
        // The mails the backend received are searched for one naming this record and sent to the
        // typed address.
        for (Map<String, Object> mail : TestApp.server().mails()) {
            mailed |= mail.get("record").equals("interviews/" + row.real_id)
                    && mail.get("mail_to").toString().contains("manager@example.com");
        }
        assertTrue(TestApp.server().mails().toString(), mailed);
    }

    @Test
    public void anAddressAddedAgainOnTheEmailPageKeepsOneRowThatADeleteRemoves() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        addRecord(page, "Uniform Tools");
        click(page, R.id.Record_btn_email);
        check(page, 0);
        click(page, R.id.Record_btn_email);
        View email = dialog(page, EmailPage.class).getView();
        for (int i = 0; i < 2; i++) {
            // The same address is typed and added twice, and the list must still hold one row.
            type(email, R.id.email_edit, "sales@example.com");
            email.findViewById(R.id.email_add).performClick();
        }
        ListView list = email.findViewById(R.id.email_list);
        assertEquals(1, list.getAdapter().getCount());
        // The row's own delete button removes it, which leaves the list empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.email_item_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void recordsSavedOfflineAreSyncedWhenTheScreenOpensOnline() throws Exception {
        BusinessActivity business = open(R.id.Present_btn_repair);
        RecordPage<?> repairs = page(business);
        BusinessTable repair = addSyncedRecord(repairs, "Mike Motors");
        network(false);
        // An edit saved offline starts no service and sets the repair row's needUpdate flag.
        click(repairs, R.id.Record_btn_edit_save);
        type(record(repairs), R.id.Record_edit_phone, "04-2359-2222");
        click(repairs, R.id.Record_btn_edit_save);
        // The record button switches the screen to the visit page, so page() now returns that
        // page.
        business.findViewById(R.id.Business_btn_record).performClick();
        TestApp.idleUntil(() -> true, 0);
        RecordPage<?> visits = page(business);
        // Add is pressed here, so addRecord skips its own add tap because the page is already
        // editing.
        click(visits, R.id.Record_btn_addRecord);
        BusinessTable visit = addRecord(visits, "November Pumps");
        assertEquals("", runServices());
        assertTrue(row(repair).needUpdate);

        network(true);
        business(business.getIntent());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> true, 0);
        // The visit's add comes before the repair's update in the services started.
        assertEquals("ADD UPDATE", runServices());
        waitFor(() -> row(visit).real_id != -1);
        assertEquals("November Pumps", served("interviews", row(visit).real_id).getString("company_name"));
        waitFor(() -> served("repairs", repair.real_id).getString("phone").equals("04-2359-2222"));
        // The flag is cleared once the update has reached the backend.
        assertFalse(row(repair).needUpdate);
    }

    /** The machine a record names: a visit's spec button, a repair's machine text. */
    static String machine(RecordPage<?> page) {
        View spec = record(page).findViewById(R.id.Record_btn_spec);
        // A visit names its machine on the spec button and a repair in a text view, so whichever
        // exists is read.
        return ((TextView) (spec != null ? spec : record(page).findViewById(R.id.Repair_txt_machineName))).getText().toString();
    }

    /** Picks GH-300 (X 300) on the presentation's spec page, and with y 1 GH-300L. */
    static ShowSpecPage pickGh300(PresentActivity present, int y) throws InterruptedException {
        // The spec page must first report a current machine id other than -1 before its spinners
        // can be set.
        TestApp.idleUntil(() -> PresentTest.page(present, ShowSpecPage.class).getCurrentMachineID() != -1, 10000);
        present.findViewById(R.id.Present_btn_spec).performClick();
        ShowSpecPage spec = PresentTest.page(present, ShowSpecPage.class);
        PresentTest.pick(spec.getView().findViewById(R.id.Present_spec_spinner_x), 1, spec, 6);
        // The Y spinner is set only when a y other than 0 is asked for. With y 0 the first Y item
        // stays selected, which gives GH-300.
        if (y != 0) PresentTest.pick(spec.getView().findViewById(R.id.Present_spec_spinner_y), y, spec, 9);
        return spec;
    }

    @Test
    public void aRecordAndARepairFromTheGhPresentationKeepTheirMachineWhenTheSpinnersReportOnLayout() throws Exception {
        // With the real spinner selection, selection callbacks come on layout, as on a device. The
        // record must still keep the machine picked in the presentation.
        System.setProperty(REAL_SPINNER, "true");
        PresentActivity present = PresentTest.present(logIn(), GH);
        // View id 102 is the option's checkbox on the spec page, which makes it part of the
        // machine picked in the presentation.
        pickGh300(present, 0).getView().findViewById(102).performClick();     // Servo feeder
        present.findViewById(R.id.Present_btn_record).performClick();
        BusinessActivity business = business(shadowOf(present).getNextStartedActivity());
        RecordPage<?> page = page(business);
        // The record opens with the presentation's machine, GH-300.
        assertEquals("GH-300", machine(page));
        click(page, R.id.Record_btn_spec);
        View progress = dialog(page, MachineSpecificationPage.class).getView().findViewById(R.id.Spec_progress);
        TestApp.idleUntil(() -> progress.getVisibility() == View.GONE, 10000);
        ViewGroup rows = dialog(page, MachineSpecificationPage.class).getView().findViewById(R.id.Spec_layout_content);
        boolean picked = false;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The option checked in the presentation must arrive already checked in the record's
            // spec dialog.
            picked |= rows.getChildAt(i) instanceof CheckBox && ((CheckBox) rows.getChildAt(i)).isChecked()
                    && ((CheckBox) rows.getChildAt(i)).getText().toString().equals("Servo feeder");
        }
        assertTrue(picked);
        BusinessTable row = addSyncedRecord(page, "Oscar Presses");

        ListView list = page.getView().findViewById(R.id.Record_list);
        // Opening the saved record from the list must show the same machine and not a default one.
        list.getAdapter().getView(0, null, list).findViewById(R.id.BusinessList_layout_container).performClick();
        TestApp.idleUntil(() -> true, 0);
        assertEquals("GH-300", machine(page));
        click(page, R.id.Record_btn_edit_save);
        type(record(page), R.id.Record_edit_phone, "04-2359-3333");
        click(page, R.id.Record_btn_edit_save);
        assertEquals("UPDATE", runServices());
        waitFor(() -> served("interviews", row.real_id).getString("phone").equals("04-2359-3333"));
        // Machine id 6 is the id the backend stores for GH-300.
        assertEquals(6, served("interviews", row.real_id).getInt("machine_id"));

        business.findViewById(R.id.Business_btn_back).performClick();
        // The back button starts the presentation again, and its intent is built into a new
        // PresentActivity.
        present = Robolectric.buildActivity(PresentActivity.class, shadowOf(business).getNextStartedActivity()).setup().get();
        pickGh300(present, 1);
        present.findViewById(R.id.Present_btn_repair).performClick();
        RecordPage<?> repair = page(business(shadowOf(present).getNextStartedActivity()));
        // A Y of 1 on GH-300 gives GH-300L, and the repair opened from the presentation shows it.
        assertEquals("GH-300L", machine(repair));
        // a line picked by hand starts at its first series
        Spinner line = record(repair).findViewById(R.id.Record_spinner_processline);
        // With two lines, 1 minus the current position switches to the other line, from 0 to 1 or
        // from 1 to 0.
        line.setSelection(1 - line.getSelectedItemPosition());
        TestApp.idleUntil(() -> machine(repair).equals("FX-500"), 5000);
        line.setSelection(1 - line.getSelectedItemPosition());
        TestApp.idleUntil(() -> !machine(repair).equals("FX-500"), 5000);
        // Switching back to GH's line shows that line's first series, GD-110, not the GH-300L
        // picked earlier.
        assertEquals("GD-110", machine(repair));
    }

    @Test
    public void recordsSavedOfflineReachTheStandInOnceEachWhenUploadIsAnsweredYesAndNotAfterNo() throws Exception {
        BusinessActivity business = open(R.id.Present_btn_record);
        network(false);
        BusinessTable first = addRecord(page(business), "Papa Forge");
        BusinessTable second = addRecord(page(business), "Quebec Rolls");
        network(true);
        // The answers are tried in order, so the refusal comes first and must send nothing, and
        // the later yes must send both records.
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            business(business.getIntent());
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(answer).performClick();
            TestApp.idleUntil(() -> true, 0);
            // A negative answer starts no service, and the positive answer starts one add per
            // pending record.
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE ? "" : "ADD ADD", runServices());
        }
        waitFor(() -> row(first).real_id != -1 && row(second).real_id != -1);
        JSONArray all = new JSONArray(get("users/" + account(app()).getString("ID", "") + "/interviews"));
        List<String> companies = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) companies.add(all.getJSONObject(i).getString("company_name"));
        // Each company appears exactly once on the backend, so the earlier refusal did not leave a
        // copy to be sent twice.
        assertEquals(1, Collections.frequency(companies, "Papa Forge"));
        assertEquals(1, Collections.frequency(companies, "Quebec Rolls"));
    }

    @Test
    public void aRepairMovedToAnotherMachineOfItsLineUpdatesTheStandIn() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_repair));
        BusinessTable row = addSyncedRecord(page, "Romeo Dies");
        click(page, R.id.Record_btn_edit_save);
        ((Spinner) record(page).findViewById(R.id.Record_spinner_machineX)).setSelection(1);
        TestApp.idleUntil(() -> machine(page).equals("FX-800"), 5000);
        click(page, R.id.Record_btn_edit_save);
        assertEquals("UPDATE", runServices());
        // The new machine is sent in repair_machine, which ends with the series and the model
        // joined by " _ ".
        waitFor(() -> served("repairs", row.real_id).getString("repair_machine").endsWith(" _ FX 系列 _ FX-800"));
    }

    @Test
    public void theFirstIndustryStoredFiltersTheList() throws Exception {
        System.setProperty(REAL_SPINNER, "true");
        RecordPage<?> page = page(open(R.id.Present_btn_record));
        // The industry is picked on the first form only. The second record is a new form and has
        // no industry.
        industry(page, "Fasteners");
        addRecord(page, "Sierra Nuts");
        addRecord(page, "Tango Gears");
        search(page, 2);
        Spinner industries = (Spinner) ((ViewGroup) page.getView().findViewById(R.id.Record_layout_search)).getChildAt(0);
        // The last item in the industry spinner is the stored industry, and selecting it keeps
        // only the record that has it.
        industries.setSelection(industries.getCount() - 1);
        TestApp.idleUntil(() -> true, 0);
        assertEquals(1, listed(page));
        assertEquals("Sierra Nuts", shownCompany(page));
    }

    @Test
    public void anAttachmentWhoseUploadFailsIsSentAgainWhenTheScreenOpensOnline() throws Exception {
        BusinessActivity business = open(R.id.Present_btn_repair);
        RecordPage<?> page = page(business);
        BusinessTable row = addSyncedRecord(page, "Uniform Tools");
        click(page, R.id.Record_btn_edit_save);
        ShadowActivity.IntentForResult photo = attach(business, page, R.id.ChooseSource_layout_photo);
        shadowOf(business).receiveResult(photo.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        click(page, R.id.Record_btn_edit_save);
        String token = token();
        // The stored token is swapped for one the backend refuses while the update service runs,
        // and the real token is restored right after.
        account(app()).edit().putString("Token", "refused").commit();
        assertEquals("UPDATE", runServices());
        account(app()).edit().putString("Token", token).commit();
        // The refused upload leaves needUpdate set on the repair row.
        waitFor(() -> row(row).needUpdate);

        business(business.getIntent());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> true, 0);
        assertEquals("UPDATE", runServices());
        // On reopening, the update is sent again and the attachment reaches the backend.
        waitFor(() -> served("repairs", row.real_id).getJSONArray("attachments").length() == 1);
        assertFalse(row(row).needUpdate);
    }

    @Test
    public void aRepairEditThatClearsThePurchaseDateClearsItOnTheStandInAndSendsItsComment() throws Exception {
        RecordPage<?> page = page(open(R.id.Present_btn_repair));
        View purchase = record(page).findViewById(R.id.Repair_edit_purchasedate);
        pickDate(purchase, 2023, 4, 2);
        BusinessTable row = addSyncedRecord(page, "Victor Presses");
        assertFalse(served("repairs", row.real_id).getString("purchase_date").isEmpty());
        click(page, R.id.Record_btn_edit_save);
        record(page).findViewById(R.id.Repair_edit_purchasedate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idleUntil(() -> true, 0);
        comment(page, "Seal replaced");
        click(page, R.id.Record_btn_edit_save);
        assertEquals("UPDATE", runServices());
        // The cleared date reaches the backend as an empty purchase_date.
        waitFor(() -> served("repairs", row.real_id).getString("purchase_date").isEmpty());
        waitFor(() -> hasComment("repairs/" + row.real_id, "Seal replaced"));
    }

    @Test
    public void aNewCommentWhoseIdIsPartOfAStoredOneStillComesBack() throws Exception {
        BusinessTable row = addSyncedRecord(page(open(R.id.Present_btn_record)), "Whiskey Valves");
        JSONObject body = new JSONObject().put("user_id", "2").put("body", "Samples sent");
        // The comment is added on the backend, and its new id is read from the response.
        int id = new JSONObject(Connecter.getInstance().PostJSONObject("interviews/" + row.real_id + "/comment/add",
                new JSONObject().put("token", token()).put("comment", body))).getInt("id");
        Comment stored = new Comment();
        // Prefixing "1" to the new id's digits gives a stored id that contains them, for example
        // id 5 gives 15. The new comment must still be seen as new.
        stored.real_id = Integer.parseInt("1" + id);
        stored.record_id = row.fake_id;
        stored.which = "interviews";
        CommentDao.getInstance(app()).insertOrUpdate(stored);
        // CommentSync runs here on the test thread, so its result can be read right after.
        new CommentSync(app(), token()).run();
        boolean synced = false;
        for (Comment c : CommentDao.getInstance(app()).getOnlineCommentByRecordID("interviews", row.fake_id)) {
            synced |= "Samples sent".equals(c.content);
        }
        assertTrue(synced);
    }
}
