/*
 * Robolectric tests of ManagerActivity, where a manager browses staff visit records. They cover
 * logging in as the sample manager and opening the screen from MainActivity's bar, then choosing a
 * unit and a staff member with spinners. They also cover reading a record's fields and comments,
 * posting comments, mailing records, opening attachments and the read-only spec view, and the
 * offline and refused-token cases. The helpers build on MainActivityTest's login helpers and
 * MenuTest.clickRow, and TestApp supplies the backend, the offline and empty-body wrappers, the
 * idle waits and the server's mail log. Posted comments and mails are checked against what the
 * backend holds, read back through Connecter with the stored token.
 */
package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.account;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.fragment;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static com.daldenix.vtecsalemaster.Activity.MenuTest.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.Fragment.Business.EmailPage;
import com.daldenix.vtecsalemaster.Fragment.InfoPage;
import com.daldenix.vtecsalemaster.Fragment.Main.CheckUpdatePage;
import com.daldenix.vtecsalemaster.Fragment.Main.Login;
import com.daldenix.vtecsalemaster.Fragment.Manager.MachineSpecificationViewOnlyPage;
import com.daldenix.vtecsalemaster.Fragment.Manager.ShowAttachmentPage;
import com.daldenix.vtecsalemaster.Fragment.MediaPreview;
import com.daldenix.vtecsalemaster.Fragment.PdfContent;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Service.GTService;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRecordDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.github.barteksc.pdfviewer.PDFView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    @Before
    public void setUp() throws Exception {
        TestApp.backend();
    }

    /** Logs the sample manager in through the Login screen and waits for the first sync. */
    private static MainActivity logInAsManager() throws InterruptedException {
        return logIn("manager@example.com", "manager123");
    }

    /** Starts the manager screen from MainActivity's bar, as the app does. */
    private static ShadowActivity.IntentForResult tapManager(MainActivity main) {
        // The bar button starts ManagerActivity for a result. Robolectric only records that
        // intent, so tests build the activity from it, and one test later hands a result back
        // through the same IntentForResult.
        main.findViewById(R.id.Main_btn_manager).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ManagerActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Opens the manager screen and waits for the first staff member's records. */
    private static ManagerActivity openManager(MainActivity main) throws InterruptedException {
        // Built from the intent MainActivity recorded, so the extras the screen gets are the ones
        // the app sends.
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class, tapManager(main).intent).setup().get();
        ListView list = manager.findViewById(R.id.Manager_list);
        // Waits up to 10 s for the first staff member's records to fill the list; callers can then
        // assume at least one row.
        TestApp.idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
        return manager;
    }

    private static ListView list(ManagerActivity manager) {
        return manager.findViewById(R.id.Manager_list);
    }

    /**
     * Returns the adapter index of the row whose company name matches. It renders each row with a
     * null convertView so rows not on screen are also checked. A missing company throws
     * AssertionError, so calling it alone asserts the record is listed.
     */
    private static int row(ManagerActivity manager, String company) {
        ListView list = list(manager);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (company.equals(((TextView) row.findViewById(R.id.BusinessList_txt_companyname)).getText().toString())) return i;
        }
        throw new AssertionError("no record of " + company);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the comment editor of the record shown and adds a comment there, not yet posted. */
    private static void writeComment(ManagerActivity manager, String text) {
        View detail = manager.findViewById(R.id.Manager_layout_content);
        // The same edit/save button opens the editor here; clicked again later it closes the
        // editor and posts the comments written meanwhile, which the comment tests rely on.
        manager.findViewById(R.id.Record_btn_edit_save).performClick();
        ((EditText) detail.findViewById(R.id.Record_edit_comment)).setText(text);
        // Send only appends the comment to the record's comment list on screen; nothing reaches
        // the backend until the editor closes or another action posts it.
        detail.findViewById(R.id.Record_btn_send).performClick();
    }

    private static JSONArray get(String path, MainActivity main) throws Exception {
        // The token is passed as a query parameter, so the request reads the backend's state with
        // the logged-in user's rights rather than the screen's copy.
        return new JSONArray(Connecter.getInstance().getJSONContent(path + "?token=" + account(main).getString("Token", "")));
    }

    @Test
    public void unitsThenStaffThenThatPersonsRecordsWithOneFromTheRecordPage() throws Exception {
        // a staff member records a visit through the presentation's record button
        MainActivity staff = logIn();
        Bundle bundle = new Bundle();
        // Opens the presentation on the first stored series, with FragmentID 0 as its starting
        // page.
        bundle.putInt("series_id", SeriesDao.getInstance(staff).getAll().get(0).id);
        bundle.putInt("FragmentID", 0);
        PresentActivity present = Robolectric.buildActivity(PresentActivity.class,
                new Intent(staff, PresentActivity.class).putExtra("Bundle", bundle)).setup().get();
        TestApp.idleUntil(() -> true, 0);
        present.findViewById(R.id.Present_btn_record).performClick();
        // PresentActivity's record button only records the BusinessActivity intent, so the test
        // builds that activity from it.
        BusinessActivity business = Robolectric.buildActivity(BusinessActivity.class,
                shadowOf(present).getNextStartedActivity()).setup().get();
        TestApp.idleUntil(() -> true, 0);
        ((EditText) business.findViewById(R.id.Record_edit_companyname)).setText("Hsinchu Metalworks");
        ((EditText) business.findViewById(R.id.Record_edit_contactperson)).setText("Ms. Wu");
        ((EditText) business.findViewById(R.id.Record_edit_place)).setText("Hsinchu");
        // The visit date is left at whatever the form pre-fills; it is read here so the manager's
        // detail view can be compared with it later.
        String visitDate = ((EditText) business.findViewById(R.id.Record_edit_visitdate)).getText().toString();
        business.findViewById(R.id.Record_btn_edit_save).performClick();
        // Saving the record queues a GTService start; Robolectric does not run it, so the test
        // creates the service from that intent and delivers one start command itself.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GTService.class, sync).create().startCommand(0, 1);
        // The upload counts as done once the first stored staff record's real_id is no longer -1.
        TestApp.idleUntil(() -> StaffRecordDao.getInstance(staff).getAll().get(0).real_id != -1, 10000);

        // the staff member logs out and the manager logs in
        staff.findViewById(R.id.Main_btn_info).performClick();
        TestApp.idleUntil(() -> fragment(staff, InfoPage.class) != null, 5000);
        ((DialogFragment) fragment(staff, InfoPage.class)).getDialog().findViewById(R.id.Info_btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> fragment(staff, Login.class) != null, 5000);
        // The same MainActivity is reused, so the manager logs in on top of the data the staff
        // login already synced.
        MainActivityTest.submit(staff, "manager@example.com", "manager123");
        // the data are those of the first log-in: nothing to update
        String noUpdate = staff.getString(R.string.txt_message_no_update);
        // Waits up to 30 s for CheckUpdatePage to report no update, then cancels it so the bar is
        // usable.
        TestApp.idleUntil(() -> fragment(staff, CheckUpdatePage.class) != null && noUpdate.equals(text(
                fragment(staff, CheckUpdatePage.class).getView(), R.id.checkupdate_txt_title)), 30000);
        fragment(staff, CheckUpdatePage.class).getView().findViewById(R.id.checkupdate_btn_cancel).performClick();
        ManagerActivity manager = openManager(staff);
        Spinner units = manager.findViewById(R.id.Manager_spinner_units);
        Spinner staffs = manager.findViewById(R.id.Manager_spinner_staffs);
        // only the manager's units, not the plain group
        assertEquals(2, units.getCount());
        assertTrue(units.isEnabled());
        assertEquals(3, staffs.getCount());
        assertEquals("王小明", ((TextView) manager.findViewById(R.id.Manager_txt_principalValue)).getText().toString());
        // The first staff member's list holds three records, one of them the visit just uploaded.
        assertEquals(3, list(manager).getAdapter().getCount());

        clickRow(list(manager), row(manager, "Hsinchu Metalworks"));
        View detail = manager.findViewById(R.id.Manager_layout_content);
        assertEquals("Ms. Wu", text(detail, R.id.Record_content_contactperson));
        assertEquals("Hsinchu", text(detail, R.id.Record_content_place));
        assertEquals(visitDate, text(detail, R.id.Record_content_visitdate));

        // another staff member: Alice has one visit of her own
        staffs.setSelection(1);
        TestApp.idleUntil(() -> list(manager).getAdapter().getCount() == 1, 10000);
        assertEquals("Alice Lin", ((TextView) manager.findViewById(R.id.Manager_txt_principalValue)).getText().toString());
        row(manager, "Pacific Forge");
    }

    @Test
    public void aRecordShowsItsFieldsAndCommentsAndACommentAddedIsPosted() throws Exception {
        MainActivity main = logInAsManager();
        ManagerActivity manager = openManager(main);
        clickRow(list(manager), row(manager, "大同五金"));
        View detail = manager.findViewById(R.id.Manager_layout_content);
        assertEquals("林先生", text(detail, R.id.Record_content_contactperson));
        assertEquals("2024-07-01", text(detail, R.id.Record_content_orderdate));
        assertEquals("GD-110", text(detail, R.id.Record_content_machine).trim());
        ViewGroup comments = detail.findViewById(R.id.Record_layout_comment);
        // Two stored comments are expected, listed in the order the backend returns them.
        assertEquals(2, comments.getChildCount());
        assertEquals("請盡快報價。", text(comments.getChildAt(0), R.id.Comment_txt_content));
        assertEquals("王小明", text(comments.getChildAt(1), R.id.Comment_txt_name));

        writeComment(manager, "Please visit again in June.");
        // The unsent comment already appears on screen as a third child before any request.
        assertEquals(3, comments.getChildCount());
        manager.findViewById(R.id.Record_btn_edit_save).performClick();
        TestApp.idleUntil(() -> "Comment saving success.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Comments come back newest first, so the comment just posted is at index 0 with the
        // manager's name as author.
        JSONArray posted = get("interviews/101/comments", main);
        assertEquals(3, posted.length());
        assertEquals("Please visit again in June.", posted.getJSONObject(0).getString("body"));
        assertEquals("陳經理", posted.getJSONObject(0).getJSONObject("user").getString("name"));

        // a comment whose POST fails is reported as not saved
        TestApp.offline(() -> {
            writeComment(manager, "Not sent.");
            manager.findViewById(R.id.Record_btn_edit_save).performClick();
            TestApp.idleUntil(() -> "Comment saving error.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        });
        // and is sent the next time the editor closes
        manager.findViewById(R.id.Record_btn_edit_save).performClick();
        manager.findViewById(R.id.Record_btn_edit_save).performClick();
        TestApp.idleUntil(() -> "Comment saving success.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Not sent.", get("interviews/101/comments", main).getJSONObject(0).getString("body"));
    }

    @Test
    public void aCommentLeftByTappingAnotherRecordIsPostedOnItsOwnRecord() throws Exception {
        MainActivity main = logInAsManager();
        ManagerActivity manager = openManager(main);
        // A comment left unsent on 永盛鐵工 (interviews/102) must go with that record when another row
        // is tapped, and must not reach 大同五金 (interviews/101).
        clickRow(list(manager), row(manager, "永盛鐵工"));
        writeComment(manager, "Bring the die samples.");
        clickRow(list(manager), row(manager, "大同五金"));
        TestApp.idleUntil(() -> "Comment saving success.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Bring the die samples.", get("interviews/102/comments", main).getJSONObject(0).getString("body"));
        assertFalse(get("interviews/101/comments", main).toString().contains("Bring the die samples."));

        // one left by showing the repairs is posted too
        clickRow(list(manager), row(manager, "永盛鐵工"));
        // The toast count is taken first so the wait below notices any new toast, whatever its
        // text.
        int toasts = ShadowToast.shownToastCount();
        writeComment(manager, "Call first.");
        // Showing the repairs is another action that posts the pending comment first.
        manager.findViewById(R.id.Manager_btn_repair).performClick();
        TestApp.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
        assertTrue(get("interviews/102/comments", main).toString().contains("Call first."));
    }

    @Test
    public void anotherUnitShowsItsFirstPersonAndTheirRecords() throws Exception {
        // the spinners report their selections on layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ManagerActivity manager = openManager(logInAsManager());
            ((Spinner) manager.findViewById(R.id.Manager_spinner_units)).setSelection(1);
            TextView principal = manager.findViewById(R.id.Manager_txt_principalValue);
            TestApp.idleUntil(() -> principal.getText().toString().equals("Alice Lin")
                    && list(manager).getAdapter().getCount() == 1, 10000);
            row(manager, "Pacific Forge");
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void twoSelectedRecordsAreMailedEachToTheStandIn() throws Exception {
        MainActivity main = logInAsManager();
        ManagerActivity manager = openManager(main);
        // The first tap turns on selection mode with a checkbox per row; the second tap, after two
        // rows are checked, opens EmailPage.
        manager.findViewById(R.id.Manager_btn_email).performClick();
        ListView list = list(manager);
        // Lets the list lay out its child views, since getChildAt only reaches rows that are on
        // screen.
        TestApp.idleUntil(() -> true, 0);
        for (int i = 0; i < 2; i++) list.getChildAt(i).findViewById(R.id.BusinessList_check_select).performClick();
        manager.findViewById(R.id.Manager_btn_email).performClick();
        TestApp.idleUntil(() -> shown(manager, EmailPage.class) != null, 5000);
        DialogFragment email = shown(manager, EmailPage.class);
        ((EditText) email.getDialog().findViewById(R.id.email_edit)).setText("boss@example.com");
        email.getDialog().findViewById(R.id.email_send).performClick();
        TestApp.idleUntil(() -> "Email sending success.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Each selected record must produce exactly one mail to the entered address in the
        // server's mail log; a repeated or missing mail fails.
        for (String record : new String[]{"interviews/101", "interviews/102"}) {
            int sent = 0;
            for (Map<String, Object> mail : TestApp.server().mails())
                if (mail.get("record").equals(record) && mail.get("mail_to").toString().contains("boss@example.com")) sent++;
            assertEquals(record, 1, sent);
        }

        // mails whose POST fails are reported as not sent
        TestApp.offline(() -> {
            manager.findViewById(R.id.Manager_btn_email).performClick();
            TestApp.idleUntil(() -> true, 0);
            list.getChildAt(0).findViewById(R.id.BusinessList_check_select).performClick();
            manager.findViewById(R.id.Manager_btn_email).performClick();
            TestApp.idleUntil(() -> shown(manager, EmailPage.class) != null, 5000);
            ((EditText) shown(manager, EmailPage.class).getDialog().findViewById(R.id.email_edit)).setText("boss@example.com");
            shown(manager, EmailPage.class).getDialog().findViewById(R.id.email_send).performClick();
            TestApp.idleUntil(() -> "Email sending error.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        });
    }

    @Test
    public void theAttachmentZipIsListedAndItsFilesOpenAlsoBackFromAnImagesFullScreen() throws Exception {
        // The controller is kept so the test can stop and restart the activity later.
        ActivityController<ManagerActivity> opened = Robolectric.buildActivity(ManagerActivity.class, tapManager(logInAsManager()).intent).setup();
        ManagerActivity manager = opened.get();
        TestApp.idleUntil(() -> list(manager).getAdapter().getCount() > 0, 10000);
        clickRow(list(manager), row(manager, "大同五金"));
        manager.findViewById(R.id.Manager_btn_attachment).performClick();
        TestApp.idleUntil(() -> shown(manager, ShowAttachmentPage.class) != null, 5000);
        ShowAttachmentPage page = shown(manager, ShowAttachmentPage.class);
        // closed while the zip comes in, the page still unpacks it and lists the files when opened again
        View closed = page.getView();
        page.getDialog().cancel();
        TestApp.idleUntil(() -> text(closed, R.id.Attachment_txt_status).equals("Complete!"), 10000);
        manager.findViewById(R.id.Manager_btn_attachment).performClick();
        // Reopening is expected to show the same page instance again, so the test waits on the
        // same page reference.
        TestApp.idleUntil(() -> page.getView() != null, 5000);
        ViewGroup files = page.getView().findViewById(R.id.Attachment_fileContainer);
        // four files, one of them in a folder of the zip
        TestApp.idleUntil(() -> files.getChildCount() == 4, 10000);
        // Rows are found by title; a title that is missing leaves its variable null and the later
        // click throws.
        View pdfRow = null, unknownRow = null, photoRow = null;
        for (int i = 0; i < files.getChildCount(); i++) {
            String name = text(files.getChildAt(i), R.id.ManagerAttach_display_list_title);
            if (name.equals("visit-report.pdf")) pdfRow = files.getChildAt(i);
            if (name.equals("die-settings.dat")) unknownRow = files.getChildAt(i);
            if (name.equals("site-photo.png")) photoRow = files.getChildAt(i);
        }
        // the photo's zoom opens MediaActivity; the manager screen stops under it and keeps the files
        photoRow.performClick();
        // Previews open in the page's child fragment manager under the tag "dialog", so they are
        // looked up there and not in the activity's.
        TestApp.idleUntil(() -> page.getChildFragmentManager().findFragmentByTag("dialog") instanceof MediaPreview
                && page.getChildFragmentManager().findFragmentByTag("dialog").getView() != null, 5000);
        page.getChildFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.mediapreview_btn_zoom).performClick();
        Intent zoom = shadowOf(manager).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), zoom.getComponent().getClassName());
        // Pausing and stopping stands in for MediaActivity covering the screen; the unpacked file
        // must still exist on disk then.
        opened.pause().stop();
        assertTrue(new File(((FileTable) zoom.getSerializableExtra("fileTable")).filepath).exists());
        opened.restart().resume();
        // The latest dialog after the resume is the loading dialog shown while the resume reloads
        // the units.
        Dialog loading = ShadowDialog.getLatestDialog();

        pdfRow.performClick();
        TestApp.idleUntil(() -> page.getChildFragmentManager().findFragmentByTag("dialog") instanceof PdfContent
                && page.getChildFragmentManager().findFragmentByTag("dialog").getView() != null, 5000);
        View pdf = page.getChildFragmentManager().findFragmentByTag("dialog").getView();
        TestApp.idleUntil(() -> pdf.findViewById(R.id.pdfView) != null
                && ((PDFView) pdf.findViewById(R.id.pdfView)).getPageCount() > 0, 5000);
        // The sample PDF has two pages once PDFView has loaded it.
        assertEquals(2, ((PDFView) pdf.findViewById(R.id.pdfView)).getPageCount());

        // a file of a type the app does not know goes to an outside viewer
        unknownRow.performClick();
        // A file of an unknown type is handed to an outside viewer with ACTION_VIEW, and the data
        // URI ends with the unpacked file name prefixed "Manager_Attachment_".
        Intent view = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("Manager_Attachment_die-settings.dat"));

        // the resume loaded the units again: each is listed once
        TestApp.idleUntil(() -> !loading.isShowing(), 10000);
        assertEquals(2, ((Spinner) manager.findViewById(R.id.Manager_spinner_units)).getCount());
    }

    @Test
    public void theSpecViewShowsTheSavedPicksReadOnly() throws Exception {
        ManagerActivity manager = openManager(logInAsManager());
        clickRow(list(manager), row(manager, "大同五金"));
        manager.findViewById(R.id.Manager_layout_content).findViewById(R.id.Record_btn_spec).performClick();
        // The page counts as loaded once its scroll view is visible; before that the picks are not
        // applied.
        TestApp.idleUntil(() -> shown(manager, MachineSpecificationViewOnlyPage.class) != null
                && shown(manager, MachineSpecificationViewOnlyPage.class).getView().findViewById(R.id.Spec_scrollView).getVisibility() == View.VISIBLE, 10000);
        View spec = shown(manager, MachineSpecificationViewOnlyPage.class).getView();
        assertEquals(View.GONE, spec.findViewById(R.id.Spec_btn_save).getVisibility());
        ViewGroup content = spec.findViewById(R.id.Spec_layout_content);
        CheckBox servo = null, air = null, quickDie = null, lightCurtain = null;
        EditText notes = null;
        // Checkboxes are matched by label, and the notes field by the custom_editText view inside
        // any child.
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            String name = v instanceof CheckBox ? ((CheckBox) v).getText().toString() : "";
            if (name.equals("Servo feeder")) servo = (CheckBox) v;
            if (name.equals("Air feeder")) air = (CheckBox) v;
            if (name.equals("Quick die change")) quickDie = (CheckBox) v;
            if (name.equals("Light curtain")) lightCurtain = (CheckBox) v;
            if (v.findViewById(R.id.custom_editText) != null) notes = v.findViewById(R.id.custom_editText);
        }
        assertTrue(servo.isChecked());
        // a default-ticked item saved as picked
        assertTrue(lightCurtain.isChecked());
        // the servo feeder excludes the air feeder
        CheckBox excluded = air;
        // Copied to a local variable for the lambda. The air feeder is hidden rather than unticked
        // once the servo feeder is picked.
        TestApp.idleUntil(() -> excluded.getVisibility() == View.GONE, 5000);
        assertFalse(quickDie.isChecked());
        assertEquals("需加長模具", notes.getText().toString());
        // a tap changes nothing
        servo.performClick();
        quickDie.performClick();
        assertTrue(servo.isChecked());
        assertFalse(quickDie.isChecked());
        assertFalse(notes.isFocusable());

        // a page with no saved picks loads; one closed while it loads stops quietly
        MachineSpecificationViewOnlyPage blank = new MachineSpecificationViewOnlyPage(), closed = new MachineSpecificationViewOnlyPage();
        blank.setArguments(shown(manager, MachineSpecificationViewOnlyPage.class).getArguments());
        closed.setArguments(blank.getArguments());
        blank.show(manager.getSupportFragmentManager(), "blank");
        TestApp.idleUntil(() -> blank.getView() != null
                && blank.getView().findViewById(R.id.Spec_scrollView).getVisibility() == View.VISIBLE, 10000);
        closed.showNow(manager.getSupportFragmentManager(), "closed");
        closed.dismiss();
        Thread.sleep(1000);
        TestApp.idleUntil(() -> true, 0);
    }

    @Test
    public void offlineTheScreenAsksForTheNetworkAndNoCloses() throws Exception {
        MainActivity main = logInAsManager();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the screen show its need-network dialog during setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class, tapManager(main).intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(manager.getString(R.string.txt_message_manager_function_need_network),
                shadowOf(dialog).getMessage().toString());
        // The negative button declines, and the screen is expected to finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idleUntil(manager::isFinishing, 5000);
    }

    @Test
    public void aRefusedTokenEndsTheScreenWith401AndMainLogsOut() throws Exception {
        MainActivity main = logInAsManager();
        // an empty answer is reported as an error
        TestApp.emptyBodies(() -> {
            Robolectric.buildActivity(ManagerActivity.class, tapManager(main).intent).setup();
            TestApp.idleUntil(() -> "Something Error, please check your network connection.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        });
        // Replaces the stored token with one the test expects the backend to refuse.
        account(main).edit().putString("Token", "refused").commit();
        ShadowActivity.IntentForResult started = tapManager(main);
        ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class, started.intent).setup().get();
        TestApp.idleUntil(manager::isFinishing, 10000);
        // A refused token finishes the screen with result code 401.
        assertEquals(401, shadowOf(manager).getResultCode());
        // Robolectric does not deliver the result, so it is handed to MainActivity by hand;
        // MainActivity then shows Login and removes Token.
        shadowOf(main).receiveResult(started.intent, 401, null);
        TestApp.idleUntil(() -> fragment(main, Login.class) != null, 5000);
        assertFalse(account(main).contains("Token"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T shown(ManagerActivity manager, Class<T> type) {
        for (androidx.fragment.app.Fragment f : manager.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        return null;
    }
}
