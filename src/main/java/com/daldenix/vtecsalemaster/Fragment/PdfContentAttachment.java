/*
 * Shows a local PDF file in a title-less dialog, along with a page label, the saved account name,
 * a zoom button and a video button. setPDF stores the path and video items. onViewCreated and
 * setPDF may come in either order; the isCreate flag lets the later one build the viewer, and
 * later setPDF calls rebuild it at once. Each build removes the old viewer layout, inflates a new
 * PDFView layout, starts loading the file and adds the layout to the content area. Here the scroll
 * handle is kept in a local so it can be hidden once the first render finishes.
 */
package com.daldenix.vtecsalemaster.Fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.github.barteksc.pdfviewer.util.Util;
import com.daldenix.vtecsalemaster.Activity.MediaActivity;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.Interface.MediaFullScreenClcikListener;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;
import com.daldenix.vtecsalemaster.Widget.myScrollHandle;

import java.io.File;
import java.util.List;

public class PdfContentAttachment extends DialogFragment {
    private TextView pdfTextView;
    private ProgressBar progressBar;
    /**
     * Gets the video list on a video-button click. While it is null, the click has no effect.
     */
    private VideoPage videoPage;
    /**
     * Checked only in onViewCreated. If it is unset then, the video button never gets a listener.
     */
    private FragmentCallBack fragmentCallBack;
    private RelativeLayout layout;
    /**
     * Whichever of onViewCreated or setPDF runs first sets this to true. The second one to run
     * then performs the load.
     */
    private boolean isCreate = false;
    private ImageButton btn_Video, btn_Zoom;
    private Context mContext;
    /**
     * The current viewer layout, or null. setPDF swaps it and removePDF drops it.
     */
    private View pdfLayout;
    /**
     * With pdfPath, the last arguments to setPDF, which onViewCreated replays. Once setPDF has
     * run, pdfPath is an empty string rather than null.
     */
    private List<MyFileItem> videos = null;
    private String pdfPath;

    public PdfContentAttachment() {
        super();
        isCreate = false;
    }
    public void setFragmentCallBack(FragmentCallBack fragmentCallBack){
        this.fragmentCallBack = fragmentCallBack;
    }
    public void setVideoPage(VideoPage videoPage){
        this.videoPage = videoPage;
    }

    private MediaFullScreenClcikListener mediaFullScreenClcikListener;

    public void setMediaFullScreenClcikListener(MediaFullScreenClcikListener mediaFullScreenClcikListener) {
        this.mediaFullScreenClcikListener = mediaFullScreenClcikListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar. Theme 0 lets the default theme be chosen.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdfcontent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("PdfContentAttachment","PdfContentAttachment");
        mContext = getContext();
        layout = view.findViewById(R.id.PDF_Content);
        btn_Video = view.findViewById(R.id.PDF_btn_showVideo);
        btn_Zoom = view.findViewById(R.id.PDF_btn_zoom);
        pdfTextView = view.findViewById(R.id.PDF_page_number);
        progressBar = view.findViewById(R.id.progress);
        // The account name from the VTEC_Account preferences, or an empty string if none is
        // stored.
        String salerName = getContext().getSharedPreferences("VTEC_Account", Context.MODE_PRIVATE).getString("Name", "");
        TextView txt_Name = view.findViewById(R.id.PDF_txt_name);
        txt_Name.setText(salerName);

        btn_Zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener is told before MediaActivity starts. pdfPath is read at click time,
                // so it follows the latest setPDF call.
                if (mediaFullScreenClcikListener != null) {
                    mediaFullScreenClcikListener.onFullScreenClick();
                }

                Intent intent = new Intent();
                intent.setClass(getContext().getApplicationContext(), MediaActivity.class);
                Bundle bundle = new Bundle();
                // The path reaches MediaActivity under the key pdfPath, even when it is empty.
                bundle.putString("pdfPath", pdfPath);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // This only hides the button. setPDF shows it again once videos are supplied.
        if (videos == null || videos.size() == 0) {
            btn_Video.setVisibility(View.GONE);
        }
        // The zoom button is shown only for a non-empty path, the same rule setPDF follows later.
        if (pdfPath == null || pdfPath.equals("")) {
            btn_Zoom.setVisibility(View.GONE);
        } else {
            btn_Zoom.setVisibility(View.VISIBLE);
        }

        if(fragmentCallBack!=null){
            btn_Video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(videoPage != null){
                        Bundle bundle = new Bundle();
                        // Sends task code 17 to the callback, then hands the videos to videoPage.
                        // INVISIBLE keeps the button's space until setPDF or showVideoButton shows
                        // it again.
                        bundle.putInt("task",17);
                        fragmentCallBack.callbackFromFrag(bundle);
                        videoPage.setVideo(videos);
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }


        // A PDF set before the view existed is loaded now
        if (isCreate) {
            Log.e("isCreate","isCreate");
            setPDF(pdfPath, videos);
        } else {
            isCreate = true;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics metrics = new DisplayMetrics();
        // The dialog is sized to 80 percent of the screen width and the full height. A 1080 px
        // width gives (int) 864.0 = 864 px.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        if(getDialog() != null)
            getDialog().getWindow().setLayout((int) (width * 0.8), metrics.heightPixels);

        // Each resume resets the zoom button to a 40 by 40 box through Util.getDP, with a top
        // margin of 2, aligned to the parent's right.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Util.getDP(getContext(), 40), Util.getDP(getContext(), 40));
        layoutParams.setMargins(0, Util.getDP(getContext(), 2), 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn_Zoom.setLayoutParams(layoutParams);
    }

    /**
     * Synchronized on this fragment, so concurrent calls on one instance are serialized. A null
     * path is treated as empty: the viewer is cleared and the zoom button and progress bar are
     * hidden.
     */
    public synchronized void setPDF(String pdfPath, List<MyFileItem> videos) {
        if (pdfPath == null) {
            pdfPath = "";
        }
        this.videos = videos;
        this.pdfPath = pdfPath;
        // Until onViewCreated runs, btn_Video is null, so an early call just records the values
        // and sets isCreate. The view creation then replays it.
        if(isCreate && btn_Video != null) {
            if (videos != null && videos.size() != 0) {
                btn_Video.setVisibility(View.VISIBLE);
            } else {
                btn_Video.setVisibility(View.GONE);
            }

            // The previous viewer is removed before any check. An empty, missing or too-small file
            // leaves no PDF on screen.
            if (pdfLayout != null) {
                layout.removeView(pdfLayout);
                pdfLayout = null;
            }

            if (!pdfPath.equals("")) {
                btn_Zoom.setVisibility(View.VISIBLE);
                try {
                    pdfLayout = LayoutInflater.from(getContext()).inflate(R.layout.pdf_layout, null);
                    final PDFView pdfView = pdfLayout.findViewById(R.id.pdfView);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    File file = new File(pdfPath);
                    // For a missing file or one under 1 KB the method returns early. Nothing is
                    // added and the progress bar goes.
                    if (!file.exists()) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    // Integer division gives whole kilobytes. 1023 bytes makes 0 and returns; 3000
                    // bytes makes 2 and loads.
                    long length = file.length() / 1024;
                    Log.e("length", "" + length);
                    if (length == 0) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    // The builder is kept in a variable so the scroll handle can be created first
                    // and then be reached from the render listener.
                    PDFView.Configurator configurator = pdfView.fromFile(file)
                            .defaultPage(0)
                            .enableSwipe(true)
                            .swipeHorizontal(false)
                            .enableAntialiasing(true)
                            .onPageChange(new OnPageChangeListener() {
                                @Override
                                public void onPageChanged(int page, int pageCount) {
                                    // page is zero-based: index 4 of 12 displays (5/12). At index
                                    // 0 the label is not updated.
                                    if (page > 0 && pageCount > 0) {
                                        pdfTextView.setText("(" + (page + 1) + "/" + pageCount + ")");
                                    }
                                }
                            })
                            .onLoad(new OnLoadCompleteListener() {
                                @Override
                                public void loadComplete(int nbPages) {
                                    Log.e("nbPages", "" + pdfView.getCurrentPage());
                                    // The progress bar is hidden after a load, or where nothing
                                    // is to load.
                                    progressBar.setVisibility(View.GONE);
                                }
                            })
                            .enableDoubletap(true)
                            .spacing(5);
                    // A named local, effectively final, so the anonymous render listener can
                    // capture it. It is given the page label and the zoom button.
                    myScrollHandle myScrollHandles = new myScrollHandle(getContext(), pdfTextView, true, btn_Zoom);
                    configurator.scrollHandle(myScrollHandles)
                            .enableAntialiasing(true)
                            .pageFitPolicy(FitPolicy.WIDTH)
                            .onRender(new OnRenderListener() {
                                @Override
                                public void onInitiallyRendered(int pages) {
                                    // Runs after the first render, so the handle starts hidden.
                                    myScrollHandles.hide();
                                }
                            })
                            .load();
                    // Added after load() has been called, filling the content layout.
                    layout.addView(pdfLayout, layoutParams);
                } catch (Exception e) {
                    // Exceptions from inflating or setting up the viewer are only printed. The
                    // progress bar is not changed here.
                    e.printStackTrace();
                }
            } else {
                btn_Zoom.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
        else{
            isCreate = true;
        }

    }

    /**
     * Does nothing when no viewer exists. layout is always set by the time pdfLayout can be
     * non-null, because setPDF builds only after onViewCreated.
     */
    public void removePDF(){
        if(pdfLayout!=null) {
            layout.removeView(pdfLayout);
            pdfLayout = null;
        }
    }

    /**
     * btn_Video exists only after onViewCreated, so this must come later. Fades alpha from 0 to 1
     * over 300 ms.
     */
    public void showVideoButton() {
        btn_Video.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(btn_Video, "alpha", 0f, 1f);
        animator.setDuration(300);
        animator.start();
    }

    @Override
    public void onDestroy() {
        // Removes the viewer before the fragment's own teardown.
        removePDF();
        super.onDestroy();
    }


}
