/*
 * Robolectric UI tests that log in through MainActivityTest.logIn against the local BackendServer,
 * then check the menu screen and the PDF viewer. setUp calls TestApp.backend, which clears the
 * app's static singletons so that each test uses its own new Robolectric application, database and
 * files.
 */
package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.fragment;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daldenix.vtecsalemaster.Fragment.Main.Menu;
import com.daldenix.vtecsalemaster.Fragment.Menu.News;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        TestApp.backend();
    }

    /** Taps a tab of the menu and waits for its page. */
    static void tab(MainActivity activity, int index) throws InterruptedException {
        ViewGroup tabs = activity.findViewById(R.id.Menu_Tab);
        tabs.getChildAt(index).performClick();
        // idleUntil with a condition that is already true and a timeout of 0 runs one 20 ms idle
        // pass of the main looper. That is enough for the work the click posted to run.
        TestApp.idleUntil(() -> true, 0);
    }

    @Test
    public void theMenuShowsFiveTabsAfterLogIn() throws Exception {
        MainActivity activity = logIn();
        assertNotNull(fragment(activity, Menu.class));
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.Menu_Tab)).getChildCount());
        ListView news = fragment(activity, News.class).getView().findViewById(R.id.Menulist_list_content);
        // The news list's adapter is not set at once after login, so the test waits up to 5 s for
        // it before counting rows.
        TestApp.idleUntil(() -> news.getAdapter() != null, 5000);
        assertTrue(news.getAdapter().getCount() > 0);
    }

    @Test
    public void mediaShowsADownloadedPdf() throws Exception {
        MainActivity activity = logIn();
        String pdf = null;
        // Keeps the last downloaded row whose path ends in .pdf. If there is none, pdf stays null
        // and new File(null) throws NullPointerException, which fails the test.
        for (FileTable file : FileDao.getInstance(activity).getAll()) {
            if (file.isDownload && file.filepath.endsWith(".pdf")) pdf = file.filepath;
        }
        assertTrue(new File(pdf).exists());
        // setup() takes the activity through create, start and resume, and the path goes in under
        // the pdfPath extra.
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class,
                new Intent(activity, MediaActivity.class).putExtra("pdfPath", pdf)).setup().get();
        TestApp.idleUntil(() -> true, 0);
        assertEquals(View.VISIBLE, media.findViewById(R.id.media_PDFContent).getVisibility());
    }
}
