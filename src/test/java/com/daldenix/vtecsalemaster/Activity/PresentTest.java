/*
 * Robolectric tests for PresentActivity, the series presentation opened from the product
 * catalogue. They cover its five pages, the PDFs their items open, and the machine pick shared by
 * the spec and attachment pages. They also cover option rules that hide other options, a pause
 * while loading, and the buttons that start BusinessActivity. present() downloads a series through
 * ProductTest's catalogue tile, builds PresentActivity from the recorded intent and waits until
 * its pages are ready. page() finds a page fragment by class, and pick() chooses a spinner entry
 * and waits for the spec page's machine to follow.
 */
package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daldenix.vtecsalemaster.Fragment.PdfContent2;
import com.daldenix.vtecsalemaster.Fragment.Present.AttachmentPage;
import com.daldenix.vtecsalemaster.Fragment.Present.DocumentPage;
import com.daldenix.vtecsalemaster.Fragment.Present.ShowPage;
import com.daldenix.vtecsalemaster.Fragment.Present.ShowSpecPage;
import com.daldenix.vtecsalemaster.Fragment.Present.UsePage;
import com.daldenix.vtecsalemaster.Fragment.Present.WhirlPage;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.MarkPack;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PresentTest {
    /** The sample data's GD series: machines 1 (110,1), 2 (160,1, hides option 103), 3 (110,2), 4 (160,2). */
    private static final int GD = 1, FX = 3;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so logIn and the series download have the backend that TestApp
        // sets up.
        TestApp.backend();
    }

    /**
     * Downloads the series through its tile in the catalogue that the Menu's Product tab opens,
     * taps the tile again and starts the presentation.
     */
    static PresentActivity present(MainActivity main, int seriesId) throws Exception {
        // The first tap on the series picture downloads the series, and SeriesDao is polled for up
        // to 30 s until it is stored. The second tap then starts the presentation.
        ProductActivity product = ProductTest.open(main);
        View picture = ProductTest.tile(product, seriesId).getView().findViewById(R.id.Product_im_seriespic);
        picture.performClick();
        TestApp.idleUntil(() -> SeriesDao.getInstance(main).getById(seriesId).isDownload, 30000);
        picture.performClick();
        Intent started = shadowOf(product).getNextStartedActivity();
        // Robolectric only records the intent, so the activity is built from it and taken through
        // setup here.
        PresentActivity present = Robolectric.buildActivity(PresentActivity.class, started).setup().get();
        // Ready means the document page has been added and the spec page reports a machine id
        // other than -1.
        TestApp.idleUntil(() -> page(present, DocumentPage.class) != null
                && page(present, ShowSpecPage.class).getCurrentMachineID() != -1, 10000);
        return present;
    }

    /**
     * Returns the first top-level fragment of the given class in the activity's manager, or null.
     * Child fragments such as PDF panes are not searched.
     */
    static <T extends Fragment> T page(PresentActivity present, Class<T> type) {
        for (Fragment f : present.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static void open(PresentActivity present, int button) throws InterruptedException {
        // After the click, idleUntil is called with a condition that already holds and no time
        // limit, before callers check which page is visible.
        present.findViewById(button).performClick();
        TestApp.idleUntil(() -> true, 0);
    }

    /** Waits for a new PDF in the pane and returns its page label. */
    private static String pdfLabel(View pane, PDFView before) throws InterruptedException {
        // The view must be a different PDFView from before, with pages loaded, so a document left
        // over from an earlier item does not count. Passing null accepts any loaded view.
        TestApp.idleUntil(() -> {
            PDFView pdf = pane.findViewById(R.id.pdfView);
            return pdf != null && pdf != before && pdf.getPageCount() > 0;
        }, 5000);
        return ((TextView) pane.findViewById(R.id.PDF_page_number)).getText().toString();
    }

    /**
     * The spinner's list opens as a ListPopupWindow, and the wait ends when the spec page's
     * machine matches. For GD, pick(x, 1, spec, 2) moves from machine 1 (110,1) to machine 2
     * (160,1): x sets the first value and y the second.
     */
    static void pick(View spinner, int index, ShowSpecPage spec, int machine) throws InterruptedException {
        spinner.performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(index);
        TestApp.idleUntil(() -> spec.getCurrentMachineID() == machine, 5000);
    }

    @Test
    public void eachPageOpensFromItsButton() throws Exception {
        PresentActivity present = present(logIn(), GD);
        int[] buttons = {R.id.Present_btn_show, R.id.Present_btn_use, R.id.Present_btn_spec,
                R.id.Present_btn_attached, R.id.Present_btn_document};
        Class<?>[] pages = {ShowPage.class, UsePage.class, ShowSpecPage.class, AttachmentPage.class, DocumentPage.class};
        // Goes from the last button to the first. Each step asserts that only the page at the same
        // index is visible, and the page's name labels any failure.
        for (int i = buttons.length - 1; i >= 0; i--) {
            open(present, buttons[i]);
            for (int j = 0; j < pages.length; j++) {
                assertEquals(pages[j].getSimpleName(), i == j, page(present, pages[j].asSubclass(Fragment.class)).isVisible());
            }
        }
    }

    @Test
    public void aMarksPdfUnderAKilobyteStillHidesTheSpinner() throws Exception {
        // The mark PDF is overwritten with a few bytes and restored in finally, so other tests
        // still get the original file.
        Path pdf = TestApp.data().resolve("files/mark-en.pdf");
        byte[] saved = Files.readAllBytes(pdf);
        Files.write(pdf, "%PDF-1.4\n%%EOF\n".getBytes());
        try {
            View pane = page(present(logIn(), GD), ShowPage.class).getView().findViewById(R.id.Present_show_layout_pdf);
            // The spinner in the PDF pane is GONE even though the file is tiny.
            assertEquals(View.GONE, pane.findViewById(R.id.progress).getVisibility());
        } finally {
            Files.write(pdf, saved);
        }
    }

    @Test
    public void theShowPageOpensAMarksPdfSwitchesPicturesAndTurnsThePanorama() throws Exception {
        PresentActivity present = present(logIn(), GD);
        View view = page(present, ShowPage.class).getView();
        ImageView picture = view.findViewById(R.id.Present_show_im_thumbnail);
        Object first = picture.getDrawable();
        ViewGroup marks = view.findViewById(R.id.Present_show_layout_markbox);
        // The first picture has two marks.
        assertEquals(2, marks.getChildCount());

        // the second picture has two display marks, shown though Feature was chosen on the first
        view.findViewById(R.id.Present_show_txt_property).performClick();
        ((ViewGroup) view.findViewById(R.id.Present_show_layout_thumbnailbox)).getChildAt(1).performClick();
        // A different drawable shows the picture really changed.
        assertNotSame(first, picture.getDrawable());
        assertEquals(3, marks.getChildCount());
        View pane = view.findViewById(R.id.Present_show_layout_pdf);
        PDFView before = pane.findViewById(R.id.pdfView);
        // The third mark on the second picture opens that mark's PDF, whose stored path ends in
        // its file name.
        marks.getChildAt(2).performClick();
        assertEquals("(1/3)", pdfLabel(pane, before));
        assertTrue(page(present, ShowPage.class).pdf_path.endsWith("pdf_id_85_mark-en.pdf"));
        // back on the first picture, which has marks of both types, Feature is still the type chosen
        ((ViewGroup) view.findViewById(R.id.Present_show_layout_thumbnailbox)).getChildAt(0).performClick();
        assertTrue(view.findViewById(R.id.Present_show_txt_property).isSelected());
        // The second mark carries the spec type in its MarkPack tag.
        assertEquals("spec", ((MarkPack) marks.getChildAt(1).getTag()).getType());

        // The panorama opens as a WhirlPage dialog, and its image is set once its progress bar is
        // GONE.
        view.findViewById(R.id.Present_show_im_whirl).performClick();
        TestApp.idleUntil(() -> present.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
        WhirlPage whirl = (WhirlPage) present.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.idleUntil(() -> whirl.getView().findViewById(R.id.whirl_progress).getVisibility() == View.GONE, 5000);
        assertNotNull(((ImageView) whirl.getView().findViewById(R.id.whirlImage)).getDrawable());
    }

    @Test
    public void theUsePageOpensASamplesPdf() throws Exception {
        PresentActivity present = present(logIn(), GD);
        open(present, R.id.Present_btn_use);
        View view = page(present, UsePage.class).getView();
        ViewGroup samples = view.findViewById(R.id.Present_use_list_container);
        // Two samples; the second opens its own PDF in the page's content pane.
        assertEquals(2, samples.getChildCount());
        View pane = view.findViewById(R.id.Present_use_layout_content);
        PDFView before = pane.findViewById(R.id.pdfView);
        samples.getChildAt(1).performClick();
        assertEquals("(1/3)", pdfLabel(pane, before));
        assertTrue(page(present, UsePage.class).pdf_path.endsWith("pdf_id_96_cutting-en.pdf"));
    }

    @Test
    public void theSpecPagesFollowEveryMachinePickAndAnOptionHidesItsConditionsTarget() throws Exception {
        PresentActivity present = present(logIn(), GD);
        // a pick reported before a spec page has its items stays queued
        ShowSpecPage early = ShowSpecPage.newInstance(PresentActivity.FRAGMENT_SPEC, 1, GD, false);
        // The pick is made on a page that has not been added yet, so it has no items when the pick
        // arrives.
        early.ItemSelected(101);
        present.getSupportFragmentManager().beginTransaction().add(R.id.Present_layout_content, early).commitNow();
        open(present, R.id.Present_btn_spec);
        ShowSpecPage spec = page(present, ShowSpecPage.class);
        View view = spec.getView();
        // x and y are the spec page's two spinners, mapped to machines as in the series note
        // above.
        View x = view.findViewById(R.id.Present_spec_spinner_x);
        View y = view.findViewById(R.id.Present_spec_spinner_y);
        assertEquals(1, spec.getCurrentMachineID());
        // Option ids double as view ids, so view 101 is the CheckBox for the option picked early.
        assertTrue(((CheckBox) view.findViewById(101)).isChecked());

        // Machine 2 (160,1) hides option 103, so no view with that id exists.
        pick(x, 1, spec, 2);
        assertNull(view.findViewById(103));
        // another machine's lists open on their first PDF, as the first machine's did
        assertTrue(spec.pdf_path.endsWith("pdf_id_46_spec-en.pdf"));
        ArrayList<View> found = new ArrayList<>();
        // The found list holds the spec page's Feeder views first and the attachment page's
        // Accessories views last, so the first and last entries check one view on each page.
        view.findViewsWithText(found, "Feeder", View.FIND_VIEWS_WITH_TEXT);
        page(present, AttachmentPage.class).getView().findViewsWithText(found, "Accessories", View.FIND_VIEWS_WITH_TEXT);
        int orange = present.getColor(R.color.orange_middle);
        assertEquals(orange, ((TextView) found.get(0)).getCurrentTextColor());
        assertEquals(orange, ((TextView) found.get(found.size() - 1)).getCurrentTextColor());
        // Machine 4 (160,2) brings option 103 back, and returning to machine 2 removes it again.
        pick(y, 1, spec, 4);
        assertNotNull(view.findViewById(103));
        pick(y, 0, spec, 2);
        assertNull(view.findViewById(103));
        open(present, R.id.Present_btn_attached);
        View attachment = page(present, AttachmentPage.class).getView();
        // The attachment page's spinners drive the same machine as the spec page: x index 0 gives
        // machine 1, and y index 1 then 0 goes to machine 3 and back to 1.
        pick(attachment.findViewById(R.id.Present_attachment_spinner_x), 0, spec, 1);
        assertNotNull(attachment.findViewById(121));
        pick(attachment.findViewById(R.id.Present_attachment_spinner_y), 1, spec, 3);
        pick(attachment.findViewById(R.id.Present_attachment_spinner_y), 0, spec, 1);

        open(present, R.id.Present_btn_spec);
        assertTrue(view.findViewById(103).isShown());
        // Checking option 102 hides option 103 but keeps its view, so it is GONE rather than
        // missing.
        view.findViewById(102).performClick();
        assertEquals(View.GONE, view.findViewById(103).getVisibility());
        pick(x, 1, spec, 2);
        pick(x, 0, spec, 1);
    }

    @Test
    public void theAttachmentPagesDefaultPickTakesEffectOnTheSpecPageFromTheStart() throws Exception {
        // FX's robot arm, picked by default on the attachment page, excludes resistance heating
        View view = page(present(logIn(), FX), ShowSpecPage.class).getView();
        // Option 203 is hidden from the first show of FX's spec page.
        assertEquals(View.GONE, view.findViewById(203).getVisibility());
    }

    @Test
    public void aPauseWhileLoadingLeavesOnePageSetAndNoDialog() throws Exception {
        // Reuses the intent of a presentation already downloaded and built, then takes a second
        // activity through its lifecycle by hand.
        Intent intent = present(logIn(), GD).getIntent();
        ActivityController<PresentActivity> c = Robolectric.buildActivity(PresentActivity.class, intent)
                .create().start().postCreate(null).resume();
        // the first load ends after the state is saved, the next two after a second resume
        c.pause().saveInstanceState(new Bundle()).stop();
        // The sleeps give the background loads time to finish while the activity is stopped and
        // then while it is resumed again.
        Thread.sleep(2000);
        TestApp.idleUntil(() -> true, 0);
        c.restart().resume().pause().resume();
        Thread.sleep(2000);
        TestApp.idleUntil(() -> page(c.get(), DocumentPage.class) != null, 10000);
        // the five pages alone: their PDF and video panes go with them
        assertEquals(5, c.get().getSupportFragmentManager().getFragments().size());
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void aDocumentOpensInThePdfDialog() throws Exception {
        PresentActivity present = present(logIn(), GD);
        open(present, R.id.Present_btn_document);
        ViewGroup documents = page(present, DocumentPage.class).getView().findViewById(R.id.Present_document_layout);
        // Two documents; the second opens a PdfContent2 dialog tagged dialog on the activity's
        // fragment manager.
        assertEquals(2, documents.getChildCount());
        documents.getChildAt(1).performClick();
        TestApp.idleUntil(() -> present.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
        PdfContent2 dialog = (PdfContent2) present.getSupportFragmentManager().findFragmentByTag("dialog");
        // The dialog's view appears only after the fragment is added, so the test waits for it
        // before reading the label.
        TestApp.idleUntil(() -> dialog.getView() != null, 5000);
        assertEquals("(1/3)", pdfLabel(dialog.getView(), null));
    }

    @Test
    public void aPageShownAgainKeepsItsPdfsVideoButton() throws Exception {
        PresentActivity present = present(logIn(), GD);
        int[] buttons = {R.id.Present_btn_show, R.id.Present_btn_use, R.id.Present_btn_spec, R.id.Present_btn_attached};
        Class<?>[] pages = {ShowPage.class, UsePage.class, ShowSpecPage.class, AttachmentPage.class};
        for (int i = 0; i < buttons.length; i++) {
            // Opening the document page first means each page is shown again, not for the first
            // time.
            open(present, R.id.Present_btn_document);
            open(present, buttons[i]);
            View video = page(present, pages[i].asSubclass(Fragment.class)).getView().findViewById(R.id.PDF_btn_showVideo);
            assertEquals(pages[i].getSimpleName(), View.VISIBLE, video.getVisibility());
        }
    }

    @Test
    public void aSpecHeaderChangesTheSpecPdfAfterADocumentDialog() throws Exception {
        PresentActivity present = present(logIn(), GD);
        open(present, R.id.Present_btn_document);
        ((ViewGroup) page(present, DocumentPage.class).getView().findViewById(R.id.Present_document_layout)).getChildAt(0).performClick();
        TestApp.idleUntil(() -> present.getSupportFragmentManager().findFragmentByTag("dialog") != null, 5000);
        PdfContent2 dialog = (PdfContent2) present.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.idleUntil(() -> dialog.getView() != null, 5000);
        // Waits for the document to load before dismissing, so the dialog has finished its load.
        pdfLabel(dialog.getView(), null);
        dialog.dismiss();

        open(present, R.id.Present_btn_spec);
        View view = page(present, ShowSpecPage.class).getView();
        View pane = view.findViewById(R.id.Present_spec_layout_content);
        PDFView before = pane.findViewById(R.id.pdfView);
        ArrayList<View> headers = new ArrayList<>();
        // Tapping the first Safety header loads a different PDF into the spec pane.
        view.findViewsWithText(headers, "Safety", View.FIND_VIEWS_WITH_TEXT);
        headers.get(0).performClick();
        assertEquals("(1/3)", pdfLabel(pane, before));
    }

    @Test
    public void recordRepairAndCompareStartBusinessWithTheirBundles() throws Exception {
        PresentActivity present = present(logIn(), GD);
        int[] buttons = {R.id.Present_btn_record, R.id.Present_btn_repair, R.id.Present_btn_compare};
        // The FragmentID each button is expected to pass, in the order of the buttons above.
        int[] fragments = {0, 2, 1};
        for (int i = 0; i < buttons.length; i++) {
            present.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(present).getNextStartedActivity();
            assertEquals(BusinessActivity.class.getName(), started.getComponent().getClassName());
            Bundle bundle = started.getBundleExtra("Bundle");
            assertEquals(fragments[i], bundle.getInt("FragmentID"));
            assertEquals(GD, bundle.getInt("series_id"));
            assertTrue(bundle.getBoolean("FromPresent"));
            // Compare passes only SelectedID 1. Record and repair pass SelectedID -2 together with
            // process 1 and machine 1.
            if (fragments[i] == 1) {
                assertEquals(1, bundle.getInt("SelectedID"));
            } else {
                assertEquals(-2, bundle.getInt("SelectedID"));
                assertEquals(1, bundle.getInt("process_id"));
                assertEquals(1, bundle.getInt("machine_id"));
            }
        }
    }
}
