/*
 * Shows one local PDF file in a title-less dialog, with a name read from the "VTEC_Account" shared
 * preferences, a page counter, a zoom button and an optional video button. setPDF stores a path
 * and video list and may run before or after the views exist. The isCreate flag makes whichever of
 * setPDF and onViewCreated runs second perform the load. Each load replaces the previous viewer
 * with a fresh PDFView. Its scroll handle is hidden once the first pages have rendered. The zoom
 * button opens MediaActivity with the same path, and the video button hands the list to a
 * VideoPage through the fragment callback.
 */
package com.daldenix.vtecsalemaster.Fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.annotation.Nullable;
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

public class PdfContentUsePage extends DialogFragment {


    private Context mContext;

    private RelativeLayout layout;
    private ImageButton btn_Video,btn_Zoom;

    /**
     * This flag is false until setPDF or onViewCreated first runs. Example: setPDF("a.pdf", list)
     * called early only stores the values and sets it true; onViewCreated then calls setPDF again
     * with those values, and this time the buttons exist, so the PDF loads.
     */
    private boolean isCreate = false;
    private TextView pdfTextView;
    /**
     * The inflated viewer layout that holds the PDFView. It is removed before each reload and when
     * the fragment is destroyed.
     */
    private View pdfLayout;
    private ProgressBar progressBar;
    /**
     * The last path given to setPDF, with "" in place of null. It is reused by the deferred load
     * and by the zoom button.
     */
    private String pdfPath;

    private MediaFullScreenClcikListener mediaFullScreenClcikListener;

    private FragmentCallBack fragmentCallBack;
    private VideoPage videoPage;
    private List<MyFileItem> videos=null;

    public PdfContentUsePage() {
        isCreate = false;

    }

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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdfcontent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.e("PdfContentUsePage","PdfContentUsePage");
        mContext = getContext();
        layout = (RelativeLayout) view.findViewById(R.id.PDF_Content);
        btn_Video = (ImageButton) view.findViewById(R.id.PDF_btn_showVideo);
        btn_Zoom = (ImageButton) view.findViewById(R.id.PDF_btn_zoom);
        pdfTextView = (TextView) view.findViewById(R.id.PDF_page_number);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        TextView user_name = (TextView) view.findViewById(R.id.PDF_txt_name);
        SharedPreferences setting = getContext().getSharedPreferences("VTEC_Account", 0);
        user_name.setText(setting.getString("Name",""));


        // Calls the full-screen listener if set, then opens MediaActivity with the current path as
        // the "pdfPath" extra. The path is read when the button is clicked.
        btn_Zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mediaFullScreenClcikListener!= null)
                    mediaFullScreenClcikListener.onFullScreenClick();

                Intent intent = new Intent();
                intent.setClass(getContext().getApplicationContext(), MediaActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("pdfPath", pdfPath);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // These are starting states only; a later setPDF call sets the visibility of both buttons
        // again.
        if(videos == null || videos.size() == 0)
            btn_Video.setVisibility(View.GONE);


        if (pdfPath == null || pdfPath.equals(""))
            btn_Zoom.setVisibility(View.GONE);
        else
        {
            btn_Zoom.setVisibility(View.VISIBLE);
        }

        // The handler exists only if a callback was set before onViewCreated. Clicks do nothing
        // when no VideoPage has been set.
        if( fragmentCallBack != null)
        {
            btn_Video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(videoPage != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("task", 17);
                        fragmentCallBack.callbackFromFrag(bundle);


                        videoPage.setVideo(videos);

                        // INVISIBLE hides the button but keeps its space; showVideoButton reverses
                        // it with a fade.
                        v.setVisibility(View.INVISIBLE);
                    }

                }
            });
        }

          if (isCreate) {
             Log.e("isCreate","isCreate");
             setPDF(pdfPath,videos);
         }
         else
             isCreate = true;



    }



    @Override
    public void onResume() {
        super.onResume();

        // The dialog takes 80% of the screen width and the full height. For example, 1440 px gives
        // (int)(1440*0.8) = 1152 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        if (getDialog() != null) {
            getDialog().getWindow().setLayout((int) (width * 0.8), metrics.heightPixels);
        }


        // New params on each resume: a 40 dp square zoom button, 2 dp top margin, aligned to the
        // parent's right edge.
        RelativeLayout.LayoutParams myrParams = new RelativeLayout.LayoutParams(Util.getDP(getContext(), 40),Util.getDP(getContext(), 40));
        myrParams.setMargins(0, Util.getDP(getContext(), 2),0,0);
        myrParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn_Zoom.setLayoutParams(myrParams);



    }

    /**
     * Synchronized so that concurrent calls cannot both remove and rebuild pdfLayout at once. Both
     * values are stored first. View work runs only when isCreate is set and btn_Video has been
     * found; otherwise the call just sets isCreate and waits for onViewCreated to repeat it.
     */
    synchronized public void setPDF(String path,final List<MyFileItem> video) {

        if(path == null){
            path = "";
        }
        videos = video;
        pdfPath = path;


        if(isCreate && btn_Video != null)
        {
            if(video == null || video.size() == 0){
                btn_Video.setVisibility(View.GONE);
            }
            else
            {
                btn_Video.setVisibility(View.VISIBLE);
            }


            // Removes any earlier viewer so that reloads do not stack PDFViews.
            if(pdfLayout != null) {
                layout.removeView(pdfLayout);
                pdfLayout = null;
            }

            if (!path.equals("")) {

                btn_Zoom.setVisibility(View.VISIBLE);
                try {

                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    pdfLayout = inflater.inflate(R.layout.pdf_layout, null);

                    final PDFView pdfView = (PDFView) pdfLayout.findViewById(R.id.pdfView);
                    RelativeLayout.LayoutParams myrParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    File file = new File(path);
                    // Nothing loads for a missing file, so the spinner goes too.
                    if (!file.exists()) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }

                    // Kilobytes by integer division: a 700-byte file gives 0 and is skipped, and
                    // 3000 bytes gives 2.
                    long length = file.length()/1024;
                    Log.e("length",""+length);
                    if(length == 0) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }

                    // The builder is kept in a variable so the scroll handle can be built
                    // separately and then referenced from the render callback below.
                    PDFView.Configurator configurator = pdfView.fromFile(file)
                            .defaultPage(0)
                            .enableSwipe(true)
                            .swipeHorizontal(false).enableAntialiasing(true)
                            .onPageChange(new OnPageChangeListener() {
                                @Override
                                public void onPageChanged(int page, int pageCount) {

                                    // The counter updates only for pages after the first. Index 4
                                    // of 12 shows "(5/12)", and page 0 leaves the old text in
                                    // place.
                                    if (page > 0 && pageCount > 0)
                                        pdfTextView.setText("(" + (page + 1) + "/" + pageCount + ")");
                                }
                            })
                            .onLoad(new OnLoadCompleteListener() {
                                @Override
                                public void loadComplete(int nbPages) {
                                    Log.e("nbPages", "" + pdfView.getCurrentPage());

                                    // The spinner is hidden here, or where nothing is to load.
                                    progressBar.setVisibility(View.GONE);


                                }
                            })
                            .enableDoubletap(true)
                            .spacing(5);

                            // Made final so onInitiallyRendered can reach it. It is given the page
                            // text view and the zoom button.
                            final myScrollHandle myScrollHandles = new myScrollHandle(getContext(),pdfTextView,true,btn_Zoom);
                    configurator .scrollHandle(myScrollHandles)
                            .enableAntialiasing(true)
                            .pageFitPolicy(FitPolicy.WIDTH)

                            .onRender(new OnRenderListener() {
                                @Override
                                public void onInitiallyRendered(int nbPages) {
                                    // Once the first pages are drawn, the handle is hidden, so the
                                    // document opens without it on screen.
                                    myScrollHandles.hide();
                                }
                            })
                            .load();


                    // Added only after the checks pass and load() returns. Any exception before
                    // this line is printed and swallowed, and the viewer stays out of the layout.
                    layout.addView(pdfLayout, myrParams);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // With no path there is nothing to show: the zoom button and spinner are hidden.
                btn_Zoom.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

        }
        else
            isCreate = true;

    }

    /**
     * Takes the held viewer out of the layout and clears the reference; does nothing if none is
     * held.
     */
    public void removePDF() {

        if(pdfLayout != null) {
            layout.removeView(pdfLayout);
            pdfLayout = null;
        }
    }

    /**
     * Makes the video button visible and fades its alpha from 0 to 1 over 300 ms.
     */
    public void showVideoButton() {

        btn_Video.setVisibility(View.VISIBLE);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(btn_Video, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }

    @Override
    public void onDestroy() {

        // Clears the viewer before the fragment's own teardown.
        removePDF();
        super.onDestroy();
    }
}
