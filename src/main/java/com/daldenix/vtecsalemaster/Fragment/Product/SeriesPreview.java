/*
 * Shows one product series as a tile with a thumbnail, a localized title and a status overlay. The
 * status, series and belongTo come from the fragment arguments. A tap sends the host a bundle with
 * "Task" set to the current status and the series id. A long press on a downloaded series offers
 * local deletion on a background thread, whose handler turns the tile back to standby and reports
 * DeleteLocal. The host drives downloads through startDownload, DownloadComplete and
 * DownloadError, and the last two write the new status back into the arguments so a rebuilt tile
 * shows it.
 */
package com.daldenix.vtecsalemaster.Fragment.Product;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.CleanSeriesContentThread;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.Locale;

public class SeriesPreview extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    private final String TAG = "PageFragment";

    private String title = "";
    private int default_ImageId = 0;
    private Series series;
    /**
     * Holds one of the four status codes below and is also sent to the host as "Task" on every
     * tap.
     */
    private int status;
    private int[] belongTo;
    private ImageView seriesPic;
    private ImageView statusImg;
    private FrameLayout layout;
    private ProgressBar circle;
    private ProgressDialog progressDialog;
    private FragmentCallBack fragmentCallBack;

    /**
     * Kept in the fragment rather than the view, so onViewCreated can show the spinner again when
     * the view is rebuilt mid-download.
     */
    private boolean isDownloading = false;
    /**
     * Remembered so that onViewCreated applies it to views that don't exist yet when setClickable
     * is called.
     */
    private boolean clickable = true;

    /**
     * Codes 21 to 24 are the accepted "status" argument values; 25 (DeleteLocal) is only sent to
     * the host after a local delete and is never stored as the status.
     */
    private static final int Deleted = 21;
    private static final int StandBy = 22;
    private static final int Downloaded = 23;
    private static final int hasUpdate = 24;

    private static final int DeleteLocal = 25;

    public void setCallback(FragmentCallBack fragmentCallBack) {
        this.fragmentCallBack = fragmentCallBack;
    }

    /**
     * Before the view exists only the flag changes; long-press listeners are left untouched either
     * way.
     */
    public void setClickable(boolean click) {
        clickable = click;
        if (seriesPic != null) {
            if (click) {
                seriesPic.setOnClickListener(this);
                layout.setOnClickListener(this);
                if (statusImg != null) {
                    statusImg.setOnClickListener(this);
                }
            } else {
                seriesPic.setOnClickListener(null);
                layout.setOnClickListener(null);
                if (statusImg != null) {
                    statusImg.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A tile the system restores gets no setCallback call; its host is the callback.
        fragmentCallBack = (FragmentCallBack) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // 要有 status
        status = bundle.getInt("status");
        // Every other method dereferences series, so the arguments must carry it.
        series = (Series) bundle.getSerializable("series");
        belongTo = bundle.getIntArray("belongTo");

        // Set on every creation, a restored one too, since they are not saved.
        default_ImageId = R.drawable.machine;
        String languageCode = UserInfoItems.getLanguageCode();
        // Locale.TAIWAN.getLanguage() is "zh", so a "zh" code picks the native name and any other
        // code picks the English name.
        if (languageCode.equals(Locale.TAIWAN.getLanguage())) {
            title = series.name;
        } else {
            title = series.english_name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, title + " - onCreateView");
        return inflater.inflate(R.layout.fragment_product_seriespreview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, title + " - onViewCreated");
        TextView textView = view.findViewById(R.id.Product_txt_seriesname);
        seriesPic = view.findViewById(R.id.Product_im_seriespic);
        layout = view.findViewById(R.id.Product_layout_seriesframe);

        circle = view.findViewById(R.id.Product_progress_circle);
        textView.setText(title);
        // The overlay is built for every status, but only Deleted, StandBy and hasUpdate add it to
        // the frame. Downloaded gets long-press deletion instead, and any other value gets
        // neither.
        statusImg = new ImageView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        statusImg.setLayoutParams(layoutParams);
        switch (status) {
            case Deleted:
                statusImg.setImageResource(R.drawable.button_status_deleted_click);
                layout.addView(statusImg);
                break;
            case StandBy:
                statusImg.setImageResource(R.drawable.button_status_standby_click);
                layout.addView(statusImg);
                break;
            case Downloaded:
                seriesPic.setOnLongClickListener(this);
                layout.setOnLongClickListener(this);
                break;
            case hasUpdate:
                statusImg.setImageResource(R.drawable.button_status_update_click);
                layout.addView(statusImg);
                break;
        }

        // When no bitmap can be loaded for the thumbnail attachment, the tile falls back to the
        // default machine image.
        Attachment attachment = AttachmentDao.getInstance(getContext()).getById(series.thumbnail_attachment_id);
        Bitmap bitmap = mFileLoader.getBitmapByAttachment(getContext(), attachment);
        if (bitmap != null)
            seriesPic.setImageBitmap(bitmap);
        else
            seriesPic.setImageResource(default_ImageId);

        if (clickable) {
            seriesPic.setOnClickListener(this);
            statusImg.setOnClickListener(this);
            layout.setOnClickListener(this);
        }

        // Rebuilding the view during a download brings back the spinner and blocks taps. The
        // Downloaded check skips this for a tile that finished in the meantime.
        if (isDownloading && status != Downloaded) {
            circle.setVisibility(View.VISIBLE);
            statusImg.setVisibility(View.GONE);
            seriesPic.setOnClickListener(null);
            statusImg.setOnClickListener(null);
            layout.setOnClickListener(null);
        }
    }

    /**
     * The series id lets the host match this tile to download results.
     */
    public int getID() {
        return series.id;
    }

    /**
     * The bundle always carries the status and the series id. Only the StandBy and hasUpdate taps
     * add belongTo and block further taps, until the host reports the download result.
     */
    @Override
    public void onClick(View view) {
        Context context = getContext();

        Bundle bundle = new Bundle();
        bundle.putInt("Task", status);
        bundle.putInt("series_id", series.id);

        switch (status) {
            case StandBy:
                bundle.putIntArray("belongTo", belongTo);
                seriesPic.setOnClickListener(null);
                layout.setOnClickListener(null);
                break;
            // Deletion happens here before the host is told. The thumbnail's relation counter
            // drops by one (for example 2 to 1), the attachment store is cleaned, the process line
            // is marked as no longer peered, and a thread removes the series content together with
            // the series itself.
            case Deleted:
                AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
                Attachment attachment = attachmentDao.getById(series.thumbnail_attachment_id);

                attachment.relation -= 1;
                attachmentDao.update(attachment);
                attachmentDao.clean(getContext());

                ProcessLineDao processLineDao = ProcessLineDao.getInstance(context);
                ProcessLine processLine = processLineDao.getById(series.processline_id);
                processLine.isSpecPeered = false;
                processLineDao.update(processLine);

                CleanSeriesContentThread thread = new CleanSeriesContentThread(getContext());
                thread.AddSeries(series);
                thread.setNeedDeleteSeries(true);
                thread.start();
                break;
            case hasUpdate:
                bundle.putIntArray("belongTo", belongTo);
                seriesPic.setOnClickListener(null);
                statusImg.setOnClickListener(null);
                layout.setOnClickListener(null);
                break;
            case Downloaded:
                break;
        }

        // Called for every status; a Downloaded tap sends only Task and series_id.
        fragmentCallBack.callbackFromFrag(bundle);
    }

    @Override
    public boolean onLongClick(View view) {
        // The listener is attached only while the status is Downloaded, set in onViewCreated or
        // DownloadComplete. Returning false leaves the long-press event unconsumed.
        new android.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.txt_title_delete_product)
                .setMessage(R.string.txt_message_delete_product)
                .setPositiveButton(R.string.options_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Made non-cancelable so the user waits until the handler dismisses it
                        // once the thread reports back.
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Content Deleting...");
                        progressDialog.setProgressStyle(android.R.style.Widget_DeviceDefault_Light_ProgressBar_Large_Inverse);
                        progressDialog.show();

                        CleanSeriesContentThread thread = new CleanSeriesContentThread(getContext());
                        thread.AddSeries(series);
                        // Here the thread gets the handler and no delete flag. Its message 0
                        // triggers the switch to standby below.
                        thread.setHandler(handler);
                        thread.start();
                    }
                })
                .setNegativeButton(R.string.options_no, null)
                .show();
        return false;
    }

    private void deleteAttachment(AttachmentDao attachmentDao, int attachment_id) {
        Attachment attachment = attachmentDao.getById(attachment_id);
        attachment.relation -= 1;
        attachmentDao.update(attachment);
        attachmentDao.clean(getContext());
    }

    /**
     * The handler is created without a Looper argument, so it runs on the thread that builds the
     * fragment. It reacts to what == 0 only.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    status = StandBy;
                    // Writing the status back into the arguments makes a tile rebuilt later start
                    // as StandBy.
                    getArguments().putInt("status", status);

                    // A fresh standby overlay is added, since a Downloaded tile has none in its
                    // frame. Its tap starts the StandBy flow through onClick. The long-press
                    // listeners are removed so the deletion can't be offered again.
                    statusImg = new ImageView(getContext());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity=Gravity.CENTER;
                    statusImg.setLayoutParams(params);
                    statusImg.setImageResource(R.drawable.button_status_standby_click);
                    statusImg.setOnClickListener(SeriesPreview.this);
                    layout.addView(statusImg);
                    seriesPic.setOnLongClickListener(null);
                    layout.setOnLongClickListener(null);

                    Bundle bundle = new Bundle();
                    bundle.putInt("Task", DeleteLocal);
                    bundle.putInt("series_id", series.id);
                    // Tells the host the local content was removed, using Task 25 instead of a
                    // status code.
                    fragmentCallBack.callbackFromFrag(bundle);
                    break;
            }
        }
    };

    /**
     * Ignored unless the status is StandBy or hasUpdate and no download is already running.
     * Without a view only the flag is set, and onViewCreated applies it later.
     */
    public void startDownload() {
        if (status == StandBy || status == hasUpdate) {
            if (!isDownloading) {
                isDownloading = true;
                if (circle != null) {
                    circle.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                    seriesPic.setOnClickListener(null);
                    statusImg.setOnClickListener(null);
                    layout.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * The overlay is removed and dropped, and the status becomes Downloaded in the fields and in
     * the arguments. With a view present, taps and long-press deletion are restored; without one,
     * only the fields change.
     */
    public void DownloadComplete() {
        if (statusImg != null) {
            layout.removeView(statusImg);
        }
        statusImg = null;
        status = Downloaded;
        getArguments().putInt("status", status);
        if (circle != null) {
            circle.setVisibility(View.GONE);
            seriesPic.setOnClickListener(this);
            layout.setOnClickListener(this);
            seriesPic.setOnLongClickListener(this);
            layout.setOnLongClickListener(this);
        }
        isDownloading = false;
    }

    /**
     * Puts back the overlay and taps. The status is left unchanged, so a tap can start the
     * download again. Without a view, or an overlay that a finished download removed, only what
     * exists is touched.
     */
    public void DownloadError() {
        if (circle != null) {
            circle.setVisibility(View.GONE);
            if (statusImg != null) statusImg.setVisibility(View.VISIBLE);
            seriesPic.setOnClickListener(this);
            if (statusImg != null) statusImg.setOnClickListener(this);
            layout.setOnClickListener(this);
        }
        // Clearing the flag lets startDownload run again and stops a rebuilt view from showing the
        // spinner.
        isDownloading = false;
    }
}
