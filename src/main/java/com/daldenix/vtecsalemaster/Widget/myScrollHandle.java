/*
 * Implements the pdfviewer ScrollHandle contract by toggling views that belong to the host.
 * setupLayout binds the PDFView used for the page count, and destroyLayout unbinds it. setScroll,
 * show and hide switch the label and the zoom button, and setPageNum updates the label text.
 * hideDelayed schedules hide on a main-looper Handler. The shown flag mirrors the label's
 * visibility, so setScroll knows whether to show the label or only cancel a pending hide.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

/**
 * Scroll handle that uses a page label of the host layout instead of a view of its own: while the
 * PDF is scrolled the label shows "(page/pages)", and a second after the touch ends it hides
 * again. With inverted true the zoom button does the opposite of the label: it shows while the
 * label is hidden, so a PDF at rest offers zoom and a scrolled one shows its page. Otherwise the
 * zoom button shows and hides together with the label.
 */
public class myScrollHandle implements ScrollHandle {

    private static final int HIDE_DELAY = 1000;

    private TextView pageLabel;
    private boolean inverted;
    private ImageButton zoomButton;
    private PDFView pdfView;
    private boolean shown = false;
    /**
     * Bound to the main looper, so the delayed hide always runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * The context is not kept: the label belongs to the host. zoomButton may be null when the host
     * has no zoom button to swap with the label.
     */
    public myScrollHandle(Context context, TextView pageLabel, boolean inverted, ImageButton zoomButton) {
        this.pageLabel = pageLabel;
        this.inverted = inverted;
        this.zoomButton = zoomButton;
    }

    @Override
    public void setupLayout(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    /**
     * The PDF is gone, so its label is hidden; the zoom button is left to the host.
     */
    @Override
    public void destroyLayout() {
        // Cancels any pending hide, so it can't later change the zoom button that the host now
        // controls.
        handler.removeCallbacks(hideRunnable);
        pdfView = null;
        shown = false;
        pageLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Any scroll shows the handle and cancels a pending hide.
     */
    @Override
    public void setScroll(float position) {
        // When the label is already shown, only the pending hide is cancelled, so it stays visible
        // until hideDelayed schedules a new hide.
        if (!shown()) {
            show();
        } else {
            handler.removeCallbacks(hideRunnable);
        }
    }

    @Override
    public void hide() {
        shown = false;
        pageLabel.setVisibility(View.INVISIBLE);
        if (zoomButton != null) {
            zoomButton.setVisibility(inverted ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void show() {
        shown = true;
        pageLabel.setVisibility(View.VISIBLE);
        if (zoomButton != null) {
            zoomButton.setVisibility(inverted ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void hideDelayed() {
        // The earlier hide is removed first, so only one stays pending and each call restarts the
        // one-second wait instead of stacking hides.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, HIDE_DELAY);
    }

    /**
     * pageNum is one-based, e.g. the first of 12 pages shows "(1/12)".
     */
    @Override
    public void setPageNum(int pageNum) {
        // Without a bound PDFView, or with no pages, only the page number shows, e.g. "(3)".
        if (pdfView != null && pdfView.getPageCount() > 0) {
            pageLabel.setText("(" + pageNum + "/" + pdfView.getPageCount() + ")");
        } else {
            pageLabel.setText("(" + pageNum + ")");
        }
    }

    @Override
    public boolean shown() {
        return shown;
    }
}
