// Stand-in for AndroidPdfViewer's OnRenderListener (com.github.barteksc.pdfviewer), which no usable
// registry build serves.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {

    /** Called once after the load, when the first pages count as shown. */
    void onInitiallyRendered(int nbPages);
}
