/*
 * Shows a full-screen, frameless dialog with three source options (video, photo, files) and
 * reports the one the user taps. Each option layout carries its source constant as its view tag.
 * One shared touch handler reads that tag to swap the icon, colour the label and, on release, call
 * the listener with it. onResume sizes the options from the screen metrics and sets
 * cancelDistance, which decides whether a release still counts as a tap. Tapping the surrounding
 * frame just dismisses the dialog.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;

public class ChooseSourceDialog extends DialogFragment implements View.OnTouchListener {
    /**
     * Source codes passed to OnChose; they are also stored as the option views' tags.
     */
    public static final int CHOOSE_VIDEO = 1;
    public static final int CHOOSE_PHOTO = 2;
    public static final int CHOOSE_FILES = 3;

    private LinearLayout video;
    private LinearLayout photo;
    private LinearLayout files;
    /**
     * Touch-down point, relative to the touched option, compared with the touch-up point.
     */
    private float sx;
    private float sy;
    /**
     * Largest pixel distance between touch-down and touch-up for the release to count as a choice;
     * a sixth of the screen width.
     */
    private int cancelDistance;
    private OnSourceChoseListener onSourceChoseListener;

    /**
     * The listener is called on every accepted choice, so it has to be set before the dialog is
     * shown.
     */
    public void setOnClickListener(OnSourceChoseListener onSourceChoseListener) {
        this.onSourceChoseListener = onSourceChoseListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_choosesourcedialog, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        video = (LinearLayout)view.findViewById(R.id.ChooseSource_layout_video);
        photo = (LinearLayout)view.findViewById(R.id.ChooseSource_layout_photo);
        files = (LinearLayout)view.findViewById(R.id.ChooseSource_layout_files);
        video.setTag(CHOOSE_VIDEO);
        photo.setTag(CHOOSE_PHOTO);
        files.setTag(CHOOSE_FILES);
        video.setOnTouchListener(this);
        photo.setOnTouchListener(this);
        files.setOnTouchListener(this);
        view.findViewById(R.id.ChooseSource_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }



    @Override
    public void onResume() {
        super.onResume();
        // -1 is MATCH_PARENT in both directions, so the dialog window fills the screen.
        getDialog().getWindow().setLayout(-1,-1);
        DisplayMetrics dm = new DisplayMetrics();
        getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Each option is a third of the screen width, e.g. 360 px on a 1080 px wide screen, with a
        // top margin of a twentieth of the screen height (96 px on a 1920 px tall one).
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels/3,ViewGroup.LayoutParams.WRAP_CONTENT);
        photo.setLayoutParams(layoutParams);
        layoutParams.topMargin = dm.heightPixels/20;
        video.setLayoutParams(layoutParams);
        files.setLayoutParams(layoutParams);
        // For example, 1080 / 6 = 180 px.
        cancelDistance = dm.widthPixels/6;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down and up are handled; every other action leaves the option as it is but is still
        // consumed.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Switches the icon to its highlighted drawable; child 0 of each option must be
                // the ImageView and child 1 the TextView.
                switch ((int) v.getTag()){
                    case CHOOSE_VIDEO:
                        ((ImageView)((LinearLayout)v).getChildAt(0)).setImageResource(R.drawable.business_attachmentsource_video_s);
                        break;
                    case CHOOSE_PHOTO:
                        ((ImageView)((LinearLayout)v).getChildAt(0)).setImageResource(R.drawable.business_attachmentsource_image_s);
                        break;
                    case CHOOSE_FILES:
                        ((ImageView)((LinearLayout)v).getChildAt(0)).setImageResource(R.drawable.business_attachmentsource_files_s);
                        break;
                }
                ((TextView)((LinearLayout)v).getChildAt(1)).setTextColor(Color.rgb(252,145,79));
                sx = event.getX();
                sy = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                double distance = caculateDistance(sx,sy,event.getX(),event.getY());
                // A release within cancelDistance of the touch-down picks the option, e.g. 50 px
                // away when the limit is 180. A longer drag restores the normal icon and white
                // label and picks nothing.
                if(distance < cancelDistance){
                    this.dismiss();
                    onSourceChoseListener.OnChose((int)v.getTag());
                }else{
                    switch ((int) v.getTag()){
                        case CHOOSE_VIDEO:
                            ((ImageView)((LinearLayout)v).getChildAt(0)).setImageResource(R.drawable.business_attachmentsource_video_n);
                            break;
                        case CHOOSE_PHOTO:
                            ((ImageView)((LinearLayout)v).getChildAt(0)).setImageResource(R.drawable.business_attachmentsource_image_n);
                            break;
                        case CHOOSE_FILES:
                            ((ImageView)((LinearLayout)v).getChildAt(0)).setImageResource(R.drawable.business_attachmentsource_files_n);
                            break;
                    }
                    ((TextView)((LinearLayout)v).getChildAt(1)).setTextColor(Color.WHITE);
                }

                break;
        }
        // Returning true consumes ACTION_DOWN; without it the view would not receive the matching
        // ACTION_UP.
        return true;
    }

    /**
     * Straight-line distance; for example, from (0,0) to (30,40) it is 50.
     */
    private double caculateDistance(double x1,double y1,double x2,double y2){
        return Math.sqrt(Math.pow(x1 - x2,2) + Math.pow(y1 - y2,2));
    }

    public interface OnSourceChoseListener{
        public void OnChose(int source);
    }

}
