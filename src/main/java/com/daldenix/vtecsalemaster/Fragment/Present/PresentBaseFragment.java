/*
 * Hosts a PdfContent2 and a VideoPage in one child container and slides the video page in or out
 * when those children call back. initContentView must run before showVideo or hideVideo, because
 * it creates both fragments, links the video page to the PDF view and adds them with the video
 * hidden. callbackFromFrag maps bundle "task" 17 to showing and 18 to hiding; other values are
 * ignored.
 */
package com.daldenix.vtecsalemaster.Fragment.Present;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.daldenix.vtecsalemaster.Fragment.PdfContent2;
import com.daldenix.vtecsalemaster.Fragment.VideoPage;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;

public class PresentBaseFragment extends Fragment implements FragmentCallBack {
    
    protected PdfContent2 pdfContent;
    private VideoPage videoPage;
    
    protected void showVideo() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_bottomin, R.anim.fragment_topout);
        ft.show(videoPage);
        ft.commit();
    }
    
    protected void hideVideo() {
        // Does nothing unless the video page is visible; after hiding it, it calls the video
        // page's hideVideo and brings back the PDF view's video button.
        if (videoPage.isVisible()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_topin, R.anim.fragment_bottomout);
            ft.hide(videoPage);
            ft.commit();
            videoPage.hideVideo();
            pdfContent.showVideoButton();
        }
    }
    
    protected void initContentView(int id) {
        pdfContent = new PdfContent2();
        pdfContent.setFragmentCallBack(this);
        videoPage = new VideoPage();
        videoPage.setFragmentCallBack(this);
        pdfContent.setVideoPage(videoPage);
        
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Both fragments go into the same container, and the video page is hidden in the same
        // commit, so it stays out of sight until showVideo.
        ft.add(id, pdfContent);
        ft.add(id, videoPage);
        ft.hide(videoPage);
        ft.commit();
    }
    
    @Override
    @Deprecated
    public void callbackFromMenuAnimEnd(int i) {
    
    }
    
    @Override
    public void callbackFromFrag(Bundle bundle) {
        int task = bundle.getInt("task");
        switch (task) {
            case 17:
                showVideo();
                break;
            case 18:
                hideVideo();
                break;
        }
    }
}
