package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.fragment;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static com.daldenix.vtecsalemaster.Activity.ScreensTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.vtecsalemaster.Fragment.Menu.BusinessFiles;
import com.daldenix.vtecsalemaster.Fragment.Menu.BusinessFilesContent;
import com.daldenix.vtecsalemaster.Fragment.Menu.News;
import com.daldenix.vtecsalemaster.Fragment.PdfContent;
import com.daldenix.vtecsalemaster.BusunessFileAdapter;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Before
    public void setUp() throws Exception {
        TestApp.backend();
    }

    static void clickRow(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void aNewsRowOpensItsPdfAndBackClosesIt() throws Exception {
        MainActivity activity = logIn();
        News news = (News) fragment(activity, News.class);
        ListView list = news.getView().findViewById(R.id.Menulist_list_content);
        TestApp.idleUntil(() -> list.getAdapter() != null, 5000);
        clickRow(list, 0);
        PdfContent pdf = (PdfContent) fragment(activity, PdfContent.class);
        ViewGroup content = pdf.getView().findViewById(R.id.PDF_Content);
        TestApp.idleUntil(() -> pdf.isVisible() && content.getChildCount() > 1, 5000);
        PDFView view = content.findViewById(R.id.pdfView);
        TestApp.idleUntil(() -> view.getPageCount() > 0, 5000);
        assertEquals(3, view.getPageCount());

        news.getView().findViewById(R.id.Menulist_btn_back).performClick();
        TestApp.idleUntil(() -> !pdf.isVisible(), 5000);
        assertEquals(View.INVISIBLE, news.getView().findViewById(R.id.Menulist_btn_back).getVisibility());
    }

    @Test
    public void aBusinessFolderListsItsFilesAndDownloadsOne() throws Exception {
        MainActivity activity = logIn();
        tab(activity, 4);
        BusinessFiles files = (BusinessFiles) fragment(activity, BusinessFiles.class);
        ListView folders = files.getView().findViewById(R.id.Menulist_list_content);
        TestApp.idleUntil(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0, 5000);
        clickRow(folders, 0);
        BusinessFilesContent content = (BusinessFilesContent) fragment(activity, BusinessFilesContent.class);
        RecyclerView recycler = content.getView().findViewById(R.id.recycler_content);
        TestApp.idleUntil(() -> content.isVisible() && recycler.getChildCount() > 0, 5000);

        View row = recycler.getChildAt(0);
        FileTable shown = ((BusunessFileAdapter) recycler.getAdapter()).contentFileList.get(0);
        FileTable before = FileDao.getInstance(activity).getById(shown.file_id);
        assertFalse(before.isDownload);
        row.findViewById(R.id.iv_download).performClick();
        TestApp.idleUntil(() -> FileDao.getInstance(activity).getById(before.file_id).isDownload, 10000);
        FileTable after = FileDao.getInstance(activity).getById(before.file_id);
        assertTrue(new File(after.filepath).length() > 0);
    }
}
