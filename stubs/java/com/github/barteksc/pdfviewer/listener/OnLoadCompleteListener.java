// Stand-in for AndroidPdfViewer's OnLoadCompleteListener (com.github.barteksc.pdfviewer), which no
// usable registry build serves.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    /** Called once the document is open, with its number of pages. */
    void loadComplete(int nbPages);
}
