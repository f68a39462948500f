/*
 * Shows a dialog that tracks a backend data update in two phases: parsing fetched JSON sections on
 * worker threads, then downloading files through DataGetter. setData must run first, because
 * onViewCreated reads the item ids, JSON strings and Handler it stores, and sends the parse task
 * count to that Handler. startParsed, startDownload and setProgress are the public entry points
 * for the later steps. Before downloading, forceSaveJSON stores the update JSON in
 * SharedPreferences and merges only the sections the update tag covers. When the NoParsed argument
 * is true, parsing is skipped and the download starts at once.
 */
package com.daldenix.vtecsalemaster.Fragment.Main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.BackendData.BusinessFilesGetter;
import com.daldenix.vtecsalemaster.Widget.BackendData.CategoryTreesGetter;
import com.daldenix.vtecsalemaster.Widget.BackendData.CompareFieldsGetter;
import com.daldenix.vtecsalemaster.Widget.BackendData.CompareValuesGetter;
import com.daldenix.vtecsalemaster.Widget.BackendData.DataGetter;
import com.daldenix.vtecsalemaster.Widget.BackendData.HistoryGetter;
import com.daldenix.vtecsalemaster.Widget.BackendData.MachineSpecGetter;
import com.daldenix.vtecsalemaster.Widget.BackendData.NewsGetter;
import com.daldenix.vtecsalemaster.Widget.BackendData.SuccessCasesGetter;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateProgress extends DialogFragment {
    /**
     * Update tags choose which slots of the stored 12-element update array forceSaveJSON replaces:
     * PRODUCT replaces slots 0 to 4, SPEC replaces slot 11, ELSE replaces slots 5 to 10, and ALL
     * replaces the whole string.
     */
    public static final int UPDATE_TAG_PRODUCT = 0;
    public static final int UPDATE_TAG_SPEC = 1;
    public static final int UPDATE_TAG_ELSE = 2;
    public static final int UPDATE_TAG_ALL = 3;
    /**
     * Read from the arguments in onCreate. "frame" gives a full-width panel near the bottom, and
     * any other value gets the one-third-sized window in onResume.
     */
    private String updateDialogType;

    /**
     * Runs parallel to jsons: entry i holds the string resource id naming what jsons entry i
     * contains, or -1 for the whole update array that forceSaveJSON stores.
     */
    private List<Integer> items;
    private List<String> jsons;
    private Handler handler;
    private int updateTag;
    /**
     * When true, onViewCreated skips section parsing and calls startDownload immediately.
     */
    private boolean NoParsed;
    /**
     * Worker threads built in onViewCreated but not started there. It stays null on the NoParsed
     * path, which makes startParsed return without doing anything.
     */
    private List<Thread> runThreads;

    private DataGetter dataGetter;
    private TextView content;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.NoParsed = getArguments().getBoolean("NoParsed", false);
        updateDialogType = getArguments().getString("updateDialogType", null);

        switch (updateDialogType) {
            case "dialog":
                setStyle(STYLE_NO_TITLE, 0);
                break;
            case "frame":
                setStyle(STYLE_NO_FRAME, 0);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_updateprogress, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (updateDialogType.equals("frame")) {
            // Full width at one third of the height. For example, 1080x1920 gives a 1080x640
            // window, with a vertical margin of two thirds of the screen.
            getDialog().getWindow().setLayout(metrics.widthPixels, metrics.heightPixels / 3);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.verticalMargin = 2f / 3; // 调整位置至底部
            params.horizontalMargin = 0; // 横向水平居中
            getDialog().getWindow().setAttributes(params);
        } else {
            // Other types get a window one third of the screen in each direction, for example
            // 360x640 on a 1080x1920 screen.
            getDialog().getWindow().setLayout(metrics.widthPixels / 3, metrics.heightPixels / 3);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //初始化下載處理檔案
        dataGetter = DataGetter.getInstance(getContext(), handler);

        content = view.findViewById(R.id.Progress_txt_content);
        content.setText("更新項目解析...");
        progressBar = view.findViewById(R.id.Progress_downloading);
        // The dialog type enlarges the status text, while the frame type instead reveals the extra
        // description view.
        if (updateDialogType.equals("dialog")) {
            // Before API 23 only the Context-taking form of setTextAppearance exists, so the call
            // is chosen by SDK level.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                content.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Large);
            } else {
                content.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
            }
        } else {
            View txt_des = view.findViewById(R.id.Progress_txt_des);
            txt_des.setVisibility(View.VISIBLE);
        }

        // Return here so that no parse threads are built and no task count is sent.
        if (NoParsed) {
            startDownload();
            return;
        }

        SparseArray<String> tagJsons = new SparseArray<>();
        runThreads = new ArrayList<>();
        // The loop starts at index 1, so entry 0 is never parsed here. Each later section gets its
        // own getter thread, matched by resource id, and ids with no case are ignored.
        for (int i = 1; i < jsons.size(); i++) {
            Integer item = items.get(i);
            String json = jsons.get(i);

            switch (item) {
                case R.string.function_name_about:
                    runThreads.add(new Thread(new HistoryGetter(getContext(), handler, json)));
                    break;
                case R.string.function_name_businessFiles:
                    runThreads.add(new Thread(new BusinessFilesGetter(getContext(), handler, json)));
                    break;
                // These five sections are collected by id so that one CategoryTreesGetter builds
                // the category trees from all of them together.
                case R.string.function_name_categories:
                case R.string.function_name_pivots:
                case R.string.function_name_machines:
                case R.string.function_name_series:
                case R.string.function_name_process:
                    tagJsons.put(item, json);
                    break;
                case R.string.function_name_compareFields:
                    runThreads.add(new Thread(new CompareFieldsGetter(getContext(), handler, json)));
                    break;
                case R.string.function_name_compareValues:
                    runThreads.add(new Thread(new CompareValuesGetter(getContext(), handler, json)));
                    break;
                case R.string.function_name_machineSpecifications:
                    runThreads.add(new Thread(new MachineSpecGetter(getContext(), handler, json)));
                    break;
                case R.string.function_name_news:
                    runThreads.add(new Thread(new NewsGetter(getContext(), handler, json)));
                    break;
                case R.string.function_name_success:
                    runThreads.add(new Thread(new SuccessCasesGetter(getContext(), handler, json)));
                    break;
            }
        }

        if (tagJsons.size() > 0) {
            runThreads.add(new Thread(new CategoryTreesGetter(getContext(), handler, tagJsons)));
        }

        // Reports the number of parse tasks to the handler as Task 1 with Count n. With no
        // matching sections, Count is 0.
        Bundle bundle = new Bundle();
        Message msg = new Message();
        bundle.putInt("Task", 1);
        bundle.putInt("Count", runThreads.size());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Starts each thread. A Thread can be started only once, so a second call throws
     * IllegalThreadStateException.
     */
    public void startParsed() {
        if (runThreads == null) return;
        for (Thread thread : runThreads) {
            thread.start();
        }
    }

    /**
     * Must be called before the view is created, because onViewCreated passes the handler to
     * DataGetter and walks items and jsons by the same index.
     */
    public void setData(List<Integer> items , List<String> jsons, Handler handler, int updateTag) {
        this.items = items;
        this.jsons = jsons;
        this.handler = handler;
        this.updateTag = updateTag;
    }

    public void forceSaveJSON(){
        if(jsons == null || jsons.size() <= 0) return;

        // Only the first entry whose item id is -1 is used, since the break after it ends the
        // loop. If there is no such entry, nothing is written.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("VTEC_JSON", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (int i=0; i<jsons.size(); i++) {
            Integer name = items.get(i);
            String json = jsons.get(i);

            if (name != -1) continue;

            // A full update replaces the stored array outright, with no parsing.
            if(updateTag == UPDATE_TAG_ALL){
                editor.putString("ApiUpdateJSON", json);
            } else {
                // Partial updates splice the new array into the stored one. An empty or unparsable
                // stored value, or either array holding fewer than 12 entries, raises
                // JSONException, which is logged and leaves the stored value unchanged.
                String oldJsons = sharedPreferences.getString("ApiUpdateJSON", "");
                try {
                    JSONArray oldJsonArray = new JSONArray(oldJsons);
                    JSONArray newJsonArray = new JSONArray(json);
                    JSONArray mixJson = new JSONArray();

                    switch (updateTag){
                        case UPDATE_TAG_PRODUCT:
                            // For example, with new [n0..n11] and old [o0..o11], PRODUCT stores
                            // n0..n4 followed by o5..o11.
                            for(int k=0; k<12;k++){
                                if(k < 5) mixJson.put(newJsonArray.get(k));
                                else mixJson.put(oldJsonArray.get(k));
                            }
                            break;
                        case UPDATE_TAG_SPEC:
                            // SPEC keeps o0..o10 and appends n11.
                            for(int k=0; k<11;k++) mixJson.put(oldJsonArray.get(k));
                            mixJson.put(newJsonArray.get(11));
                            break;
                        case UPDATE_TAG_ELSE:
                            for(int k=0; k<12;k++){
                                // ELSE yields o0..o4, then n5..n10, then o11.
                                if(k > 4 && k < 11) mixJson.put(newJsonArray.get(k));
                                else mixJson.put(oldJsonArray.get(k));
                            }
                            break;
                    }

                    editor.putString("ApiUpdateJSON", mixJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        editor.apply();
    }

    public void startDownload(){
        // Saving happens before the null check, so the JSON is stored even when the download below
        // is skipped because the view was never created.
        forceSaveJSON();

        if(dataGetter == null) return;
        // The download runs off the main thread. The view changes below run on the calling thread,
        // which must be the UI thread because they touch views.
        new Thread( new Runnable(){
            @Override
            public void run() {
                dataGetter.startDownload();
            }
        }).start();

        content.setText(getText(R.string.txt_message_file_download_progress));
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            content.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            content.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        content.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_dark));
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Missing keys read as 0, so an empty bundle matches the equal-counts branch and is handled as
     * a finished download.
     */
    public void setProgress(Bundle bundle){
        int FilesNum = bundle.getInt("FilesNum");
        int CompleteNum = bundle.getInt("CompleteNum");

        if (CompleteNum == -1) {
            // 無檔案需下載
           AttachmentDao.getInstance(getContext()).clean(getContext());
        } else if (FilesNum != CompleteNum) {
            // For example, FilesNum 8 with CompleteNum 3 sets the bar to 3 of 8.
            progressBar.setMax(FilesNum);
            progressBar.setProgress(CompleteNum);
        } else {
            // 完成檔案下載
            AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
            // The null check guards the cleanup only in this branch; the no-files branch above
            // calls clean directly on the returned instance.
            if(attachmentDao != null) attachmentDao.clean(getContext());
        }
    }
}
