// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), a renderer whose only
// served build needs native code that cannot load here. It draws no pages: load() opens the file,
// counts its pages with Apache PDFBox and reports them to the configured listeners.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFView extends RelativeLayout {

    private static final String TAG = "PDFView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScrollHandle scrollHandle;
    private int currentPage;
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Zero-based. */
    public int getCurrentPage() {
        return currentPage;
    }

    /** 0 until a document has loaded. */
    public int getPageCount() {
        return pageCount;
    }

    /** A touch shows the scroll handle; its end hides the handle after a delay. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollHandle != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !scrollHandle.shown()) {
                scrollHandle.show();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                scrollHandle.hideDelayed();
            }
        }
        // This stub takes every touch, but nothing scrolls or zooms, and the current page never
        // changes after the load. In AndroidPdfViewer, drags and pinches move and scale the pages
        // and report page changes.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        mainHandler.removeCallbacksAndMessages(null);
        if (scrollHandle != null) {
            scrollHandle.destroyLayout();
            scrollHandle = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Opens the file on the calling thread; the listeners are called from the main looper. A file
     * that cannot be read as a PDF is only logged, and no listener is called.
     */
    private void load(final Configurator configurator) {
        mainHandler.removeCallbacksAndMessages(null);
        final int nbPages;
        // In this stub the try block closes the document as soon as its pages are counted.
        // AndroidPdfViewer keeps the document open so that it can render pages.
        try (PDDocument document = Loader.loadPDF(configurator.file)) {
            nbPages = document.getNumberOfPages();
        } catch (IOException e) {
            // A file that cannot be opened only goes to the log in this stub; AndroidPdfViewer
            // instead hands the error to the listener set with onError, which this stub's
            // Configurator does not offer.
            Log.e(TAG, "cannot load " + configurator.file, e);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadComplete(configurator, nbPages);
            }
        });
    }

    private void loadComplete(Configurator configurator, int nbPages) {
        pageCount = nbPages;
        currentPage = Math.max(0, Math.min(configurator.defaultPage, nbPages - 1));
        float positionOffset = nbPages > 1 ? currentPage / (float) (nbPages - 1) : 0f;
        scrollHandle = configurator.scrollHandle;
        if (scrollHandle != null) {
            scrollHandle.setupLayout(this);
        }
        if (configurator.onLoad != null) {
            configurator.onLoad.loadComplete(nbPages);
        }
        if (scrollHandle != null) {
            scrollHandle.setPageNum(currentPage + 1);
            scrollHandle.setScroll(positionOffset);
        }
        if (configurator.onPageChange != null) {
            configurator.onPageChange.onPageChanged(currentPage, nbPages);
        }
        if (configurator.onPageScroll != null) {
            configurator.onPageScroll.onPageScrolled(currentPage, positionOffset);
        }
        if (configurator.onRender != null) {
            configurator.onRender.onInitiallyRendered(nbPages);
        }
    }

    public class Configurator {

        private final File file;
        private int defaultPage;
        private ScrollHandle scrollHandle;
        private OnLoadCompleteListener onLoad;
        private OnRenderListener onRender;
        private OnPageChangeListener onPageChange;
        private OnPageScrollListener onPageScroll;

        private Configurator(File file) {
            this.file = file;
        }

        /** Zero-based; clamped to the document's pages. */
        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        // Swipe, antialiasing, double tap, spacing and fit policy shape the drawing of pages,
        // which this stand-in does not do; the settings are taken and have no effect.
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator spacing(int spacingDp) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle handle) {
            scrollHandle = handle;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            onRender = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            onPageScroll = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
