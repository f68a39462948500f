/*
 * Shows a dialog that turns through a series of panoramic images as the user drags across them.
 * onViewCreated starts a background thread that looks up the Panoramic record for series_id and
 * decodes each of its attachments into bitmaps. It then posts a Message to the handler, which runs
 * on the main thread. The handler hides the progress bar, works out the drag step from the width
 * set in onResume, shows the first image and attaches the touch listener. onResume sizes the
 * dialog to 80% of the screen in each direction.
 */
package com.daldenix.vtecsalemaster.Fragment.Present;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PanoramicDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Panoramic;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.ArrayList;
import java.util.List;

public class WhirlPage extends DialogFragment implements View.OnTouchListener {

    private int series_id;
    private int picNum = 1;

    private ImageView item;
    private ProgressBar progressBar;
    private int position;

    float datumX;
    private float distanceThreshold;

    private List<Bitmap> bitmaps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // -1 is used when no series id was passed.
        series_id = getArguments().getInt("series_id",-1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_whirlpage,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        item = (ImageView) view.findViewById(R.id.whirlImage);
        progressBar = (ProgressBar) view.findViewById(R.id.whirl_progress);

        position = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                AttachmentDao attDao = AttachmentDao.getInstance(WhirlPage.this.getContext());

                Panoramic pano = PanoramicDao.getInstance(getContext()).getBySeries_id(series_id);

                Message message = new Message();
                if(pano == null){
                    message.what = -1;
                }else{
                    bitmaps = new ArrayList<>();
                    Attachment att;
                    for(int id : pano.images){
                        att = attDao.getById(id);
                        if(att!=null){
                            bitmaps.add(mFileLoader.getBitmapByAttachment(getContext(),att));
                        }
                    }

                    message.what = 1;
                }

                handler.sendMessage(message);
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A dialog closed before the images were read has nothing left to show them in.
            if (!isAdded()) return;
            progressBar.setVisibility(View.GONE);
            // what -1 means no Panoramic record. In that case bitmaps was never created, and the
            // || stops before bitmaps.size() is called on it.
            if(msg.what == -1 || bitmaps.size() == 0){
                Toast.makeText(getContext(),"Images not found.",Toast.LENGTH_SHORT).show();
            }else{
                picNum = bitmaps.size();
                // One image step for each fifth of the picture's share of the width. For example,
                // a 1000 px screen gives a width of 800, and with 8 images the step is 800/40 = 20
                // px.
                distanceThreshold = width/(picNum*5);

                item.setImageBitmap(bitmaps.get(position));
                // The listener is attached only once images exist, so onTouch always has bitmaps
                // to index.
                item.setOnTouchListener(WhirlPage.this);
            }
        }
    };

    private float width;
    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        width = metrics.widthPixels*0.8f;

        getDialog().getWindow().setLayout((int)width,(int)(metrics.heightPixels*0.8f));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                datumX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float diff = event.getX()-datumX;
                if(Math.abs(diff) > distanceThreshold){
                    // The compound assignment truncates toward zero. Starting at 0 with a 45 px
                    // drag and a 20 px step, this gives (int)(0 - 2.25) = -2, which the loop below
                    // turns into 6 of 8. A drag to the right moves backward through the images.
                    position -= diff/distanceThreshold;
                    while (position < 0)
                        position += picNum;

                    // Keeps position in 0..picNum-1 after a drag to the left passes the last
                    // image.
                    position %= picNum;

                    ImageView iv = (ImageView) v;
                    iv.setImageBitmap(bitmaps.get(position));
                    // Resets the reference point so the next step is measured from this switch,
                    // not from where the finger first went down.
                    datumX = event.getX();
                }
                break;
        }
        // Returning true claims the gesture, so the MOVE events that follow DOWN keep arriving.
        return true;
    }
}
