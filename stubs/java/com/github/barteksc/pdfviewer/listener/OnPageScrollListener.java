// Stand-in for AndroidPdfViewer's OnPageScrollListener (com.github.barteksc.pdfviewer), which no
// usable registry build serves.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {

    /** page is zero-based; positionOffset runs from 0 (first page) to 1 (last page). */
    void onPageScrolled(int page, float positionOffset);
}
