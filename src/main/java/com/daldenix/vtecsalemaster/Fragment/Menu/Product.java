/*
 * Menu page with a title image and a showcase image. Tapping the showcase opens ProductActivity
 * with request code 1, and changeTitleLanguage lets the host redraw the title after a language
 * switch.
 */
package com.daldenix.vtecsalemaster.Fragment.Menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daldenix.vtecsalemaster.Activity.ProductActivity;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MenuTab.BaseFragment;

public class Product extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must carry the title resource under "name" and the indicator colour under
        // "indicatorColor".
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

        imgTitle = (ImageView) view.findViewById(R.id.Menu_Content_Title);
        imgTitle.setImageResource(title_resid);

        ImageView imageView = (ImageView) view.findViewById(R.id.Menu_Content_Image);
        imageView.setImageResource(R.drawable.menu_showcase_icon);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Intent move to a new activity
                Intent intent = new Intent();
                intent.setClass(getActivity(), ProductActivity.class);
                // Request code 1 is the code that any result handler receives for this launch.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Sets the same resource id again so the drawable is looked up once more. It finds the view
     * again if imgTitle is unset, and does nothing before the view exists.
     */
    public void changeTitleLanguage() {
        if (getView() == null)
            return;

        if (imgTitle == null)
            imgTitle = (ImageView) getView().findViewById(R.id.Menu_Content_Title);
        imgTitle.setImageResource(title_resid);
    }
}
