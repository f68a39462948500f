/*
 * Shows a row of video file items, offers a download button while any of them is missing locally,
 * and opens a full-screen video preview when an item is tapped. setVideo fills the layout once the
 * view exists. Each item's view is tagged with its item, so the fragment's own click handler can
 * recover it. Downloads, and previews of files not yet on the device, need an active network;
 * otherwise an alert is shown. The back button and full-screen events are handed to callbacks the
 * host sets.
 */
package com.daldenix.vtecsalemaster.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.Interface.MediaFullScreenClcikListener;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;

import java.util.List;

public class VideoPage extends Fragment implements View.OnClickListener {
    private FragmentCallBack fragmentCallBack;
    private LinearLayout layout;
    private ImageButton downloadButton;
    /**
     * Kept from the last setVideo call; hideVideo clears the views but not this list, so the
     * download button still acts on these items.
     */
    private List<MyFileItem> fileItems;
    public void setFragmentCallBack(FragmentCallBack callBack){
        this.fragmentCallBack=callBack;
    }
    private MediaFullScreenClcikListener mediaFullScreenClcikListener;
    public void setMediaFullScreenClcikListener(MediaFullScreenClcikListener mediaFullScreenClcikListener) {
        this.mediaFullScreenClcikListener = mediaFullScreenClcikListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videolayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layout = (LinearLayout) view.findViewById(R.id.Video_layout_main);
        downloadButton = (ImageButton) view.findViewById(R.id.Video_btn_download);
        // Downloads go through onDownloadClick, while item taps come to onClick below.
        downloadButton.setOnClickListener(onDownloadClick);

        ((ImageButton)view.findViewById(R.id.Video_btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                bundle.putInt("task",18);
                // The host receives a Bundle whose task key is 18 and decides what to do;
                // fragmentCallBack must be set before the back button is pressed.
                fragmentCallBack.callbackFromFrag(bundle);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Must run after onViewCreated, since it uses layout and downloadButton.
     */
    public void setVideo(List<MyFileItem> items){
        this.fileItems = items;
        layout.removeAllViews();
        // -1 is MATCH_PARENT; with weight 1 the items share the row's space equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1,-1);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        try {
            boolean downloadComplete = true;
            for (MyFileItem item : items) {
                final View view = item.getView();
                view.setLayoutParams(layoutParams);
                view.setTag(item);
                view.setOnClickListener(this);
                item.setTitleBackgroundColor(0);
                layout.addView(view);
                // Stays true only if every item is downloaded; an empty list leaves it true and
                // hides the button.
                downloadComplete &= item.isFileDownload();
            }
            // Scaling runs only after all views have been added to the layout.
            for (MyFileItem item: items) {
                item.scaleStatusImg(0.6);
            }
            if(downloadComplete){
                downloadButton.setVisibility(View.GONE);
            }else{
                downloadButton.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){}
    }

    public void hideVideo(){
        layout.removeAllViews();
    }

    /**
     * First check if there is a network connected
     */
    private boolean checkNetworkConnection() {
        //检查网络是否打开，如果无网络，跳出AlertDialog.
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // True also while a connection is still being set up.
        if (null != networkInfo && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.txt_title_turn_network))
                .setMessage(getString(R.string.txt_message_need_network))
                .setPositiveButton(getText(R.string.options_confirm), null)
                .show();
        return false;
    }

    private View.OnClickListener onDownloadClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            //下载通知
            ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Same check as checkNetworkConnection; with no usable network nothing is downloaded.
            if (null == networkInfo || !networkInfo.isConnectedOrConnecting()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.txt_title_turn_network))
                        .setMessage(getString(R.string.txt_message_need_network))
                        .setPositiveButton(getText(R.string.options_confirm), null)
                        .show();
                return;
            }
            try {
                // Calls Download on every item in the list, whether or not it is already
                // downloaded.
                for (MyFileItem item : fileItems) {
                    item.Download();
                }
            }catch (Exception e){}
        }
    };

    @Override
    public void onClick(View v) {
        MyFileItem selected_myFile = (MyFileItem) v.getTag();
        // Views without an item tag are ignored.
        if(selected_myFile == null){
            return;
        }
        //如果已经下载，可以直接使用全屏预览多媒体文件。
        if(!(selected_myFile.isFileDownload() || checkNetworkConnection())){
            return;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Removing any preview still tagged dialog in the same transaction keeps at most one
        // preview open.
        Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        MediaPreview dfragment = new MediaPreview();
        if(mediaFullScreenClcikListener != null) {
            dfragment.setMediaFullScreenClcikListener(mediaFullScreenClcikListener);
        }
        Bundle newbundle = new Bundle();
        newbundle.putInt("type",MediaPreview.TYPE_VIDEO);
        newbundle.putSerializable("attachment",selected_myFile.getAttachment());
        // Only the attachment is passed; fileTable is explicitly null.
        newbundle.putSerializable("fileTable",null);
        dfragment.setArguments(newbundle);
        dfragment.show(ft, "dialog");

    }
}
