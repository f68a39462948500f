/*
 * Shows the files stored under one parent path and lets the user filter them by image, video and
 * PDF type, sort them by one of four keys in either direction, and switch between a one-column
 * list and a three-column grid. setContent empties the adapter and starts FilesTask, which loads
 * the path's entries and their file rows into contentFileList on a worker thread and then posts a
 * BusinessFileDataParserEvent. fresh receives that event on the main thread and rebuilds
 * tempFileList, the filtered and sorted copy the adapter displays. The sort key, sort direction
 * and layout are saved in the "VTEC_SORT" preferences. Download progress and finish events update
 * rows in place, and the fragment receives events only between onStart and onStop.
 */
package com.daldenix.vtecsalemaster.Fragment.Menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldenix.vtecsalemaster.BusunessFileAdapter;
import com.daldenix.vtecsalemaster.Interface.MediaFullScreenClcikListener;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.BusinessFile.BusinessFileDataParserEvent;
import com.daldenix.vtecsalemaster.Widget.BusinessFile.DownloadProgreesData;
import com.daldenix.vtecsalemaster.Widget.BusinessFile.FileDownLoadEvent;
import com.daldenix.vtecsalemaster.Widget.BusinessFile.FileDownLoadFinshEvent;
import com.daldenix.vtecsalemaster.Widget.MorePopupView;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.BusinessFilesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.BusinessFilesTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.xujiaji.happybubble.Auto;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener itself so the three type-filter buttons share one handler,
 * onClick.
 */
public class BusinessFilesContent extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    /**
     * Created lazily by setRecyclerView, so setContent and the event handlers rely on
     * onViewCreated having run first.
     */
    public BusunessFileAdapter busunessFileAdapter;
    /**
     * Unfiltered files for the current path, in the order the DAO returned them; FilesTask assigns
     * a new list here instead of clearing the old one.
     */
    private ArrayList<FileTable> contentFileList;
    /**
     * The filtered and sorted list handed to the adapter; the sort popup and the direction toggle
     * reorder it in place, and setDataFilterRefresh rebuilds it from contentFileList.
     */
    private ArrayList<FileTable> tempFileList;
    private OnItemDeleteListener onItemDeleteListener;

    private ImageView filter_sort;
    private ImageView filter_up_down;
    private ImageView display_list;
    private ImageView display_grid;
    /**
     * Position from the last setContent call; finish events that carry a different position do not
     * touch the adapter.
     */
    private int list_item_position;

    /**
     * 0 means no sort, which keeps DAO order; 1 to 4 select id, name, MIME type and
     * downloaded-first, matching popup clickIndex + 1.
     */
    private int sort_type = 0;
    /**
     * true keeps the ascending result of the sort; false reverses it.
     */
    private boolean sort_direction = true;
    private GridLayoutManager gridLayoutManager;
    private ImageView filter_image;
    private ImageView filter_video;
    private ImageView filter_pdf;
    private MediaFullScreenClcikListener mediaFullScreenClcikListener;
    private SharedPreferences sharedPreferences;

    public void setMediaFullScreenClcikListener(MediaFullScreenClcikListener mediaFullScreenClcikListener) {
        this.mediaFullScreenClcikListener = mediaFullScreenClcikListener;
    }

    public BusinessFilesContent() {
        this.contentFileList = new ArrayList<>();
        this.tempFileList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_businessfile_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preferences are read before setRecyclerView so the first layout already uses the saved
        // list or grid choice.
        sharedPreferences = getActivity().getSharedPreferences("VTEC_SORT", Context.MODE_PRIVATE);
        sort_type = sharedPreferences.getInt("sort_type", 0);
        sort_direction = sharedPreferences.getBoolean("sort_direction", true);
        isList = sharedPreferences.getBoolean("isList", true);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_content);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(0);
        setRecyclerView();

        display_list = (ImageView) view.findViewById(R.id.BusinessFile_im_displayList);
        display_grid = view.findViewById(R.id.BusinessFile_im_displayGrid);

        // Each layout button marks itself selected, saves the choice and rebuilds the layout
        // manager; the adapter itself is kept.
        display_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display_grid.setSelected(false);
                display_list.setSelected(true);

                isList = true;
                sharedPreferences.edit().putBoolean("isList", isList).apply();

                setRecyclerView();
            }
        });

        display_grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display_grid.setSelected(true);
                display_list.setSelected(false);

                isList = false;
                sharedPreferences.edit().putBoolean("isList", isList).apply();

                setRecyclerView();
            }
        });

        // Restores the saved layout's button highlight; the other button stays unselected.
        if (isList) {
            display_list.setSelected(true);
        } else {
            display_grid.setSelected(true);
        }

        filter_image = view.findViewById(R.id.BusinessFile_im_image);
        filter_video = view.findViewById(R.id.BusinessFile_im_video);
        filter_pdf = view.findViewById(R.id.BusinessFile_im_pdf);

        // All three type filters start selected each time the view is created; unlike sort and
        // layout they are not saved, so every listed file type is shown again.
        filter_image.setSelected(true);
        filter_video.setSelected(true);
        filter_pdf.setSelected(true);

        filter_image.setOnClickListener(this);
        filter_video.setOnClickListener(this);
        filter_pdf.setOnClickListener(this);

        filter_sort = view.findViewById(R.id.BusinessFile_im_sort);
        filter_up_down = view.findViewById(R.id.BusinessFile_im_up_down);

        filter_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popView(filter_sort);
            }
        });

        // The icon shows the current direction: down for ascending, up for descending. Since
        // tempFileList is already sorted in the old direction, reversing it gives the new one
        // without re-sorting, e.g. ids [1, 2, 3] become [3, 2, 1].
        filter_up_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sort_direction) {
                    filter_up_down.setImageResource(R.drawable.button_imagefile_up);
                } else {
                    filter_up_down.setImageResource(R.drawable.button_imagefile_down);
                }
                sort_direction = !sort_direction;
                sharedPreferences.edit().putBoolean("sort_direction", sort_direction).apply();

                Collections.reverse(tempFileList);
                busunessFileAdapter.setNotifyDataSetChanged(tempFileList);
            }
        });

        if (sort_direction) {
            filter_up_down.setImageResource(R.drawable.button_imagefile_down);
        } else {
            filter_up_down.setImageResource(R.drawable.button_imagefile_up);
        }


    }

    public void setOnItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener;
    }


    /**
     * Records which listing is shown, gives the adapter an empty list straight away so the
     * previous path's files disappear, then loads the new path off the main thread; filtering and
     * sorting happen later, when the task's event reaches fresh.
     */
    public synchronized void setContent(String parentPath, int position) {
        list_item_position = position;
        busunessFileAdapter.setSeletListPosition(list_item_position);
        ArrayList<FileTable> clearList = new ArrayList<>();
        busunessFileAdapter.setNotifyDataSetChanged(clearList);
        new FilesTask(parentPath).execute();
    }

    /**
     * Receives on the main thread the event FilesTask posts from its worker thread, so the views
     * and adapter are touched only on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void fresh(BusinessFileDataParserEvent event) {
        setDataFilterRefresh();
    }

    private boolean isList = true;
    private int gridColCount = 3;
    private int listColCount = 1;


    /**
     * Builds a new GridLayoutManager with 1 or 3 spans on every call. The adapter is created only
     * on the first call, with the static progress map; later calls just pass it the list-mode
     * flag.
     */
    public void setRecyclerView() {

        if (isList) {
            gridLayoutManager = new GridLayoutManager(getActivity(), listColCount);
        } else {
            gridLayoutManager = new GridLayoutManager(getActivity(), gridColCount);
        }

        recyclerView.setLayoutManager(gridLayoutManager);

        if (busunessFileAdapter == null) {
            busunessFileAdapter = new BusunessFileAdapter(getActivity(), this, contentFileList, url_progressMap, recyclerView);
            recyclerView.setAdapter(busunessFileAdapter);
        } else {
            busunessFileAdapter.setChangeList(isList);
        }
    }


    /**
     * Runs the two DAO lookups off the main thread and reports completion through EventBus instead
     * of through onPostExecute.
     */
    private class FilesTask extends AsyncTask<Object, Integer, String> {
        private String path;

        public FilesTask(String path) {
            this.path = path;
        }

        @Override
        protected String doInBackground(Object... args) {

            List<BusinessFilesTable> list = BusinessFilesDao.getInstance(BusinessFilesContent.this.getContext()).getByParentPath(path);

            FileDao fileDao = FileDao.getInstance(BusinessFilesContent.this.getContext());

            contentFileList = new ArrayList<>();
            // Entries whose file_id has no FileTable row are skipped, so the result can be shorter
            // than the entry list.
            for (BusinessFilesTable table : list) {
                FileTable fileTable = fileDao.getById(table.file_id);
                if (fileTable != null)
                    contentFileList.add(fileTable);
            }

            EventBus.getDefault().post(new BusinessFileDataParserEvent());

            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Integer size) {

        }
    }

    /**
     * Shared by the three type buttons: a button's selected state is its filter flag, so flipping
     * it and refiltering applies the change.
     */
    @Override
    public void onClick(View v) {
        v.setSelected(!v.isSelected());

        setDataFilterRefresh();
    }

    /**
     * Keeps each file whose MIME type is one of the listed image, video or PDF types and whose
     * type button is selected; other MIME types are never shown. It then sorts by sort_type,
     * reverses when descending and gives the result to the adapter. With image and PDF selected,
     * [a.mp4, b.png, c.pdf] becomes [b.png, c.pdf].
     */
    private void setDataFilterRefresh() {
        tempFileList = new ArrayList<>();
        for (int i = 0; i < this.contentFileList.size(); i++) {
            FileTable ft = this.contentFileList.get(i);

            switch (ft.mime_type) {
                case "image/png":
                case "image/jpeg":
                    if (filter_image.isSelected())
                        tempFileList.add(ft);
                    break;
                case "video/x-ms-wmv":
                case "video/3gpp":
                case "video/x-msvideo":
                case "video/mp4":
                    if (filter_video.isSelected())
                        tempFileList.add(ft);
                    break;
                case "application/pdf":
                    if (filter_pdf.isSelected())
                        tempFileList.add(ft);
                    break;
            }
        }

        // sort_type 0 matches no branch, so DAO order is kept and only the direction reversal
        // below applies.
        if (sort_type == 1) {
            Collections.sort(tempFileList, new Comparator<FileTable>() {
                @Override
                public int compare(FileTable item1, FileTable item2) {
                    // Ascending file_id: for ids 7 and 3 the result is 4, so 3 comes first.
                    return item1.file_id - item2.file_id;
                }
            });

            busunessFileAdapter.setNotifyDataSetChanged(tempFileList);
        } else if (sort_type == 2) {
            Collections.sort(tempFileList, new Comparator<FileTable>() {
                @Override
                public int compare(FileTable item1, FileTable item2) {
                    // Name order ignoring case, so "b.pdf" sorts before "C.pdf".
                    return item1.fileName.compareToIgnoreCase(item2.fileName);
                }
            });

            busunessFileAdapter.setNotifyDataSetChanged(tempFileList);
        } else if (sort_type == 3) {
            Collections.sort(tempFileList, new Comparator<FileTable>() {
                @Override
                public int compare(FileTable item1, FileTable item2) {
                    return item1.mime_type.compareToIgnoreCase(item2.mime_type);
                }
            });

            busunessFileAdapter.setNotifyDataSetChanged(tempFileList);
        } else if (sort_type == 4) {
            Collections.sort(tempFileList, new Comparator<FileTable>() {
                @Override
                public int compare(FileTable item1, FileTable item2) {
                    // Downloaded files come first. Collections.sort is stable, so files with the
                    // same flag keep their earlier relative order.
                    if (item1.isDownload == item2.isDownload)
                        return 0;
                    else if (item1.isDownload == true)
                        return -1;

                    return 1;
                }
            });

            busunessFileAdapter.setNotifyDataSetChanged(tempFileList);
        }

        // Descending is ascending order reversed; with sort_type 0 this reverses DAO order.
        if (sort_direction == false) {
            Collections.reverse(tempFileList);
        }
        busunessFileAdapter.setNotifyDataSetChanged(tempFileList);
    }

    /**
     * Static, so its entries outlive any one fragment instance; the same map is given to the
     * adapter, and a progress event is acted on only when its file_id is already a key here.
     */
    public static HashMap<Integer, DownloadProgreesData> url_progressMap = new HashMap();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void DownLoadEvent(FileDownLoadEvent downLoadEvent) {

        // Only views currently attached to the RecyclerView are scanned, so rows off screen get no
        // progress drawn here.
        int childCount = recyclerView.getChildCount();

        int file_id = downLoadEvent.getFile_id();
        String url = downLoadEvent.getUrl();
        int currentSize = downLoadEvent.getCurrentSize();

        if (url_progressMap.containsKey(file_id) == false) {
            return;
        }

        for (int i = 0; i < childCount; i++) {
            View v = recyclerView.getChildAt(i);
            BusunessFileAdapter.ViewHolder holder = (BusunessFileAdapter.ViewHolder) recyclerView.getChildViewHolder(v);
            if (holder == null || holder.fileTable == null)
                continue;

            // A row is matched by file_id rather than by adapter position, so the update follows
            // the file wherever it sits after filtering or sorting.
            if (holder.fileTable.file_id == file_id) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.state.setVisibility(View.VISIBLE);
                // Percent of fileSize, computed in double: 250 of 1000 bytes gives 0.25 * 100 =
                // 25.
                holder.progress.setProgress((int) (currentSize / (double) holder.fileTable.fileSize * 100));
            }
        }

        url_progressMap.put(file_id, new DownloadProgreesData(url, 0));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void DownLoadFinshEvent(FileDownLoadFinshEvent finshEvent) {

        FileTable fileTable = finshEvent.getFileTable();

        // On success, the FileTable carried by the event is marked downloaded and given its local
        // path; otherwise it is passed on unchanged.
        if (finshEvent.getIsfinsh()) {
            fileTable.isDownload = true;
            fileTable.filepath = finshEvent.getPath();
        }

        // Only the listing currently shown is refreshed, and nothing is done once the fragment has
        // no activity.
        if (list_item_position == finshEvent.getList_item_position()) {

            if (getActivity() == null)
                return;

            busunessFileAdapter.setNotifyItemDataSetChanged(finshEvent.getPosition(), fileTable);

        }
    }


    public interface OnItemDeleteListener {
        void OnItemDelete();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keep the calls paired; events posted
        // while the fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens the sort bubble under the sort button and marks the current key. A choice sorts
     * tempFileList in place, applies the direction, saves the key and closes the bubble.
     */
    private void popView(ImageView selectView) {
        MorePopupView sortPopup = new MorePopupView(getActivity()).setPosition(BubbleDialog.Position.BOTTOM).setClickedView(selectView);

        // sort_type runs 1 to 4 while the popup's rows are indexed 0 to 3; with sort_type 0 no row
        // is marked.
        if (sort_type == 1) {
            sortPopup.mViewHolder.tv1_.setVisibility(View.VISIBLE);
        } else if (sort_type == 2) {
            sortPopup.mViewHolder.tv2_.setVisibility(View.VISIBLE);
        } else if (sort_type == 3) {
            sortPopup.mViewHolder.tv3_.setVisibility(View.VISIBLE);
        } else if (sort_type == 4) {
            sortPopup.mViewHolder.tv4_.setVisibility(View.VISIBLE);
        }

        sortPopup.setClickListener(new MorePopupView.OnClickCustomButtonListener() {
            @Override
            public void onClick(int clickIndex) {
                if (clickIndex == 0) {
                    Collections.sort(tempFileList, new Comparator<FileTable>() {
                        @Override
                        public int compare(FileTable item1, FileTable item2) {
                            return item1.file_id - item2.file_id;
                        }
                    });

                } else if (clickIndex == 1) {
                    Collections.sort(tempFileList, new Comparator<FileTable>() {
                        @Override
                        public int compare(FileTable item1, FileTable item2) {
                            return item1.fileName.compareToIgnoreCase(item2.fileName);
                        }
                    });
                } else if (clickIndex == 2) {
                    Collections.sort(tempFileList, new Comparator<FileTable>() {
                        @Override
                        public int compare(FileTable item1, FileTable item2) {
                            return item1.mime_type.compareToIgnoreCase(item2.mime_type);
                        }
                    });
                } else if (clickIndex == 3) {
                    Collections.sort(tempFileList, new Comparator<FileTable>() {
                        @Override
                        public int compare(FileTable item1, FileTable item2) {
                            if (item1.isDownload == item2.isDownload)
                                return 0;
                            else if (item1.isDownload == true) {
                                return -1;
                            }

                            return 1;
                        }
                    });
                }
                // in the direction the toggle has set, as setDataFilterRefresh() does
                if (!sort_direction) {
                    Collections.reverse(tempFileList);
                }

                // Stored as clickIndex + 1 so setDataFilterRefresh applies the same key on later
                // refreshes, e.g. index 1 (name) becomes sort_type 2.
                sort_type = clickIndex + 1;
                busunessFileAdapter.setNotifyDataSetChanged(tempFileList);
                sharedPreferences.edit().putInt("sort_type", sort_type).apply();

                sortPopup.dismiss();
            }
        });

        // Lets the bubble open above or below the button to fit the space, and closes the bubble
        // on touches outside it.
        sortPopup.autoPosition(Auto.UP_AND_DOWN);
        sortPopup.calBar(true);
        sortPopup.setThroughEvent(false, true);
        sortPopup.show();
    }
}
