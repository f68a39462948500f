// Stand-in for AndroidPdfViewer's ScrollHandle (com.github.barteksc.pdfviewer), which no usable
// registry build serves: the page indicator that a PDFView drives.
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {

    /** Called when the document has loaded: the handle attaches itself to the view. */
    void setupLayout(PDFView pdfView);

    /** Called when the view leaves its window: the handle detaches itself. */
    void destroyLayout();

    /** position runs from 0 (first page) to 1 (last page). */
    void setScroll(float position);

    void hide();

    void show();

    /** Hides the handle after a short delay; the view calls it when a touch ends. */
    void hideDelayed();

    /** pageNum is one-based. */
    void setPageNum(int pageNum);

    boolean shown();
}
