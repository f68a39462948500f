/*
 * Robolectric tests of how the app syncs with the local BackendServer: the first download at
 * login, the check-for-updates page, a refused token, logout, and the reference counts and
 * download queue of files. Some tests rewrite JSON files in TestApp.data() so the server reports
 * new content. They restore the original bytes in a finally block, because one data folder serves
 * every test in the run. Screens are awaited with TestApp.idleUntil, since the sync work runs off
 * the main thread and posts back to it.
 */
package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.account;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.fragment;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.Fragment.InfoPage;
import com.daldenix.vtecsalemaster.Fragment.Main.CheckUpdatePage;
import com.daldenix.vtecsalemaster.Fragment.Main.Login;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.BusinessFilesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CategoryDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompanyHistoryDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompareFieldsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompareValueDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.NewsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SuccessCaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.BusinessFilesTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.NewsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Before
    public void setUp() throws Exception {
        TestApp.backend();
    }

    @Test
    public void firstLogInDownloadsTheDataAndItsFiles() throws Exception {
        // logIn performs the whole first sync, so every table asserted below must already be
        // filled when it returns.
        MainActivity activity = logIn();
        assertFalse(CategoryDao.getInstance(activity).getAll().isEmpty());
        assertFalse(SeriesDao.getInstance(activity).getAll().isEmpty());
        assertFalse(MachineDao.getInstance(activity).getAll().isEmpty());
        assertFalse(NewsDao.getInstance(activity).getAll().isEmpty());
        assertFalse(SuccessCaseDao.getInstance(activity).getAll().isEmpty());
        assertFalse(CompanyHistoryDao.getInstance(activity).getAllAscending().isEmpty());
        assertFalse(CompareFieldsDao.getInstance(activity).getAll().isEmpty());
        assertFalse(CompareValueDao.getInstance(activity).getAll().isEmpty());
        assertFalse(BusinessFilesDao.getInstance(activity).getAll().isEmpty());
        int downloaded = 0;
        // Every row marked downloaded must point to a non-empty file on disk, and the path is the
        // failure message. The count guards against passing with no downloaded rows at all.
        for (FileTable file : FileDao.getInstance(activity).getAll()) {
            if (file.isDownload) {
                assertTrue(file.filepath, new File(file.filepath).length() > 0);
                downloaded++;
            }
        }
        assertTrue(downloaded > 0);
        // An empty UnDownloadFileID set means that no file id is left waiting for a later
        // download.
        assertTrue(account(activity).getStringSet("UnDownloadFileID", null).isEmpty());
    }

    @Test
    public void checkForUpdatesOffersOnlyTheChangedGroup() throws Exception {
        MainActivity activity = logIn();
        // an empty answer is reported as a network error
        String needNetwork = activity.getString(R.string.txt_message_need_network);
        // Every response is a 200 with no body, so the click must end in the need-network toast.
        // The wait allows up to 30 s for the background request.
        TestApp.emptyBodies(() -> {
            activity.findViewById(R.id.Main_btn_checkUpdate).performClick();
            TestApp.idleUntil(() -> needNetwork.equals(ShadowToast.getTextOfLatestToast()), 30000);
        });
        // Renaming one news title and moving its date forward changes news.json, so the index that
        // BackendServer.newest computes for the news list changes. The other lists stay as they
        // were.
        Path news = TestApp.data().resolve("news.json");
        String original = new String(Files.readAllBytes(news), StandardCharsets.UTF_8);
        // The original text is captured before writing, so the finally block can put it back even
        // when an assertion fails.
        try {
            Files.write(news, original.replace("New model launch\"", "New model launch 2\"")
                    .replace("2024-05-01 09:00:00", "2024-06-01 09:00:00").getBytes(StandardCharsets.UTF_8));
            activity.findViewById(R.id.Main_btn_checkUpdate).performClick();
            // The page can be attached before its result is shown, so the test waits for both the
            // fragment and its visible scroll view.
            TestApp.idleUntil(() -> fragment(activity, CheckUpdatePage.class) != null
                    && fragment(activity, CheckUpdatePage.class).getView().findViewById(R.id.checkupdate_scroll).getVisibility() == View.VISIBLE, 30000);
            View root = fragment(activity, CheckUpdatePage.class).getView();
            // Product and spec groups, which are unchanged, get the _n icon. The else group, which
            // holds news, gets _s.
            assertEquals(R.drawable.index_update_icon_n, icon(root, R.id.checkupdate_btn_productUpdate));
            assertEquals(R.drawable.index_update_icon_n, icon(root, R.id.checkupdate_btn_specUpdate));
            assertEquals(R.drawable.index_update_icon_s, icon(root, R.id.checkupdate_btn_elseUpdate));

            // a group with nothing new starts nothing
            root.findViewById(R.id.checkupdate_btn_productUpdate).performClick();
            TestApp.idleUntil(() -> true, 0);
            // No fragment tagged progress may have been added by the click on an unchanged group.
            assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("progress"));

            root.findViewById(R.id.checkupdate_btn_elseUpdate).performClick();
            // The update counts as finished only when both the progress fragment and the
            // checkupdate page have been removed.
            TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("progress") == null
                    && activity.getSupportFragmentManager().findFragmentByTag("checkupdate") == null, 30000);
            boolean renamed = false;
            // The stored news must now hold the renamed title, which shows that the else group was
            // fetched again.
            for (NewsTable row : NewsDao.getInstance(activity).getAll()) {
                renamed |= "New model launch 2".equals(row.title_en);
            }
            assertTrue(renamed);

            // the stored index took the new entries of that group: nothing is left to offer
            activity.findViewById(R.id.Main_btn_checkUpdate).performClick();
            String noUpdate = activity.getString(R.string.txt_message_no_update);
            // The test waits for the title text itself rather than a visibility change, because
            // the page is reused for the no-update message.
            TestApp.idleUntil(() -> fragment(activity, CheckUpdatePage.class) != null
                    && noUpdate.equals(((TextView) fragment(activity, CheckUpdatePage.class).getView()
                    .findViewById(R.id.checkupdate_txt_title)).getText().toString()), 30000);
        } finally {
            // Restores news.json byte for byte, so later tests see the seeded data and the index
            // it produces.
            Files.write(news, original.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int icon(View root, int id) {
        // Index 0 of getCompoundDrawables is the left drawable. Robolectric's shadow reports the
        // resource id it was created from.
        return shadowOf(((TextView) root.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void aRefusedTokenAtStartLeadsBackToLogin() throws Exception {
        // The token is written into the preferences that account() reads before the activity is
        // built, so the very first authorised request uses a token BackendServer never issued and
        // gets 401.
        account(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("Token", "refused").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idleUntil(() -> fragment(activity, Login.class) != null, 30000);
        // The refused token must be cleared from the account, not only ignored.
        assertEquals("", account(activity).getString("Token", ""));
    }

    @Test
    public void logOutClearsTheAccountAndShowsLogin() throws Exception {
        MainActivity activity = logIn();
        // Logout goes through the InfoPage dialog and then the positive button of the confirming
        // AlertDialog, which ShadowAlertDialog returns as the latest one shown.
        activity.findViewById(R.id.Main_btn_info).performClick();
        TestApp.idleUntil(() -> fragment(activity, InfoPage.class) != null, 5000);
        DialogFragment info = (DialogFragment) fragment(activity, InfoPage.class);
        info.getDialog().findViewById(R.id.Info_btn_logout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> fragment(activity, Login.class) != null, 5000);
        assertFalse(account(activity).contains("Token"));
        assertFalse(account(activity).contains("Name"));
        assertNotNull(fragment(activity, Login.class));
        // The manager button must be hidden again once the account is cleared.
        assertEquals(View.GONE, activity.findViewById(R.id.Main_btn_manager).getVisibility());
    }

    @Test
    public void anUpdateOfNewsAndBusinessFilesCountsEachOfTheirFilesOnce() throws Exception {
        MainActivity activity = logIn();
        // Moving news dates and renaming the catalogue in business/file.json changes both lists,
        // so one update of the else group re-reads both.
        Path news = TestApp.data().resolve("news.json"), files = TestApp.data().resolve("business/file.json");
        byte[] newsText = Files.readAllBytes(news), filesText = Files.readAllBytes(files);
        try {
            Files.write(news, new String(newsText, StandardCharsets.UTF_8).replace("2024-05-10", "2024-06-10").getBytes(StandardCharsets.UTF_8));
            Files.write(files, new String(filesText, StandardCharsets.UTF_8).replace("\"name\": \"Catalogue.pdf\"", "\"name\": \"Catalogue 2.pdf\"").getBytes(StandardCharsets.UTF_8));
            // After that second sync, no file may be counted twice: file 180 keeps relation 1.
            ProductTest.update(activity, R.id.checkupdate_btn_elseUpdate);
            // news 3's PDF has no thumbnail
            assertEquals(1, FileDao.getInstance(activity).getById(180).relation);
            for (BusinessFilesTable row : BusinessFilesDao.getInstance(activity).getAll()) {
                // Rows with file_id -1 have no file and are skipped. Every other business file
                // must keep relation 1, with the row's name as the failure message.
                if (row.file_id != -1) assertEquals(row.name, 1, FileDao.getInstance(activity).getById(row.file_id).relation);
            }
        } finally {
            // Both files get their original bytes back even if an assertion failed.
            Files.write(news, newsText);
            Files.write(files, filesText);
        }
    }

    @Test
    public void aQueuedFileWithNoStoredRowLeavesTheQueueAndTheRestDownload() throws Exception {
        account(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putStringSet("UnDownloadFileID", Collections.singleton("999999")).commit();
        // Logging in with a queued id that matches no FileTable row must drop that id from the
        // queue and still download file 180.
        MainActivity activity = logIn();
        assertTrue(FileDao.getInstance(activity).getById(180).isDownload);
        assertTrue(account(activity).getStringSet("UnDownloadFileID", null).isEmpty());
    }
}
