/*
 * Title-less dialog whose whole content is a pdfLayout widget built on the host activity.
 */
package com.daldenix.vtecsalemaster.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.Widget.pdfLayout;

public class PdfView extends DialogFragment {


    private String pdfPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // A new pdfLayout is built each time the dialog creates its view.
        return new pdfLayout(getActivity());
    }

}
