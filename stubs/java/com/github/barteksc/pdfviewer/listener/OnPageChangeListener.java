// Stand-in for AndroidPdfViewer's OnPageChangeListener (com.github.barteksc.pdfviewer), which no
// usable registry build serves.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    /** page is zero-based; pageCount is the document's number of pages. */
    void onPageChanged(int page, int pageCount);
}
