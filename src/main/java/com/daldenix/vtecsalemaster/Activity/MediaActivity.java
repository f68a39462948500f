/*
 * Shows one media item full-screen, as an image, a video or a PDF, picked by the integer TYPE
 * extra in the launching intent. onCreate reveals only the container for that kind, loads it from
 * a local path or a remote URL, and wires the shared zoom button so that it closes the screen. For
 * video, the activity registers itself as the player's prepared and completion listener, so the
 * loading hint and playback are switched from those callbacks. The player and the PDF layout are
 * kept in fields only when their branch runs; otherwise they stay null.
 */
package com.daldenix.vtecsalemaster.Activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.github.barteksc.pdfviewer.util.Util;
import com.daldenix.vtecsalemaster.Fragment.MediaPreview;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.myScrollHandle;

import java.io.File;

public class MediaActivity extends AppCompatActivity implements OnPreparedListener, OnCompletionListener {
    /**
     * Static, so it holds the last PDF path assigned by any instance and outlives this screen; it
     * is set before the file checks, even when the file is then skipped.
     */
    public static String pdf_path  = "";
    private View pdfLayout;
    /**
     * Set only in the video branch; onDestroy relies on it being null for the other kinds.
     */
    private EMVideoView videoPlayer;
    private TextView desText;
    private TextView pdfTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        Log.e("MediaActivity", "MediaActivity");
        Bundle b = getIntent().getExtras();
        // 1 = video, 2 = image, anything else = PDF
        int Type = b.getInt("TYPE",3);
        TextView txtName = findViewById(R.id.PDF_txt_name_main);
        SharedPreferences sharedPreferences = getSharedPreferences("VTEC_Account", MODE_PRIVATE);
        // The account name, or an empty string when none is stored under "Name".
        txtName.setText(sharedPreferences.getString("Name",""));
        if (Type == MediaPreview.TYPE_PHOTO){
            ImageView imageView = findViewById(R.id.media_imageContainer);
            imageView.setVisibility(View.VISIBLE);
            findViewById(R.id.media_btn_zoom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            FileTable fileTable = (FileTable) b.getSerializable("fileTable");
            if (fileTable == null){
                Toast.makeText(getApplicationContext(),"Something Error...",Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            RequestOptions requestOptions = new RequestOptions()
                    .centerInside()
                    .placeholder(R.drawable.ic_loading)
                    .priority(Priority.HIGH);

            // A downloaded item loads from its local filepath, and any other item streams from its
            // fileUrl. Both use the application context, so Glide ties the request to the app
            // rather than to this activity.
            if (fileTable.isDownload) {
                Glide.with(getApplicationContext())
                        .load(fileTable.filepath)
                        .apply(requestOptions)
                        .into(imageView);
            } else {
                Glide.with(getApplicationContext())
                        .load(fileTable.fileUrl)
                        .apply(requestOptions)
                        .into(imageView);
            }
        }else if (Type == MediaPreview.TYPE_VIDEO) {
            desText = findViewById(R.id.media_txt_des);
            ImageSpan imageSpan = new ImageSpan(getApplicationContext(), R.drawable.button_video_download_n);
            String message = getString(R.string.txt_message_video_loading);
            SpannableString spannableString = new SpannableString(message);
            // The icon replaces the characters between the two brackets: with 【 at index 5 and 】
            // at index 7, the span covers index 6 only. The string resource must contain both
            // brackets in that order, or setSpan gets an invalid range and throws.
            spannableString.setSpan(imageSpan, message.indexOf("【")+1, message.indexOf("】"), 0);
            desText.setText(spannableString);
            desText.setVisibility(View.VISIBLE);
            videoPlayer = findViewById(R.id.media_videoContainer);
            videoPlayer.setVisibility(View.VISIBLE);
            // Registering these listeners is what makes onPrepared hide the hint and start
            // playback, and onCompletion show it again and restart.
            videoPlayer.setOnPreparedListener(this);
            videoPlayer.setOnCompletionListener(this);
            ImageButton zoomBtn = findViewById(R.id.media_btn_zoom);
            // The button becomes a 40dp square pinned to the right edge, 4dp from the top and
            // right here; the PDF branch uses a 41dp right margin instead.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.getDP(this,40), Util.getDP(this,40));
            params.setMargins(0,Util.getDP(this,4),Util.getDP(this,4),0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            zoomBtn.setLayoutParams(params);
            zoomBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            FileTable fileTable = (FileTable)b.getSerializable("fileTable");
            if (fileTable == null){
                Toast.makeText(getApplicationContext(),"Something Error...",Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The player's source follows the same rule as the image branch: the local filepath
            // when isDownload is set, and the remote fileUrl otherwise.
            if (fileTable.isDownload){
                Log.v("VideoPath", fileTable.fileUrl);
                videoPlayer.setVideoURI(Uri.parse(fileTable.filepath));
            }else{
                Log.v("VideoPath", fileTable.fileUrl);
                videoPlayer.setVideoURI(Uri.parse(fileTable.fileUrl));
            }
        }else{
            RelativeLayout pdfContainer = findViewById(R.id.media_PDFContent);
            pdfContainer.setVisibility(View.VISIBLE);
            String path = b.getString("pdfPath",null);
            if (path == null){
                Toast.makeText(getApplicationContext(),"Something Error...",Toast.LENGTH_SHORT).show();
                finish();
            }
            final DisplayMetrics metrics = new DisplayMetrics();
            // Display the size of window in pixel unit.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ImageButton zoomBtn = findViewById(R.id.media_btn_zoom);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.getDP(this,40), Util.getDP(this,40));
            params.setMargins(0,Util.getDP(this,2),Util.getDP(this,41),0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            zoomBtn.setLayoutParams(params);
            findViewById(R.id.media_btn_zoom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            try{
                pdf_path = path;
                pdfTextView = findViewById(R.id.PDF_page_number);
                /*--- inflate the layout ---*/
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, so it is not shown until it is added to pdfContainer
                // further down; the early returns below leave the container visible but empty.
                pdfLayout = inflater.inflate(R.layout.pdf_layout, null);
                PDFView pdfView = pdfLayout.findViewById(R.id.pdfView);
                final File file = new File(path);
                if (!file.exists()) {
                    return;
                }
                // Integer division rounds down: a 1500-byte file gives 1 and loads, while a
                // 1023-byte file gives 0 and is skipped.
                final long length = file.length() / 1024; // Size in KB
                Log.e("length",""+length);
                if (length == 0) {
                    return; // Skip files smaller than 1 KB.
                }
                pdfView.fromFile(file)
                        .defaultPage(0)
                        .enableSwipe(true)
                        .swipeHorizontal(false)
                        .enableAntialiasing(true)
                        .onPageChange(new OnPageChangeListener() {
                            @Override
                            public void onPageChanged(int page, int pageCount) {
                                // The page index starts at zero, so the first of 12 pages shows
                                // "(1/12)".
                                String countPage = (page + 1) + "/" + pageCount;
                                pdfTextView.setText("("+countPage+")");
                            }
                        })
                        .enableDoubletap(true)
                        .spacing(10)// in dp
                        .scrollHandle(new myScrollHandle(this,pdfTextView,false,null))
                        .enableAntialiasing(true)
                        .pageFitPolicy(FitPolicy.WIDTH)
                        .onPageScroll(new OnPageScrollListener() {
                            @Override
                            public void onPageScrolled(int page, float positionOffset) {
                            }
                        })
                        .load();
                // Applied after load(), once the view and its scroll handle are configured.
                pdfView.setScrollBarSize(50);
                pdfContainer.addView(pdfLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }catch (Exception e){
                // Any failure while building the viewer is logged, and the screen stays open with
                // whatever was already shown.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPrepared() {
        // Runs only for video, the one branch that registers this listener, so desText and
        // videoPlayer are set by now.
        desText.setVisibility(View.GONE);
        videoPlayer.start();
    }

    @Override
    public void onCompletion() {
        // Shows the loading hint again and calls restart on the player, so the clip replays from
        // the start.
        desText.setVisibility(View.VISIBLE);
        videoPlayer.restart();
    }

    @Override
    protected void onDestroy() {
        // The player is let go with the screen, so it neither plays on nor restarts on completion.
        if (videoPlayer != null)
            videoPlayer.reset();
        super.onDestroy();
    }

}
