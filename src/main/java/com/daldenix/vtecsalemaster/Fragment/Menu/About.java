/*
 * Shows a menu page with a title image taken from the fragment arguments and a picture that opens
 * HistoryActivity when tapped. onCreate reads the title resource and indicator color from the
 * arguments. onViewCreated sets the title, then sizes the picture from the display metrics.
 * changeTitleLanguage reapplies the stored title resource once the view exists.
 */
package com.daldenix.vtecsalemaster.Fragment.Menu;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daldenix.vtecsalemaster.Activity.HistoryActivity;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MenuTab.BaseFragment;

public class About extends BaseFragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry "name" and "indicatorColor"; if the fragment has no arguments,
        // the bundle is null and getInt throws.
        Bundle bundle = getArguments();
        title_resid = bundle.getInt("name");
        setIndicatorColor(bundle.getInt("indicatorColor"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Taking the larger screen side keeps the sizing the same in both orientations; for
        // example, 1080x1920 gives standardLong 1920 and standardShort 960.
        int standardLong = dm.widthPixels>dm.heightPixels?dm.widthPixels:dm.heightPixels;
        int standardShort =standardLong/2;

        imgTitle = (ImageView) view.findViewById(R.id.Menu_Content_Title);
        imgTitle.setImageResource(title_resid);

        ImageView image= (ImageView) view.findViewById(R.id.Menu_Content_Image);
        image.setImageResource(R.drawable.menu_about_icon);

        // Custom sizing is skipped only when the long side is under 2 pixels, leaving the layout's
        // own parameters in place.
        if(standardShort > 0){
            // The width is 96% of half the long side, and the left and bottom margins are 4% of
            // it; with standardShort 960 that gives 921 px wide and 38 px margins after
            // truncation.
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams((int)(standardShort* 0.96),RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.bottomMargin = lp.leftMargin = (int)(standardShort*0.04);
            image.setLayoutParams(lp);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), HistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    public void changeTitleLanguage() {
        // Before the view exists there is nothing to update, and onViewCreated sets the title
        // itself later.
        if(getView() == null)
            return;

        // Looks the title up again in case the field was never set.
        if(imgTitle == null)
            imgTitle = (ImageView) getView().findViewById(R.id.Menu_Content_Title);

        imgTitle.setImageResource(title_resid);

    }
}
