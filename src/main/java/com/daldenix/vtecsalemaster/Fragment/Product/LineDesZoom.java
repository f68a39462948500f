/*
 * Shows a block of text in an untitled dialog and lets the user resize it with a seek bar. The
 * caller hands over the text with setText before the dialog is shown. onActivityCreated then
 * applies the bar's starting size and wires the bar, and onResume sizes the window.
 */
package com.daldenix.vtecsalemaster.Fragment.Product;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

public class LineDesZoom extends DialogFragment {

    /**
     * Read once in onActivityCreated, so setText must run before the view is built; later calls
     * don't change the displayed text.
     */
    private CharSequence Text;
    public void setText(CharSequence text){
        this.Text=text;
    }

    public LineDesZoom() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog's title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_textzoom, null);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootview = getView();

        final SeekBar seekBar= rootview.findViewById(R.id.Zoom_seek);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each progress change becomes the text size in scaled pixels, so progress 24
                // gives 24sp text.
                final TextView zoom_text = getView().findViewById(R.id.Zoom_text);
                zoom_text.setTextSize(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Starting at the bar's initial progress keeps the text size and the bar position in step
        // before the user touches the bar.
        TextView zoom_text = rootview.findViewById(R.id.Zoom_text);
        zoom_text.setTextSize(seekBar.getProgress());
        zoom_text.setText(Text);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Size the dialog to 80% of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Recomputed on each resume from the current display, so a 1080x1920 screen gives an
        // 864x1536 window.
        getDialog().getWindow().setLayout(
                (int)(metrics.widthPixels*0.8),
                (int)(metrics.heightPixels*0.8)
        );
    }
}
