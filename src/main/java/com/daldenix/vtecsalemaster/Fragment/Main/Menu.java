/*
 * Splits the screen between a menu of five swipeable tabs and a content frame that holds hidden
 * PDF, video and business-file detail fragments. onActivityCreated adds the detail fragments
 * hidden, builds the pager and its tab strip, and the next onResume sizes the two areas once from
 * the longer screen side. layoutToLeft narrows the menu to the left third, widens the content to
 * the right two thirds and then shows a detail fragment. layoutToRight hides any open detail and
 * animates both areas back to halves. The hosting MainActivity is the callback for title updates,
 * tap tasks and the end of enter/exit animations.
 */
package com.daldenix.vtecsalemaster.Fragment.Main;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.daldenix.vtecsalemaster.Activity.MainActivity;
import com.daldenix.vtecsalemaster.Fragment.Menu.About;
import com.daldenix.vtecsalemaster.Fragment.Menu.BusinessFiles;
import com.daldenix.vtecsalemaster.Fragment.Menu.BusinessFilesContent;
import com.daldenix.vtecsalemaster.Fragment.Menu.News;
import com.daldenix.vtecsalemaster.Fragment.Menu.Product;
import com.daldenix.vtecsalemaster.Fragment.Menu.Success;
import com.daldenix.vtecsalemaster.Fragment.PdfContent;
import com.daldenix.vtecsalemaster.Fragment.VideoPage;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MenuTab.BaseFragment;
import com.daldenix.vtecsalemaster.Widget.MenuTab.MenuFragmentPagerAdapter;
import com.daldenix.vtecsalemaster.Widget.MenuTab.MyViewPager;
import com.daldenix.vtecsalemaster.Widget.MenuTab.SlidingTabLayout;

import java.util.LinkedList;

public class Menu extends Fragment {
    /**
     * Kept for the fragment's lifetime but never assigned in this class.
     */
    private Context context;
    private FragmentCallBack fragmentCallBack;
    private LinearLayout mainLayout;
    private FrameLayout frameLayout;
    /**
     * Longer screen side in pixels, measured in onResume; every layout size and margin below is a
     * fraction of it, e.g. 1920 gives halves of 960 and thirds of 640 and 1280.
     */
    private int vWidth;

    //tab
    private LinkedList<BaseFragment> fragments;
    private News news;
    private Product product;
    private Success success;
    private About about;
    private BusinessFiles businessFiles;

    /**
     * The three detail fragments share the Menu_layout_content frame and are only ever shown or
     * hidden, never re-added.
     */
    private BusinessFilesContent businessFilesContent;
    private PdfContent menuPdfContent;
    private VideoPage videoPage;
    private MyViewPager pager;
    private SlidingTabLayout tabLayout;
    /**
     * True from view creation until the first onResume, so the layout is sized once per created
     * view and not on every resume.
     */
    private boolean FromCreate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; attaching to any other context throws ClassCastException.
        fragmentCallBack = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FromCreate = true;

        View view = getView();
        mainLayout = view.findViewById(R.id.Menu_MainLayout);
        frameLayout = view.findViewById(R.id.Menu_layout_content);
        // A single transaction adds all three detail fragments already hidden, so later code only
        // needs show and hide.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        menuPdfContent = new PdfContent();
        menuPdfContent.setMediaFullScreenClcikListener((MainActivity) getActivity());
        menuPdfContent.setFragmentCallBack((MainActivity) getContext());

        videoPage = new VideoPage();
        videoPage.setFragmentCallBack((MainActivity) getActivity());
        videoPage.setMediaFullScreenClcikListener((MainActivity) getActivity());
        // The PDF page gets the video page so it can open a video from a document.
        menuPdfContent.setVideoPage(videoPage);

        businessFilesContent = new BusinessFilesContent();
        businessFilesContent.setMediaFullScreenClcikListener((MainActivity) getActivity());

        transaction.add(R.id.Menu_layout_content, menuPdfContent).hide(menuPdfContent);
        transaction.add(R.id.Menu_layout_content, videoPage).hide(videoPage);
        transaction.add(R.id.Menu_layout_content, businessFilesContent).hide(businessFilesContent);
        transaction.commit();

        //setup tab
        fragments = getFragments();
        MenuFragmentPagerAdapter pagerAdapter = new MenuFragmentPagerAdapter(getFragmentManager(), fragments);
        pager = view.findViewById(R.id.Menu_Page);
        pager.setAdapter(pagerAdapter);
        // Starts far from page 0 at fragments.size() * 100, so 500 for five tabs; the colorizer
        // below maps such positions back with modulo, e.g. 500 % 5 = 0 picks News.
        pager.setCurrentItem(fragments.size() * 100);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //切換page時要更新title
                fragmentCallBack.callbackFromFrag(new Bundle());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //tab title
        tabLayout = view.findViewById(R.id.Menu_Tab);
        tabLayout.setCustomTabView(R.layout.item_menu_tab, 0);
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Modulo turns the large pager position into an index into the five tabs.
                return fragments.get(position % fragments.size()).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return fragments.get(position % fragments.size()).getDividerColor();
            }
        });
        tabLayout.setBackgroundColor(0x32CD32);
        tabLayout.setViewPager(pager);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FromCreate == true) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Taking the larger of width and height gives the same value whichever way the device
            // is held when measured.
            vWidth = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
            Log.v("vWidth", vWidth + "");
            // Menu takes the right half (width and left margin both vWidth / 2), content the left
            // half from margin 0; these are the start values layoutToLeft expects.
            RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(vWidth / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            param1.leftMargin = vWidth / 2;
            mainLayout.setLayoutParams(param1);
            mainLayout.requestLayout();
            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(vWidth / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            param2.leftMargin = 0;
            frameLayout.setLayoutParams(param2);
            frameLayout.requestLayout();
            FromCreate = false;
        }
    }

    /**
     * Each tab gets its title drawable under "name" and an indicator colour of 0; only News and
     * Success share the PDF page, and only BusinessFiles gets the business content page.
     */
    private LinkedList<BaseFragment> getFragments() {
        LinkedList<BaseFragment> fragments = new LinkedList<>();
        news = new News();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("name", R.drawable.menu_title_news);
        bundle1.putInt("indicatorColor", 0);
        news.setArguments(bundle1);
        news.setPdfContent(menuPdfContent);

        success = new Success();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("name", R.drawable.menu_title_success);
        bundle2.putInt("indicatorColor", 0);
        success.setArguments(bundle2);
        success.setPdfContent(menuPdfContent);


        businessFiles = new BusinessFiles();
        Bundle bundle3 = new Bundle();
        bundle3.putInt("name", R.drawable.menu_title_files);
        bundle3.putInt("indicatorColor", 0);
        businessFiles.setArguments(bundle3);
        businessFiles.setContentPage(businessFilesContent);

        about = new About();
        Bundle bundle4 = new Bundle();
        bundle4.putInt("name", R.drawable.menu_title_about);
        bundle4.putInt("indicatorColor", 0);
        about.setArguments(bundle4);

        product = new Product();
        Bundle bundle5 = new Bundle();
        bundle5.putInt("name", R.drawable.menu_title_showcase);
        bundle5.putInt("indicatorColor", 0);
        product.setArguments(bundle5);

        // Insertion order sets tab order: News, Product, About, Success, BusinessFiles, which
        // differs from creation order.
        fragments.add(news);
        fragments.add(product);
        fragments.add(about);
        fragments.add(success);
        fragments.add(businessFiles);
        return fragments;
    }

    //animation。
    @Override
    public android.view.animation.Animation onCreateAnimation(int transit, final boolean enter, final int nextAnim) {
        // nextAnim is 0 when the transaction set no custom animation; returning null leaves the
        // default behaviour and sends no end callback.
        if (nextAnim == 0) return null;
        android.view.animation.Animation animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
        animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                // Passing the animation resource id lets the host tell which transition has
                // finished.
                fragmentCallBack.callbackFromMenuAnimEnd(nextAnim);
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }
        });

        return animation;
    }

    /**
     * Tap on the content half while it is not showing a detail; it removes itself first so
     * repeated taps send task 12 to the host only once.
     */
    private View.OnClickListener unshowclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setOnClickListener(null);
            Bundle bundle = new Bundle();
            bundle.putInt("task", 12);
            fragmentCallBack.callbackFromFrag(bundle);
        }
    };

    /**
     * Re-armed by layoutToRight each time the layout returns to halves.
     */
    public void setUnshowclick() {
        frameLayout.setOnClickListener(unshowclick);
    }

    /**
     * Clears the tap handler, hides the tabs and locks paging so the menu cannot move while a
     * detail is open.
     */
    private <T extends Fragment> void layoutToLeft(final T fragment) {
        frameLayout.setOnClickListener(null);
        tabLayout.setVisibility(View.GONE);
        pager.setNoSlide(true);

        // With vWidth 1920 the menu goes from width 960 at margin 960 to width 640 at margin 0,
        // and the content from 960 at margin 0 to 1280 at margin 640, both over 300 ms.
        LayoutAnimation animation1 = new LayoutAnimation(mainLayout, vWidth / 2, vWidth / 3, vWidth / 2, 0);
        animation1.setDuration(300);
        mainLayout.startAnimation(animation1);

        LayoutAnimation animation2 = new LayoutAnimation(frameLayout, vWidth / 2, vWidth * 2 / 3, 0, vWidth / 3);
        animation2.setDuration(300);
        animation2.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                // The detail is shown only after the resize ends, then the frame fades from alpha
                // 0 to 1 over 100 ms.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.show(fragment);
                transaction.commit();
                ObjectAnimator animator = ObjectAnimator.ofFloat(frameLayout, "alpha", 0, 1);
                animator.setDuration(100);
                animator.start();

            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }
        });
        frameLayout.startAnimation(animation2);

    }

    public void showMenuPdfContent() {
        layoutToLeft(menuPdfContent);
    }

    public void showBusinessFilesContent() {
        layoutToLeft(businessFilesContent);
    }

    /**
     * A visible PDF page belongs to News or Success, so whichever of the two is visible is closed,
     * otherwise Success; a visible business content page closes BusinessFiles.
     */
    public void closeListChild() {
        if (menuPdfContent != null && menuPdfContent.isVisible()) {
            if (news.isVisible()) news.close();
            else success.close();
        }
        if (businessFilesContent != null && businessFilesContent.isVisible()) {
            businessFiles.close();
        }
    }

    public void layoutToRight() {
		/*hide any visible content fragment */
        if (videoPage != null && videoPage.isVisible()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_visiable, R.anim.fragment_invisiable);
            transaction.hide(videoPage);
            transaction.commit();
        }
        if (menuPdfContent != null && menuPdfContent.isVisible()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_visiable, R.anim.fragment_invisiable);
            transaction.hide(menuPdfContent);
            transaction.commit();
            menuPdfContent.removePDF();
        }
        if (businessFilesContent != null && businessFilesContent.isVisible()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_visiable, R.anim.fragment_invisiable);
            transaction.hide(businessFilesContent);
            transaction.commit();
        }


        // Tapping the content half sends task 12 again once it is back at half width.
        setUnshowclick();
        // Exact reverse of layoutToLeft over 500 ms: with vWidth 1920 the menu goes 640 at 0 to
        // 960 at 960, the content 1280 at 640 to 960 at 0.
        LayoutAnimation animation1 = new LayoutAnimation(mainLayout, vWidth / 3, vWidth / 2, 0, vWidth / 2);
        animation1.setDuration(500);
        mainLayout.startAnimation(animation1);

        LayoutAnimation animation2 = new LayoutAnimation(frameLayout, vWidth * 2 / 3, vWidth / 2, vWidth / 3, 0);
        animation2.setDuration(500);

        android.view.animation.Animation animation3 = new AlphaAnimation(1, 0);
        animation3.setDuration(300);

        // false keeps each child's own interpolator; the 300 ms alpha fade runs alongside the 500
        // ms resize on the same view.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(animation2);
        set.addAnimation(animation3);
        frameLayout.startAnimation(set);

        tabLayout.setVisibility(View.VISIBLE);
        pager.setNoSlide(false);
    }

    /**
     * Animates a view's width and left margin by rewriting its layout params on every frame; the
     * view's params must be RelativeLayout.LayoutParams or the cast throws.
     */
    private class LayoutAnimation extends android.view.animation.Animation {

        private View view;
        private int baseWidth, baseX, deltaWidth, deltaX;

        private LayoutAnimation(View view, int baseWidth, int targetWidth, int baseX, int targetX) {
            super();
            this.baseWidth = baseWidth;
            this.baseX = baseX;
            deltaWidth = targetWidth - baseWidth;
            deltaX = targetX - baseX;
            this.view = view;
            // Applies the start values at once so the first frame does not jump from the view's
            // old size.
            view.getLayoutParams().width = baseWidth;
            ((RelativeLayout.LayoutParams) this.view.getLayoutParams()).leftMargin = baseX;
            this.view.requestLayout();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            int width, leftMargin;
            // Integer truncation can leave intermediate values off by one, so the final frame uses
            // the exact target; e.g. halfway with deltaWidth -320 from 960 gives 800.
            if (interpolatedTime < 1) {
                width = (baseWidth + (int) (deltaWidth * interpolatedTime));
                leftMargin = (baseX + (int) (deltaX * interpolatedTime));
            } else {
                width = baseWidth + deltaWidth;
                leftMargin = baseX + deltaX;
            }
            view.getLayoutParams().width = width;
            ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin = leftMargin;
            view.requestLayout();
        }
    }

    /**
     * Opening a PDF only needs the video page out of the way.
     */
    public void setPDF() {
        hideVideo();
    }

    public void showVideo() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The video page slides in from the bottom over the content frame.
        transaction.setCustomAnimations(R.anim.fragment_bottomin, R.anim.fragment_topout);
        transaction.show(videoPage);
        transaction.commit();
    }

    public void hideVideo() {
        // Only acts when the video page is visible, then stops its playback and gives the PDF page
        // back its video button.
        if (videoPage.isVisible()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_topin, R.anim.fragment_bottomout);
            transaction.hide(videoPage);
            transaction.commit();
            videoPage.hideVideo();
            menuPdfContent.showVideoButton();
        }
    }

    /**
     * Product and About have no refresh here; only the three list tabs reload.
     */
    public void refresh() {
        news.refresh();
        success.refresh();
        businessFiles.refresh();
    }

    public void ChangeLanguage() {
        // Tells News and Success whether the PDF detail is open, so they can update their lists
        // without disturbing it.
        boolean isHiden=false;
        if(menuPdfContent!=null&&menuPdfContent.isVisible()){
            isHiden=true;
        }
        news.changeLanguage(isHiden);
        product.changeTitleLanguage();
        about.changeTitleLanguage();
        success.changeLanguage(isHiden);
        businessFiles.refresh();
        tabLayout.ChangeLanguage();
    }
}
