/*
 * Shows a list of business files in a RecyclerView, as list or grid rows, and lets each row be
 * opened, downloaded, cancelled or deleted. Binding reads each FileTable, its thumbnail attachment
 * and the static progress map in BusinessFilesContent, and that map decides whether a row shows
 * download progress. Tapping the download icon adds a map entry and runs a FileDownloadRunnable on
 * the adapter's pool. Tapping a row that has a map entry stops the matching runnables and clears
 * the entry; tapping a plain row opens the file. Cancel and delete update the visible holders
 * directly, found by file_id, rather than through notify calls.
 */
package com.daldenix.vtecsalemaster;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.daldenix.vtecsalemaster.Fragment.MediaPreview;
import com.daldenix.vtecsalemaster.Fragment.Menu.BusinessFilesContent;
import com.daldenix.vtecsalemaster.Fragment.PdfContent;
import com.daldenix.vtecsalemaster.Widget.BusinessFile.DownloadProgreesData;
import com.daldenix.vtecsalemaster.Widget.BusinessFile.FileDownloadRunnable;
import com.daldenix.vtecsalemaster.Widget.NoDoubleClickListener;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.Ruler;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BusunessFileAdapter extends RecyclerView.Adapter<BusunessFileAdapter.ViewHolder> {

    /**
     * Row states: STATE_Normal means the file has no entry in the progress map, so a tap opens it.
     */
    public static final int STATE_Normal = 0;
    /**
     * Set when the file's file_id is in the progress map; a tap then cancels rather than opens.
     */
    public static final int STATE_Downloaded = 1;

    Activity activity;
    /**
     * Used only for its FragmentManager, which hosts the preview dialogs opened by openFile.
     */
    Fragment fragment;
    ThreadPoolExecutor executor;
    /**
     * Scanned child by child so that every visible row showing the same file_id changes together.
     */
    RecyclerView recyclerView;
    Ruler ruler;
    /**
     * Created on the thread that builds the adapter and handed to each FileDownloadRunnable.
     */
    Handler handler = new Handler();

    /**
     * Every runnable started here, kept so that a cancel can find the ones with the tapped file's
     * URL.
     */
    ArrayList<FileDownloadRunnable> fileDownloadRunnables = new ArrayList<>();

    public ArrayList<FileTable> contentFileList;

    /**
     * Chooses the view type and thus the layout; ViewHolder also reads it at creation time to size
     * grid cells.
     */
    boolean isList = true;
/**
 * Passed to each new FileDownloadRunnable; set through setSeletListPosition.
 */
private int list_item_position;

    public BusunessFileAdapter(Activity activity, Fragment fragment, ArrayList<FileTable> contentFileList, HashMap<Integer, DownloadProgreesData> url_progressMap, RecyclerView recyclerView) {
        this.activity = activity;
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.contentFileList = contentFileList;
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        // Fixed pool with one thread per core and an unbounded queue, so downloads beyond the core
        // count wait their turn instead of being rejected.
        executor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        //当线程池空闲的时候过多久去杀死线程
        executor.allowCoreThreadTimeOut(true);

        ruler = new Ruler(activity);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view;
        // Type 0 comes from getItemViewType when isList is true; any other type gets the grid
        // layout.
        if(type==0) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_busuness_file_list, viewGroup, false);
        }else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_busuness_file_grid, viewGroup, false);
        }
        ViewHolder viewHolder = new ViewHolder(viewGroup,view);
        // The holder is stored as the view's tag so the click listeners can get it back from the
        // clicked view.
        view.setTag(viewHolder);
        return viewHolder;

    }

    @Override
    public int getItemViewType(int position) {
        // Every item shares one type, so toggling isList makes RecyclerView drop the old holders
        // and inflate the other layout.
        return isList ? 0:1;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The holder keeps its FileTable because the click listeners work from the holder, not
        // from the position.
        holder.fileTable  = contentFileList.get(position);
        holder.position = position;

        // -1 means there is no thumbnail. If the attachment row is missing, no image is loaded,
        // so a recycled row first drops the earlier file's image (and its pending load).
        Glide.with(activity.getApplicationContext()).clear(holder.avatar);
        holder.avatar.setImageResource(R.drawable.vticon_small);
        if(holder.fileTable.thumbnail_attachment_id!=-1){
            Attachment attachment = AttachmentDao.getInstance(activity).getById(holder.fileTable.thumbnail_attachment_id);
            if (attachment == null) {
                //空封面
            } else {
                String filepath = mFileLoader.getThumbnailPath(activity, attachment);
                Glide.with(activity.getApplicationContext())
                        .load(filepath)
                        .into(holder.avatar);

            }
        }

        String name = holder.fileTable.fileName;
        // The name is cut at the first dot, so "report.v2.pdf" shows as "report".
        if(name.contains(".")){
            name = name.substring(0,name.indexOf("."));
        }

        holder.name.setText(name);

        // A downloaded file shows a delete icon, so the same button removes the local copy instead
        // of downloading it.
        if(holder.fileTable.isDownload){
            holder.download.setImageResource(R.drawable.ic_delete);
        }else {
            holder.download.setImageResource(R.drawable.ic_download);
        }

        // The static map outlives the adapter, so a row rebound during a running download shows
        // progress again.
        if(BusinessFilesContent.url_progressMap.containsKey(holder.fileTable.file_id)){
            holder.item_stat = STATE_Downloaded;
            holder.state.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
            holder.download.setVisibility(View.INVISIBLE);
        }else {
            holder.item_stat = STATE_Normal;
            holder.state.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.INVISIBLE);
            holder.download.setVisibility(View.VISIBLE);
        }

        // The bar always restarts at zero on bind, whatever entry the map holds.
        holder.progress.setProgress(0);


    }


    @Override
    public int getItemCount() {
        return contentFileList.size();
    }

    /**
     * Rebinds everything with the other layout; see getItemViewType.
     */
    public void setChangeList(boolean isList) {
        this.isList = isList;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list reference outright, so later edits to the caller's list also show up here.
     */
    public void setNotifyDataSetChanged(ArrayList<FileTable> contentFileList) {
        this.contentFileList = contentFileList;
        notifyDataSetChanged();
    }

    /**
     * Writes into the current list, so index must already be within its size.
     */
    public void setNotifyItemDataSetChanged(int index,FileTable fileTable) {
        contentFileList.set(index,fileTable);
        notifyItemChanged(index);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView name;
        public NumberProgressBar progress;
        public int item_stat = STATE_Normal;
        public ImageView state;
        public ImageView download;

        public FileDownloadRunnable downloadRunnable;

        public FileTable fileTable;
        public int position =0;

        public ViewHolder(ViewGroup viewGroup,View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            name = (TextView) view.findViewById(R.id.tv_name);
            state  = (ImageView) view.findViewById(R.id.iv_state);
            download  = (ImageView) view.findViewById(R.id.iv_download);
            download.setTag(this);
            progress  = (NumberProgressBar) view.findViewById(R.id.progress_download);
            view.setTag(this);
            view.setOnClickListener(onItemClick);
            download.setOnClickListener(download_DeleteClick);



            if(!isList){
                // Grid cell height is a third of ruler.getW(70d) less one grid unit; with 600 and
                // 10 that is 190, giving 38 px of thumbnail padding and 76 px of state-icon
                // padding, each truncated to int.
                int grid_item_height = (int)(ruler.getW(70d)/3 - activity.getResources().getDimension(R.dimen.one_grid_unit));
                double padding_b = grid_item_height * 0.2d;
                int padding = (int)padding_b;
                padding_b = grid_item_height * 0.4d;
                int padding_bottom = (int)padding_b;
                // Fixed height with free width; this is only set for grid holders, as list holders
                // keep the inflated layout params.
                view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, grid_item_height));
                avatar.setPadding(padding,padding,padding,padding);
                state.setPadding(padding_bottom,padding_bottom,padding_bottom,padding_bottom);

            }

        }
    }

    private View.OnClickListener download_DeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the holder set in the ViewHolder constructor.
            BusunessFileAdapter.ViewHolder viewHolder = (BusunessFileAdapter.ViewHolder)v.getTag();
            FileTable fileTable = viewHolder.fileTable;
            // A downloaded file is deleted from disk; with no stored filepath nothing happens.
            if(fileTable.isDownload){
                if(fileTable.filepath!=null){
                    File file = new File(fileTable.filepath);
                    file.delete();
                    final int childCount = recyclerView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        final View child = recyclerView.getChildAt(i);
                        BusunessFileAdapter.ViewHolder rowHolder = (BusunessFileAdapter.ViewHolder) recyclerView.getChildViewHolder(child);
                        if (rowHolder == null) return;
                        if (rowHolder.fileTable == null) return;
                        // Other visible rows holding the same file also go back to the download
                        // icon.
                        if (rowHolder.fileTable.file_id == viewHolder.fileTable.file_id) {
                            rowHolder.item_stat = STATE_Normal;
                            rowHolder.state.setVisibility(View.INVISIBLE);
                            rowHolder.progress.setVisibility(View.INVISIBLE);
                            rowHolder.download.setImageResource(R.drawable.ic_download);
                        }
                        fileTable.isDownload = false;
                        FileDao.getInstance(activity).update(fileTable);
                    }
                }
            }else {
                // The map entry is the guard against a second download of the same file_id while
                // one is queued or running.
                if (!BusinessFilesContent.url_progressMap.containsKey(fileTable.file_id)) {
                    BusinessFilesContent.url_progressMap.put(fileTable.file_id, new DownloadProgreesData(fileTable.fileUrl, 0));
                    viewHolder.downloadRunnable = new FileDownloadRunnable(activity, handler, fileTable, list_item_position, viewHolder.getPosition());
                    // The runnable may wait in the pool queue; the row shows progress at once
                    // regardless.
                    executor.execute(viewHolder.downloadRunnable);
                    fileDownloadRunnables.add(viewHolder.downloadRunnable);
                    viewHolder.item_stat = STATE_Downloaded;
                    viewHolder.state.setVisibility(View.VISIBLE);
                    viewHolder.progress.setVisibility(View.VISIBLE);
                    viewHolder.download.setVisibility(View.INVISIBLE);
                }

            }

        }
    };

    public View.OnClickListener onItemClick = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            BusunessFileAdapter.ViewHolder tappedHolder = (BusunessFileAdapter.ViewHolder) v.getTag();
            FileTable fileTable = tappedHolder.fileTable;
            // State comes from the last bind or click; STATE_Normal opens the file.
            if (tappedHolder.item_stat == STATE_Normal) {
                openFile(fileTable);
            } else if (tappedHolder.item_stat == STATE_Downloaded) {
                // Runnables are matched by URL, so every started download of this file is stopped.
                for (int j = 0; j < fileDownloadRunnables.size(); j++) {
                    if (tappedHolder.fileTable.fileUrl.equals(fileDownloadRunnables.get(j).getUrl())) {
                        fileDownloadRunnables.get(j).stopDownload();
                    }
                }
                // Removing the entry lets the download button start a fresh download later.
                BusinessFilesContent.url_progressMap.remove(tappedHolder.fileTable.file_id);
                final int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View child = recyclerView.getChildAt(i);
                    BusunessFileAdapter.ViewHolder viewHolder = (BusunessFileAdapter.ViewHolder) recyclerView.getChildViewHolder(child);
                    if (viewHolder == null) return;
                    if (viewHolder.fileTable == null) return;
                    if (viewHolder.fileTable.file_id == tappedHolder.fileTable.file_id) {
                        viewHolder.item_stat = STATE_Normal;
                        viewHolder.state.setVisibility(View.INVISIBLE);
                        viewHolder.progress.setVisibility(View.INVISIBLE);
                        viewHolder.progress.setProgress(0);
                        viewHolder.download.setVisibility(View.VISIBLE);
                        viewHolder.download.setSelected(false);
                    }
                }
            }

        }
    };


    public void setSeletListPosition(int list_item_position) {
        this.list_item_position = list_item_position;
    }

    // 打开文件
    private void openFile(FileTable fileTable) {
        // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
        // only one preview is open at once.
        FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        Fragment prev = fragment.getFragmentManager().findFragmentByTag("dialog");
        if(prev!=null){
            ft.remove(prev);
        }

        // Matched on the exact MIME string; anything not listed goes to an external app.
        switch (fileTable.mime_type){
            case "video/mp4":
            case "video/3gpp":
            case "video/x-ms-wmv":
            case "video/x-msvideo":{

                MediaPreview mediaPreview = new MediaPreview();
                Bundle bundle = new Bundle();
                bundle.putInt("type",MediaPreview.TYPE_VIDEO);
                // The preview gets the FileTable itself and no attachment.
                bundle.putSerializable("attachment",null);
                bundle.putSerializable("fileTable",fileTable);

                mediaPreview.setArguments(bundle);
                mediaPreview.show(ft, "dialog");
            }break;
            case "image/jpeg":
            case "image/png":{
                MediaPreview mediaPreview = new MediaPreview();
                Bundle bundle = new Bundle();
                bundle.putInt("type",MediaPreview.TYPE_PHOTO);
                bundle.putSerializable("attachment",null);
                bundle.putSerializable("fileTable",fileTable);

                mediaPreview.setArguments(bundle);
                mediaPreview.show(ft, "dialog");
            }break;
            case "application/pdf":{
                PdfContent pdfContent = new PdfContent();
                // A downloaded PDF opens from its local path; otherwise it is loaded from its URL.
                if(fileTable.isDownload) {
                    pdfContent.setPDF(fileTable.filepath, null, "path");
                }else {
                    pdfContent.setPDF(fileTable.fileUrl, null, "url");
                }
                pdfContent.show(ft, "dialog");
            }break;
            default:{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if(fileTable.isDownload) {
                    File file = new File(fileTable.filepath);
                    // A local file is shared as a content URI whose authority is the application
                    // id; the read-permission flag below lets the receiving app open it.
                    Uri uri = FileProvider.getUriForFile(activity, "com.daldenix.vtecsalemaster", file);
                    intent.setDataAndType(uri, fileTable.mime_type);
                }else {
                    // A file not yet downloaded is handed over by its remote URL with the stored
                    // MIME type.
                    intent.setDataAndType(Uri.parse(fileTable.fileUrl), fileTable.mime_type);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // No installed app for this MIME type gets a message, not a crash.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "Something Error...", Toast.LENGTH_SHORT).show();
                }
            }break;
        }

    }
}
