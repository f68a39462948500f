/*
 * Shows one series as a tappable thumbnail with its name and reports the series id to a listener
 * when the image is tapped. The Series object and a language code come from the fragment arguments
 * in onCreate. onViewCreated loads the thumbnail attachment by id, falls back to a bundled
 * drawable when no bitmap is returned, and picks the Chinese or English name by language code.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.Locale;

public class SeriesPager extends Fragment {

    /**
     * Set through setOnSeriesSelectListener; while null, image taps do nothing.
     */
    private OnSeriesSelectListener callBack;
    private View.OnClickListener seriesClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(callBack != null){
                callBack.OnSeriesSelect(series.id);
            }
        }
    };

    private Series series = null;
    /**
     * Replaced in onCreate by the "languageCode" argument.
     */
    private String languageCode = "Zh";


    public interface OnSeriesSelectListener {
        void OnSeriesSelect(int Series_id);
    }

    public void setOnSeriesSelectListener(OnSeriesSelectListener listener) {
        this.callBack = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must carry a serializable "Series" under that key; onViewCreated and the
        // click listener read it.
        series = (Series) bundle.getSerializable("Series");
        languageCode = bundle.getString("languageCode");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_business_seriespager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageview = (ImageView) view.findViewById(R.id.SeriesPager_im);
        TextView textView = (TextView) view.findViewById(R.id.SeriesPager_txt);

        // thumbnail_attachment_id is converted with Integer.valueOf before the DAO lookup by id.
        Attachment attachment = AttachmentDao.getInstance(getContext()).getById(Integer.valueOf(series.thumbnail_attachment_id));

        Bitmap bitmap = mFileLoader.getBitmapByAttachment(getContext(),attachment);
        // A null bitmap for the attachment shows the bundled machine drawable instead.
        if(bitmap != null){
            imageview.setImageBitmap(bitmap);
        }else{
            imageview.setImageResource(R.drawable.machine);
        }

        // Only a code equal to Locale.CHINESE's language, "zh", shows series.name; any other value
        // shows english_name.
        if(languageCode.equals(Locale.CHINESE.getLanguage())){
            textView.setText(series.name);
        }else{
            textView.setText(series.english_name);
        }

        // Only the image is clickable; the name text has no listener.
        imageview.setOnClickListener(seriesClick);
    }
}
