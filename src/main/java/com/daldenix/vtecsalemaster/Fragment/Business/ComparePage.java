/*
 * Lets the user pick up to three machines and then shows their comparison values side by side. A
 * list of process line thumbnails chooses the process line. getFragments rebuilds the series pages
 * and currentSeriesIDList for that line. Showing a page calls selectSeries, which fills the X
 * spinner. Choosing X fills the Y spinner, and choosing Y resolves currentMachine. The join button
 * passes that machine to MyQueue, which owns the three slot views. The VS button animates into a
 * result table built by setResultData from the queue's machine IDs, and a second press animates
 * back out.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.Adapter.SeriesPagerAdapter;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompareFieldsDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CompareValueDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.FileDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.CompareFields;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Machine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements OnClickListener only for the clear buttons of the three selection slots; each
 * button's tag holds the machine ID of its slot.
 */
public class ComparePage extends Fragment implements View.OnClickListener {
    private ScrollView resultScrollView;
    private LinearLayout resultContainer;
    private LinearLayout forSelectLayout;
    private FrameLayout mainContainer;
    private LinearLayout selectedContainer;
    private ViewPager seriesPager;

    private SeriesPagerAdapter seriesPagerAdapter;
    private mListViewAdapter adapter;
    private Spinner x_spinner;
    private Spinner y_spinner;
    private Button button;
    private ImageView CompareFrame;
    private FrameLayout bar;

    /**
     * Set by the Y spinner; null when no machine matches the chosen X and Y, which also disables
     * the join button.
     */
    private Machine currentMachine;
    /**
     * Backs the X spinner; the spinner position indexes this list directly, as machines_y does for
     * the Y spinner.
     */
    private List<Integer> machines_x;
    private List<Integer> machines_y;
    private MyQueue selectQueue;
    /**
     * Series whose X and Y values the spinners show; putView also reads it to pick the slot
     * thumbnail.
     */
    private int currentSeriesID;
    /**
     * Parallel to the pager pages, so page i shows the series with ID currentSeriesIDList.get(i);
     * getFragments refills this same list object in place.
     */
    private List<Integer> currentSeriesIDList;

    /**
     * One hundredth of the screen width in pixels, set in onViewCreated and passed to
     * TextView.setTextSize, which reads it as sp; a 1080 px wide screen gives 10.
     */
    private int textSize = 0;

    /**
     * True while the result table is shown; set synchronously at the start of showResultMove and
     * hideResultMove.
     */
    private boolean isVS;
    private View.OnClickListener onVSclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no machine joined there is nothing to compare, so only a dialog is shown and
            // the mode stays as it is.
            if(selectQueue.count==0){
                new AlertDialog.Builder(getActivity())
                        .setTitle(getText(R.string.txt_title_compare_no_choose))
                        .setMessage(getText(R.string.txt_message_compare_no_choose))
                        .setPositiveButton(getText(R.string.options_confirm),null)
                        .show();
                return;
            }
            if (!isVS) {
                showResultMove();
            } else {
                hideResultMove();
            }
            // Runs after show or hide has already flipped isVS, so the button's selected state
            // matches the new mode.
            view.setSelected(isVS);
        }
    };
    private View lastClickView;
    /**
     * Highlights the three value cells of a clicked child row and returns the previously
     * highlighted row to grey; clicking the highlighted row again does nothing.
     */
    private View.OnClickListener onChildClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == lastClickView) return;
            if (lastClickView != null) {
                lastClickView.findViewById(R.id.field_value_machine1).setBackgroundResource(R.color.grey_light);
                lastClickView.findViewById(R.id.field_value_machine2).setBackgroundResource(R.color.grey_light);
                lastClickView.findViewById(R.id.field_value_machine3).setBackgroundResource(R.color.grey_light);
            }
            view.findViewById(R.id.field_value_machine1).setBackgroundResource(R.color.orange_middle);
            view.findViewById(R.id.field_value_machine2).setBackgroundResource(R.color.orange_middle);
            view.findViewById(R.id.field_value_machine3).setBackgroundResource(R.color.orange_middle);
            lastClickView = view;
        }
    };
    private String languageCode;
    private ListView listView;
    /**
     * Index into processLineList of the selected process line, shared by the list click and the
     * left and right buttons; it is kept equal to the adapter's currentSelect.
     */
    private int now_position;
    private List<ProcessLine> processLineList;
    /**
     * -1 means no preset machine; any other value is consumed once by onViewCreated.
     */
    private int Assignment_machine_id=-1;

    /**
     * Takes effect only if called before onViewCreated runs.
     */
    public void setAssignment_machine_id(int Assignment_machine_id) {
        this.Assignment_machine_id = Assignment_machine_id;
    }

    public boolean isVS() {
        return isVS;
    }

    /**
     * Resolves each process line's thumbnail attachment to a file path, keeping processLineList
     * order so that a list position equals a processLineList index.
     */
    private List<String> getProcessLineThumbnails() {
        List<String> result = new ArrayList<>();
        AttachmentDao attachmentDao = AttachmentDao.getInstance(getContext());
        FileDao fileDao = FileDao.getInstance(getContext());
        Attachment tempA;
        for (ProcessLine processLine : processLineList) {
            tempA = attachmentDao.getById(processLine.thumbnail_id);
            result.add(fileDao.getById(tempA.file_id).filepath);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; "Zh" is used when the languageCode key is
        // absent.
        this.languageCode = getArguments().getString("languageCode", "Zh");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_business_compare, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, null);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Recomputed from the current display each time the view is created, before the list
        // adapter reads it.
        textSize = dm.widthPixels/100;

        ImageView vsButton = view.findViewById(R.id.Compare_im_vs);
        isVS = false;
        vsButton.setOnClickListener(onVSclick);

        mainContainer = view.findViewById(R.id.Compare_layout_mainContainer);
        resultScrollView = view.findViewById(R.id.Compare_scroll_resultBack);
        resultContainer = view.findViewById(R.id.Compare_layout_resultContainer);
        forSelectLayout = view.findViewById(R.id.Compare_layout_forselect);
        selectedContainer = view.findViewById(R.id.Compare_layout_selectedContainer);
        CompareFrame = view.findViewById(R.id.Compare_im_rightbg);
        bar = view.findViewById(R.id.Compare_layout_bar);

        LinearLayout selectedItems = view.findViewById(R.id.Compare_layout_selecteditems);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View tempView;
        ImageView tempClearButton;
        // All three slots share these params; weight 1 with full width gives each slot an equal
        // third of the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        selectQueue = new MyQueue();
        // Builds exactly three empty slots, matching the fixed size of MyQueue's arrays. A false
        // tag marks a slot as empty, and the clear button stays hidden until a machine fills the
        // slot.
        for (int i = 0; i < 3; i++) {
            tempView = layoutInflater.inflate(R.layout.item_selectedmachine, null);
            tempClearButton=tempView.findViewById(R.id.SelectMachine_im_clear);
            tempClearButton.setVisibility(View.GONE);
            tempClearButton.setOnClickListener(this);
            tempView.setLayoutParams(layoutParams);
            tempView.setTag(false);
            selectQueue.addInitView(i, tempView);
            selectedItems.addView(tempView);
        }

        x_spinner = view.findViewById(R.id.Compare_spinner_x);
        // Picking an X reloads the Y values for that X within currentSeriesID and replaces the Y
        // spinner's list.
        x_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("x_spinner_position",""+i);
                machines_y = MachineDao.getInstance(getContext()).getMachineYsByX(currentSeriesID,machines_x.get(i));
                ArrayAdapter<Integer> y_spinnerAdapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_list_item_1, machines_y);
                y_spinner.setAdapter(y_spinnerAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        y_spinner = view.findViewById(R.id.Compare_spinner_y);
        y_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("y_spinner_position",""+i);
                // The machine is looked up by the current series, the selected X and the chosen Y;
                // the join button is enabled only when such a machine exists.
                currentMachine = MachineDao.getInstance(getContext()).getByXY(currentSeriesID,(Integer) x_spinner.getSelectedItem(),machines_y.get(i));
                if(currentMachine!=null)button.setEnabled(true);
                else button.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        button=view.findViewById(R.id.Compare_btn_join);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentMachine==null) return;
                // Adds to the next free slot; when all three are full, the oldest is dropped
                // first.
                selectQueue.putView(currentMachine);
            }
        });
        listView = view.findViewById(R.id.Compare_list_processline);
        // Loaded once per view; the list rows and the left and right buttons all index into this
        // list.
        processLineList = ProcessLineDao.getInstance(getContext()).getAllWithRelation(getContext());
        adapter = new mListViewAdapter(getContext(), getProcessLineThumbnails());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.e("listView_position",""+position);
                now_position=position;
                // setSelect returns false when this line is already selected, so tapping it again
                // keeps the current pages and spinners.
                if(!adapter.setSelect(position))
                    return;
                seriesPager.setCurrentItem(0);
                // getFragments refills currentSeriesIDList before the next line reads its first
                // entry, so the spinners switch to the new line's first series.
                seriesPagerAdapter.setData(getFragments(processLineList.get(position).id));
                selectSeries(currentSeriesIDList.get(0));
            }
        });

        seriesPager = view.findViewById(R.id.Compare_pager_preview);
        // Starts on the first process line, matching now_position and the adapter's initial
        // selection of 0.
        seriesPagerAdapter = new SeriesPagerAdapter(getFragmentManager(),getFragments(processLineList.get( 0 ).id));
        seriesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The X and Y lists and the join follow the series shown.
                selectSeries(currentSeriesIDList.get(i));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Registered before setAdapter, because setting the adapter fires this listener; that
        // first call fills the X spinner from the first series.
        seriesPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter pagerAdapter, @Nullable PagerAdapter t1) {
                selectSeries(currentSeriesIDList.get(0));
            }
        });
        seriesPager.setAdapter(seriesPagerAdapter);


        view.findViewById(R.id.Compare_btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the first process line. Otherwise it steps back one line and rebuilds
                // the pages exactly as a list click does.
                if(now_position<=0) return;
                now_position--;
                if(!adapter.setSelect(now_position))
                    return;
                seriesPager.setCurrentItem(0);
                seriesPagerAdapter.setData(getFragments(processLineList.get(now_position).id));
                selectSeries(currentSeriesIDList.get(0));
                // Scrolls the list so the newly selected line is visible.
                listView.setSelection(now_position);
            }
        });
        view.findViewById(R.id.Compare_btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the last process line.
                if(now_position>=processLineList.size()-1) return;
                now_position++;
                if(!adapter.setSelect(now_position))
                    return;
                seriesPager.setCurrentItem(0);
                seriesPagerAdapter.setData(getFragments(processLineList.get(now_position).id));
                selectSeries(currentSeriesIDList.get(0));
                listView.setSelection(now_position);
            }
        });

        // A preset machine is placed into the queue once. It is then reset to -1 so that
        // recreating the view does not add it again. currentSeriesID is set first because putView
        // loads the thumbnail from the series in currentSeriesID, and is then put back to the
        // series shown, whose X and Y lists the spinners hold.
        if(Assignment_machine_id!=-1){
            Machine machine = MachineDao.getInstance(getContext()).getById(Assignment_machine_id);
            currentSeriesID=machine.series_id;
            selectQueue.putView(machine);
            currentSeriesID=currentSeriesIDList.get(seriesPager.getCurrentItem());
            Assignment_machine_id=-1;
        }
    }

    /**
     * Must run whenever the shown series changes, since putView and both spinner listeners read
     * currentSeriesID.
     */
    private void selectSeries(int series_id) {
        currentSeriesID = series_id;
        machines_x = MachineDao.getInstance(getContext()).getMachineXs(currentSeriesID);
        ArrayAdapter<Integer> x_spinnerAdapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_list_item_1, machines_x);
        x_spinner.setAdapter(x_spinnerAdapter);
    }

    /**
     * Builds one page per alive series of the process line, in the order the DAO returns them. It
     * appends each series ID to currentSeriesIDList at the same time, so page and ID indexes stay
     * aligned. removeAll with the list itself empties it, so IDs from the previous line never
     * remain.
     */
    private List<SeriesPager> getFragments(int processLine_id) {
        List<SeriesPager> result=new ArrayList<>();
        if(currentSeriesIDList==null)
            currentSeriesIDList=new ArrayList<>();
        else
            currentSeriesIDList.removeAll(currentSeriesIDList);
        SeriesPager fragment;
        Bundle bundle;
        for(Series series:SeriesDao.getInstance(getContext()).getByProessLineId(processLine_id)){
            if(series.alive){
                fragment=new SeriesPager();
                bundle=new Bundle();
                bundle.putSerializable("Series",series);
                bundle.putString("languageCode",languageCode);
                fragment.setArguments(bundle);
                result.add(fragment);
                currentSeriesIDList.add(series.id);
            }
        }
        return result;
    }

    /**
     * Appends one title row per parent field, followed by a row for each of its children. Each
     * child row shows the three slots' values in slot order. A parent with no children gets only
     * its title row.
     */
    private void setResultData() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        CompareFieldsDao compareFieldsDao=CompareFieldsDao.getInstance(getContext());
        CompareValueDao compareValueDao= CompareValueDao.getInstance(getContext());
        // Names and values are taken in Chinese only when languageCode equals the Chinese language
        // code; otherwise English ones are used.
        boolean isChinese=languageCode.equals(Locale.CHINESE.getLanguage());
        List<CompareFields> parentFields=compareFieldsDao.getParentFields();
        Map<Integer,List<CompareFields>> childrenFields=compareFieldsDao.getChildrenFields();
        // Values are fetched once for all slots and keyed by machine ID, then by field ID. The
        // sorted copy also contains -1 for empty slots, so IDs {7,3,-1} are passed as {-1,3,7}.
        Map<Integer, Map<Integer,String>> mValues = compareValueDao.getValuesByMachineIDs(isChinese,selectQueue.getMachineIDsAscending());
        View currentResult;
        List<CompareFields> childList;
        int[] machineIDs;
        TextView textView=null;
        String value;
        for(CompareFields pfield:parentFields){
            currentResult=addResultView(layoutInflater,isChinese,pfield);
            setTitle(currentResult);
            childList=childrenFields.get(pfield.id);
            if(childList==null) continue;
            for(CompareFields field:childList){
                currentResult=addResultView(layoutInflater,isChinese,field);
                currentResult.setOnClickListener(onChildClick);
                // Uses the unsorted slot order, so column i shows the machine in slot i from the
                // left.
                machineIDs=selectQueue.getMachineIDs();
                for(int i=0;i<3;i++){
                    switch (i)
                    {
                        case 0:{ textView=currentResult.findViewById(R.id.field_value_machine1);
                            break;}
                        case 1:{ textView=currentResult.findViewById(R.id.field_value_machine2);
                            break;}
                        case 2:{ textView=currentResult.findViewById(R.id.field_value_machine3);
                            break;}
                    }
                    textView.setBackgroundResource(R.color.grey_light);
                    // An empty slot keeps its grey cell and the text from the freshly inflated
                    // row.
                    if(machineIDs[i]==-1) continue;
                    // A machine or field without a stored value shows an empty cell rather than
                    // stale text.
                    if(mValues!=null&&mValues.containsKey(machineIDs[i])){
                        value=mValues.get(machineIDs[i]).get(field.id);
                        if(value!=null)textView.setText(value);
                        else textView.setText("");
                    }
                    else textView.setText("");
                }
            }
        }
        // The rows just built replace any earlier ones, so the previous highlight reference is
        // dropped.
        lastClickView=null;
    }

    /**
     * Rows are appended in call order, so a parent's title row always precedes its children. Each
     * row gets a top margin of half a grid unit.
     */
    private View addResultView(LayoutInflater layoutInflater,boolean isChinese,CompareFields field){
        View result=layoutInflater.inflate(R.layout.item_compare_result,null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin=getResources().getDimensionPixelOffset(R.dimen.half_grid_unit);
        ((TextView)result.findViewById(R.id.field_name)).setText(isChinese?field.name:field.english_name);
        result.setLayoutParams(layoutParams);
        resultContainer.addView(result);
        return result;
    }

    /**
     * Marks a parent row with its icon and darker value cells; title rows get no click listener.
     */
    private void setTitle(View view){
        view.findViewById(R.id.titleicon).setVisibility(View.VISIBLE);
        view.findViewById(R.id.field_value_machine1).setBackgroundResource(R.color.grey_dark);
        view.findViewById(R.id.field_value_machine2).setBackgroundResource(R.color.grey_dark);
        view.findViewById(R.id.field_value_machine3).setBackgroundResource(R.color.grey_dark);
    }

    /**
     * Hides the clear buttons so the selection cannot change while results are shown. The
     * animations run in three stages, 600 ms in total. First the select layout fades for 100 ms.
     * Then the selected bar and the frame move together for 300 ms. Last, the main container
     * slides for 200 ms.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private void showResultMove() {
        isVS = true;
        selectQueue.setClearEnable(false);
        // Heights are read at call time, so the layout must already be measured for these
        // distances to be right.
        ObjectAnimator frameMove = ObjectAnimator.ofFloat(CompareFrame, "y", 0, -forSelectLayout.getHeight());
        frameMove.setDuration(300);
        ObjectAnimator inAlpha = ObjectAnimator.ofFloat(forSelectLayout, "alpha", 1, 0);
        inAlpha.setDuration(100);
        ObjectAnimator selectedBarMove = ObjectAnimator.ofFloat(selectedContainer, "y", selectedContainer.getY(), 0);
        selectedBarMove.setDuration(300);
        // Slides from -(select height - selected bar height) down to the bar height; a 400 px
        // select layout and a 100 px bar give -300 to 100.
        ObjectAnimator mainMove = ObjectAnimator.ofFloat(mainContainer, "y", 0 - (forSelectLayout.getHeight() - selectedContainer.getHeight()), selectedContainer.getHeight());
        mainMove.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                forSelectLayout.setVisibility(View.INVISIBLE);
                resultScrollView.setVisibility(View.VISIBLE);
                // Rows are built when the main slide begins, so the table is filled before it
                // comes into view.
                setResultData();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                bar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mainMove.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        // playTogether ties frameMove to selectedBarMove's start, and playSequentially then orders
        // the fade, the bar move and the main slide.
        animatorSet.playTogether(selectedBarMove, frameMove);
        animatorSet.playSequentially(inAlpha, selectedBarMove, mainMove);
        animatorSet.start();
    }

    /**
     * Reverses showResultMove and re-enables the clear buttons. The main container first slides
     * out for 200 ms. Then the selected bar, the main container and the frame move together for
     * 200 ms. Last, the select layout fades in for 100 ms.
     */
    public void hideResultMove() {
        isVS = false;
        selectQueue.setClearEnable(true);

        ObjectAnimator mainMoveOut = ObjectAnimator.ofFloat(mainContainer, "y", selectedContainer.getHeight(), 0 - forSelectLayout.getHeight());
        mainMoveOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Result rows are discarded only after the slide out, so they stay visible while
                // moving and the next show rebuilds them from the current queue.
                resultContainer.removeAllViews();
                forSelectLayout.setVisibility(View.VISIBLE);
                resultScrollView.setVisibility(View.INVISIBLE);
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mainMoveOut.setDuration(200);
        ObjectAnimator mainMoveIn = ObjectAnimator.ofFloat(mainContainer, "y", 0 - forSelectLayout.getHeight(), 0);
        mainMoveIn.setDuration(200);
        ObjectAnimator ySelectedContainer = ObjectAnimator.ofFloat(selectedContainer, "y", 0, mainContainer.getHeight());
        ySelectedContainer.setDuration(200);
        ObjectAnimator inAlpha = ObjectAnimator.ofFloat(forSelectLayout, "alpha", 0, 1);
        inAlpha.setDuration(100);
        ObjectAnimator frameMove = ObjectAnimator.ofFloat(CompareFrame, "y", -forSelectLayout.getHeight(), 0);
        frameMove.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ySelectedContainer, mainMoveIn, frameMove);
        animatorSet.playSequentially(mainMoveOut, ySelectedContainer, inAlpha);
        animatorSet.start();
    }

    @Override
    public void onClick(View view) {
        // Only clear buttons use this listener; their tag holds the machine ID, set by putView and
        // carried along by coverView.
        selectQueue.popViewAndShow((Integer)view.getTag());
    }

    // Keeps up to three selected machines; adding a fourth drops the oldest.
    private class MyQueue {
        /**
         * Filled slots always occupy indexes 0 to count-1 contiguously. machineIDs[i] is the ID
         * shown in views[i], or -1 when the slot is empty.
         */
        View[] views = new View[3];
        int[] machineIDs = new int[]{-1, -1, -1};
        int count = 0;

        public void addInitView(int index, View view) {
            views[index] = view;
        }

        /**
         * Touches only filled slots, so empty slots keep their clear buttons GONE.
         */
        public void setClearEnable(boolean enable) {
            for (int i = 0; i < count; i++)
                views[i].findViewById(R.id.SelectMachine_im_clear).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Moves one slot's image, name and clear-button machine ID into dest, then blanks the
         * source slot. Its side lines are not changed.
         */
        private void coverView(View source, View dest) {
            ImageView mainA = dest.findViewById(R.id.SelectMachine_im_main);
            ImageView clearA = dest.findViewById(R.id.SelectMachine_im_clear);
            TextView nameA = dest.findViewById(R.id.SelectMachine_txt_name);
            ImageView mainB = source.findViewById(R.id.SelectMachine_im_main);
            ImageView clearB = source.findViewById(R.id.SelectMachine_im_clear);
            TextView nameB = source.findViewById(R.id.SelectMachine_txt_name);

            mainA.setImageDrawable(mainB.getDrawable());
            clearA.setVisibility(View.VISIBLE);
            clearA.setTag(clearB.getTag());
            nameA.setText(nameB.getText());
            dest.setTag(true);
            mainB.setImageResource(R.mipmap.ic_launcher);
            clearB.setVisibility(View.GONE);
            nameB.setText("");
            source.setTag(false);
        }

        /**
         * Drops slot 0 by shifting every later slot down one; IDs {4,9,2} become {9,2,-1} and
         * count becomes 2.
         */
        private void popView() {
            if (count == 0) return;
            for (int i = 0; i < count - 1; i++) {
                coverView(views[i+1], views[i]);
                machineIDs[i] = machineIDs[i + 1];
            }
            machineIDs[--count] = -1;
        }

        /**
         * Finds the slot holding machine_id, shifts the later slots left over it, then resets the
         * freed last slot to the original icon with its lines hidden. For example, removing 9 from
         * {4,9,2} gives {4,2,-1}.
         */
        public void popViewAndShow(int machine_id) {
            if (count == 0) return;
            int temp=0;
            while(temp<count&&machineIDs[temp]!=machine_id)temp++;
            for (int i = temp; i < count - 1; i++) {
                coverView(views[i+1], views[i]);
                machineIDs[i] = machineIDs[i + 1];
            }
            machineIDs[--count] = -1;
            View view = views[count];
            ImageView main = view.findViewById(R.id.SelectMachine_im_main);
            ImageView clear = view.findViewById(R.id.SelectMachine_im_clear);
            TextView name = view.findViewById(R.id.SelectMachine_txt_name);
            view.findViewById(R.id.leftline).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.rightline).setVisibility(View.INVISIBLE);
            main.setImageResource(R.drawable.busines_compare_originicon);
            clear.setVisibility(View.GONE);
            name.setText("");
            view.setTag(false);
        }

        /**
         * Nothing checks whether the machine is already queued, so joining it again uses another
         * slot. The thumbnail comes from the series in currentSeriesID, not from the machine
         * itself, and the drawable is used as a fallback when no bitmap loads.
         */
        public void putView(Machine machine){
            if(count==3) popView();
            machineIDs[count]=machine.id;
            View view = views[count];
            ImageView main = view.findViewById(R.id.SelectMachine_im_main);
            ImageView clear = view.findViewById(R.id.SelectMachine_im_clear);
            TextView name = view.findViewById(R.id.SelectMachine_txt_name);
            Series series=SeriesDao.getInstance(getContext()).getById(currentSeriesID);
            Attachment attachment=AttachmentDao.getInstance(getContext()).getById(series.thumbnail_attachment_id);
            Bitmap bitmap=mFileLoader.getBitmapByAttachment(getContext(),attachment);
            if(bitmap!=null)main.setImageBitmap(bitmap);
            else main.setImageResource(R.drawable.machine);
            clear.setTag(machine.id);
            clear.setVisibility(View.VISIBLE);
            if(languageCode.equals(Locale.CHINESE.getLanguage()))
                name.setText(machine.name);
            else
                name.setText(machine.english_name);
            view.findViewById(R.id.leftline).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rightline).setVisibility(View.VISIBLE);
            count++;
            view.setTag(true);
        }

        /**
         * Sorted copy for the value query, leaving the slot order used for columns untouched.
         */
        public int[] getMachineIDsAscending() {
            int[] temp=Arrays.copyOf(machineIDs,machineIDs.length);
            Arrays.sort(temp);
            return temp;
        }
        /**
         * Returns the internal array itself, so callers see later queue changes and must not
         * modify it.
         */
        public int[] getMachineIDs() {
            return machineIDs;
        }
    }

    /**
     * One row per thumbnail path; the row at currentSelect gets orange text and every other row
     * gets grey text.
     */
    private class mListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> list;
        private int currentSelect;

        public mListViewAdapter(Context context, List<String> list) {
            this.inflater = LayoutInflater.from(context);
            this.list = list;
            this.currentSelect=0;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_imgs, null);
            }
            ImageView imageView = view.findViewById(R.id.item_img);
            // The bitmap is decoded from its path on every getView call, including for recycled
            // rows.
            imageView.setImageBitmap(mFileLoader.getBitmapByAbsolutePath(list.get(i)));
            TextView textView = view.findViewById(R.id.item_point);
            textView.setTextSize(textSize);
            if(currentSelect==i)textView.setTextColor(ContextCompat.getColor(getContext(), R.color.orange_dark));
            else textView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_middle));
            return view;
        }

        /**
         * Returns false when the position is already selected, which callers use to skip
         * rebuilding the series pages.
         */
        public boolean setSelect(int select) {
            if (currentSelect == select) return false;
            currentSelect = select;
            notifyDataSetChanged();
            return true;
        }
        public void setData(List<String> list) {
            this.list = list;
            notifyDataSetChanged();
        }
    }
}
