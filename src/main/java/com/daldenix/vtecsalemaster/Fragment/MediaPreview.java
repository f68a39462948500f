/*
 * Shows one photo or video in a title-less dialog, described by a FileTable record taken from the
 * arguments or, failing that, fetched through FileDao by the attachment's file_id. Photos are
 * loaded with Glide in onViewCreated. Videos get their source and listeners in onResume, start
 * when prepared, loop on completion and are reset in onPause. The zoom button notifies the
 * optional listener, resets a playing video and opens MediaActivity with the type and the record,
 * while tapping the background dismisses the dialog.
 */
package com.daldenix.vtecsalemaster.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.daldenix.vtecsalemaster.Activity.MediaActivity;
import com.daldenix.vtecsalemaster.Interface.MediaFullScreenClcikListener;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;

public class MediaPreview  extends DialogFragment implements OnPreparedListener,OnCompletionListener {

    /**
     * Values of the "type" argument. onViewCreated builds the video layout for any value other
     * than TYPE_PHOTO, but onResume sets a video source only for TYPE_VIDEO.
     */
    public static final int TYPE_VIDEO = 0x01;
    public static final int TYPE_PHOTO = 0x02;

    /**
     * Optional; when null the zoom button still opens MediaActivity.
     */
    private MediaFullScreenClcikListener mediaFullScreenClcikListener;

    private int type;
    private Attachment attachment;
    /**
     * Must be non-null once onViewCreated reaches the photo or video code, since both read its
     * isDownload flag and paths directly.
     */
    private FileTable fileTable;
    private ImageButton btn_Zoom;
    private EMVideoView videoPlayer;
    /**
     * Assigned only in the video branch of onViewCreated; the player callbacks that use it are
     * registered only for TYPE_VIDEO.
     */
    private TextView desText;


    public void setMediaFullScreenClcikListener(MediaFullScreenClcikListener mediaFullScreenClcikListener) {
        this.mediaFullScreenClcikListener = mediaFullScreenClcikListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,0);
        // An arguments bundle is required here; a missing "type" reads as 0, which matches neither
        // constant.
        Bundle bundle=getArguments();
        type=bundle.getInt("type");
        attachment=(Attachment)bundle.getSerializable("attachment");
        fileTable=(FileTable) bundle.getSerializable("fileTable");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the dialog's size comes from onResume rather than from the
        // layout root.
        return inflater.inflate(R.layout.fragment_mediapreview,null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView nameText= view.findViewById(R.id.PDF_txt_name);
        nameText.setText(getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE).getString("Name",""));
        // A record passed in the arguments wins; the lookup runs only when none was given and an
        // attachment is present.
        if (fileTable==null&&attachment!=null)
            fileTable= FileDao.getInstance(getContext()).getById(attachment.file_id);


        btn_Zoom=view.findViewById(R.id.mediapreview_btn_zoom);
        btn_Zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mediaFullScreenClcikListener!=null){
                    mediaFullScreenClcikListener.onFullScreenClick();
                }
                // Only a video that is playing is reset, so it does not keep playing behind
                // MediaActivity. The extras use the key "TYPE", not the "type" key this fragment
                // reads.
                if(videoPlayer!=null&&videoPlayer.isPlaying()){
                    videoPlayer.reset();
                }
                Intent intent = new Intent();
                intent.setClass(getContext().getApplicationContext(), MediaActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("TYPE",type);
                bundle.putSerializable("fileTable",fileTable);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        videoPlayer=view.findViewById(R.id.videoContainer);

        final ImageView imageContainer=view.findViewById(R.id.imageContainer);
        View background=view.findViewById(R.id.Background);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        RequestOptions options = new RequestOptions()
                .centerInside()
                .priority(Priority.HIGH);

        if(type==TYPE_PHOTO){
            videoPlayer.setVisibility(View.GONE);
            if(getActivity().getApplicationContext()!=null){
                // A downloaded file loads from its local filepath; otherwise the image is fetched
                // from fileUrl.
                if(fileTable.isDownload){
                    Glide.with(getActivity().getApplicationContext()).load(fileTable.filepath).apply(options).into(imageContainer);
                }else {
                    Glide.with(getActivity().getApplicationContext()).load(fileTable.fileUrl).apply(options).into(imageContainer);
                }
            }
        }else{
            desText =view.findViewById(R.id.mediapreview_txt_des);
            // The icon replaces the characters between the 【 and 】 markers, which the string must
            // contain: for "ab【xy】c", idx is 2 and the span covers indexes 3 to 5, that is "xy".
            ImageSpan imageSpan=new ImageSpan(getContext(),R.drawable.button_video_download_n);
            String text=getString(R.string.txt_message_video_loading);
            SpannableString strSpan =new SpannableString(text);
            int idx=text.indexOf("【");
            strSpan.setSpan(imageSpan,idx+1,text.indexOf("】"), 0);
            desText.setText(strSpan);
            desText.setVisibility(View.VISIBLE);
            imageContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog takes 80% of each screen dimension, e.g. 864 by 1536 px on a 1080 by 1920
        // display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        getDialog().getWindow().setLayout((int) (displayMetrics.widthPixels*0.8),  (int)(displayMetrics.heightPixels*0.8));

        // The zoom button becomes a square 10% of the screen width, 108 px at 1080 px wide; the
        // cast requires its parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) btn_Zoom.getLayoutParams();
        layoutParams.width=(int)(displayMetrics.widthPixels*0.1);
        layoutParams.height=(int)(displayMetrics.widthPixels*0.1);
        btn_Zoom.setLayoutParams(layoutParams);


        if(type==TYPE_VIDEO) {
            videoPlayer.setOnPreparedListener(this);
            videoPlayer.setOnCompletionListener(this);
            // Same choice as for photos: the local filepath once downloaded, otherwise streaming
            // from fileUrl; the log prints fileUrl either way.
            if (fileTable.isDownload) {
                Log.v("VideoPath",fileTable.fileUrl);
                videoPlayer.setVideoURI(Uri.parse(fileTable.filepath));
            } else {
                Log.v("VideoPath",fileTable.fileUrl);
                videoPlayer.setVideoURI(Uri.parse(fileTable.fileUrl));
            }
        }

    }

    @Override
    public void onPause() {
        // The player stops with the dialog; onResume sets the source again, which plays it anew.
        if(type==TYPE_VIDEO)
            videoPlayer.reset();
        super.onPause();
    }

    @Override
    public void onPrepared() {
        // Hides the loading message and starts playback as soon as the source is ready.
        desText.setVisibility(View.GONE);
        videoPlayer.start();

    }

    @Override
    public void onCompletion() {
        // Shows the message again and restarts, so the video loops for as long as the dialog stays
        // resumed.
        desText.setVisibility(View.VISIBLE);
        videoPlayer.restart();
    }
}
