/*
 * Displays a PDF in a dialog, either from a local file or downloaded from a URL, with a button
 * that hands video items to a VideoPage. setPDF may run before or after the view exists; the
 * isCreate flag makes whichever of setPDF and onViewCreated comes second do the work with the
 * stored path, videos and type. For type "url" a background thread saves the download, records it
 * in path and posts a PdfDownloadEvent, which onPdfDownloaded receives on the main thread while
 * the fragment is started and passes to setPdf. onDestroyView stops the download loop and deletes
 * that file.
 */
package com.daldenix.vtecsalemaster.Fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.github.barteksc.pdfviewer.util.Util;
import com.daldenix.vtecsalemaster.Activity.MediaActivity;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.Interface.MediaFullScreenClcikListener;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.BusinessFile.PdfDownloadEvent;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;
import com.daldenix.vtecsalemaster.Widget.myScrollHandle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PdfContent extends DialogFragment {
    /**
     * Container that the inflated PDF layout is added to and removed from.
     */
    private RelativeLayout layout;
    private ImageButton btn_Video,btn_Zoom;
    private TextView pdfTextView;
    private TextView tv_noContent;
    private TextView desText;
    private MediaFullScreenClcikListener mediaFullScreenClcikListener;
    private View pdfLayout;
    /**
     * Receives the video list when the video button is tapped; a tap does nothing while this is
     * null.
     */
    private VideoPage videoPage;
    private FragmentCallBack fragmentCallBack;
    private Context mContext;
    private ProgressBar progressBar;

    // 網址路徑
    private String pdfPath;

    public void setFragmentCallBack(FragmentCallBack fragmentCallBack) {
        this.fragmentCallBack = fragmentCallBack;
    }

    public void setVideoPage(VideoPage videoPage) {
        this.videoPage = videoPage;
    }

    public void setMediaFullScreenClcikListener(MediaFullScreenClcikListener mediaFullScreenClcikListener) {
        this.mediaFullScreenClcikListener = mediaFullScreenClcikListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdfcontent, container, false);
    }

    /**
     * False until the first of onViewCreated or setPDF has run; setPDF uses it to order the two.
     */
    private boolean isCreate = false;

    public PdfContent(){
        isCreate = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("PdfContent", "PdfContent");
        mContext = getContext();
        layout = view.findViewById(R.id.PDF_Content);
        btn_Video =  view.findViewById(R.id.PDF_btn_showVideo);
        btn_Zoom =  view.findViewById(R.id.PDF_btn_zoom);
        pdfTextView = view.findViewById(R.id.PDF_page_number);
        progressBar = view.findViewById(R.id.progress);
        tv_noContent = view.findViewById(R.id.tv_noContent);
        desText=view.findViewById(R.id.pdf_txt_des);
        TextView nameText=view.findViewById(R.id.PDF_txt_name);

        Drawable d=getResources().getDrawable(R.drawable.ic_download);
        d.setBounds(0, 0, d.getIntrinsicWidth()/3, d.getIntrinsicHeight()/3);
        ImageSpan imageSpan=new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        String text=getString(R.string.txt_message_video_loading);
        SpannableString strSpan =new SpannableString(text);
        int idx=text.indexOf("【");
        strSpan.setSpan(imageSpan,idx+1,text.indexOf("】"), 0);
        desText.setText(strSpan);

        nameText.setText(getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE).getString("Name",""));


        btn_Zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mediaFullScreenClcikListener!=null){
                    mediaFullScreenClcikListener.onFullScreenClick();
                }
                Intent intent = new Intent();
                intent.setClass(getContext().getApplicationContext(), MediaActivity.class);
                Bundle bundle = new Bundle();
                // For a URL source the downloaded file's location is passed, otherwise the local
                // pdfPath; type starts as "", so the comparison works before setPDF has run.
                if(type.equals("url")){
                    bundle.putString("pdfPath", path);
                }else{
                    bundle.putString("pdfPath", pdfPath);
                }
                intent.putExtras(bundle);

                startActivity(intent);

            }
        });

        // Uses the videos stored by an earlier setPDF; with none, the video button stays hidden.
        if (videos == null || videos.size() == 0) {
            btn_Video.setVisibility(View.GONE);
        }

        // 判斷是否有 pdfPath
        if (pdfPath != null && !pdfPath.equals("")) {
            btn_Zoom.setVisibility(View.VISIBLE);
        } else {
            btn_Zoom.setVisibility(View.GONE);
        }
        // The click handler is attached only if the callback was set before the view was created.
        if (fragmentCallBack != null) {
            btn_Video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (videoPage != null) {
                        Bundle bundle = new Bundle();
                        // Tells the host through the callback, with task 17, before giving the
                        // videos to videoPage; the button then hides itself until showVideoButton
                        // brings it back.
                        bundle.putInt("task", 17);
                        fragmentCallBack.callbackFromFrag(bundle);
                        videoPage.setVideo(videos);
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        // If setPDF already ran without a view, it is replayed now with the stored values;
        // otherwise the view is marked ready for the next setPDF.
        if (isCreate) {
            setPDF(pdfPath, videos,type);
        } else {
            isCreate = true;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width=displayMetrics.widthPixels;

        // 80% of the screen width and the full height, e.g. 864 by 1920 px on a 1080 by 1920
        // display.
        if(getDialog()!=null)
            getDialog().getWindow().setLayout((int) (width*0.8),displayMetrics.heightPixels);

        // Replaces the zoom button's layout params with a 40 dp square, 2 dp from the top, aligned
        // to the parent's right edge.
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(Util.getDP(getContext(),40),Util.getDP(getContext(),40));
        layoutParams.setMargins(0,Util.getDP(getContext(),2),0,0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn_Zoom.setLayoutParams(layoutParams);
    }

    /**
     * path holds only the downloaded file's location, url is the address the download thread
     * reads, and type is "url" for a remote source.
     */
    private String url="",path="",type="";
    /**
     * Synchronized on this fragment. The path parameter hides the path field, so here it sets
     * pdfPath, not the download location.
     */
    public synchronized void setPDF(String path, List<MyFileItem> videos,String type) {
        this.type = type;
        // null is stored as "", which the checks below treat as having no PDF.
        if (path == null) {
            path = "";

        }
        this.videos = videos;
        this.pdfPath = path;

        // On the first call ahead of onViewCreated, or while the view is missing, only the values
        // are stored and onViewCreated replays them.
        if (!isCreate||btn_Video==null) {
            isCreate = true;
            return;
        }
        if (videos != null && videos.size() != 0) {
            btn_Video.setVisibility(View.VISIBLE);
            tv_noContent.setVisibility(View.INVISIBLE);
        } else {
            btn_Video.setVisibility(View.GONE);
        }
        // Any PDF already shown is removed before the new content loads.
        if (pdfLayout != null) {
            layout.removeView(pdfLayout);
            pdfLayout = null;
        }
        if (!path.equals("")) {
            // A remote PDF keeps the zoom button invisible and shows the progress bar and loading
            // message until the download arrives.
            if (type.equals("url")) {
                btn_Zoom.setVisibility(View.INVISIBLE);
                url = path;
                progressBar.setVisibility(View.VISIBLE);
                desText.setVisibility(View.VISIBLE);
                tv_noContent.setVisibility(View.INVISIBLE);
                // 背景執行緒下載檔案, also after onDestroyView has stopped an earlier one
                downloading = true;
                downloadThread = new Thread(downloadRunnable);
                downloadThread.start();
            } else {
                // A local path is opened directly on the calling thread.
                btn_Zoom.setVisibility(View.VISIBLE);
                tv_noContent.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.INVISIBLE);
                desText.setVisibility(View.INVISIBLE);
                setPdf(path);
            }

        } else {
            btn_Zoom.setVisibility(View.GONE);

            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the progress bar and loading message and shows the zoom button even when it then
     * returns without loading anything.
     */
    private void setPdf(String path) {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (desText != null) {
            desText.setVisibility(View.INVISIBLE);

        }
        if (btn_Zoom != null) {
            btn_Zoom.setVisibility(View.VISIBLE);
        }
        File pathFile = new File(path);
        Log.e("271", "271");
        if (!pathFile.exists()) {
            return;
        }
        Log.e("273", "273");
        // Files under 1 KB are skipped silently: 800 bytes gives 800 / 1024 = 0 through integer
        // division.
        if ((pathFile.length() / 1024) == 0) {
            return;
        }
        Log.e("277", "277");
        // An earlier download's PDF goes first, so only one PDF view is ever attached.
        removePDF();
        // Inflated without a parent; full-size params are supplied when it is added below.
        pdfLayout = LayoutInflater.from(getContext()).inflate(R.layout.pdf_layout, null);
        PDFView pdfView = pdfLayout.findViewById(R.id.pdfView);
        PDFView.Configurator configurator = pdfView.fromFile(pathFile)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableAntialiasing(true)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        // Only pages after the first update the label, which shows one-based
                        // numbers: page index 2 of 10 reads "(3/10)".
                        if (page > 0 && pageCount > 0) {
                            pdfTextView.setText("(" + (page + 1) + "/" + pageCount + ")");
                        }
                    }
                })
                .enableDoubletap(true)
                .spacing(5);

        // The scroll handle shares the page label and the zoom button with this fragment.
        final myScrollHandle myScrollHandles = new myScrollHandle(getContext(), pdfTextView, true,btn_Zoom);

        // 頁面完成準備、可以隱藏scrollHandle
        configurator.scrollHandle(myScrollHandles)
                .enableAntialiasing(true)
                .pageFitPolicy(FitPolicy.WIDTH)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages) {
                        myScrollHandles.hide();
                    }
                })
                .load();

        // -1 is MATCH_PARENT, so the PDF fills the content layout in both directions.
        layout.addView(pdfLayout, new RelativeLayout.LayoutParams(-1, -1));
    }

    // 關閉pdf
    public void removePDF() {
        if (pdfLayout != null) {
            layout.removeView(pdfLayout);
            pdfLayout = null;
        }
    }

    /**
     * Fades the video button back in over 300 ms after its own click hid it.
     */
    public void showVideoButton() {
        btn_Video.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(btn_Video, "alpha", 0, 1);
        animator.setDuration(300).start();
    }

    /**
     * 影片檔案list
     */
    private List<MyFileItem> videos = null;

    @Override
    public void onDestroy() {
        removePDF();
        super.onDestroy();
    }

    Thread downloadThread;
    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            // The name ends with the current time in milliseconds, so each download writes a new
            // file.
            String tempAttachmentPath = "archive_file" + Calendar.getInstance().getTimeInMillis();
            // Connections time out after 5 seconds and only HTTP/1.1 is offered.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .build();
            Request request;
            // A URL that OkHttp cannot parse ends the thread quietly, leaving the progress bar
            // showing.
            try {
                request = new Request.Builder().
                        url(url).
                        build();
            } catch (IllegalArgumentException e) {
                return;
            }
            Response response;
            try {
                response = client.newCall(request).execute();
                // Only a 2xx reply with a known length is saved: a 200 with Content-Length passes,
                // while a 404, or a body whose contentLength is -1, writes nothing and posts no
                // event.
                if (response.code() / 100 == 2 && response.body().contentLength() != -1) {
                    long contentLength = response.body().contentLength();

                    BufferedInputStream input = new BufferedInputStream(response.body().byteStream());

                    File file = null;
                    if (tempAttachmentPath.contains("files/attachments/")){
                        file = new File(tempAttachmentPath);
                    }else{
                        // The file goes to the attachments folder under the app's files directory,
                        // created if needed; without an attached activity nothing is written.
                        if (getActivity() != null && getActivity().getFilesDir() != null) {
                            File archivePath = new File(getActivity().getFilesDir(), "attachments");
                            if (!archivePath.exists()) archivePath.mkdir();

                            file = new File(archivePath, tempAttachmentPath);
                        }
                    }
                    if (file != null){
                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file, false));

                        byte data[] = new byte[1024];
                        int count;
                        // Copies in 1 KB chunks while downloading stays true; onDestroyView clears
                        // it, ending the loop after the current chunk, and the steps after the
                        // loop still run.
                        while (downloading && ((count = input.read(data)) != -1)) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                        output.close();
                        input.close();
                        response.close();
                        // path is set before the event is posted, because onPdfDownloaded reads
                        // it.
                        path = file.getAbsolutePath();
                        EventBus.getDefault().post(new PdfDownloadEvent());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    };


    /**
     * 執行緒是否還在下載
     */
    private boolean downloading = true;

    /**
     * Runs on the main thread, as view changes require, whenever a download finishes while this
     * fragment is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPdfDownloaded(PdfDownloadEvent event) {
        Log.e("PdfDownloadEvent", "PdfDownloadEvent");
        setPdf(path);
    }

    /**
     * Registered only between onStart and onStop, so a download that finishes while the fragment
     * is stopped posts to no subscriber here and its PDF is not shown.
     */
    @Override
    public void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Stops the copy loop of a running download, then deletes the last downloaded file if
        // there is one; path itself keeps its value.
        downloading = false;
        if (!path.equals(""))
            new File(path).delete();
        super.onDestroyView();
    }
}
