/*
 * Shows a dialog that lets the user page through the alive series of one process line and pick
 * one. The caller sets the process line id and the selection listener before the view is built.
 * onViewCreated then loads the series through SeriesDao and builds one SeriesPager page per alive
 * series. It also keeps the same series, in the same order, in seriesList, so a pager position
 * indexes straight into that list. The choose button reports the series on the current page and
 * closes the dialog.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.Adapter.SeriesPagerAdapter;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;

import java.util.ArrayList;
import java.util.List;

public class ChooseSeries extends DialogFragment {

    /**
     * Read only once, when onViewCreated builds the pages, so it must be set before the dialog is
     * shown.
     */
    private int processline_id;
    /**
     * Filled by getFragments; index i holds the series shown on pager page i.
     */
    private List<Series> seriesList;
    private ViewPager seriesPager;
    private OnSeriesSelectedListener listener;


    public void setProcessLineID(int processline_id) {
        this.processline_id = processline_id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record_chooseseries, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seriesPager = (ViewPager) view.findViewById(R.id.ChooseSeries_pager_content);

        SeriesPagerAdapter adapter = new SeriesPagerAdapter(getChildFragmentManager(), getFragments(processline_id));
        // Keeps up to three pages on each side of the current one alive, so swiping between nearby
        // series does not rebuild their fragments.
        seriesPager.setOffscreenPageLimit(3);
        seriesPager.setAdapter(adapter);

        ((LinearLayout) view.findViewById(R.id.ChooseSeries_layout_container)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                seriesPager.onTouchEvent(event);
                return true;
            }
        });

        ((Button) view.findViewById(R.id.ChooseSeries_btn_choose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                     int current = seriesPager.getCurrentItem();
                     // Guards an empty list, where the pager reports position 0 but there is no
                     // series to return.
                     if (current < seriesList.size()) {
                         listener.OnSelect(seriesList.get(current));
                     }
                }
                // The dialog closes even when there is no listener or no series.
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = getDialog().getWindow();
        // Sizes the dialog to 80% of the screen in each direction; for example, 1080x1920 pixels
        // gives 864x1536.
        window.setLayout((int) (dm.widthPixels * 0.8),(int)(dm.heightPixels * 0.8));
    }

    /**
     * get fragments for viewpager
     */
    private List<SeriesPager> getFragments(int processline_id) {
        List<SeriesPager> fragments = new ArrayList<>();
        List<Series> aliveSeries = new ArrayList<>();
        SeriesPager pagerfragment;
        Bundle bundle;
        // Each page gets its series and the current language code through its arguments Bundle.
        for (Series series : SeriesDao.getInstance(getContext()).getByProessLineId(processline_id)) {
            //跳过alive为false的系列，保持与页面位置一致。
            if(!series.alive){
                continue;
            }
            aliveSeries.add(series);
            pagerfragment = new SeriesPager();
            bundle = new Bundle();
            bundle.putSerializable("Series", series);
            bundle.putString("languageCode", UserInfoItems.getLanguageCode());
            pagerfragment.setArguments(bundle);
            fragments.add(pagerfragment);
        }
        // Replaced wholesale, so seriesList always matches the fragment list just returned.
        seriesList = aliveSeries;
        return fragments;
    }

    public void setOnSeriesSelectedListener(OnSeriesSelectedListener listener){
        this.listener = listener;
    }
    public interface OnSeriesSelectedListener {
        public void OnSelect(Series series);
    }
}
