/*
 * Lists success cases and, on a tap, hands that case's PDF path for the current language and its
 * video items to a PdfContent pane. onViewCreated loads every case and its attachments into
 * id-keyed maps, then builds the rows through getTitles and sets the tap handler, all in one pass.
 * refresh repeats the load. changeLanguage rebuilds the rows and can reload the shown PDF.
 * positionMap links rows to case ids for all of these.
 */
package com.daldenix.vtecsalemaster.Fragment.Menu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import com.daldenix.vtecsalemaster.Widget.MenuTab.BaseListFragment;
import com.daldenix.vtecsalemaster.Widget.MyFileItem;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SuccessCaseDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.SuccessCase;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Success extends BaseListFragment {
    /**
     * Argument key for the title image resource id.
     */
    private static final String DATA_NAME = "name";

    private ListView listView;
    /**
     * Maps a row index to a case id and is rebuilt by getTitles; a case without a title or a PDF
     * in the current language gets no row.
     */
    private Map<Integer, Integer> positionMap;
    private PdfContent pdfContent;
    private View lastview;
    private boolean isZh;
    private List<SuccessCase> caseList;
    /**
     * Maps a case id to [0] the zh-tw PDF path and [1] the en PDF path; a null slot hides the case
     * in that language.
     */
    private Map<Integer, String[]> casesPDFPaths;
    /**
     * Maps a case id to the file ids of its video attachments, in attachment order.
     */
    private Map<Integer, List<Integer>> casesVideoIDs;
    /**
     * Maps a file id to one MyFileItem, shared by every case that links that file.
     */
    private Map<Integer, MyFileItem> allVideos;

    public void setPdfContent(PdfContent pdfContent) {
        this.pdfContent = pdfContent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, because the tap handler sends it task bundles.
        fragmentCallBack = (MainActivity) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        title_resid = bundle.getInt(DATA_NAME);
        setIndicatorColor(bundle.getInt("indicatorColor"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // True when the language code equals the language of Locale.TAIWAN ("zh"); it selects
        // title and slot 0, otherwise title_en and slot 1.
        isZh = UserInfoItems.getLanguageCode().equals(Locale.TAIWAN.getLanguage());

        imgTitle = (ImageView) view.findViewById(R.id.Menulist_im_Title);
        imgTitle.setImageResource(title_resid);

        // Reposition the title to correct position
        RelativeLayout.LayoutParams titleRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgTitle.setLayoutParams(titleRlp);

        initBtnBack(view);

        // file data
        AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
        FileDao fileDao = FileDao.getInstance(getContext());
        // resource data
        caseList = SuccessCaseDao.getInstance(getContext()).getAll();

        // store resources
        casesVideoIDs = new HashMap<>();
        allVideos = new HashMap<>();
        casesPDFPaths = new HashMap<>();
        for (SuccessCase k : caseList) {

            String[] pdfPaths = new String[2];
            List<Integer> videoIDs = new ArrayList<>();

            // PDFs fill the slot for their language, only zh-tw or en, and a later PDF in the same
            // language overwrites the earlier one. Videos add their file id and build an item only
            // for the first case that links the file.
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
            // Every case gets both entries even with no attachments, so any case id finds an array
            // and a list.
            casesPDFPaths.put(k.id, pdfPaths);
            casesVideoIDs.put(k.id, videoIDs);
        }

        listView = (ListView) view.findViewById(R.id.Menulist_list_content);

        MenuListAdapter adapter = new MenuListAdapter(getContext(), getTitles());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Moves the highlight even when the same row is tapped again.
                if (lastview != null)
                    lastview.setBackgroundColor(Color.WHITE);
                view.setBackgroundColor(0xFFffecde);

                // The row already shown reloads nothing.
                if (currentPosition == position)
                    return;
                else
                    currentPosition = position;

                Bundle bundle = new Bundle();
                // Task 18 goes to the host on every new selection.
                bundle.putInt("task", 18);
                fragmentCallBack.callbackFromFrag(bundle);

                // The first selection shows the back button, sends task 14 and hands over the PDF
                // 500 ms later. After that, selections hand it over at once.
                if (!contentLayoutIsShowed) {
                    // Show the back button
                    contentLayoutIsShowed = true;
                    showComponent(btnBack);

                    bundle = new Bundle();
                    bundle.putInt("task", 14);
                    fragmentCallBack.callbackFromFrag(bundle);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The row is mapped through positionMap as it stands when the delay
                            // ends.
                            int caseId = positionMap.get(position);
                            if (pdfContent != null) {

                                List<MyFileItem> videoItems = new ArrayList<>();

                                for (int j : casesVideoIDs.get(caseId))
                                    videoItems.add(allVideos.get(j));

                                // getTitles listed this case only if this slot was non-null when
                                // the rows were built.
                                pdfContent.setPDF(isZh ? casesPDFPaths.get(caseId)[0] : casesPDFPaths.get(caseId)[1], videoItems, "path");
                            }

                            lastview = view;
                        }
                    }, 500);
                } else {
                    int caseId = positionMap.get(position);
                    if (pdfContent != null) {

                        List<MyFileItem> videoItems = new ArrayList<>();

                        for (int j : casesVideoIDs.get(caseId))
                            videoItems.add(allVideos.get(j));

                        pdfContent.setPDF(isZh ? casesPDFPaths.get(caseId)[0] : casesPDFPaths.get(caseId)[1], videoItems, "path");
                    }

                    lastview = view;
                }
            }
        });
    }

    /**
     * Reloads cases and attachments into new maps and then rebuilds the rows. The tap handler from
     * onViewCreated stays on the list view and reads the new maps. Nothing happens before the view
     * exists.
     */
    public void refresh() {
        if (getView() == null)
            return;
        // file data
        AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
        FileDao fileDao = FileDao.getInstance(getContext());
        // resource data
        caseList = SuccessCaseDao.getInstance(getContext()).getAll();

        // store resources
        casesVideoIDs = new HashMap<>();
        allVideos = new HashMap<>();
        casesPDFPaths = new HashMap<>();
        for (SuccessCase k : caseList) {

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
                        MyFileItem fileItem = new MyFileItem(getContext());
                        fileItem.setAttachment(a);
                        fileItem.hideDownloadIcon();
                        allVideos.put(a.file_id, fileItem);
                    }
                }

            }
            casesPDFPaths.put(k.id, pdfPaths);
            casesVideoIDs.put(k.id, videoIDs);
        }

        // recreate
        MenuListAdapter adapter = new MenuListAdapter(getContext(), getTitles());
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds positionMap. A row needs a non-empty title and a PDF in the current language ([0]
     * zh-tw, [1] en). Example: cases A (has it), B (not), C (has it) give rows {0 -> A, 1 -> C}.
     */
    private String[] getTitles() {

        positionMap = new HashMap<>();
        List<String> titles = new ArrayList<>();
        int counter = 0;
        if (isZh) {
            for (SuccessCase k : caseList) {
                if (k.title.equals("") || casesPDFPaths.get(k.id)[0] == null)
                    continue;
                positionMap.put(counter, k.id);
                titles.add(k.title);
                counter++;
            }
        } else {
            for (SuccessCase k : caseList) {
                if (k.title_en.equals("") || casesPDFPaths.get(k.id)[1] == null)
                    continue;
                positionMap.put(counter, k.id);
                titles.add(k.title_en);
                counter++;
            }
        }
        return titles.toArray(new String[titles.size()]);
    }

    /**
     * Switches the title image, the rows and, when toSetPDF is true, the shown PDF to the current
     * language. The rows use a plain ArrayAdapter here.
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
        // Example: a case shown in zh that has no en PDF drops out of the new rows, so the loop
        // below leaves currentPosition at -1.
        ArrayAdapter<String> listViewAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, getTitles());
        listView.setAdapter(listViewAdapter);
        currentPosition = -1;
        for (Map.Entry<Integer, Integer> row : positionMap.entrySet())
            if (row.getValue().equals(shownId)) currentPosition = row.getKey();

        // Skipped when no row was shown before the switch; otherwise the same case's path in the
        // new language and its videos go to the pane.
        if (toSetPDF && shownId != null) {
            if (pdfContent != null) {

                List<MyFileItem> videoItems = new ArrayList<>();

                for (int j : casesVideoIDs.get(shownId))
                    videoItems.add(allVideos.get(j));

                pdfContent.setPDF(isZh ? casesPDFPaths.get(shownId)[0] : casesPDFPaths.get(shownId)[1], videoItems, "path");
            }
        }
    }
}
