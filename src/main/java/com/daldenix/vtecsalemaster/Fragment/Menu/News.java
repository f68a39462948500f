/*
 * Shows the news entries as a tappable list and, on a tap, hands that entry's PDF path for the
 * current language and its video items to a PdfContent pane. Loading happens in stages.
 * onViewCreated schedules filesTask half a second later, and filesTask reads every news row and
 * its attachments into id-keyed maps, then posts a NewDataParserEvent. fresh is subscribed only
 * between onStart and onStop, and it builds the rows and the tap handler from those maps. refresh
 * and changeLanguage rebuild the maps or rows later, and positionMap turns a list row into a news
 * id for all of them.
 */
package com.daldenix.vtecsalemaster.Fragment.Menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.daldenix.vtecsalemaster.Activity.MainActivity;
import com.daldenix.vtecsalemaster.Fragment.PdfContent;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.Adapter.MenuListAdapter;
import com.daldenix.vtecsalemaster.Widget.BusinessFile.NewDataParserEvent;
import com.daldenix.vtecsalemaster.Widget.MenuTab.BaseListFragment;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.NewsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.NewsTable;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class News extends BaseListFragment {

    /**
     * Set by fresh, and the tap handler marks the selection on this instance; refresh and
     * changeLanguage install other adapters without replacing this field.
     */
    MenuListAdapter adapter;
    private ListView listView;
    /**
     * Maps a row index to a news id and is rebuilt by getTitles; entries with an empty title get
     * no row, so rows and ids differ.
     */
    private Map<Integer, Integer> positionMap;
    /**
     * Every hand-off of a PDF is skipped while this is null; it is set from outside through
     * setPdfContent.
     */
    private PdfContent pdfContent;
    private View lastview;
    /**
     * True when the language code equals the language of Locale.TAIWAN ("zh"); it picks title and
     * PDF slot 0, otherwise title_en and slot 1.
     */
    private boolean isZh;
    private List<NewsTable> newsList;
    /**
     * Maps a news id to [0] the zh-tw PDF path and [1] the en PDF path; a slot stays null when no
     * attachment matches.
     */
    private Map<Integer, String[]> newsPDFPaths;
    private Map<Integer, List<Integer>> newsVideoIDs;
    /**
     * Maps a file id to one MyFileItem, shared by every entry that links the same video file.
     */
    private Map<Integer, MyFileItem> allVideos;
    NewsDao newsDao;
    FileDao fileDao;
    AttachmentDao attachmentDao;

    public void setPdfContent(PdfContent pdfContent) {
        this.pdfContent = pdfContent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, because the tap handler sends it task bundles; any other
        // host fails this cast.
        fragmentCallBack = (MainActivity) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must carry the title image resource under "name" and the indicator colour
        // under "indicatorColor".
        Bundle bundle = getArguments();
        title_resid = bundle.getInt("name");
        setIndicatorColor(bundle.getInt("indicatorColor"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isZh = UserInfoItems.getLanguageCode().equals(Locale.TAIWAN.getLanguage());

        imgTitle = (ImageView) view.findViewById(R.id.Menulist_im_Title);
        imgTitle.setImageResource(title_resid);

        // Reposition the title to correct position
        RelativeLayout.LayoutParams titleRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgTitle.setLayoutParams(titleRlp);

        initBtnBack(view);

        attachmentDao = AttachmentDao.getInstance(getContext());
        fileDao = FileDao.getInstance(getContext());
        newsDao = NewsDao.getInstance(getContext());

        listView = (ListView) view.findViewById(R.id.Menulist_list_content);

        // Loading runs 500 ms later on the main thread, and its event fills the list only if the
        // fragment is registered by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                filesTask();
            }
        }, 500);

    }

    /**
     * Reloads news, attachments and files into new maps and sets a new MenuListAdapter. The tap
     * handler from fresh stays on the list view and reads the new maps. Nothing happens before the
     * view exists.
     */
    public void refresh() {
        if (getView() == null)
            return;
        // file data
        AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
        FileDao fileDao = FileDao.getInstance(getContext());
        // resource data
        newsList = NewsDao.getInstance(getContext()).getAll();

        // store resources
        newsVideoIDs = new HashMap<>();
        allVideos = new HashMap<>();
        newsPDFPaths = new HashMap<>();
        for (NewsTable k : newsList) {

            String[] pdfPaths = new String[2];
            List<Integer> videoIDs = new ArrayList<>();

            // PDFs fill the slot for their language: zh-tw or en, other languages are ignored, and
            // a later PDF in the same language overwrites the earlier one. Videos add their file
            // id, and only the first entry that links a file builds its item.
            for (int item : k.attachment_ids) {
                Attachment a = attachmentDao.getById(item);

                if (a.type.equals("pdf")) {
                    if (a.lang.equals("zh-tw")) {
                        pdfPaths[0] = fileDao.getById(a.file_id).filepath;
                    } else if (a.lang.equals("en")) {
                        pdfPaths[1] = fileDao.getById(a.file_id).filepath;
                    }
                } else if (a.type.equals("video")) {
                    videoIDs.add(a.file_id);
                    if (!allVideos.containsKey(a.file_id)) {
                        MyFileItem fileItem = new MyFileItem(getContext());
                        fileItem.setAttachment(a);
                        fileItem.hideDownloadIcon();
                        allVideos.put(a.file_id, fileItem);
                    }
                }

            }
            // Every entry gets both map entries even with no attachments, so lookups by an id from
            // positionMap find an array and a list.
            newsPDFPaths.put(k.id, pdfPaths);
            newsVideoIDs.put(k.id, videoIDs);
        }

        // recreate
        MenuListAdapter adapter = new MenuListAdapter(getContext(), getTitles());
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds positionMap along with the titles, in newsList order. Example: ids 5 (empty title),
     * 7 and 9 give rows {0 -> 7, 1 -> 9}, because counter only advances on kept entries.
     */
    private String[] getTitles() {

        positionMap = new HashMap<>();
        List<String> titles = new ArrayList<>();
        int counter = 0;
        if (isZh) {
            for (NewsTable k : newsList) {
                if (k.title.equals(""))
                    continue;
                positionMap.put(counter, k.id);
                titles.add(k.title);
                counter++;
            }
        } else {
            for (NewsTable k : newsList) {
                if (k.title_en.equals(""))
                    continue;
                positionMap.put(counter, k.id);
                titles.add(k.title_en);
                counter++;
            }
        }
        return titles.toArray(new String[titles.size()]);
    }

    /**
     * Switches the title image, the rows and, when toSetPDF is true, the shown PDF to the language
     * now set in UserInfoItems. The rows use a plain ArrayAdapter here.
     */
    public void changeLanguage(boolean toSetPDF) {
        if (getView() == null)
            return;

        if (imgTitle == null)
            imgTitle = (ImageView) getView().findViewById(R.id.Menulist_im_Title);
        imgTitle.setImageResource(title_resid);

        isZh = UserInfoItems.getLanguageCode().equals(Locale.TAIWAN.getLanguage());

        // currentPosition is a row of the list being left: positionMap turns it into the shown
        // item's id before the rows are rebuilt, and the selection moves to that item's new row
        // (-1 when it has no title in the new language, or nothing is shown).
        Integer shownId = positionMap.get(currentPosition);
        ArrayAdapter<String> listViewAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, getTitles());
        listView.setAdapter(listViewAdapter);
        currentPosition = -1;
        for (Map.Entry<Integer, Integer> row : positionMap.entrySet())
            if (row.getValue().equals(shownId)) currentPosition = row.getKey();

        // Skipped when no row was shown before the switch; otherwise the same entry's path in the
        // new language goes to the pane with its videos.
        if (toSetPDF && shownId != null) {
            if (pdfContent != null) {

                List<MyFileItem> videoItems = new ArrayList<>();

                for (int j : newsVideoIDs.get(shownId))
                    videoItems.add(allVideos.get(j));

                pdfContent.setPDF(isZh ? newsPDFPaths.get(shownId)[0] : newsPDFPaths.get(shownId)[1], videoItems, "path");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so NewDataParserEvent reaches fresh only
        // in that window.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread and builds the rows from the maps that filesTask filled, then
     * installs the tap handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void fresh(NewDataParserEvent event) {
        adapter = new MenuListAdapter(getContext(), getTitles());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Change the background color of selected item
                adapter.setCurrent_selet(position);
                if (lastview != null) {
                    lastview.setBackgroundColor(Color.WHITE);
                }
                view.setBackgroundColor(0xFFffecde);


                // Tapping the row already shown keeps the highlight but reloads nothing.
                if (currentPosition == position)
                    return;
                else
                    currentPosition = position;

                Bundle bundle = new Bundle();
                bundle.putInt("task", 18);

                fragmentCallBack.callbackFromFrag(bundle);


                // The first selection shows the back button, sends task 14 and hands over the PDF
                // 500 ms later. Later selections hand it over at once.
                if (!contentLayoutIsShowed) {
                    Log.e("contentLayoutIsShowed", "contentLayoutIsShowed");
                    // Show the back button
                    contentLayoutIsShowed = true;
                    showComponent(btnBack);

                    bundle = new Bundle();
                    bundle.putInt("task", 14);
                    fragmentCallBack.callbackFromFrag(bundle);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The row is mapped through positionMap as it stands when the delay
                            // ends, and isZh is read at that moment too.
                            int newsId = positionMap.get(position);
                            if (pdfContent != null) {

                                List<MyFileItem> videoItems = new ArrayList<>();

                                for (int j : newsVideoIDs.get(newsId))
                                    videoItems.add(allVideos.get(j));

                                pdfContent.setPDF(isZh ? newsPDFPaths.get(newsId)[0] : newsPDFPaths.get(newsId)[1], videoItems, "path");
                            }

                            lastview = view;
                        }
                    }, 500);
                } else {
                    int newsId = positionMap.get(position);
                    if (pdfContent != null) {

                        List<MyFileItem> videoItems = new ArrayList<>();

                        for (int j : newsVideoIDs.get(newsId))
                            videoItems.add(allVideos.get(j));

                        pdfContent.setPDF(isZh ? newsPDFPaths.get(newsId)[0] : newsPDFPaths.get(newsId)[1], videoItems, "path");
                    }

                    lastview = view;
                }
            }
        });
    }

    /**
     * Fills newsPDFPaths, newsVideoIDs and allVideos the same way refresh does, but leaves the
     * list alone; the posted event makes fresh build it.
     */
    private void filesTask() {

        newsList = newsDao.getAll();
        newsVideoIDs = new HashMap<>();
        allVideos = new HashMap<>();
        newsPDFPaths = new HashMap<>();

        for (NewsTable k : newsList) {

            String[] pdfPaths = new String[2];
            List<Integer> videoIDs = new ArrayList<>();

            for (int item : k.attachment_ids) {
                Attachment a = attachmentDao.getById(item);

                if (a.type.equals("pdf")) {
                    if (a.lang.equals("zh-tw")) {
                        pdfPaths[0] = fileDao.getById(a.file_id).filepath;
                    } else if (a.lang.equals("en")) {
                        pdfPaths[1] = fileDao.getById(a.file_id).filepath;
                    }
                } else if (a.type.equals("video")) {
                    videoIDs.add(a.file_id);
                    if (!allVideos.containsKey(a.file_id)) {
                        // An exception here is dropped, and that file id then stays in the entry's
                        // video ids with no entry in allVideos.
                        try {
                            MyFileItem fileItem = new MyFileItem(getContext());
                            fileItem.setAttachment(a);
                            fileItem.hideDownloadIcon();
                            allVideos.put(a.file_id, fileItem);
                        } catch (Exception e) {
                        }
                    }
                }

            }

            newsPDFPaths.put(k.id, pdfPaths);
            newsVideoIDs.put(k.id, videoIDs);
        }

        // Posted from the main thread, so a registered MAIN-mode subscriber runs before post
        // returns.
        EventBus.getDefault().post(new NewDataParserEvent());
    }
}
