/*
 * Lists the root folders for the current language, sends the tapped folder to a separate content
 * page, and filters that page's file list from a search box. setContentPage must be called before
 * any item tap, search or delete, because those paths go through contentPage. The flat list of
 * files under all root folders is first built off the main thread by FilesTask. refresh and the
 * content page's delete callback rebuild it on the calling thread. The inherited
 * contentLayoutIsShowed flag switches the back button, title and search field between list mode
 * and content mode.
 */
package com.daldenix.vtecsalemaster.Fragment.Menu;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.daldenix.vtecsalemaster.Activity.MainActivity;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.Adapter.MenuListAdapter;
import com.daldenix.vtecsalemaster.Widget.MenuTab.BaseListFragment;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.BusinessFilesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.BusinessFilesTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.FileTable;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BusinessFiles extends BaseListFragment implements View.OnClickListener{

    /**
     * Folders under the language root, in adapter order, so a list position indexes straight into
     * this list.
     */
    private List<BusinessFilesTable> rootFolders;
    MenuListAdapter adapter;
    private ListView listView;
    private BusinessFilesContent contentPage;
    private View lastview;
    /**
     * Every rebuild assigns a new list instead of clearing this one, so FilesTask can tell by
     * reference whether its result is stale.
     */
    private ArrayList<FileTable> allFileList = new ArrayList<>();
    private EditText searchContent;
    private ImageView search;
    private ImageView clearSearch;

    public void setContentPage(BusinessFilesContent contentPage)
    {
        this.contentPage = contentPage;
        // After a delete on the content page, this rebuilds the search list at once so later
        // searches no longer show the deleted files; it relies on rootFolders already being set by
        // setLanguageFolder.
        contentPage.setOnItemDeleteListener(new BusinessFilesContent.OnItemDeleteListener() {
            @Override
            public void OnItemDelete() {
                allFileList = new ArrayList<>();
                BusinessFilesDao busunessDao = BusinessFilesDao.getInstance(getContext());
                List<BusinessFilesTable> allFiles;
                FileDao fileDao = FileDao.getInstance(getContext());
                for (BusinessFilesTable rootFile : rootFolders) {
                    allFiles = busunessDao.getByParentPath(rootFile.path);
                    for (BusinessFilesTable table : allFiles)
                    {
                        // Rows whose file_id has no file record are left out of the search list.
                        FileTable file = fileDao.getById(table.file_id);
                        if (file != null)
                            allFileList.add(file);
                    }
                }

            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be MainActivity, or this cast throws ClassCastException.
        fragmentCallBack = (MainActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        title_resid = bundle.getInt("name");
        setIndicatorColor(bundle.getInt("indicatorColor"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgTitle = (ImageView) view.findViewById(R.id.Menulist_im_Title);
        imgTitle.setImageResource(title_resid);

        initBtnBack(view);

        searchContent = (EditText) view.findViewById(R.id.Menulist_edt_searchContent);
        searchContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty Editable is not equal to the String "", so the empty case passes the
                // literal to reach the unfiltered branch of setSearchFiles.
                if (s.length() > 0) {
                    setSearchFiles(s);
                } else {
                    setSearchFiles("");

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearSearch = (ImageButton) view.findViewById(R.id.Menulist_btn_clearSearch);
        clearSearch.setOnClickListener(onClearClick);

        search = (ImageButton) view.findViewById(R.id.Menulist_btn_search);
        search.setVisibility(View.VISIBLE);
        search.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.Menulist_list_content);
        listView.setDrawingCacheEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 设置选中背景颜色
                adapter.setCurrent_selet(position);
                // Only the previously tapped row goes back to white before the new row is
                // highlighted.
                if (lastview != null) {
                    lastview.setBackgroundColor(Color.WHITE);
                }
                view.setBackgroundColor(0xffffecde);

                // Tapping the folder that is already open changes only the highlight.
                if (currentPosition == position)
                    return;
                currentPosition = position;

                // The first open switches to content mode: the back button is shown and task 16 is
                // sent to the activity.
                if (!contentLayoutIsShowed) {
                    contentLayoutIsShowed = true;

                    showComponent(btnBack);

                    Bundle data = new Bundle();
                    data.putInt("task", 16);
                    fragmentCallBack.callbackFromFrag(data);

                    // The list position is passed as the second argument, which sendFolderContent
                    // names fileType.
                    sendFolderContent(rootFolders.get(position).path, position);
                } else {
                    sendFolderContent(rootFolders.get(position).path, position);
                }
                lastview = view;
            }
        });
        // setLanguageFolder must run before FilesTask starts, because the task walks rootFolders.
        setLanguageFolder();
        new FilesTask(allFileList).execute();
    }

    @Override
    public void close() {
        super.close();
        btnBack.setVisibility(View.INVISIBLE);
        // Closing also leaves search mode; setting the text to "" fires onTextChanged, which hands
        // the full list back to the content page.
        if(searchContent.getVisibility() == View.VISIBLE)
        {
            searchContent.setText("");
            imgTitle.setVisibility(View.VISIBLE);
            searchContent.setVisibility(View.GONE);
            clearSearch.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener onClearClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The first tap clears the text, and a tap on an already empty field leaves search and
            // closes the content page.
            if (searchContent.getText().length() > 0) {
                searchContent.setText("");
            } else {
                imgTitle.setVisibility(View.VISIBLE);
                searchContent.setVisibility(View.GONE);
                clearSearch.setVisibility(View.INVISIBLE);
                close();
            }
        }
    };

    public void refresh(){
        setLanguageFolder();
        // If the view is gone, setLanguageFolder returns early and rootFolders may still be null,
        // so there is nothing to walk.
        if (rootFolders == null)
            return;
        // A new list object also makes any FilesTask still running drop its result.
        allFileList = new ArrayList<>();
        FileDao fileDao = FileDao.getInstance(getContext());
        BusinessFilesDao filesDao = BusinessFilesDao.getInstance(getContext());
        List<BusinessFilesTable> list;
        for (BusinessFilesTable rootFile : rootFolders)
        {
            list = filesDao.getByParentPath(rootFile.path);
            for (BusinessFilesTable table : list)
            {
                FileTable file = fileDao.getById(table.file_id);
                if (file != null)
                    allFileList.add(file);
            }
        }

    }

    private void sendFolderContent(String parentPath, int fileType){
        contentPage.setContent(parentPath, fileType);
    }

    public void setLanguageFolder() {
        if(getView() == null)
            return;

        if(imgTitle == null)
            imgTitle = (ImageView) getView().findViewById(R.id.Menulist_im_Title);

        imgTitle.setImageResource(title_resid);

        // Changing the language invalidates the open folder, so the content page is closed first.
        if (contentLayoutIsShowed) {
            close();
        }

        BusinessFilesDao busunessDao = BusinessFilesDao.getInstance(getContext());
        // Only a Chinese language code picks the Chinese root; any other code falls back to the
        // English root.
        boolean isChinese = UserInfoItems.getLanguageCode().equals(Locale.CHINESE.getLanguage());
        String folderPath = isChinese ? "/中文" : "/english";
        rootFolders = busunessDao.getByParentPath(folderPath);
        // Titles keep the order of rootFolders, so a tapped position maps back to the same folder.
        String titlelist[] = new String[rootFolders.size()];
        for (int i = 0; i < rootFolders.size(); i++) {
            titlelist[i] = rootFolders.get(i).name;
        }
        adapter = new MenuListAdapter(getContext(), titlelist);
        listView.setAdapter(adapter);
    }

    // 列表搜索
    private synchronized void setSearchFiles(CharSequence arg) {
        // Matching is a case-sensitive substring test on fileName; for example, "Rep" matches
        // "Report.pdf" but not "report.pdf".
        if (arg.equals("")) {
            contentPage.busunessFileAdapter
                    .setNotifyDataSetChanged(allFileList);
        } else {
            ArrayList<FileTable> searchFiles = new ArrayList<>();
            for (FileTable file : allFileList) {
                if (file.fileName.contains(arg)) {
                    searchFiles.add(file);
                }
            }
            contentPage.busunessFileAdapter
                    .setNotifyDataSetChanged(searchFiles);
        }
    }

    @Override
    public void onClick(View v) {
        // The search button enters content mode if needed, then always swaps the title for the
        // search field and shows the unfiltered list.
        if (!contentLayoutIsShowed) {
            contentLayoutIsShowed = true;
            showComponent(btnBack);
            Bundle data = new Bundle();
            data.putInt("task", 16);
            fragmentCallBack.callbackFromFrag(data);}

            imgTitle.setVisibility(View.INVISIBLE);
            searchContent
                    .setVisibility(View.VISIBLE);
            clearSearch.setVisibility(View.VISIBLE);
            setSearchFiles("");

    }

    /**
     * Builds the search list in the background from the files under each root folder, into a list
     * of its own; the main thread takes it unless a refresh or delete has rebuilt the list since.
     */
    private class FilesTask extends AsyncTask<Object, Integer, String> {
        private ArrayList<FileTable> listAtStart;
        private ArrayList<FileTable> files = new ArrayList<>();
        public FilesTask(ArrayList<FileTable> listAtStart)
        {
            this.listAtStart = listAtStart;
        }
        @Override
        protected String doInBackground(Object[] params) {
            BusinessFilesDao busunessDao = BusinessFilesDao.getInstance(getContext());
            List<BusinessFilesTable> allFiles;
            FileDao fileDao = FileDao.getInstance(getContext());
            // Runs on a background thread; rootFolders here is the list set by setLanguageFolder
            // before execute.
            for (BusinessFilesTable rootFile : rootFolders) {
                allFiles = busunessDao.getByParentPath(rootFile.path);
                for (BusinessFilesTable table : allFiles)
                {
                    FileTable file = fileDao.getById(table.file_id);
                    if (file != null)
                        files.add(file);
                }
            }
            // Reversing puts the last file found first; for example, root A with a1, a2 and root B
            // with b1 gives b1, a2, a1.
            Collections.reverse(files);
            return "";
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            // refresh and the delete callback build their lists without reversing, so the order of
            // allFileList depends on which path built it last.
            if (allFileList == listAtStart)
                allFileList = files;
        }

    }
}
