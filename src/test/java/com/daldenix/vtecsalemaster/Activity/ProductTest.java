/*
 * Robolectric tests that drive the product catalogue from end to end: each logs in through
 * MainActivityTest, opens ProductActivity from the menu's Product tab with open(), then taps,
 * long-presses and swipes series tiles and checks the DAO rows, files on disk and tile overlays
 * that follow. open() sets the shared statics `started` and `controller`, so it must run before
 * any step that recreates, pauses or destroys the screen or routes its result back to
 * MainActivity. Several tests rewrite the JSON files under TestApp.data() and resync through the
 * check-update page, and always write the original text back in a finally block so later tests
 * read unchanged data. tile() turns the pager to a series' page, and overlay() reads the status
 * picture laid over it.
 */
package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.account;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.fragment;
import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.daldenix.vtecsalemaster.Fragment.Main.CheckUpdatePage;
import com.daldenix.vtecsalemaster.Fragment.Main.Login;
import com.daldenix.vtecsalemaster.Fragment.Menu.Product;
import com.daldenix.vtecsalemaster.Fragment.Product.LineDesZoom;
import com.daldenix.vtecsalemaster.Fragment.Product.SeriesPreview;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.Adapter.PreviewPageAdapter;
import com.daldenix.vtecsalemaster.Widget.BackendData.SeriesDownloadThread;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CuttingDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DisplayDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DocumentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MarkDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PanoramicDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Display;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Document_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    /** The stand-in's GD and GH series, the two of its Stamping Line, and FX, the first page's. */
    private static final int GD = 1, GH = 2, FX = 3;
    /**
     * The for-result request that the latest open() captured; the refused-token test hands it back
     * to MainActivity so the result arrives as the reply to that same request.
     */
    private static ShadowActivity.IntentForResult started;
    /**
     * Controller of the ProductActivity that the latest open() built; tests use it to recreate,
     * pause, resume or destroy that same instance rather than a fresh one.
     */
    private static ActivityController<ProductActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, and every test below relies on the sample categories, lines and
        // series that TestApp.backend() provides.
        TestApp.backend();
    }

    @Test
    public void categoriesListTheirLinesAndALineShowsItsSeries() throws Exception {
        ProductActivity product = open(logIn());
        TabLayout categories = product.findViewById(R.id.Product_tab_category);
        TabLayout lines = product.findViewById(R.id.Product_tab_line);
        // texts() reads each tab's custom view. The first category is selected on opening, so the
        // line row lists only that category's line.
        assertEquals(Arrays.asList("Forging Equipment", "Stamping Equipment"), texts(categories, R.id.tab_category_text));
        assertEquals(Arrays.asList("Forging Line"), texts(lines, R.id.tab_text));

        // Selecting the second category rebuilds the line tabs, and the forging line is listed
        // there as well as in the first category.
        categories.getTabAt(1).select();
        assertEquals(Arrays.asList("Forging Line", "Stamping Line"), texts(lines, R.id.tab_text));
        lines.getTabAt(1).select();
        // A condition that is already true with a zero timeout serves as a single idle pass, so
        // the line selection's queued work finishes before the pager is read.
        TestApp.idleUntil(() -> true, 0);
        ViewPager pager = product.findViewById(R.id.Product_pager_preview);
        // The current page's SeriesPreview gives the series id, and SeriesDao turns that id into
        // the row whose process line and name are compared with the screen.
        SeriesPreview shown = (SeriesPreview) ((PreviewPageAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        Series series = SeriesDao.getInstance(product).getById(shown.getID());
        assertEquals(1, series.processline_id);
        assertEquals(series.english_name, ((TextView) shown.getView().findViewById(R.id.Product_txt_seriesname)).getText().toString());
        // The description shown is the selected line's own description, which proves the text
        // followed the line tab and not the category tab.
        assertEquals("A complete line from uncoiling and levelling to stamping.",
                ((TextView) product.findViewById(R.id.Product_txt_desc)).getText().toString());

        // swiped back into the first category, a tap on the still selected tab shows its category's first page
        pager.setCurrentItem(0);
        // The pager was turned back to page 0 while tab 1 stayed selected. Reselecting tab 1 must
        // bring the pager back to index 1, the second category's first page.
        categories.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());

        // restored after a process stop, the shown tile keeps its name and a tap reaches the screen
        controller.recreate();
        // recreate() builds a new activity, so its views are fetched through controller.get() and
        // not through the old `product`.
        ViewPager restored = controller.get().findViewById(R.id.Product_pager_preview);
        // instantiateItem is used instead of getItem so the tile checked is the fragment actually
        // attached to the restored pager, not a newly built one.
        shown = (SeriesPreview) restored.getAdapter().instantiateItem(restored, restored.getCurrentItem());
        assertEquals("FX Series", ((TextView) shown.getView().findViewById(R.id.Product_txt_seriesname)).getText().toString());
        // Tapping the restored tile must still start its line's download, which is what makes the
        // progress bar appear.
        shown.getView().findViewById(R.id.Product_im_seriespic).performClick();
        View progress = controller.get().findViewById(R.id.Product_progress_line);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The test waits for the download to end so that no download work is still running when
        // the next test starts.
        TestApp.idleUntil(() -> progress.getVisibility() != View.VISIBLE, 30000);
    }

    @Test
    public void aStandByTileDownloadsItsLineAndThenOpensThePresentation() throws Exception {
        MainActivity main = logIn();
        ProductActivity product = open(main);
        // tile() turns the pager to GD and waits until the page's view exists, so the overlay and
        // the click below have a view to work on.
        SeriesPreview tile = tile(product, GD);
        // The stand-by picture marks a series whose line has not been downloaded yet.
        assertEquals(R.drawable.button_status_standby_click, overlay(tile));
        tile.getView().findViewById(R.id.Product_im_seriespic).performClick();
        View progress = product.findViewById(R.id.Product_progress_line);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The pager moves to FX while GD's download is still running, so the show button checked
        // below reflects FX's page.
        tile(product, FX);
        TestApp.idleUntil(() -> progress.getVisibility() != View.VISIBLE, 30000);
        // the page swiped to during the download is not downloaded
        assertFalse(product.findViewById(R.id.Product_btn_show).isEnabled());

        // Downloading GD fetches its whole line, so GH, the Stamping Line's other series, is
        // marked downloaded as well.
        assertTrue(SeriesDao.getInstance(main).getById(GD).isDownload);
        assertTrue(SeriesDao.getInstance(main).getById(GH).isDownload);
        // Each onDisk() check follows attachment to file row and needs both the downloaded flag
        // and a non-empty file, covering documents, cuttings, the display image, its marks and the
        // panoramic images.
        assertTrue(onDisk(main, DocumentDao.getInstance(main).getBySeries_id(GD).get(0).attachment_ids[0]));
        assertTrue(onDisk(main, CuttingDao.getInstance(main).getBySeries_id(GD).get(0).attachment_ids[0]));
        Display display = DisplayDao.getInstance(main).getBySeries_id(GD).get(0);
        assertTrue(onDisk(main, display.image_id));
        assertTrue(onDisk(main, MarkDao.getInstance(main).getByDisplayID(display.id).get(0).attachment_ids[0]));
        assertTrue(onDisk(main, PanoramicDao.getInstance(main).getBySeries_id(GD).images[0]));
        // After the pager returns to GD, overlay() returns 0, which means the tile's frame no
        // longer ends with a status picture.
        tile(product, GD);
        assertEquals(0, overlay(tile));

        tile.getView().findViewById(R.id.Product_im_seriespic).performClick();
        // Tapping a downloaded tile opens the presentation with the series id in the "Bundle"
        // extra and finishes the catalogue.
        Intent present = shadowOf(product).getNextStartedActivity();
        assertEquals(PresentActivity.class.getName(), present.getComponent().getClassName());
        assertEquals(GD, present.getBundleExtra("Bundle").getInt("series_id"));
        assertTrue(product.isFinishing());
    }

    @Test
    public void aLongPressDeletesLocalContentAndAChangedSeriesUpdatesAlone() throws Exception {
        MainActivity main = logIn();
        download(main, GD);
        // GH's display image path is saved now, before the delete below removes its rows and the
        // path can no longer be looked up.
        String ghImage = FileDao.getInstance(main).getById(AttachmentDao.getInstance(main)
                .getById(DisplayDao.getInstance(main).getBySeries_id(GH).get(0).image_id).file_id).filepath;
        Path series = TestApp.data().resolve("series.json");
        Path documents = TestApp.data().resolve("series/gd-series/documents.json");
        String seriesText = read(series), documentsText = read(documents);
        try {
            // A newer timestamp in series.json marks GD as changed, and the renamed manual title
            // gives the update a result that can be detected.
            write(series, seriesText.replace("2024-04-11 09:00:00", "2024-06-11 09:00:00"));
            // The replacement matches the title only where it is followed by a newline, two spaces
            // and the updated_at key, so it relies on the file's exact layout.
            write(documents, documentsText.replace("\"GD Series manual\",\n  \"updated_at", "\"GD Series manual 2\",\n  \"updated_at"));
            syncProducts(main);
            ProductActivity product = open(main);

            SeriesPreview gh = tile(product, GH);
            gh.getView().findViewById(R.id.Product_im_seriespic).performLongClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the thread clears the row, then the handler lays the stand-by picture on the tile
            TestApp.idleUntil(() -> !SeriesDao.getInstance(main).getById(GH).isDownload
                    && overlay(gh) == R.drawable.button_status_standby_click, 10000);
            assertTrue(DocumentDao.getInstance(main).getBySeries_id(GH).isEmpty());

            SeriesPreview gd = tile(product, GD);
            // GD's row is still downloaded, but its changed timestamp gives it the update picture
            // instead of no overlay.
            assertEquals(R.drawable.button_status_update_click, overlay(gd));
            gd.getView().findViewById(R.id.Product_im_seriespic).performClick();
            // The test waits for the isUpdate flag to clear, which shows that the refetch has
            // finished writing.
            TestApp.idleUntil(() -> !SeriesDao.getInstance(main).getById(GD).isUpdate, 30000);
            List<String> titles = new ArrayList<>();
            for (Document_Table document : DocumentDao.getInstance(main).getBySeries_id(GD)) {
                titles.add(document.english_title);
            }
            // The title list is passed as the assertion message so that a failure prints what was
            // stored.
            assertTrue(titles.toString(), titles.contains("GD Series manual 2"));
            assertEquals(0, overlay(gd));
            // the update fetched GD alone: its deleted sibling stays stand-by
            assertFalse(SeriesDao.getInstance(main).getById(GH).isDownload);
            assertEquals(R.drawable.button_status_standby_click, overlay(gh));

            // GH's download fails on its picture's path and reaches GD's tile, whose overlay is gone
            assertTrue(new File(ghImage).mkdirs());
            gh.getView().findViewById(R.id.Product_im_seriespic).performClick();
            View progress = product.findViewById(R.id.Product_progress_line);
            TestApp.idleUntil(() -> progress.getVisibility() != View.VISIBLE, 30000);
            // After the failed download, GH's tile returns to stand-by and is not shown as
            // downloaded.
            assertEquals(R.drawable.button_status_standby_click, overlay(gh));
        } finally {
            // The original texts are written back even if an assertion fails, so later tests read
            // unchanged data.
            write(series, seriesText);
            write(documents, documentsText);
        }
    }

    @Test
    public void aRemovedSeriesShowsAsDeletedAndATapRemovesIt() throws Exception {
        MainActivity main = logIn();
        download(main, GD);
        // The cut removes the JSON text from GH's object ("id": 2) up to FX's ("id": 3), so the
        // synced list lacks GH while its local rows remain. This relies on the exact layout of a
        // newline and two spaces.
        withSeries(main, original -> original.substring(0, original.indexOf("{\n  \"id\": 2,"))
                + original.substring(original.indexOf("{\n  \"id\": 3,")), () -> {
            ProductActivity product = open(main);
            SeriesPreview gh = tile(product, GH);
            // A series that is still stored locally but missing from the synced list gets the
            // deleted picture.
            assertEquals(R.drawable.button_status_deleted_click, overlay(gh));
            FileTable image = FileDao.getInstance(main).getById(AttachmentDao.getInstance(main)
                    .getById(DisplayDao.getInstance(main).getBySeries_id(GH).get(0).image_id).file_id);
            assertTrue(new File(image.filepath).exists());
            ViewPager pager = product.findViewById(R.id.Product_pager_preview);
            // The page count is taken before the tap so that the loss of exactly one page can be
            // checked.
            int pages = pager.getAdapter().getCount();

            // A tap on a deleted tile removes the series instead of opening or downloading it.
            gh.getView().findViewById(R.id.Product_im_seriespic).performClick();
            // the thread deletes the row, then the files that nothing else uses
            TestApp.idleUntil(() -> SeriesDao.getInstance(main).getById(GH) == null
                    && !new File(image.filepath).exists(), 10000);
            // Once the row is gone, the pager has exactly one page fewer, for example 4 pages
            // become 3.
            assertEquals(pages - 1, pager.getAdapter().getCount());
            assertTrue(DocumentDao.getInstance(main).getBySeries_id(GH).isEmpty());
        });
    }

    @Test
    public void aRemovedSeriesTappedAwayLeavesTheCategoryTabsOnTheirFirstPages() throws Exception {
        MainActivity main = logIn();
        // downloaded, its content takes the tile's thread a while to clean before the row goes
        download(main, FX);
        // GD joins FX's line, listed in both categories, and FX is removed
        withSeries(main, original -> {
            // replaceFirst changes only the first "process_id": 1, which is GD's, and the cut
            // drops everything from FX's object on and closes the array with "\n]\n".
            String moved = original.replaceFirst("\"process_id\": 1", "\"process_id\": 2");
            return moved.substring(0, moved.indexOf(",\n {\n  \"id\": 3,")) + "\n]\n";
        }, () -> {
            ProductActivity product = open(main);
            // FX's deleted tile is tapped, which starts its removal, and the category is switched
            // at once while that removal is still running.
            tile(product, FX).getView().findViewById(R.id.Product_im_seriespic).performClick();
            // the second category opens on its forging line's GD, not on the stamping line's GH
            ((TabLayout) product.findViewById(R.id.Product_tab_category)).getTabAt(1).select();
            ViewPager pager = product.findViewById(R.id.Product_pager_preview);
            assertEquals(GD, ((SeriesPreview) ((PreviewPageAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).getID());
            // The test waits until FX's row is gone so that the removal thread has finished before
            // the series file is put back.
            TestApp.idleUntil(() -> SeriesDao.getInstance(main).getById(FX) == null, 10000);
        });
    }

    @Test
    public void theArrowsStartOnTheFirstPageAndStepOnePageATap() throws Exception {
        MainActivity main = logIn();
        ProductActivity product = open(main);
        ViewPager pager = product.findViewById(R.id.Product_pager_preview);
        View prev = product.findViewById(R.id.Product_im_prevseries);
        // On page 0 the previous arrow is disabled, and the tap on it must not move the pager.
        // Otherwise the next tap would not land on index 1.
        assertFalse(prev.isEnabled());
        prev.performClick();
        product.findViewById(R.id.Product_im_nextseries).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Leaving page 0 enables the previous arrow again.
        assertTrue(prev.isEnabled());

        // with every series gone, the screen opens on the saved page and the arrows do nothing
        withSeries(main, original -> "[]", () -> {
            ProductActivity empty = open(main);
            empty.findViewById(R.id.Product_im_nextseries).performClick();
            empty.findViewById(R.id.Product_im_prevseries).performClick();
        });
    }

    @Test
    public void theBackKeyDuringADownloadStopsIt() throws Exception {
        MainActivity main = logIn();
        ProductActivity product = open(main);
        // The number of files marked downloaded is counted before the tap, so that any file the
        // interrupted download marks would change the count.
        int downloaded = downloadedFiles(main);
        tile(product, GD).getView().findViewById(R.id.Product_im_seriespic).performClick();
        product.onBackPressed();
        // Pausing, stopping and destroying the screen after the back press is what should end the
        // download.
        controller.pause().stop().destroy();
        // the download stops with the screen, and no file it fetched counts as downloaded
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SeriesDownloadThread) thread.join(30000);
        }
        assertEquals(downloaded, downloadedFiles(main));
    }

    @Test
    public void aTileThePagerRebuildsKeepsItsDownloadAndItsDelete() throws Exception {
        MainActivity main = logIn();
        ProductActivity product = open(main);
        SeriesPreview fx = tile(product, FX);
        fx.getView().findViewById(R.id.Product_im_seriespic).performClick();
        // The test waits on the row's downloaded flag, because the tile's overlay is checked only
        // after the pager rebuilds the page.
        TestApp.idleUntil(() -> SeriesDao.getInstance(main).getById(FX).isDownload, 30000);
        tile(product, GH);
        // Turning to GH made the pager drop FX's view, so the same fragment object has no view
        // until its page is shown again.
        assertNull(fx.getView());
        // tile() brings FX back, and the rebuilt view of the same fragment shows no overlay
        // because the series is downloaded.
        assertEquals(0, overlay(tile(product, FX)));

        // `fx` is the same fragment whose view the pager rebuilt, so its getView() can be used
        // again for the long press.
        fx.getView().findViewById(R.id.Product_im_seriespic).performLongClick();
        // the delete ends while the screen is paused, so the screen learns of it on resume
        controller.pause();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The overlay is checked on `fx` while the screen is paused, so the thread's result
        // reached the tile without a resume.
        TestApp.idleUntil(() -> overlay(fx) == R.drawable.button_status_standby_click, 10000);
        controller.resume();
        tile(product, GH);
        // After the resume and another rebuild of the page, the tile must still show stand-by and
        // not fall back to a stale downloaded state.
        assertEquals(R.drawable.button_status_standby_click, overlay(tile(product, FX)));

        // downloaded again, it stays downloaded through a later resume
        fx.getView().findViewById(R.id.Product_im_seriespic).performClick();
        TestApp.idleUntil(() -> SeriesDao.getInstance(main).getById(FX).isDownload, 30000);
        // A pause and a resume after the second download must not undo the downloaded flag.
        controller.pause().resume();
        assertTrue(SeriesDao.getInstance(main).getById(FX).isDownload);
    }

    @Test
    public void theLineDescriptionOpensInTheZoomDialog() throws Exception {
        ProductActivity product = open(logIn());
        TextView description = product.findViewById(R.id.Product_txt_desc);
        description.performClick();
        // The zoom dialog is added under the tag "dialog", and the test waits until the fragment
        // manager has it.
        TestApp.idleUntil(() -> product.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
        LineDesZoom zoom = (LineDesZoom) product.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView text = zoom.getView().findViewById(R.id.Zoom_text);
        assertEquals("Automated heating, forging and trimming.", text.getText().toString());
        ((SeekBar) zoom.getView().findViewById(R.id.Zoom_seek)).setProgress(40);
        // The seek bar's progress becomes the text size in pixels, so a progress of 40 gives a
        // size of 40 within 0.5.
        assertEquals(40f, text.getTextSize(), 0.5f);
    }

    @Test
    public void aRefusedTokenDuringADownloadLeadsBackToLogin() throws Exception {
        MainActivity main = logIn();
        ProductActivity product = open(main);
        // The stored token is replaced so that the backend refuses the download's request.
        account(main).edit().putString("Token", "expired").commit();
        tile(product, GD).getView().findViewById(R.id.Product_im_seriespic).performClick();
        TestApp.idleUntil(product::isFinishing, 30000);
        // A refused token makes the catalogue finish with result code 401.
        assertEquals(401, shadowOf(product).getResultCode());

        // The result is delivered to MainActivity as the reply to the request captured in
        // `started`, as the system would deliver it.
        shadowOf(main).receiveResult(started.intent, shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
        TestApp.idleUntil(() -> fragment(main, Login.class) != null, 5000);
        // On that result MainActivity shows Login and removes the stored token.
        assertFalse(account(main).contains("Token"));
    }

    /** Taps the Menu's Product tab and starts the activity it asks for, as the system would. */
    static ProductActivity open(MainActivity main) throws InterruptedException {
        // ScreensTest.tab selects the menu tab at index 1, which holds the Product fragment.
        ScreensTest.tab(main, 1);
        fragment(main, Product.class).getView().findViewById(R.id.Menu_Content_Image).performClick();
        // The fragment's tap starts the catalogue for a result, and the captured intent is both
        // checked and used to build the real activity.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProductActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views and pager are
        // ready when it is returned.
        controller = Robolectric.buildActivity(ProductActivity.class, started.intent).setup();
        return controller.get();
    }

    /** Downloads the series' line from its tile and leaves the catalogue. */
    private void download(MainActivity main, int seriesId) throws InterruptedException {
        ProductActivity product = open(main);
        tile(product, seriesId).getView().findViewById(R.id.Product_im_seriespic).performClick();
        // The test waits for the series row's downloaded flag and then leaves through the back
        // button, which returns control to MainActivity for the next open().
        TestApp.idleUntil(() -> SeriesDao.getInstance(main).getById(seriesId).isDownload, 30000);
        product.findViewById(R.id.Product_btn_back).performClick();
    }

    /** Checks for updates and takes the product group. */
    private static void syncProducts(MainActivity main) throws InterruptedException {
        update(main, R.id.checkupdate_btn_productUpdate);
    }

    /** Runs the step with the stand-in's series list changed and synced; the list is put back after. */
    private static void withSeries(MainActivity main, UnaryOperator<String> change, TestApp.Step step) throws Exception {
        // The series list is read first so that the finally block can write it back even if the
        // change, the sync or the step fails.
        Path series = TestApp.data().resolve("series.json");
        String original = read(series);
        try {
            write(series, change.apply(original));
            syncProducts(main);
            step.run();
        } finally {
            write(series, original);
        }
    }

    /** Checks for updates and takes the group of the given update button. */
    static void update(MainActivity main, int group) throws InterruptedException {
        main.findViewById(R.id.Main_btn_checkUpdate).performClick();
        // The check-update page is ready only once its scroll view is visible. Before that, the
        // group buttons cannot be tapped.
        TestApp.idleUntil(() -> fragment(main, CheckUpdatePage.class) != null && fragment(main, CheckUpdatePage.class)
                .getView().findViewById(R.id.checkupdate_scroll).getVisibility() == View.VISIBLE, 30000);
        // The group button is looked up by the id passed in, so the same helper serves any update
        // group on the check-update page.
        fragment(main, CheckUpdatePage.class).getView().findViewById(group).performClick();
        // The sync counts as done only when both the "progress" and the "checkupdate" fragments
        // are gone.
        TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("progress") == null
                && main.getSupportFragmentManager().findFragmentByTag("checkupdate") == null, 30000);
    }

    /** Turns the pager to the series' first page and returns its tile. */
    static SeriesPreview tile(ProductActivity product, int seriesId) throws InterruptedException {
        ViewPager pager = product.findViewById(R.id.Product_pager_preview);
        PreviewPageAdapter adapter = (PreviewPageAdapter) pager.getAdapter();
        // The search is linear over the adapter's pages and matches on the Series stored in each
        // tile's "series" argument. The first matching page wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            SeriesPreview tile = (SeriesPreview) adapter.getItem(i);
            if (((Series) tile.getArguments().getSerializable("series")).id == seriesId) {
                // The pager turns without smooth scrolling so that the page becomes current at
                // once.
                pager.setCurrentItem(i, false);
                // The page's fragment may exist before its view does, so the test waits for the
                // view before returning the tile.
                TestApp.idleUntil(() -> tile.getView() != null, 5000);
                return tile;
            }
        }
        // A missing series fails the test at once instead of returning null.
        throw new AssertionError("no tile for series " + seriesId);
    }

    /** The status picture laid over the tile, 0 when there is none. */
    private static int overlay(SeriesPreview tile) {
        ViewGroup frame = tile.getView().findViewById(R.id.Product_layout_seriesframe);
        // A status picture is added as the frame's last child without an id. A last child with an
        // id therefore means no overlay is shown.
        View last = frame.getChildAt(frame.getChildCount() - 1);
        if (last.getId() != View.NO_ID) return 0;
        // The shadow drawable reports the resource it was created from, for example
        // R.drawable.button_status_standby_click.
        return shadowOf(((ImageView) last).getDrawable()).getCreatedFromResId();
    }

    private static int downloadedFiles(Context context) {
        int count = 0;
        for (FileTable file : FileDao.getInstance(context).getAll()) {
            // Only file rows flagged as downloaded are counted, so rows for files still to fetch
            // do not change the total.
            if (file.isDownload) count++;
        }
        return count;
    }

    private static boolean onDisk(Context context, int attachmentId) {
        FileTable file = FileDao.getInstance(context).getById(AttachmentDao.getInstance(context).getById(attachmentId).file_id);
        // A file counts as on disk only if its row is flagged downloaded and the file at its path
        // is longer than zero bytes.
        return file.isDownload && new File(file.filepath).length() > 0;
    }

    private static List<String> texts(TabLayout tabs, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's text is read from its custom view through the given id, because the
            // category tabs and the line tabs use different text ids.
            texts.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String read(Path file) throws java.io.IOException {
        // The JSON files are read and written as UTF-8 so that any non-ASCII text in them comes
        // back unchanged.
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void write(Path file, String text) throws java.io.IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void anUpdatedSeriesKeepsTheAttachmentsItsMarksStillUse() throws Exception {
        MainActivity main = logIn();
        download(main, GD);
        // The attachment's fake id is recorded before the update. The same value after the update
        // shows the row was kept and not deleted and recreated.
        int kept = AttachmentDao.getInstance(main).getById(1037).getFake_id();
        Path series = TestApp.data().resolve("series.json");
        String seriesText = read(series);
        try {
            write(series, seriesText.replace("2024-04-11 09:00:00", "2024-06-11 09:00:00"));
            syncProducts(main);
            // The update is started from GD's tile, which now shows the update picture because of
            // the newer timestamp.
            tile(open(main), GD).getView().findViewById(R.id.Product_im_seriespic).performClick();
            TestApp.idleUntil(() -> !SeriesDao.getInstance(main).getById(GD).isUpdate, 30000);
            assertEquals(kept, AttachmentDao.getInstance(main).getById(1037).getFake_id());
        } finally {
            write(series, seriesText);
        }
    }
}
