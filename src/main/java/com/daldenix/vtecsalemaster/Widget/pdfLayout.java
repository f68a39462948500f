/*
 * Inflates pdf_layout into itself with attachToRoot true, so the inflated views join this layout's
 * own hierarchy and can be found from it.
 */
package com.daldenix.vtecsalemaster.Widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.daldenix.vtecsalemaster.R;

/**
 * A layout holding the PDF viewer of R.layout.pdf_layout (id pdfView), built in code.
 */
public class pdfLayout extends RelativeLayout {

    public pdfLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.pdf_layout, this, true);
    }
}
