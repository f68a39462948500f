/*
 * Builds a menu of group items next to a PDF viewer and a video panel, and shows the PDF and
 * videos of whichever item is selected. newInstance packs the item list and a language flag into
 * the arguments, and onCreate reads them back. onViewCreated first adds the two child fragments,
 * stacked in one container, and then builds the list. This order matters because setData calls
 * hideVideo and pdfContent.setPDF. Choosing a row, or the first row that has a PDF when the list
 * is built, colours that row orange, stores its path and videos for onHiddenChanged, and passes
 * them to pdfContent. The child fragments call back through callbackFromFrag to slide the video
 * panel in or out.
 */
package com.daldenix.vtecsalemaster.Fragment.Present;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.PdfContentUsePage;
import com.daldenix.vtecsalemaster.Fragment.VideoPage;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.PresentItem.CheckBoxGroup;
import com.daldenix.vtecsalemaster.Widget.PresentItem.GroupItem;

import java.util.ArrayList;
import java.util.List;

public class UsePage extends Fragment implements FragmentCallBack {

    /**
     * This page's last chosen path, reloaded whenever this page is shown again.
     */
    public String pdf_path = "";
    /**
     * Videos of the selected item, kept together with pdf_path so both can be passed to pdfContent
     * again when the page is shown.
     */
    private ArrayList<MyFileItem> pdf_videos;
    private LinearLayout listContainer;
    private List<GroupItem> currentItems;
    /**
     * Row drawn in orange for the current selection; the next selection turns it back to black.
     */
    private TextView currentHighlightView;
    private boolean isZh;

    protected PdfContentUsePage pdfContent;
    private VideoPage videoPage;

    /**
     * Slides the video panel in from the bottom without checking whether it is already visible.
     */
    protected void showVideo(){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_bottomin,R.anim.fragment_topout);
        // 3.調用Fragment的show()、hide()方法隱藏或顯示Fragment
        fragmentTransaction.show(videoPage);
        // 4.調用commit()方法提交事務
        fragmentTransaction.commit();
    }

    /**
     * Does nothing unless the video panel is visible. Otherwise it slides the panel out, lets
     * videoPage stop its own playback, and brings back the show-video button in the PDF page.
     */
    protected void hideVideo(){
        if(videoPage.isVisible()){
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fragment_topin,R.anim.fragment_bottomout);
            // 3.調用Fragment的show()、hide()方法隱藏或顯示Fragment
            fragmentTransaction.hide(videoPage);
            // 4.調用commit()方法提交事務
            fragmentTransaction.commit();
            videoPage.hideVideo();
            //顯示出Show video的按鈕
            pdfContent.showVideoButton();
        }
    }

    /**
     * Both children share one container with the video panel added last and hidden, so only the
     * PDF shows at first. pdfContent gets a reference to videoPage, and both report back to this
     * fragment.
     */
    protected void initContentView(int container){
        pdfContent = new PdfContentUsePage();
        pdfContent.setFragmentCallBack(this);
        videoPage = new VideoPage();
        videoPage.setFragmentCallBack(this);
        pdfContent.setVideoPage(videoPage);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(container,pdfContent);
        transaction.add(container,videoPage);
        transaction.hide(videoPage);
        transaction.commit();
    }

    @Override
    public void callbackFromFrag(Bundle bundle) {
        // Task 17 shows the video panel, 18 hides it, and any other value is ignored.
        switch (bundle.getInt("task")){
            case 17:
                this.showVideo();
                break;
            case 18:
                this.hideVideo();
                break;
        }
    }

    @Override
    @Deprecated
    public void callbackFromMenuAnimEnd(int state) {

    }

    /**
     * Items go in as a Serializable list, so each GroupItem is carried in the arguments Bundle.
     */
    public static UsePage newInstance(ArrayList<GroupItem> items,boolean isZh) {
        UsePage frag = new UsePage();
        Bundle bundle= new Bundle();
        bundle.putSerializable("items",items);
        bundle.putBoolean("isZh",isZh);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden){
            Log.e("UsePage-hidden","hidden");
        }else{
            Log.e("UsePage-show","show");
            // Restores the PDF with its videos.
            pdfContent.setPDF(pdf_path,pdf_videos);
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Releases every item, then empties and drops the list; calling it again does nothing because
     * the list is null.
     */
    public void release(){
        if(currentItems != null){
            for(GroupItem e:currentItems){
                e.release();
            }
            currentItems.removeAll(currentItems);
            currentItems = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        currentItems = (ArrayList<GroupItem>) args.getSerializable("items");
        // A missing flag means the Chinese PDF is chosen.
        isZh = args.getBoolean("isZh", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_present_usepage,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Child fragments must exist before initMenuList, since the first PDF row is pushed to
        // pdfContent while the list is built.
        initContentView(R.id.Present_use_layout_content);
        initMenuList(view,R.id.Present_use_list_container);
    }

    private void initMenuList(
            View view,
            int list_id
    ){
        listContainer = (LinearLayout) view.findViewById(list_id);
        setData();
    }

    private View.OnClickListener onGroupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the GroupItem that setData attached to the row.
            GroupItem gi = (GroupItem) v.getTag();

            // Rows without a PDF, such as headings, leave the current selection and highlight
            // unchanged.
            if(gi.pdfPath == null || gi.pdfPath.equals("")){
                //Nothing
                //Empty page
            }else{
                // Closes any open video before the new PDF replaces the old one.
                hideVideo();
                if(currentHighlightView != null){
                    currentHighlightView.setTextColor(0xFF000000);//黑色
                }
                ((TextView) gi.view).setTextColor(ContextCompat.getColor(getContext(),R.color.orange_middle));
                currentHighlightView = (TextView) gi.view;
                pdf_path = gi.pdfPath;
                pdf_videos = gi.videos;
                pdfContent.setPDF(gi.pdfPath, gi.videos);
            }


        }
    };

    private void setData(){

        boolean pdfShown = false;

        // Clears old rows so a rebuild does not stack duplicates.
        listContainer.removeAllViews();
        int square = getResources().getDimensionPixelOffset(R.dimen.one_grid_unit);



        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        TextView t;
        int padding;
        for(GroupItem e:this.currentItems){

            // Attachments are resolved only for items that have neither videos nor a PDF path, so
            // an item already filled keeps its data.
            if(e.videos == null && e.pdfPath == null) {

                    if(e.attachment_ids != null){
                        e.videos = new ArrayList<>();
                        MyFileItem mfi;
                        for(int attid:e.attachment_ids){
                            AttachmentDao attDao = AttachmentDao.getInstance(this.getContext());
                            FileDao fileDao = FileDao.getInstance(this.getContext());
                            Attachment att = attDao.getById(attid);
                            // Takes a PDF only in the flag's language (zh-tw or en); if several
                            // match, the last one read wins. Every video attachment is kept
                            // whatever its language.
                            if(att.type.equals("pdf") && ((isZh == true && att.lang.equals("zh-tw"))
                            || (isZh == false && att.lang.equals("en")))){
                                e.pdfPath = fileDao.getById(att.file_id).filepath;

                            }else if(att.type.equals("video")){
                                mfi = new MyFileItem(this.getContext());
                                mfi.setAttachment(att);
                                e.videos.add(mfi);
                            }
                        }

                    }

            }

            // Indents by depth: depth 0 gives one grid unit on each side, depth 2 gives three.
            padding = (e.depth+1)*square;
            t = new TextView(this.getContext());
            t.setLayoutParams(lp);
            t.setMaxLines(2);
            t.setText(e.title);
            t.setTag(e);
            t.setPadding(padding,square,padding,square);
            t.setGravity(Gravity.CENTER_VERTICAL);
            t.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this.getContext(),R.drawable.shape_menulist),null,null,null);
            t.setCompoundDrawablePadding(square);
            // The Context overload is used below API 23, where the single-argument
            // setTextAppearance is not available.
            if(Build.VERSION.SDK_INT < 23) {
                t.setTextAppearance(this.getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
            }else{
                t.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
            }
            t.setTypeface(null, Typeface.BOLD);
            t.setOnClickListener(this.onGroupClick);
            listContainer.addView(t);

            // Stored so the click handler and highlight code can reach the row from its item.
            e.view = t;

            // A CheckBoxGroup is made only for items whose sub-item list is non-null and
            // non-empty.
            if(e.items !=null) {
                if(e.items.size() >0){
                    e.checkBoxGroup = new CheckBoxGroup();
                    e.checkBoxGroup.setGroupItem(e);
                }
            }

            // Only the first row with a non-empty PDF path is selected automatically, the same way
            // a click would select it.
            if(pdfShown == false && e.pdfPath != null && e.pdfPath.equals("") == false){
                pdfShown = true;
                hideVideo();
                if(currentHighlightView != null)
                    currentHighlightView.setTextColor(0xFF000000);//黑色
                ((TextView) e.view).setTextColor(ContextCompat.getColor(getContext(),R.color.orange_middle));
                currentHighlightView = (TextView)e.view;
                pdf_path = e.pdfPath;
                pdf_videos = e.videos;
                pdfContent.setPDF(e.pdfPath, e.videos);
            }

        }
    }
}
