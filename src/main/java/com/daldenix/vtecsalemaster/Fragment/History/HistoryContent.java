/*
 * Shows one bitmap in an untitled, square dialog. The bitmap can be handed over through setBitmap
 * before or after the view exists. Whichever of setBitmap and onViewCreated runs second puts it
 * into the ImageView. onResume sizes the window on every resume.
 */
package com.daldenix.vtecsalemaster.Fragment.History;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

public class HistoryContent extends DialogFragment {
    private ImageView imageView;
    /**
     * Kept so a bitmap set before the view is inflated is not lost. onViewCreated applies it
     * later.
     */
    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.Webpage_image);
        // Covers the case where setBitmap ran before the view existed.
        if(bitmap != null) imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getDialog()!=null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // square dialog sized from the shorter screen side
            int width = metrics.widthPixels<metrics.heightPixels?metrics.widthPixels:metrics.heightPixels;
            // Example: on a 1080×1920 screen the shorter side is 1080, so the window becomes
            // 864×864 pixels.
            getDialog().getWindow().setLayout((int)(width*0.8), (int)(width*0.8));
        }
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // imageView is still null before onViewCreated. In that case only the field is stored.
        if(imageView!=null) imageView.setImageBitmap(bitmap);
    }
}
