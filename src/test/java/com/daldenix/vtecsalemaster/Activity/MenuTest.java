/*
 * Robolectric tests that log in, drive the main screen's menu tabs and check what the user would
 * see. They cover news and success lists opening PDFs, the language switch relisting rows and
 * moving an open PDF to the same item's other-language attachment, and news videos downloading and
 * playing. They also cover business folder files being filtered, sorted, downloaded, opened,
 * deleted and searched, and the about tab's history screen. The helpers click list rows, read row
 * titles, wait for a PDF to load and capture the MediaActivity intent a zoom button starts.
 * Expected paths come from the DAO singletons, and each asynchronous step is awaited through
 * TestApp.idleUntil with a time limit.
 */
package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.fragment;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static com.daldenix.vtecsalemaster.Activity.ScreensTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.vtecsalemaster.BusunessFileAdapter;
import com.daldenix.vtecsalemaster.Fragment.History.HistoryContent;
import com.daldenix.vtecsalemaster.Fragment.History.WebPage;
import com.daldenix.vtecsalemaster.Fragment.MediaPreview;
import com.daldenix.vtecsalemaster.Fragment.Menu.About;
import com.daldenix.vtecsalemaster.Fragment.Menu.BusinessFiles;
import com.daldenix.vtecsalemaster.Fragment.Menu.BusinessFilesContent;
import com.daldenix.vtecsalemaster.Fragment.Menu.News;
import com.daldenix.vtecsalemaster.Fragment.Menu.Success;
import com.daldenix.vtecsalemaster.Fragment.PdfContent;
import com.daldenix.vtecsalemaster.Fragment.VideoPage;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompanyHistoryDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.NewsDao;
import com.daldenix.vtecsalemaster.Widget.MorePopupView;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;
import com.daldenix.vtecsalemaster.Widget.NoDoubleClickListener;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompanyHistory;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.NewsTable;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's logIn and DAO lookups have the backend that
        // TestApp sets up.
        TestApp.backend();
    }

    /**
     * Builds the row's view through the adapter, with no view to reuse, and passes the row as both
     * position and id. performItemClick calls the list's item click listener directly, so the row
     * does not need to be laid out on screen.
     */
    static void clickRow(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Collects each adapter item's toString in adapter order, so the titles are compared exactly
     * as the items render them. Callers first wait for the adapter to be set, because this reads
     * it directly.
     */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    /** Waits until the menu's PDF pane shows a loaded document and returns its page label. */
    private static TextView openedPdf(MainActivity activity) throws InterruptedException {
        PdfContent pdf = (PdfContent) fragment(activity, PdfContent.class);
        ViewGroup content = pdf.getView().findViewById(R.id.PDF_Content);
        // The PDFView is looked up on every poll rather than once, so a view added to PDF_Content
        // after the call is still found; the wait ends only once that view reports at least one
        // page.
        TestApp.idleUntil(() -> pdf.isVisible() && content.findViewById(R.id.pdfView) != null
                && ((PDFView) content.findViewById(R.id.pdfView)).getPageCount() > 0, 5000);
        return pdf.getView().findViewById(R.id.PDF_page_number);
    }

    private static Intent zoom(MainActivity activity, View button) {
        // getNextStartedActivity removes the intent from Robolectric's record, so each zoom call
        // sees only the activity started by its own click.
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), started.getComponent().getClassName());
        // The intent is returned without being run, so callers can check its extras or build
        // MediaActivity from it themselves.
        return started;
    }

    @Test
    public void theLanguageSwitchShowsTheNewsAndTheOpenPdfOfTheSameItemInTheOtherLanguage() throws Exception {
        // Tab 3 is opened first so the success fragment exists when the language switches, and tab
        // 0 then brings the news list back.
        MainActivity activity = logIn();
        // the success list, built but showing nothing, is switched too
        tab(activity, 3);
        tab(activity, 0);
        News news = (News) fragment(activity, News.class);
        ListView list = news.getView().findViewById(R.id.Menulist_list_content);
        // The news adapter is set only after loading, and rows() would fail on a null adapter.
        TestApp.idleUntil(() -> list.getAdapter() != null, 5000);
        View language = activity.findViewById(R.id.Main_btn_language);
        language.performClick();
        // The first click sets the code to zh; the second click below sets it back to en, so the
        // button toggles between the two.
        assertEquals("zh", UserInfoItems.getLanguageCode());
        // the item with an English title only has no Chinese row
        assertEquals(Arrays.asList("台北機械展", "新機發表會"), rows(list));
        ListView folders = fragment(activity, BusinessFiles.class).getView().findViewById(R.id.Menulist_list_content);
        // The business files tab is switched too, though it is not the tab on screen.
        assertEquals(Arrays.asList("產品型錄"), rows(folders));

        // Row 1 of the two-row zh list is the item that becomes row 2, New model launch, in the
        // three-row English list, because Hannover trade fair has only an English title and is
        // listed first.
        clickRow(list, 1);
        openedPdf(activity);
        language.performClick();
        assertEquals("en", UserInfoItems.getLanguageCode());
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(Arrays.asList("Hannover trade fair", "Taipei machine show", "New model launch"), rows(list));
        // Switching the language reloads the PDF pane, so the test waits for the reloaded document
        // before zooming.
        openedPdf(activity);
        PdfContent pdf = (PdfContent) fragment(activity, PdfContent.class);
        Intent media = zoom(activity, pdf.getView().findViewById(R.id.PDF_btn_zoom));
        // The zoom intent carries the path of the item's English PDF attachment, which shows the
        // pane followed the item rather than its old row.
        assertEquals(pdfPath(activity, "New model launch", "en"), media.getStringExtra("pdfPath"));
        // the selection moved to the item's English row: the row that held it before is a new one
        clickRow(list, 1);
        openedPdf(activity);
        media = zoom(activity, pdf.getView().findViewById(R.id.PDF_btn_zoom));
        assertEquals(pdfPath(activity, "Taipei machine show", "en"), media.getStringExtra("pdfPath"));

        // The back button closes the PDF pane and then hides itself with INVISIBLE, not GONE.
        news.getView().findViewById(R.id.Menulist_btn_back).performClick();
        TestApp.idleUntil(() -> !pdf.isVisible(), 5000);
        assertEquals(View.INVISIBLE, news.getView().findViewById(R.id.Menulist_btn_back).getVisibility());
    }

    /**
     * Finds news items by English title and walks each one's attachment ids in order. It returns
     * the file path of the first attachment whose type is pdf and whose lang matches, or null when
     * nothing matches, which then fails the caller's assertEquals.
     */
    private static String pdfPath(MainActivity activity, String titleEn, String lang) {
        for (NewsTable item : NewsDao.getInstance(activity).getAll()) {
            if (!item.title_en.equals(titleEn)) continue;
            for (int id : item.attachment_ids) {
                Attachment a = AttachmentDao.getInstance(activity).getById(id);
                if (a.type.equals("pdf") && a.lang.equals(lang)) return FileDao.getInstance(activity).getById(a.file_id).filepath;
            }
        }
        return null;
    }

    @Test
    public void aSuccessCaseOpensItsPdfWithItsPageCountAndAnEnglishOnlyCaseIsListedInEnglish() throws Exception {
        MainActivity activity = logIn();
        tab(activity, 3);
        Success success = (Success) fragment(activity, Success.class);
        ListView list = success.getView().findViewById(R.id.Menulist_list_content);
        // Three titles in the default English, including the case that has only an English title.
        assertEquals(Arrays.asList("Steel mill retrofit", "Hardware plant automation", "Car parts maker"), rows(list));
        clickRow(list, 0);
        // The label counts from page 1, so (1/3) is the first page of a three-page document.
        assertEquals("(1/3)", openedPdf(activity).getText().toString());
        PdfContent pdf = (PdfContent) fragment(activity, PdfContent.class);
        Intent media = zoom(activity, pdf.getView().findViewById(R.id.PDF_btn_zoom));
        assertEquals(FileDao.getInstance(activity).getById(190).filepath, media.getStringExtra("pdfPath"));
    }

    @Test
    public void aNewsVideoDownloadsPlaysInThePreviewAndZoomsToFullScreen() throws Exception {
        MainActivity activity = logIn();
        News news = (News) fragment(activity, News.class);
        ListView list = news.getView().findViewById(R.id.Menulist_list_content);
        TestApp.idleUntil(() -> list.getAdapter() != null, 5000);
        // Row 1 in the default language, whose PDF pane offers a video button.
        clickRow(list, 1);
        openedPdf(activity);
        PdfContent pdf = (PdfContent) fragment(activity, PdfContent.class);
        pdf.getView().findViewById(R.id.PDF_btn_showVideo).performClick();
        VideoPage videos = (VideoPage) fragment(activity, VideoPage.class);
        TestApp.idleUntil(videos::isVisible, 5000);
        ViewGroup tiles = videos.getView().findViewById(R.id.Video_layout_main);
        // One tile, for the item's one video.
        assertEquals(1, tiles.getChildCount());
        View tile = tiles.getChildAt(0);

        View download = videos.getView().findViewById(R.id.Video_btn_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // The progress bar shows as soon as the download starts. The test then allows up to 10 s
        // for it to go GONE, which marks the end of the download.
        assertEquals(View.VISIBLE, tile.findViewById(R.id.File_progress_downloading).getVisibility());
        TestApp.idleUntil(() -> tile.findViewById(R.id.File_progress_downloading).getVisibility() == View.GONE, 10000);
        // The file id comes from the tile's MyFileItem tag and is read back from FileDao, so
        // isDownload is the stored value rather than the tile's copy.
        FileTable video = FileDao.getInstance(activity).getById(((MyFileItem) tile.getTag()).getFileTable().file_id);
        assertTrue(video.isDownload);
        // A non-zero length confirms bytes were written, not just the flag.
        assertTrue(new File(video.filepath).length() > 0);

        tile.performClick();
        // The preview is a child fragment of the video page with tag dialog, not a fragment of the
        // activity.
        TestApp.idleUntil(() -> videos.getChildFragmentManager().findFragmentByTag("dialog") != null, 5000);
        MediaPreview preview = (MediaPreview) videos.getChildFragmentManager().findFragmentByTag("dialog");
        VideoView player = (VideoView) ((ViewGroup) preview.getView().findViewById(R.id.videoContainer)).getChildAt(0);
        // The player plays the local downloaded path.
        assertEquals(video.filepath, shadowOf(player).getVideoURIString());
        // Robolectric's VideoView shadow never prepares on its own, so the test calls the
        // registered prepared listener by hand; isPlaying then shows that the listener starts
        // playback.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertTrue(player.isPlaying());

        Intent media = zoom(activity, preview.getView().findViewById(R.id.mediapreview_btn_zoom));
        // getIntExtra falls back to 0, so a missing TYPE extra fails against the expected 1.
        assertEquals(1, media.getIntExtra("TYPE", 0));
        // Robolectric only records the started intent, so the full-screen activity is built from
        // it here and taken through setup.
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class, media).setup();
        MediaActivity full = controller.get();
        assertEquals(View.VISIBLE, full.findViewById(R.id.media_videoContainer).getVisibility());
        VideoView fullPlayer = (VideoView) ((ViewGroup) full.findViewById(R.id.media_videoContainer)).getChildAt(0);
        shadowOf(fullPlayer).getOnPreparedListener().onPrepared(null);
        // Back finishes the full-screen activity, and after pause, stop and destroy its player is
        // no longer playing.
        full.onBackPressed();
        assertTrue(full.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(fullPlayer.isPlaying());
        // The video page stays visible underneath the full-screen activity.
        assertTrue(videos.isVisible());

        // the preview, played again and closed, stops its player
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        // Tapping the Background view closes the preview, and the wait ends once the fragment is
        // removed.
        preview.getView().findViewById(R.id.Background).performClick();
        TestApp.idleUntil(() -> !preview.isAdded(), 5000);
        assertFalse(player.isPlaying());
    }

    /**
     * Reads contentFileList in its current order, so assertions check both which files pass the
     * filter and how they are sorted.
     */
    private static List<String> types(BusunessFileAdapter adapter) {
        List<String> types = new ArrayList<>();
        for (FileTable file : adapter.contentFileList) types.add(file.mime_type);
        return types;
    }

    /**
     * Searches only the recycler's attached children. It returns null for a file that is filtered
     * out or not yet laid out, which is why callers wait on the child count first.
     */
    private static BusunessFileAdapter.ViewHolder row(RecyclerView recycler, String type) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            BusunessFileAdapter.ViewHolder holder = (BusunessFileAdapter.ViewHolder) recycler.getChildViewHolder(recycler.getChildAt(i));
            if (holder.fileTable.mime_type.equals(type)) return holder;
        }
        return null;
    }

    private static int icon(ImageView view) {
        // Robolectric records the resource id a drawable was inflated from. This tells the
        // vticon_small placeholder and the ic_download or ic_delete buttons apart from other
        // drawables.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Opens the business files tab and waits for its folders. */
    private static BusinessFiles businessFiles(MainActivity activity) throws InterruptedException {
        // Tab 4 is the business files tab. The wait ends when its folder list has at least one
        // row, since the folders load after the tab opens.
        tab(activity, 4);
        BusinessFiles files = (BusinessFiles) fragment(activity, BusinessFiles.class);
        ListView folders = files.getView().findViewById(R.id.Menulist_list_content);
        TestApp.idleUntil(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0, 5000);
        return files;
    }

    @Test
    public void aBusinessFolderFiltersSortsDownloadsOpensAndDeletesItsFiles() throws Exception {
        MainActivity activity = logIn();
        BusinessFiles files = businessFiles(activity);
        ListView folders = files.getView().findViewById(R.id.Menulist_list_content);
        assertEquals(Arrays.asList("Catalogues"), rows(folders));
        clickRow(folders, 0);
        BusinessFilesContent content = (BusinessFilesContent) fragment(activity, BusinessFilesContent.class);
        View pane = content.getView();
        RecyclerView recycler = pane.findViewById(R.id.recycler_content);
        TestApp.idleUntil(() -> content.isVisible() && recycler.getChildCount() > 0, 5000);
        BusunessFileAdapter adapter = (BusunessFileAdapter) recycler.getAdapter();
        // the folder's text file is of no listed type
        assertEquals(Arrays.asList("application/pdf", "image/png", "video/mp4"), types(adapter));
        ImageView thumbnail = row(recycler, "application/pdf").avatar;
        // Waits until the PDF row's placeholder icon is replaced by its generated thumbnail.
        TestApp.idleUntil(() -> thumbnail.getDrawable() != null && icon(thumbnail) != R.drawable.vticon_small, 5000);
        // The PDF filter acts as a toggle: this click removes PDFs and the click at 269 brings
        // them back.
        pane.findViewById(R.id.BusinessFile_im_pdf).performClick();
        assertEquals(Arrays.asList("image/png", "video/mp4"), types(adapter));
        // the row that showed the PDF's thumbnail now holds the picture, which has none
        TestApp.idleUntil(() -> row(recycler, "application/pdf") == null, 5000);
        // The recycled row that showed the PDF's thumbnail now shows the placeholder for the
        // picture.
        assertEquals(R.drawable.vticon_small, icon(row(recycler, "image/png").avatar));
        pane.findViewById(R.id.BusinessFile_im_pdf).performClick();
        // up_down reverses the order, so pdf, png, mp4 becomes mp4, png, pdf.
        pane.findViewById(R.id.BusinessFile_im_up_down).performClick();
        assertEquals(Arrays.asList("video/mp4", "image/png", "application/pdf"), types(adapter));
        pane.findViewById(R.id.BusinessFile_im_displayGrid).performClick();
        // Switching to a grid rebinds the rows; the grid uses three columns.
        TestApp.idleUntil(() -> recycler.getChildCount() == 3, 5000);
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());

        BusunessFileAdapter.ViewHolder pdf = row(recycler, "application/pdf");
        int fileId = pdf.fileTable.file_id;
        // Before download this button downloads the file; once the file is stored, the same button
        // shows ic_delete and removes the file.
        pdf.download.performClick();
        assertEquals(View.VISIBLE, pdf.progress.getVisibility());
        TestApp.idleUntil(() -> FileDao.getInstance(activity).getById(fileId).isDownload
                && icon(row(recycler, "application/pdf").download) == R.drawable.ic_delete, 10000);
        File local = new File(FileDao.getInstance(activity).getById(fileId).filepath);
        assertTrue(local.length() > 0);

        // downloaded first, in the reversed direction chosen above: the PDF comes last
        pane.findViewById(R.id.BusinessFile_im_sort).performClick();
        ((MorePopupView) ShadowDialog.getLatestDialog()).mViewHolder.item4.performClick();
        assertEquals("application/pdf", types(adapter).get(2));

        // Sorting rebinds the rows, so the test waits for all three before looking one up.
        TestApp.idleUntil(() -> recycler.getChildCount() == 3, 5000);
        row(recycler, "application/pdf").itemView.performClick();
        // A PDF opens as a PdfContent dialog on the activity's own fragment manager, and the wait
        // ends once all 3 pages are loaded.
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PdfContent, 5000);
        View opened = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        TestApp.idleUntil(() -> opened.findViewById(R.id.pdfView) != null
                && ((PDFView) opened.findViewById(R.id.pdfView)).getPageCount() == 3, 5000);

        // On a downloaded file the button deletes the local copy, clears isDownload and turns back
        // into the download icon.
        row(recycler, "application/pdf").download.performClick();
        assertFalse(local.exists());
        assertFalse(FileDao.getInstance(activity).getById(fileId).isDownload);
        assertEquals(R.drawable.ic_download, icon(row(recycler, "application/pdf").download));

        // opened from a server that no longer has it: its error answer is not saved as the PDF
        Path served = TestApp.data().resolve("files/catalog-en.pdf");
        Files.move(served, served.resolveSibling("gone"));
        try {
            // Waits out NoDoubleClickListener's minimum delay so this second tap on the row is not
            // dropped as a double click.
            Thread.sleep(NoDoubleClickListener.MIN_CLICK_DELAY_TIME);
            row(recycler, "application/pdf").itemView.performClick();
            // A new PdfContent view, not the one opened earlier, shows that a second dialog was
            // created for this tap.
            TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog").getView() != opened, 5000);
            // Reads the dialog's private downloadThread by reflection and joins it for up to 5 s,
            // so the failed download attempt has finished before the files are counted.
            Field thread = PdfContent.class.getDeclaredField("downloadThread");
            thread.setAccessible(true);
            ((Thread) thread.get(activity.getSupportFragmentManager().findFragmentByTag("dialog"))).join(5000);
            TestApp.idleUntil(() -> true, 0);
            // No file starting with archive_file may be left in the attachments directory after
            // the failed download.
            assertEquals(0, new File(activity.getFilesDir(), "attachments").list((dir, name) -> name.startsWith("archive_file")).length);
        } finally {
            Files.move(served.resolveSibling("gone"), served);
        }
    }

    @Test
    public void aBusinessFileIsFoundBySearchAndAnOtherTypeOpensThroughTheFileProvider() throws Exception {
        MainActivity activity = logIn();
        BusinessFiles files = businessFiles(activity);
        // The search button opens the files pane over all folders; the text set below filters it
        // with each change.
        files.getView().findViewById(R.id.Menulist_btn_search).performClick();
        BusinessFilesContent content = (BusinessFilesContent) fragment(activity, BusinessFilesContent.class);
        RecyclerView recycler = content.getView().findViewById(R.id.recycler_content);
        TestApp.idleUntil(() -> content.isVisible() && recycler.getChildCount() > 0, 5000);
        ((EditText) files.getView().findViewById(R.id.Menulist_edt_searchContent)).setText("notes");
        BusunessFileAdapter adapter = (BusunessFileAdapter) recycler.getAdapter();
        // Only the text file matches notes.
        assertEquals(1, adapter.getItemCount());
        assertEquals("Sales notes.txt", adapter.contentFileList.get(0).fileName);

        TestApp.idleUntil(() -> recycler.getChildCount() == 1, 5000);
        BusunessFileAdapter.ViewHolder notes = row(recycler, "text/plain");
        notes.download.performClick();
        TestApp.idleUntil(() -> FileDao.getInstance(activity).getById(notes.fileTable.file_id).isDownload, 10000);
        // The wait covers both the stored flag and a rebound row, because the holder found earlier
        // may still show the old state.
        TestApp.idleUntil(() -> recycler.getChildCount() == 1 && row(recycler, "text/plain").fileTable.isDownload, 5000);
        row(recycler, "text/plain").itemView.performClick();
        // A type that is not opened in the app is handed to another app with ACTION_VIEW.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The content URI ends with the attachments path and the local file name, and the
        // read-grant flag lets the receiving app open it.
        assertEquals("content://com.daldenix.vtecsalemaster/attachments/"
                + new File(FileDao.getInstance(activity).getById(notes.fileTable.file_id).filepath).getName(), view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // with no app for the type: a message, not a crash
        shadowOf(activity.getApplication()).checkActivities(true);
        Thread.sleep(NoDoubleClickListener.MIN_CLICK_DELAY_TIME);
        row(recycler, "text/plain").itemView.performClick();
        assertEquals("Something Error...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImageZoomsToFullScreenAndBackAndALanguageSwitchOrASecondClearTapClosesTheFilesPane() throws Exception {
        MainActivity activity = logIn();
        BusinessFiles files = businessFiles(activity);
        clickRow(files.getView().findViewById(R.id.Menulist_list_content), 0);
        BusinessFilesContent content = (BusinessFilesContent) fragment(activity, BusinessFilesContent.class);
        RecyclerView recycler = content.getView().findViewById(R.id.recycler_content);
        TestApp.idleUntil(() -> content.isVisible() && row(recycler, "image/png") != null, 5000);
        // Tapping an image row opens a MediaPreview dialog on the activity's fragment manager.
        row(recycler, "image/png").itemView.performClick();
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof MediaPreview, 5000);
        View preview = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        Intent media = zoom(activity, preview.findViewById(R.id.mediapreview_btn_zoom));
        MediaActivity full = Robolectric.buildActivity(MediaActivity.class, media).setup().get();
        // The zoom button in full screen finishes MediaActivity, which takes the user back to the
        // preview.
        full.findViewById(R.id.media_btn_zoom).performClick();
        assertTrue(full.isFinishing());
        preview.findViewById(R.id.Background).performClick();

        activity.findViewById(R.id.Main_btn_language).performClick();
        // The language switch closes the files pane.
        TestApp.idleUntil(() -> !content.isVisible(), 5000);
        // the search holds the new language's files
        files.getView().findViewById(R.id.Menulist_btn_search).performClick();
        TestApp.idleUntil(content::isVisible, 5000);
        EditText search = files.getView().findViewById(R.id.Menulist_edt_searchContent);
        BusunessFileAdapter adapter = (BusunessFileAdapter) recycler.getAdapter();
        // After the switch an English file name finds nothing, while the search term in the new
        // language finds the picture.
        search.setText("Factory");
        assertEquals(0, adapter.getItemCount());
        search.setText("工廠");
        assertEquals("工廠照片.png", adapter.contentFileList.get(0).fileName);
        View clear = files.getView().findViewById(R.id.Menulist_btn_clearSearch);
        // The first clear tap empties the search and the second closes the pane, which the wait
        // confirms.
        clear.performClick();
        clear.performClick();
        TestApp.idleUntil(() -> !content.isVisible(), 5000);
    }

    @Test
    public void theAboutTabShowsOneImagePerHistoryEntryAndATapEnlargesThatEntry() throws Exception {
        MainActivity activity = logIn();
        // Tab 2 is the about tab, and tapping its image starts HistoryActivity, built here from
        // the recorded intent.
        tab(activity, 2);
        fragment(activity, About.class).getView().findViewById(R.id.Menu_Content_Image).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup strip = history.findViewById(R.id.History_layout_content);
        List<CompanyHistory> entries = CompanyHistoryDao.getInstance(activity).getAllAscending();
        // getAllAscending gives the entries in the order the strip shows them, one child per
        // entry.
        assertEquals(entries.size(), strip.getChildCount());

        strip.getChildAt(1).findViewById(R.id.history_object).performClick();
        TestApp.idleUntil(() -> history.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
        HistoryContent shown = (HistoryContent) history.getSupportFragmentManager().findFragmentByTag("dialog");
        ImageView image = shown.getView().findViewById(R.id.Webpage_image);
        Attachment attachment = AttachmentDao.getInstance(activity).getById(entries.get(1).attachment_id);
        // Robolectric's bitmap shadow records the file it was decoded from, which must be the
        // second entry's attachment file.
        assertEquals(FileDao.getInstance(activity).getById(attachment.file_id).filepath,
                shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());

        // With a network the website button opens a WebPage dialog.
        history.findViewById(R.id.History_btn_website).performClick();
        TestApp.idleUntil(() -> history.getSupportFragmentManager().findFragmentByTag("dialog") instanceof WebPage, 5000);
        ConnectivityManager connectivity = (ConnectivityManager) history.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same button shows the need-network alert instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        history.findViewById(R.id.History_btn_website).performClick();
        assertEquals(history.getString(R.string.txt_message_need_network),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
