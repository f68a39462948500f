// Stand-in for AndroidPdfViewer's FitPolicy (com.github.barteksc.pdfviewer), which no usable
// registry build serves.
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH, HEIGHT, BOTH
}
