/*
 * Shows one product series as a set of five switchable pages and links out to the business,
 * compare and product screens. onCreate reads the series id and the start page from the intent,
 * then draws the header from the series name and the process line's thumbnail. Each onResume shows
 * a blocking progress dialog and loads the data on a background thread, which leaves it in fields
 * and signals the handler. The handler then builds the pages in one container and shows the
 * requested one. onPause releases and removes the pages, so every resume rebuilds them. A
 * coordinate change from a page reloads spec and attachment data for the chosen machine through
 * the same thread-then-handler path.
 */
package com.daldenix.vtecsalemaster.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.daldenix.vtecsalemaster.Fragment.Present.AttachmentPage;
import com.daldenix.vtecsalemaster.Fragment.Present.DocumentPage;
import com.daldenix.vtecsalemaster.Fragment.Present.ShowPage;
import com.daldenix.vtecsalemaster.Fragment.Present.ShowSpecPage;
import com.daldenix.vtecsalemaster.Fragment.Present.UsePage;
import com.daldenix.vtecsalemaster.Interface.ButtonsCallBack;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.MarkPack;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CuttingDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DisplayDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.DocumentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.IntroductionDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineSpecHideItemsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MarkDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PresentSelectDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessSpecContentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Cutting_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Display;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Document_Table;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Introductions;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Machine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.MachineSpecHideItems;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Marks;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessSpecContent;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.PresentButtons;
import com.daldenix.vtecsalemaster.Widget.PresentItem.ChildItem;
import com.daldenix.vtecsalemaster.Widget.PresentItem.GroupItem;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

//TODO Activity : 總覽頁面

public class PresentActivity extends AppCompatActivity implements ButtonsCallBack, FragmentCallBack{

    //TODO Variable : 參數區
    private int series_id;
    /**
     * Process line of the series, copied in onCreate; it is used to query introductions and is
     * passed to the spec and attachment pages.
     */
    private int process_id;
    /**
     * Page currently shown, one of the FRAGMENT_ constants. It starts as the intent's value and
     * then follows button callbacks; ChangeXY reads it to decide whether the header names the
     * machine.
     */
    private int FragID;
    private String seriesName;
    private boolean isZh;
    /**
     * Machine found by coordinates in the ChangeXY task. It is null until the first ChangeXY, and
     * also when no machine sits at the chosen coordinates.
     */
    private Machine currentMachine;

    //TODO Variable : 元件區
    private PresentButtons presentButtons;
    /**
     * Header text, rewritten by setFrag and by ChangeXY.
     */
    private TextView SelectedName;

    //TODO Variable : 頁面區
    private ShowPage showPage;
    /**
     * All five page fields are created together in the handler and set back to null in onPause.
     * Both places test usePage being non-null to decide whether the pages exist.
     */
    private UsePage usePage;
    private ShowSpecPage specPage;
    private AttachmentPage attachmentPage;
    private DocumentPage documentPage;

    //*****************************************

    //TODO Final : 常數區
    public static final int FRAGMENT_SHOW = 0;
    /**
     * Page ids passed to setFrag and presentButtons.setSelected; the spec and attachment ids are
     * also handed to those pages when they are created.
     */
    public static final int FRAGMENT_USE = 1;
    public static final int FRAGMENT_SPEC = 2;
    public static final int FRAGMENT_ATTACHMENT = 3;
    public static final int FRAGMENT_DOCUMENT = 4;

    //*****************************************

    //TODO Variable : 資料區

    private List<Machine> machines;
    /**
     * The loading threads hand data to the handler through these fields. The handler clears them
     * after passing them on, so they hold data only between a load and the message that consumes
     * it.
     */
    ArrayList<Document_Table> documents;
    ArrayList<GroupItem> attachment;
    ArrayList<GroupItem> spec;
    ArrayList<GroupItem> cutting;

    //*****************************************

    //TODO Override : activity override Funcions.

    @Override
    protected void onCreate(Bundle bundle) {
        // Null is passed in place of the saved state, so the framework restores no fragments here;
        // pages are only ever created by the handler.
        super.onCreate(null);
        setContentView(R.layout.activity_present);

        Log.e("PresentActivity","PresentActivity");

        //判斷是否為中文
        isZh = UserInfoItems.getLanguageCode().equals(Locale.CHINESE.getLanguage());

        //綁定按鈕
        presentButtons = new PresentButtons(this,
                R.id.Present_btn_show,
                R.id.Present_btn_use,
                R.id.Present_btn_spec,
                R.id.Present_btn_attached,
                R.id.Present_btn_document);

        //取得參數

        Bundle startBundle = getIntent().getBundleExtra("Bundle");
        // Bundle.getInt gives 0 when the key is absent; this id drives every lookup in the
        // activity.
        series_id = startBundle.getInt("series_id");

        ImageButton btn_back = findViewById(R.id.Present_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PresentActivity.this.onBackPressed();
            }
        });

        Context context = getApplicationContext();

        // Requested start page; setFrag applies it only once the handler has built the pages.
        FragID = startBundle.getInt("FragmentID");
        Series series;
        // The chain runs series, then process line, then thumbnail attachment, then bitmap, all
        // read on the main thread.
        series = SeriesDao.getInstance(context).getById(series_id);
        ProcessLineDao processLineDao = ProcessLineDao.getInstance(context);
        ProcessLine processLine = processLineDao.getById(series.processline_id);
        Attachment thumbImage = AttachmentDao.getInstance(context).getById(processLine.thumbnail_id);
        Bitmap bitmap = mFileLoader.getBitmapByAttachment(getApplicationContext(), thumbImage);

        //繪製畫面

        SelectedName = findViewById(R.id.Present_txt_seriesname);
        ImageView im = (ImageView) findViewById(R.id.Present_im_linethumbnail);
        // isZh picks the Chinese or the English name; the same rule picks every title in this
        // file.
        seriesName = isZh ? series.name : series.english_name;
        SelectedName.setText(seriesName);
        im.setImageBitmap(bitmap);

        process_id = series.processline_id;

        //畫面

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Each action button is one twelfth of the screen width; a 1920 px wide screen gives 160
        // px buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth/12,ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageButton btn_record = findViewById(R.id.Present_btn_record);
        btn_record.setLayoutParams(params);
        // The tag carries the target page id for BusinessActivity, and the shared listener reads
        // it back to decide what to send.
        btn_record.setTag(BusinessActivity.FRAGMENTID_RECORD);
        btn_record.setOnClickListener(addToRecordOrRepairClick);
        ImageButton btn_repair = findViewById(R.id.Present_btn_repair);
        btn_repair.setLayoutParams(params);
        btn_repair.setTag(BusinessActivity.FRAGMENTID_REPAIR);
        btn_repair.setOnClickListener(addToRecordOrRepairClick);
        ImageButton btn_compare = findViewById(R.id.Present_btn_compare);
        btn_compare.setLayoutParams(params);
        btn_compare.setOnClickListener(addToCompare);

    }

    //監聽 加入紀錄或者報修按鈕 (0:紀錄  2:報修)
    private View.OnClickListener addToRecordOrRepairClick = new View.OnClickListener() {
        // Opens BusinessActivity at the page stored in the button's tag, passing the series, its
        // process line and the machine currently shown on the spec page, then finishes this
        // activity.
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FragmentID", (int) view.getTag());

            // 按下紀錄時，保存目前附件與規格的選取狀態
            if((int)view.getTag()==BusinessActivity.FRAGMENTID_RECORD){
                attachmentPage.saveSelected();
                specPage.saveSelected();
            }

            bundle.putInt("SelectedID", -2);
            Series s;
            s = SeriesDao.getInstance(getApplicationContext()).getById(series_id);
            bundle.putInt("process_id", s.processline_id);
            bundle.putInt("series_id", series_id);
            // The machine id is read from the spec page, so this relies on the pages existing when
            // the button is pressed.
            bundle.putInt("machine_id", specPage.getCurrentMachineID());
            bundle.putBoolean("FromPresent", true);
            intent.setClass(getApplicationContext(), BusinessActivity.class);
            intent.putExtra("Bundle", bundle);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener addToCompare = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("FragmentID", BusinessActivity.FRAGMENTID_COMPARE);
            // For comparison, SelectedID carries the current machine id instead of the fixed value
            // used by the record and repair path.
            bundle.putInt("SelectedID", specPage.getCurrentMachineID());
            bundle.putInt("series_id", series_id);
            bundle.putBoolean("FromPresent", true);
            intent.setClass(getApplicationContext(), BusinessActivity.class);
            intent.putExtra("Bundle", bundle);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Shared by onResume and ChangeXY. Each creates a dialog only when this field is null, and the
     * handler dismisses it and nulls it after any message, so at most one is open at a time.
     */
    private ProgressDialog progressDialog;

    //TODO Handler : 訊息執行緒，資料載入(return) 完成後更新畫面
    private Handler handler = new Handler(){
        // Created with the activity on the main thread, so messages run there. Message 0 means the
        // initial load is done and builds the pages; message 1 means a machine reload is done and
        // feeds the new lists to the spec and attachment pages.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                //初始資料載入完成
                case 0:

                    // A load that ends after onPause, when the next onResume starts another, or
                    // after another load has made the pages, adds none.
                    if(usePage!=null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) break;
                    // The layout page's arguments are built here, so their database reads run on
                    // the main thread.
                    showPage = new ShowPage();
                    showPage.setArguments(getShowPageArguments());
                    usePage = UsePage.newInstance(cutting,isZh);

                    // The spec and attachment pages receive ids only; machine-specific lists reach
                    // them later through setCurrentMachine in message 1.
                    specPage = ShowSpecPage.newInstance(FRAGMENT_SPEC,process_id,series_id,isZh);
                    attachmentPage = AttachmentPage.newInstance(FRAGMENT_ATTACHMENT,process_id,series_id,isZh);

                    documentPage = new DocumentPage();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("documents",documents);
                    bundle.putBoolean("isZh",isZh);
                    documentPage.setArguments(bundle);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // All five pages are added to the same container in one transaction. It is
                    // committed before the hide and show transactions in setFrag, and the fragment
                    // manager runs those after it in commit order, so only the requested page ends
                    // up visible.
                    transaction.add(R.id.Present_layout_content,usePage)
                                .add(R.id.Present_layout_content,showPage)
                                .add(R.id.Present_layout_content,specPage)
                                .add(R.id.Present_layout_content,attachmentPage)
                                .add(R.id.Present_layout_content,documentPage);

                    transaction.commit();
                    setFrag(FragID);

                    // Cleared once handed over, so the next load starts from empty fields.
                    documents = null;
                    cutting = null;
                    spec = null;
                    attachment = null;

                    break;

                case 1:

                    // Needs a chosen machine and live pages. If the activity paused while the
                    // reload ran, the pages are null and the activity shows a toast and finishes.
                    if(currentMachine!=null && attachmentPage!=null && specPage!=null){

                        attachmentPage.setCurrentMachine(currentMachine.id,attachment);
                        specPage.setCurrentMachine(currentMachine.id,spec);

                        spec = null;
                        attachment = null;
                    }else{
                        Toast.makeText(getApplicationContext(),"Someting Error.", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    break;
            }


            // Runs after either message, including when message 0 breaks out early, so the dialog
            // never outlives a finished load.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();;
                progressDialog = null;
            }
        }
    };

    @Override
    protected void onResume() {
        // Every resume starts a fresh load, because onPause discards the pages.
        super.onResume();
        Log.e("onResume","onResume");

        // Not cancelable, so the user cannot act on the screen before the handler has created the
        // pages that every click and callback uses. One still open from before the pause is kept.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        //初始化 Fragment，並載入資料
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Database reads run off the main thread and results go into the fields. The
                // attachment and spec lists are built for the first machine the series query
                // returns, then message 0 tells the handler to build the pages.
                Context context = getApplicationContext();
                machines = MachineDao.getInstance(context).getBySeriesID(series_id);
                documents = DocumentDao.getInstance(context).getBySeries_id(series_id);
                cutting = getCuttingData();
                attachment = getIntroductionsData(machines.get(0).id,"attachment");
                spec = getIntroductionsData(machines.get(0).id,"specification");
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("onPause","onPause");
        // Only when the pages exist: each page is released, then all five are removed in one
        // transaction.
        if(usePage!=null){
            usePage.release();
            showPage.release();
            specPage.release();
            attachmentPage.release();
            documentPage.release();
            getSupportFragmentManager().beginTransaction()
                    .remove(usePage)
                    .remove(showPage)
                    .remove(specPage)
                    .remove(attachmentPage)
                    .remove(documentPage).commit();
        }

        // The fields are cleared even when no pages existed, so the handler's usePage check lets
        // the next load rebuild them.
        usePage = null;
        showPage = null;
        specPage = null;
        attachmentPage = null;
        documentPage = null;
    }

    private void hideAllFrag(){
        // Used only by setFrag, to hide the previous page before the next one is shown.
        getSupportFragmentManager().beginTransaction()
                .hide(usePage)
                .hide(showPage)
                .hide(specPage)
                .hide(attachmentPage)
                .hide(documentPage).commit();
    }


    /**
     * Switches the visible page: it hides all pages, shows the one for i, sets the header and
     * marks button i as selected. On the spec and attachment pages with a machine chosen, the
     * header reads series/machine centred; series A with machine M1 gives "A/M1". With no machine
     * the header is left as it was, and the other pages show the series name aligned to the end.
     * An unknown i leaves every page hidden but still passes i to the buttons.
     */
    private void setFrag(int i){

        hideAllFrag();
        FragmentTransaction transaction  = getSupportFragmentManager().beginTransaction();
        String machineName;

        switch (i){

            case FRAGMENT_USE:
                Log.e("FRAGMENT_SPEC","FRAGMENT_SPEC");
                SelectedName.setText(seriesName);
                SelectedName.setGravity(Gravity.END);
                transaction.show(usePage);
                break;

            case FRAGMENT_SPEC:

                if(currentMachine!=null){
                    Log.e("FRAGMENT_SPEC","FRAGMENT_SPEC");
                    machineName = isZh ? currentMachine.name : currentMachine.english_name;
                    SelectedName.setText(seriesName+"/"+machineName);
                    SelectedName.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                transaction.show(specPage);
                break;

            case FRAGMENT_ATTACHMENT:

                if(currentMachine!=null){
                    Log.e("FRAGMENT_ATTACHMENT","FRAGMENT_ATTACHMENT");
                    machineName = isZh ? currentMachine.name : currentMachine.english_name;
                    SelectedName.setText(seriesName+"/"+machineName);
                    SelectedName.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                transaction.show(attachmentPage);
                break;


            case FRAGMENT_DOCUMENT:
                SelectedName.setText(seriesName);
                SelectedName.setGravity(Gravity.END);
                transaction.show(documentPage);
                break;

            case FRAGMENT_SHOW:
                SelectedName.setText(seriesName);
                SelectedName.setGravity(Gravity.END);
                transaction.show(showPage);
                break;

            default:
                break;
        }

        transaction.commit();
        presentButtons.setSelected(i);
    }

    //畫機台配置圖 (載入資料)
    private Bundle getShowPageArguments(){


        // Builds the layout page's arguments. Each display of the series, in the order the DAO
        // returns them, gets a key 0, 1, 2 and so on in both maps: one map holds the display's
        // marks as MarkPacks, the other its image. Two displays, for example, give keys 0 and 1,
        // paired across the maps.
        List<Display> display_list;
        List<Marks> marks_list;
        Attachment image;

        DisplayDao displayDao = DisplayDao.getInstance(getApplicationContext());
        MarkDao markDao = MarkDao.getInstance(getApplicationContext());
        AttachmentDao attachmentDao = AttachmentDao.getInstance(getApplicationContext());

        Bundle bundle = new Bundle();
        HashMap<Integer,ArrayList<MarkPack>> markPackMap = new HashMap<>();
        HashMap<Integer,Attachment> markPicAttachment = new HashMap<>();

        int key = 0;

        display_list = displayDao.getBySeries_id(series_id);
        for(Display display : display_list){
            ArrayList<MarkPack> markPacks = new ArrayList<>();
            marks_list = markDao.getByDisplayID(display.id);
            for(Marks marks : marks_list){
                MarkPack markPack = new MarkPack();
                // Mark x and y are stored into the pack as proportions, together with the mark's
                // type, number and attachment ids.
                markPack.setxProportion(marks.x);
                markPack.setyProportion(marks.y);
                markPack.setType(marks.type);
                markPack.num = marks.num;
                markPack.attachment_ids = marks.attachment_ids;
                markPacks.add(markPack);
            }
            markPackMap.put(key,markPacks);
            image = attachmentDao.getById(display.image_id);
            markPicAttachment.put(key,image);
            key++;
        }

        bundle.putSerializable("showPacks",markPackMap);
        bundle.putSerializable("showPics",markPicAttachment);
        bundle.putInt("series_id",series_id);
        bundle.putBoolean("isZh",isZh);

        return bundle;
    }

    //建置裁切打樣
    private ArrayList<GroupItem> getCuttingData(){

        // One depth-1 group per cutting row of the series, titled by language and carrying its
        // attachment ids, with no child items.
        List<Cutting_Table> cutting_list = CuttingDao.getInstance(getApplicationContext()).getBySeries_id(series_id);
        ArrayList<GroupItem> groups = new ArrayList<>();

        for(Cutting_Table c : cutting_list){
            GroupItem group = new GroupItem();
            group.id = c.id;
            group.depth = 1;
            group.title = isZh ? c.title : c.english_title;
            group.attachment_ids = c.attachment_ids;
            groups.add(group);
        }

        return groups;
    }

    //建置說明書資料
    private ArrayList<GroupItem> getIntroductionsData(int machine_id,String type) {

        // Builds the grouped list for one machine and one introduction type. Each introduction of
        // the process line becomes a group from its spec content, unless the machine hides that
        // spec id. LIST groups also get child items. Groups whose parent was hidden are then
        // re-hung under the nearest kept ancestor. Called from the loading threads.
        ArrayList<GroupItem> groups = new ArrayList<>();
        IntroductionDao introductionDao = IntroductionDao.getInstance(getApplicationContext());
        ProcessSpecContentDao specContentDao = ProcessSpecContentDao.getInstance(getApplicationContext());

        //取得隱藏文件
        MachineSpecHideItems machineSpecHideItems = MachineSpecHideItemsDao.getInstance(getApplicationContext()).getById(machine_id);
        // Stays null when the machine has no hide row or no hidden ids; the hide check below is
        // then skipped.
        Set<Integer> hide = null;
        if(machineSpecHideItems!=null && machineSpecHideItems.hide_spec_id!=null){
            hide = new HashSet<>(Arrays.asList(machineSpecHideItems.hide_spec_id));
        }

        List<Introductions> introductions_list = introductionDao.getByProcess_IdAndType(process_id,type);
        Set<Integer> exist_id_set = new HashSet<>();
        // -1 stands for a top-level parent. Seeding it lets roots pass the check and stops the
        // ancestor climb at the root.
        exist_id_set.add(-1);

        for(Introductions i : introductions_list) {

            // A hidden spec gets no group and is never added to exist_id_set, so its children are
            // re-parented below.
            if(hide!=null && hide.contains(i.specification_id))continue;

            ProcessSpecContent content = specContentDao.getById(i.specification_id);
            GroupItem group = new GroupItem();
            group.depth = content.depth;
            group.title = isZh ? content.name : content.english_name;
            group.id = content.id;
            group.GroupParent_id = content.parent_id;
            exist_id_set.add(content.id);

            group.items = new ArrayList<>();
            if (content.type.equals("LIST")) {
                // The hide set is passed along with the parent id when the children of a LIST
                // group are fetched.
                List<ProcessSpecContent> itemList = specContentDao.getByProcessIDandParentID(process_id, content.id,hide);
                for (ProcessSpecContent itemContent : itemList) {
                    ChildItem childItem = new ChildItem();
                    childItem.id = itemContent.id;
                    childItem.title = isZh ? itemContent.name : itemContent.english_name;
                    // Children of type "ITEM_SELECTED" start out selected. Every other child type
                    // starts unselected.
                    childItem.defaultClick = itemContent.type.equals("ITEM_SELECTED");
                    group.items.add(childItem);
                }
            }
            group.attachment_ids = content.attachment_ids;
            groups.add(group);
        }

        //父項目被隱藏時，往上找到仍存在的祖先作為父項目
        for(int i=0;i<groups.size();i++){
            // Groups whose parent is a root or a kept group need no change.
            if(groups.get(i).GroupParent_id==-1 || exist_id_set.contains(groups.get(i).GroupParent_id)){
                continue;
            }
            ProcessSpecContent content = specContentDao.getById(groups.get(i).GroupParent_id);


            // When the missing parent is of type ITEM, the group keeps its parent id unchanged.
            if(content.type.equals("ITEM")){
                continue;
            }else{
                // Climbs until the current content's parent is kept. If group A's parent 5 is
                // hidden and 5's parent 3 is kept, the loop stops at once and A's parent becomes
                // 3. If 5's parent 4 is also hidden and 4's parent is -1, the loop moves to 4 and
                // A becomes top-level.
                while(!exist_id_set.contains(content.parent_id)){
                    content = specContentDao.getById(content.parent_id);
                }
                groups.get(i).GroupParent_id = content.parent_id;
            }
        }
        return groups;
    }

    //TODO Override : 回到前頁
    @Override
    public void onBackPressed() {
        // Deletes the stored selections for this series, then opens ProductActivity and finishes
        // without calling the default back handling.
        PresentSelectDao.getInstance(getApplicationContext()).cleanBySeries(series_id);
        Intent intent = new Intent();
        intent.setClass(this,ProductActivity.class);
        startActivity(intent);
        finish();
    }

    //TODO callBack Function : callback from - ButtonsCallBack (按鈕)
    @Override
    public void callbackFromButtons(Bundle bundle) {
        // Records the page so ChangeXY can tell whether the header should show the machine name.
        FragID = bundle.getInt("FragmentID");
        setFrag(FragID);
    }

    //TODO callBack Function : callback from - FragmentCallBack (頁面)
    @Override
    public void callbackFromMenuAnimEnd(int type) {
        //未使用
    }

    //TODO 處理機台配置圖回傳點選事件 ItemClick
    @Override
    public void callbackFromFrag(Bundle bundle) {
        // Handles requests from the pages. ItemClick and ItemUnClick forward an item id to both
        // the attachment and spec pages; a missing id reads as -1 and is ignored. ChangeXY moves
        // both pages to new coordinates and reloads their data for the machine found there.
        Log.e("callbackFromFrag","callbackFromFrag");
        int ItemID;
        int machineX;
        int machineY;
        String task;
        ItemID = bundle.getInt("ItemID",-1);
        task = bundle.getString("Task");

        switch (task){

            case "ItemClick":
                if(ItemID!=-1){
                    attachmentPage.ItemSelected(ItemID);
                    specPage.ItemSelected(ItemID);
                }
                break;
            case "ItemUnClick":
                if(ItemID!=-1){
                    attachmentPage.ItemUnSelected(ItemID);
                    specPage.ItemUnSelected(ItemID);
                }
                break;

            case "ChangeXY":
                // Missing coordinates read as -1 and are passed on unchanged.
                machineX = bundle.getInt("SelectX",-1);
                machineY = bundle.getInt("SelectY",-1);

                specPage.setXY(machineX,machineY);
                attachmentPage.setXY(machineX,machineY);

                // The machine is looked up by series and coordinates. A null result skips the
                // header update and the reload, and leaves currentMachine null.
                currentMachine = MachineDao.getInstance(getApplicationContext()).getByXY(series_id,machineX,machineY);

                if(currentMachine!=null){

                    if(FragID==FRAGMENT_SPEC || FragID==FRAGMENT_ATTACHMENT){

                        String machineName;
                        machineName = isZh ? currentMachine.name : currentMachine.english_name;
                        SelectedName.setText(seriesName+"/"+machineName);
                        SelectedName.setGravity(Gravity.CENTER_HORIZONTAL);
                    }

                    // A dialog still open from another load is reused rather than stacked.
                    if(progressDialog == null){
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Loading...");
                        progressDialog.show();
                    }

                    //改變座標時 需將現在頁面刷新成該座標機台的內容，故需重新載入資料
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Both lists for the new machine are loaded off the main thread, then
                            // message 1 hands them to the pages.
                            attachment = getIntroductionsData(currentMachine.id, "attachment");
                            spec = getIntroductionsData(currentMachine.id,"specification");
                            handler.obtainMessage(1).sendToTarget();
                        }
                    }).start();
                }

                break;


        }
    }

    /**
     * Adds nothing to the superclass teardown; the pages are already released and removed in
     * onPause.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

    }
}
