/*
 * Shows a product picture with numbered marks placed on it, and the PDF and videos of the selected
 * mark beside it. The fragment's arguments supply the pack lists and pictures, both keyed by
 * picture index. onViewCreated adds a PDF child and a hidden video child to one container, then
 * builds the picture, thumbnails, type buttons and the first marks. Thumbnail, type-button and
 * mark clicks change currentPic, currentshow or currentPosition. setMarks redraws the marks and
 * reloads the PDF, and changeMarkSize animates the selection change. Child fragments send task
 * codes back through callbackFromFrag to slide the video page in or out.
 */
package com.daldenix.vtecsalemaster.Fragment.Present;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.PdfContentShowPage;
import com.daldenix.vtecsalemaster.Fragment.VideoPage;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MarkPack;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PanoramicDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.Ruler;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShowPage extends Fragment implements FragmentCallBack {
    /**
     * Pack lists keyed by picture index, read from the arguments in onCreate; a pack whose type is
     * "display" counts as display, and any other type counts as spec.
     */
    private HashMap<Integer, ArrayList<MarkPack>> showPacks ;
    /**
     * Picture attachment for each picture index, loaded into a bitmap for the main image and for
     * the thumbnails.
     */
    private HashMap<Integer, Attachment> showPics;

    private ImageView mainShow;
    private TextView show;
    private TextView property;
    private RelativeLayout markBox;

    /**
     * Either "display" or "spec"; setMarks draws marks just for the packs whose type equals this
     * value.
     */
    private String currentshow;
    /**
     * Index of the selected pack in the current picture's full pack list; lastPosition is the
     * index animated before it, with -1 meaning none.
     */
    private int currentPosition;
    private int lastPosition;
    /**
     * Key into showPacks and showPics for the picture on screen; it is 0 after initData and set
     * from a thumbnail's tag afterwards.
     */
    private int currentPic;
    /**
     * Unconstrained measured size of the main image; setMarks treats 0 as unknown and falls back
     * to the box size.
     */
    private int imgWidth;
    private int imgHeight;
    /**
     * Derived from the screen in initData; for a 1920x1200 screen, boxWidth is 960 and boxHeight
     * is 1200*0.8*7/9 = 746.
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * Side of each square mark, a tenth of the larger box side, so 96 in the 960x746 example.
     */
    private int markSize;

    private String Display;
    private String Feature;
    private SpannableString Display_Underline;
    private SpannableString Feature_Underline;
    private int series_id;
    /**
     * False until the first setMarks call completes; every later setMarks call hides an open
     * video.
     */
    private boolean isPDFcreate;
    /**
     * Picks which language of PDF attachment setMarks loads: "zh-tw" when true, "en" otherwise.
     */
    private boolean isZh;

    protected PdfContentShowPage pdfContent;
    /**
     * This page's own path, written by markClick and setMarks and read back when the page is
     * shown again, with pdf_videos, the shown mark's videos.
     */
    public String pdf_path;
    private List<MyFileItem> pdf_videos;

    private VideoPage videoPage;
    /**
     * Slides the video page in over the PDF page, which works because both sit in the same
     * container.
     */
    protected void showVideo(){
        final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_bottomin,R.anim.fragment_topout);
        fragmentTransaction.show(videoPage);
        fragmentTransaction.commit();
    }

    /**
     * Works only once initContentView has set videoPage. When the video page is visible, it hides
     * it, calls videoPage.hideVideo, and has pdfContent show its video button again.
     */
    protected void hideVideo(){
        if(videoPage.isVisible()){
            final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fragment_topin,R.anim.fragment_bottomout);
            fragmentTransaction.hide(videoPage);
            fragmentTransaction.commit();
            videoPage.hideVideo();
            pdfContent.showVideoButton();
        }
    }

    /**
     * Both children share contentId, and the video page starts hidden. pdfContent keeps a
     * reference to videoPage and both call back into this fragment. This must run before setMarks,
     * which calls pdfContent.setPDF.
     */
    protected void initContentView(int contentId){
        pdfContent = new PdfContentShowPage();
        pdfContent.setFragmentCallBack(this);
        videoPage = new VideoPage();
        videoPage.setFragmentCallBack(this);
        pdfContent.setVideoPage(videoPage);

        final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(contentId,pdfContent);
        fragmentTransaction.add(contentId,videoPage);
        fragmentTransaction.hide(videoPage);
        fragmentTransaction.commit();
    }

    @Override
    public void callbackFromFrag(Bundle args) {
        // Task 17 from a child shows the video page and task 18 hides it; any other task code is
        // ignored.
        int task = args.getInt("task");
        switch (task) {
            case 17:
                showVideo();
                break;
            case 18:
                hideVideo();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            Log.e("ShowPage-hidden","hidden");
        }else{
            Log.e("ShowPage-show","show");
            // On becoming visible again, the last chosen PDF is reloaded with its videos.
            pdfContent.setPDF(pdf_path,pdf_videos);
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Removes every entry from showPacks through its iterator; after that, setMarks returns at its
     * first check.
     */
    public  void release(){
        if(showPacks != null && showPacks.entrySet() != null) {
            Iterator iterator = showPacks.entrySet().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Needs non-null arguments; series_id defaults to -1 and isZh to true when absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        showPacks = (HashMap<Integer, ArrayList<MarkPack>>) bundle.getSerializable("showPacks");
        showPics = (HashMap<Integer, Attachment>) bundle.getSerializable("showPics");
        series_id = bundle.getInt("series_id",-1);
        isZh = bundle.getBoolean("isZh",true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         return inflater.inflate(R.layout.fragment_present_showpage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Children are added first because setMarks, reached through initData and below, loads
        // PDFs into pdfContent.
        initContentView(R.id.Present_show_layout_pdf);

        Display = getString(R.string.button_present_display);
        Display_Underline = new SpannableString(Display);
        // The underlined text marks the selected type button; the plain strings are used for the
        // unselected one.
        Display_Underline.setSpan(new UnderlineSpan(),0,Display_Underline.length(),0);
        Feature = getString(R.string.button_present_feature);
        Feature_Underline = new SpannableString(Feature);
        Feature_Underline.setSpan(new UnderlineSpan(),0,Feature_Underline.length(),0);
        mainShow = (ImageView)view.findViewById(R.id.Present_show_im_thumbnail);

        show = (TextView) view.findViewById(R.id.Present_show_txt_show);
        show.setText(Display_Underline);
        // Tags tell the shared listener which button was pressed: true for display, false for
        // spec.
        show.setTag(true);
        show.setOnClickListener(changeMarkTypeClick);
        show.setSelected(true);

        property = (TextView) view.findViewById(R.id.Present_show_txt_property);
        property.setText(Feature);
        property.setTag(false);
        property.setOnClickListener(changeMarkTypeClick);

        markBox = (RelativeLayout)view.findViewById(R.id.Present_show_layout_markbox);

        initData( view);
        setMarks(getContext());

        // Larger text on tablets than on phones.
        if(Ruler.isPad(getContext())){
            property.setTextSize(20);
            show.setTextSize(20);
        } else {
            property.setTextSize(12);
            show.setTextSize(12);
        }
    }

    /**
     * Starts on picture 0 and picks the first mark type from what that picture's packs contain.
     */
    private  void initData( View view){
        isPDFcreate = false;
        currentPic = 0;
        mainShow.setImageBitmap(mFileLoader.getBitmapByAttachment(getContext(),showPics.get(currentPic)));
        mainShow.setTag(-1);
        // Measuring with UNSPECIFIED gives the bitmap's natural size, since no layout pass has run
        // yet when this is called.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mainShow.measure(w, h);
        imgWidth = mainShow.getMeasuredWidth();
        imgHeight = mainShow.getMeasuredHeight();
        DisplayMetrics dm = new DisplayMetrics(); //创建出一个屏幕对象
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        boxWidth = (int)(dm.widthPixels * 0.5);
        boxHeight = (int)(dm.heightPixels * 0.8 * 7.0 / 9.0);
        markSize = boxWidth  > boxHeight ?  boxWidth / 10 : boxHeight/ 10;
        Context context = getContext();

        LinearLayout thumbnailBox = (LinearLayout)view.findViewById(R.id.Present_show_layout_thumbnailbox);
        // Display is chosen when any display pack exists, spec when only spec packs exist, and
        // display when the picture has no packs.
        if (!(showPacks.get(currentPic) == null || showPacks.get(currentPic).size() == 0)) {
            boolean hasDisplay = false;
            boolean hasSpec = false;
            for (MarkPack pack : showPacks.get(currentPic)) {
                if (pack.getType().equals("display"))
                    hasDisplay = true;
                else
                    hasSpec = true;
                if (hasDisplay && hasSpec) break;
            }

            if (hasDisplay) {
                currentshow = "display";
                show.setTypeface(show.getTypeface(), Typeface.BOLD_ITALIC);
                property.setTypeface(property.getTypeface(), Typeface.ITALIC);
            } else {
                currentshow = "spec";
                show.setText(Display);
                show.setSelected(false);
                property.setText(Feature_Underline);
                property.setSelected(true);
                show.setTypeface(show.getTypeface(), Typeface.ITALIC);
                property.setTypeface(property.getTypeface(), Typeface.BOLD_ITALIC);
            }
        } else {
            currentshow = "display";
        }
        // One thumbnail per showPacks entry, looked up as picture 0 to size-1. Each thumbnail's
        // tag i is read back by changePicClick as the new currentPic. For example, boxWidth 960
        // gives thumbnails 240 wide.
        for(int i = 0 ; i<showPacks.size(); i++) {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(boxWidth/4,LinearLayout.LayoutParams.WRAP_CONTENT);
            linearParams.gravity = Gravity.CENTER;
            ImageView thumbnail = new ImageView(context);
            thumbnail.setImageBitmap(mFileLoader.getBitmapByAttachment(getContext(),showPics.get(i)));
            thumbnail.setBackgroundColor(0xff00ff);
            thumbnail.setLayoutParams(linearParams);
            thumbnail.setOnClickListener(changePicClick);
            thumbnail.setTag(i);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnailBox.addView(thumbnail);
        }

        ImageView moreWhirl = (ImageView)view.findViewById(R.id.Present_show_im_whirl);
        // Without a panoramic record for this series, the whirl button is dimmed and gets no click
        // listener.
        if(PanoramicDao.getInstance(getContext()).getBySeries_id(series_id) == null){
            moreWhirl.setImageResource(R.drawable.button_whrilpic_n);
            moreWhirl.setAlpha(0.3f);
        } else {
            moreWhirl.setOnClickListener(whirlPicClick);
        }
    }

    private View.OnClickListener whirlPicClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("whirlPicClick","whirlPicClick");
            // Checked again at click time, so a missing record opens nothing.
            if (PanoramicDao.getInstance(getContext()).getBySeries_id(series_id) == null)
                return;

            // Any fragment tagged "dialog" is removed in the same transaction that shows the
            // WhirlPage dialog. The back stack entry lets back dismiss it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            WhirlPage newFragment = new WhirlPage();
            Bundle bundle = new Bundle();
            bundle.putInt("series_id", series_id);
            newFragment.setArguments(bundle);
            newFragment.show(ft, "dialog");
        }
    };

    private View.OnClickListener markClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("markClick","markClick");
            // The pack stored in the mark's tag carries the index set by setMarks; tapping the
            // already selected mark does nothing.
            if(currentPosition == ((MarkPack)v.getTag()).position) return;
            currentPosition = ((MarkPack)v.getTag()).position;

            // Any playing video is hidden before the PDF and video list are swapped for the new
            // mark's.
            hideVideo();
            // Kept so onHiddenChanged can reload the same PDF and videos when the page is shown
            // again.
            pdf_path = ((MarkPack)v.getTag()).getPdfPath();
            pdf_videos = ((MarkPack)v.getTag()).getVideos();
            pdfContent.setPDF(((MarkPack)v.getTag()).getPdfPath(),((MarkPack)v.getTag()).getVideos());
            // Runs the select animation on the new mark and the unselect animation on the previous
            // one.
            changeMarkSize();

        }
    };

    private View.OnClickListener changePicClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("changePicClick","changePicClick");
            // Tapping the current picture's thumbnail does nothing.
            if(currentPic == (int)v.getTag()) return;
            currentPic = (int)v.getTag();
            mainShow.setImageBitmap(mFileLoader.getBitmapByAttachment(getContext(),showPics.get(currentPic)));
            boolean hasDisplay = false;
            boolean hasSpec = false;
            // A picture without a pack list counts as one without packs.
            if(showPacks.get(currentPic) != null)
            for(MarkPack pack : showPacks.get(currentPic)){
                if(pack.getType().equals("display"))
                    hasDisplay = true;
                else
                    hasSpec = true;
                if (hasDisplay && hasSpec) break;
            }
            if(hasDisplay) {
                Log.e("isDisplay","TRUE");
                currentshow = "display";
                show.setSelected(true);
                show.setText(Display_Underline);
                property.setSelected(false);
                property.setText(Feature);
                show.setTypeface(show.getTypeface(), Typeface.BOLD_ITALIC);
                property.setTypeface(property.getTypeface(), Typeface.ITALIC);
            }else{
                Log.e("isDisplay","FALSE");
                currentshow = "spec";
                show.setText(Display);
                show.setSelected(false);
                property.setText(Feature_Underline);
                property.setSelected(true);
                show.setTypeface(show.getTypeface(), Typeface.ITALIC);
                property.setTypeface(property.getTypeface(), Typeface.BOLD_ITALIC);
            }

            // Measured again because the new bitmap may differ in size, and setMarks places marks
            // from these values.
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mainShow.measure(w, h);
            imgWidth = mainShow.getMeasuredWidth();
            imgHeight = mainShow.getMeasuredHeight();
            // This first redraw uses the type the new picture's packs allow. The block below may
            // then switch back to the user's chosen type and redraw again.
            setMarks(getContext());

            // A picture with packs of the other type only keeps the type it has; otherwise the
            // type chosen with the type buttons is shown.
            if(specChosen ? hasDisplay && !hasSpec : hasSpec && !hasDisplay) return;
            // For example, a user who chose spec opens a picture with both types: the first pass
            // set display, the check above passes, and this else branch sets spec and redraws.
            if(!specChosen) {
                specChosen = false;
                Log.e("changeMarkTypeClick","TRUE");
                if(currentshow.equals("display")) return;
                currentshow = "display";

                show.setSelected(true);
                property.setSelected(false);
                property.setText(Feature);
                show.setText(Display_Underline);
                show.setTypeface(show.getTypeface(), Typeface.BOLD_ITALIC);
                property.setTypeface(property.getTypeface(), Typeface.ITALIC);

            } else{
                specChosen = true;
                Log.e("changeMarkTypeClick","False");
                if(currentshow.equals("spec")) return;
                currentshow = "spec";
                property.setSelected(true);
                show.setSelected(false);
                property.setText(Feature_Underline);
                show.setText(Display);
                show.setTypeface(show.getTypeface(), Typeface.ITALIC);
                property.setTypeface(property.getTypeface(), Typeface.BOLD_ITALIC);
            }
            setMarks(getContext());
        }
    };

    /**
     * The type last chosen with the buttons, false meaning display; changePicClick reapplies it
     * when the next picture allows it.
     */
    private  boolean specChosen = false;
    private View.OnClickListener changeMarkTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("changeMarkTypeClick","changeMarkTypeClick");
            // A true tag means the display button was pressed. specChosen then records the chosen
            // type, with false standing for display.
            if((boolean)v.getTag()) {
                specChosen = false;
                Log.e("changeMarkTypeClick","TRUE");
                // Choosing the type already shown changes nothing and skips the redraw.
                if(currentshow.equals("display")) return;
                currentshow = "display";

                // Here v is the display button, since its tag is true.
                v.setSelected(true);
                property.setSelected(false);
                property.setText(Feature);
                show.setText(Display_Underline);
                show.setTypeface(show.getTypeface(), Typeface.BOLD_ITALIC);
                property.setTypeface(property.getTypeface(), Typeface.ITALIC);

            } else{
                specChosen = true;
                Log.e("changeMarkTypeClick","False");
                if(currentshow.equals("spec")) return;
                currentshow = "spec";
                v.setSelected(true);
                show.setSelected(false);
                property.setText(Feature_Underline);
                show.setText(Display);
                show.setTypeface(show.getTypeface(), Typeface.ITALIC);
                property.setTypeface(property.getTypeface(), Typeface.BOLD_ITALIC);
            }
            // Redraws the marks for the new type and reselects its first pack.
            setMarks(getContext());
        }
    };

    /**
     * Clears the old marks, resolves each pack's PDF and videos, and adds a mark button for each
     * pack of the current type, placed by the pack's proportions. It then picks the first pack to
     * show and loads its PDF into pdfContent.
     */
    private void setMarks(Context context){
        // With no packs at all, nothing is cleared and the PDF is not touched.
        if(showPacks == null || showPacks.size() == 0) return;
        if(markBox != null) {
            // the first child of the mark box is kept, only the marks are removed
            for (int i = markBox.getChildCount() - 1; i > 0; i--) {
                final View child = markBox.getChildAt(i);
                markBox.removeView(child);
            }
        }
        int markCount = 0;
        // A picture without packs clears the PDF view and leaves the type buttons as they are.
        if(showPacks.get(currentPic) == null || showPacks.get(currentPic).size() == 0) {
            pdfContent.setPDF(null,null);
            return;
        }

        boolean hasDisplay = false;
        boolean hasSpec = false;
        for(MarkPack pack : showPacks.get(currentPic)){

            // A pack's attachments are looked up only while it has neither videos nor a PDF path,
            // so resolved packs skip the database on later redraws. Attachments that are neither
            // PDF nor video are ignored, and with several matching PDFs the last one wins.
            if(pack.getVideos() == null && pack.getPdfPath() == null) {
                AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
                FileDao fileDao = FileDao.getInstance(getContext());
                Attachment a;
                for(int i : pack.attachment_ids ){
                    a =  attachmentDao.getById(i);
                    // For example, with isZh true, a PDF attachment tagged "en" is skipped and one
                    // tagged "zh-tw" sets the path.
                    if(a.type.equals("pdf") && ((isZh && a.lang.equals("zh-tw")) || (!isZh && a.lang.equals("en")))){
                        pack.setPdfPath(fileDao.getById(a.file_id).filepath);
                    }else if(a.type.equals("video")){
                        MyFileItem item = new MyFileItem(getContext());
                        item.setAttachment(a);
                        pack.addFileItem(item);
                    }
                }
            }


            if(pack.getType().equals("display"))
                hasDisplay = true;
            else
                hasSpec = true;

            // markCount below counts packs of both types, so a mark's position is its index in the
            // full list, the same index currentPosition uses.
            if(pack.getType().equals(currentshow)) {
                ImageButton theMark = new ImageButton(context);
                int resId;
                // Numbers 1 to 7 get their own icon; any other number, 0 or negative included,
                // uses the eighth.
                switch (pack.num){
                    case 1:
                        resId = currentshow.equals("display")?R.drawable.mark_show_1:R.drawable.mark_property_1;
                        break;
                    case 2:
                        resId = currentshow.equals("display")?R.drawable.mark_show_2:R.drawable.mark_property_2;
                        break;
                    case 3:
                        resId = currentshow.equals("display")?R.drawable.mark_show_3:R.drawable.mark_property_3;
                        break;
                    case 4:
                        resId = currentshow.equals("display")?R.drawable.mark_show_4:R.drawable.mark_property_4;
                        break;
                    case 5:
                        resId = currentshow.equals("display")?R.drawable.mark_show_5:R.drawable.mark_property_5;
                        break;
                    case 6:
                        resId = currentshow.equals("display")?R.drawable.mark_show_6:R.drawable.mark_property_6;
                        break;
                    case 7:
                        resId = currentshow.equals("display")?R.drawable.mark_show_7:R.drawable.mark_property_7;
                        break;
                    default:
                        resId = currentshow.equals("display")?R.drawable.mark_show_8:R.drawable.mark_property_8;
                        break;
                };
                theMark.setImageResource(resId);
                theMark.setBackgroundColor(Color.TRANSPARENT);
                RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(markSize,markSize);

                int max_height = boxHeight;
                int max_width = boxWidth;
                int theleftMargin = 0;
                int thetopMargin = 0;
                // When the measured image is smaller than the box, it is taken as centred: the
                // margin is half the difference and the proportions scale to the image size.
                if(imgHeight < boxHeight && imgHeight != 0){
                    thetopMargin = (boxHeight - imgHeight) / 2;
                    max_height = imgHeight;
                }
                if(imgWidth < boxWidth && imgWidth != 0){
                    theleftMargin = (boxWidth - imgWidth) / 2;
                    max_width = imgWidth;
                }


                // The mark's bottom edge sits at the y proportion, and it is centred on the x
                // proportion. With max_height 600, y 0.5, markSize 96 and a top margin of 73, the
                // top is 300-96+73 = 277.
                int thetop = (int)((max_height) * pack.getyProportion()) - markSize + thetopMargin;
                // Pulls the mark up so it stays inside the mark box; before layout the box height
                // is 0, so no clamp applies.
                if(markBox.getHeight() - thetop < markSize && (markBox.getHeight() - markSize) > 0)
                    thetop = markBox.getHeight() - markSize;
                markParams.topMargin = thetop;
                markParams.leftMargin = (int)((max_width) * pack.getxProportion()) - markSize/2 + theleftMargin;
                theMark.setLayoutParams(markParams);

                theMark.setTag(pack);
                theMark.setOnClickListener(markClick);
                theMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
                pack.position = markCount;
                markBox.addView(theMark);

            }
            markCount ++;
        }

        // The spec button is made visible when spec packs exist, otherwise the display button when
        // display packs exist; the display button is hidden when neither exists.
        if (hasSpec) {
            property.setVisibility(View.VISIBLE);
        }else if(hasDisplay){
            show.setVisibility(View.VISIBLE);
        }else {
            show.setVisibility(View.INVISIBLE);
        }

        // The selection restarts at the first pack, and lastPosition -1 means no mark gets the
        // unselect animation.
        currentPosition = 0;
        lastPosition = -1;
        // skip packs of the other type while they still carry a pdf path
        MarkPack firstPack = showPacks.get(currentPic).get(currentPosition);
        // For example, with [spec with a PDF, display] and currentshow "display", the loop stops
        // at index 1. It also stops early at an other-type pack without a PDF, which leaves
        // pdf_path null below.
        while (!firstPack.getType().equals(currentshow) && currentPosition + 1 < showPacks.get(currentPic).size() && showPacks.get(currentPic).get(currentPosition).getPdfPath() != null && !showPacks.get(currentPic).get(currentPosition).getPdfPath().equals(""))
            firstPack = showPacks.get(currentPic).get(++currentPosition);

        // The PDF path is taken only from a pack of the current type, while the videos come from
        // the selected pack whatever its type.
        pdf_path = null;
        if(showPacks.get(currentPic).get(currentPosition) != null && showPacks.get(currentPic).get(currentPosition).getType().equals(currentshow))
            pdf_path = showPacks.get(currentPic).get(currentPosition).getPdfPath();

        pdf_videos = showPacks.get(currentPic).get(currentPosition).getVideos();
        pdfContent.setPDF(pdf_path,pdf_videos);

        // The first call, from onViewCreated, just sets the flag; later redraws hide any open
        // video.
        if(!isPDFcreate) isPDFcreate = true;
        else hideVideo();
        changeMarkSize();
    }

    /**
     * Child 0 of the mark box is skipped, as setMarks keeps it. The animations use fillAfter, so
     * the selected mark keeps its selected state until it is unselected. lastPosition is updated
     * after the loop so the next call can unselect this mark.
     */
    private void changeMarkSize(){
        int markCount = markBox.getChildCount();

        for(int i = 1 ; i < markCount ; i ++) {
            View view = markBox.getChildAt(i);
            MarkPack pack = (MarkPack) view.getTag();

            if (pack.position == currentPosition) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mark_select);
                animation.setFillAfter(true);
                view.startAnimation(animation);
            }
            else if (pack.position == lastPosition) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mark_unselect);
                animation.setFillAfter(true);
                view.startAnimation(animation);
            }
        }
        lastPosition = currentPosition;
    }


    /**
     * Left empty; this fragment acts only on callbackFromFrag.
     */
    @Deprecated
    @Override
    public void callbackFromMenuAnimEnd(int responseNum) {

    }
}
