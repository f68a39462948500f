/*
 * Shows product series as category tabs, process-line tabs and a ViewPager with one preview page
 * per series, and starts series downloads from those pages. initData loads categories, lines and
 * series into parallel lists indexed by category and line, keeping only lines with an alive series
 * and categories with such a line; getFragments flattens them into seriesSets in category, line,
 * series order. onPageSelected, the tab listeners and getSeriesPosition keep pager, tabs, arrows
 * and the saved page number in step. Preview pages report through callbackFromFrag and download
 * progress through the handler, and both park their bundle in saveBundle while paused.
 */
package com.daldenix.vtecsalemaster.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daldenix.vtecsalemaster.Fragment.Product.LineDesZoom;
import com.daldenix.vtecsalemaster.Fragment.Product.SeriesPreview;
import com.daldenix.vtecsalemaster.Interface.ButtonsCallBack;
import com.daldenix.vtecsalemaster.Interface.FragmentCallBack;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.Adapter.PreviewPageAdapter;
import com.daldenix.vtecsalemaster.Widget.BackendData.Connecter;
import com.daldenix.vtecsalemaster.Widget.BackendData.SeriesDownloadThread;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.AttachmentDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.CategoryDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.MachineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.PivotDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.ProcessLineDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.SeriesDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Attachment;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Category;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.ProcessLine;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.Series;
import com.daldenix.vtecsalemaster.Widget.PresentButtons;
import com.daldenix.vtecsalemaster.Widget.UserInfoItems;
import com.daldenix.vtecsalemaster.Widget.mFileLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProductActivity extends AppCompatActivity implements ButtonsCallBack, FragmentCallBack {
    /**
     * Parallel lists indexed by category position. Entry i holds category i's display name, and
     * the three array lists hold, at [i][j], the name, description and id of its line j. Only
     * categories and lines accepted by getChildean and setSeriesData appear, so all four lists
     * have the same size.
     */
    private List<String> categoryName;
    private List<String[]> processLineName;
    private List<String[]> processLineDescription;
    private List<Integer[]> processLineIDlist;
    /**
     * Line thumbnail bitmaps keyed by process line id, not by index; they are recycled in
     * onDestroy.
     */
    private Map<Integer, Bitmap> processThumbnail;
    /**
     * Maps a process line id to the ids of all its series, alive or not, in the order the DAO
     * returned them; the list sizes give the page count of each line.
     */
    private Map<Integer, List<Integer>> seriesIdMap;

    /**
     * Maps a series id to one of Deleted, StandBy, Downloaded or hasUpdate, as derived in
     * setSeriesData and changed later by callbackFromFrag and the handler.
     */
    private Map<Integer, Integer> seriesStatus;

    /**
     * currentCategory is a category index, currentLineID a process line id rather than an index,
     * and currentSeries an index into seriesSets and the pager.
     */
    private int currentCategory;
    private int currentLineID;
    private int currentSeries;

    private boolean isZh;
    /**
     * Text size in pixels, 2% of the screen width.
     */
    private float textSize;

    private ProgressBar progress_line;
    private TextView progress_line_name;
    private ImageView prevSeries;
    private ImageView nextSeries;
    private TabLayout categoryTabs;
    private TabLayout lineTabs;
    private ImageView linePic;
    private TextView lineDes;

    private HorizontalScrollView categoryScrollView;

    private ViewPager seriesPager;
    /**
     * Writes "pagerPosition", the page restored by onCreate; leaving by the back key or by the
     * back button without a download resets it to 0.
     */
    private SharedPreferences.Editor pagerEdit;
    private PresentButtons presentButtons;

    /**
     * One entry per pager page; the same list is handed to the adapter.
     */
    private List<SeriesSet> seriesSets;
    /**
     * leftCategoryTab and rightCategoryTab are the first and last category tabs shown whole in the
     * scroll view, and leftLeftWidth and rightLeftWidth the visible pixels left of the first and
     * right of the last; the scroll listener and scrollToPosition work from them.
     */
    private int leftCategoryTab, rightCategoryTab;
    private int leftLeftWidth, rightLeftWidth;
    /**
     * Pixel width of each category tab, measured in initCategory.
     */
    private int[] categoriesWidth;
    /**
     * Cleared by scrollToPosition so the scroll listener skips its next callback.
     */
    private boolean isDrag = true;
    private int scrollViewWidth;

    private SeriesDownloadThread seriesDownloadThread;
    /**
     * percent counts TwentyPercentRun ticks, currentDownloadSize the bytes reported so far and
     * maxSize the total; together they set the progress bar.
     */
    private int percent;
    private int currentDownloadSize;
    private int maxSize;
    /**
     * True from the start of a download until the handler reports completion or error; it stops
     * TwentyPercentRun and makes the back button ask for confirmation.
     */
    private boolean isDownloading;
    // the series an update fetches alone; -1 when a line is fetched whole
    private int updatingSeries = -1;

    /**
     * Series states, also used as the "Task" codes of preview callbacks and handler messages;
     * AddPercent is the handler's progress tick.
     */
    public static final int Deleted = 21;
    public static final int StandBy = 22;
    public static final int Downloaded = 23;
    public static final int hasUpdate = 24;
    public static final int DeleteLocal = 25;
    public static final int AddPercent = 11;
    /**
     * False between onPause and onResume; callbacks and handler messages seen then are parked in
     * saveBundle, and only the last one is kept.
     */
    private boolean isAppworking;
    private Bundle saveBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        Log.e("PresentActivity", "ProductActivity");

        // Chinese names and descriptions are used when the stored language equals Locale.TAIWAN's
        // language code, English ones otherwise.
        isZh = UserInfoItems.getLanguageCode().equals(Locale.TAIWAN.getLanguage());
        saveBundle = null;
        pagerEdit = getSharedPreferences("productPager", MODE_PRIVATE).edit();

        findViewById(R.id.Product_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While downloading, leaving needs confirmation, and confirming stops the thread;
                // the saved page is not reset on this path.
                if (isDownloading) {
                    new AlertDialog.Builder(ProductActivity.this)
                            .setTitle(getString(R.string.txt_title_process_is_download))
                            .setMessage(getString(R.string.txt_message_process_is_download))
                            .setPositiveButton(getText(R.string.options_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    seriesDownloadThread.setDownloading(false);
                                    finish();
                                }
                            }).setNegativeButton(getText(R.string.button_record_cancel), null)
                            .show();
                } else {
                    // Save the Pager Number
                    pagerEdit.putInt("pagerPosition", 0);
                    pagerEdit.commit();

                    finish();
                }
            }
        });

        progress_line_name = findViewById(R.id.Product_progress_linename);
        progress_line = findViewById(R.id.Product_progress_line);
        linePic = findViewById(R.id.Product_im_linepic);
        presentButtons = new PresentButtons(this, R.id.Product_btn_show, R.id.Product_btn_use, R.id.Product_btn_spec,
                R.id.Product_btn_attached, R.id.Product_btn_document);
        TextView textView = findViewById(R.id.Product_txt_name);
        textView.setText(getSharedPreferences("VTEC_Account", MODE_PRIVATE).getString("Name", ""));
        LinearLayout.LayoutParams linP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linP.gravity = Gravity.RIGHT;
        textView.setLayoutParams(linP);
        textView.setTextColor(0xffe06109);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen width also serves as the category scroll view width in the tab calculations.
        // Example: 1080 px wide gives textSize 21.6 px and category tabs 154 px wide.
        scrollViewWidth = metrics.widthPixels;
        textSize = 0.02f * metrics.widthPixels;

        Log.v("TextSize", textSize + "");

        // The order matters: initData fills the lists, initCategory sets currentCategory to 0,
        // initLine's changeLine sets currentLineID to that category's first line, and initSeries
        // reads that line's first series.
        initData(getApplicationContext());
        initCategory();
        initLine();
        initSeries();

        prevSeries = findViewById(R.id.Product_im_prevseries);
        // The tag tells changeSeries the direction: TRUE steps back, FALSE forward.
        prevSeries.setTag(Boolean.TRUE); // prev
        prevSeries.setOnClickListener(changeSeries);

        nextSeries = findViewById(R.id.Product_im_nextseries);
        nextSeries.setTag(Boolean.FALSE); // next
        nextSeries.setOnClickListener(changeSeries);

        // Check the Pager Number
        SharedPreferences sp = getSharedPreferences("productPager", MODE_PRIVATE);
        // Restores the last saved page, whose onPageSelected sets the arrows. 0 is the default
        // first page and needs no call, so its prev arrow is disabled here, as it is with no pager.
        int savedPosition = sp.getInt("pagerPosition", 0);
        if (savedPosition > 0 && seriesPager != null) {
            seriesPager.setCurrentItem(savedPosition);
        } else {
            prevSeries.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAppworking = true;
        // Replays, once, a callback or handler result that arrived while the activity was paused.
        if (saveBundle != null) {
            switch (saveBundle.getString("which", "")) {
                case "callbackFromFrag":
                    callbackFromFrag(saveBundle);
                    break;
                case "handler":
                    // The parked bundle reaches the handler again, now with isAppworking true, so
                    // it is processed instead of parked.
                    Message message = handler.obtainMessage();
                    message.setData(saveBundle);
                    message.sendToTarget();
                    break;
            }
            saveBundle = null;
        }
    }

    @Override
    protected void onPause() {
        isAppworking = false;
        super.onPause();
    }

    /**
     * Builds the pager only when some line has series; otherwise seriesPager stays null, the
     * present buttons stay disabled, and changeSeries and onCreate check for the null pager.
     */
    private void initSeries() {
        if (seriesIdMap.size() == 0) {
            presentButtons.setEnabled(false);

            return;
        }
        seriesPager = findViewById(R.id.Product_pager_preview);
        LinearLayout productPreviewContainer = findViewById(R.id.Product_container_preview);
        // Touches anywhere on the preview container are forwarded to the pager and consumed, so
        // swipes there turn pages.
        productPreviewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                seriesPager.onTouchEvent(motionEvent);
                return true;
            }
        });
        getFragments();

        // The adapter is given seriesSets itself, and deleteSeries later removes pages from this
        // same list.
        PreviewPageAdapter previewPageAdapter = new PreviewPageAdapter(getSupportFragmentManager(), seriesSets);
        seriesPager.setPageMargin(10);
        seriesPager.setAdapter(previewPageAdapter);

        seriesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                Log.e("position", position + "");
                currentSeries = position;
                if (currentSeries == 0) {
                    prevSeries.setEnabled(false);
                    nextSeries.setEnabled(true);
                } else if (currentSeries == seriesSets.size() - 1) {
                    nextSeries.setEnabled(false);
                    prevSeries.setEnabled(true);
                } else {
                    prevSeries.setEnabled(true);
                    nextSeries.setEnabled(true);
                }

                // The present buttons are enabled only for a Downloaded series; StandBy, hasUpdate
                // and Deleted pages keep them off.
                if (seriesStatus.get(seriesSets.get(position).series_id) != Downloaded)
                    presentButtons.setEnabled(false);
                else
                    presentButtons.setEnabled(true);
                // belongTo is the page's {category index, line index}; when it lies in another
                // category, the category strip is scrolled, its line tabs rebuilt and the new page
                // saved before the line tab is moved.
                int[] belongTo = seriesSets.get(position).belongTo;
                int categoryIndex = belongTo[0];
                int lineIndex = belongTo[1];
                if (categoryIndex != currentCategory) {
                    scrollToPosition(categoryIndex, currentCategory);
                    currentCategory = categoryIndex;
                    changeLine(currentCategory);
                    categoryTabs.setScrollPosition(currentCategory, 0, true);
                    seriesPager.setCurrentItem(position);
                    // Save the Pager Number
                    pagerEdit.putInt("pagerPosition", position);
                    pagerEdit.commit();
                }
                lineTabs.setScrollPosition(lineIndex, 0, true);
                // changeLine has just pointed currentLineID at the category's first line, so a
                // page of a later line still gets its picture and description here.
                if (currentLineID != processLineIDlist.get(currentCategory)[lineIndex]) {
                    linePic.setImageBitmap(processThumbnail.get(processLineIDlist.get(currentCategory)[lineIndex]));
                    lineDes.setText(processLineDescription.get(currentCategory)[lineIndex]);
                    currentLineID = processLineIDlist.get(currentCategory)[lineIndex];
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        // The initial button state comes from the first series of currentLineID, which changeLine
        // set to the first line of category 0, the line shown on page 0.
        int id = seriesIdMap.get(currentLineID).get(0);
        if (seriesStatus.get(id) != Downloaded)
            presentButtons.setEnabled(false);
    }

    /**
     * Creates one SeriesPreview per series, walking categories, then lines, then series ids, so
     * the pages of a line are contiguous and getSeriesPosition can find them by summing list
     * sizes.
     */
    private void getFragments() {
        seriesSets = new ArrayList<>();
        SeriesDao seriesDao = SeriesDao.getInstance(getApplicationContext());
        for (int i = 0; i < processLineIDlist.size(); ++i)
            for (int j = 0; j < processLineIDlist.get(i).length; ++j) {
                List<Integer> series_id_list = seriesIdMap.get(processLineIDlist.get(i)[j]);

                // One belongTo array per line is shared by all of its pages; callers compare these
                // arrays with Arrays.equals on their contents.
                int belongTo[] = {i, j};
                for (Integer seriesId : series_id_list) {
                    SeriesPreview seriesPreview = new SeriesPreview();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("series", seriesDao.getById(seriesId));
                    bundle.putIntArray("belongTo", belongTo);
                    // The page receives the status as it is now; later changes to seriesStatus are
                    // not written into this bundle.
                    bundle.putInt("status", seriesStatus.get(seriesId));

                    seriesPreview.setArguments(bundle);
                    seriesPreview.setCallback(this);

                    seriesSets.add(new SeriesSet(seriesPreview, seriesId, belongTo));
                }
            }
    }

    /**
     * With no lines, lineDes and lineTabs stay unset; this happens only with no categories, since
     * a category is kept only together with a line.
     */
    private void initLine() {
        if (processLineIDlist.size() == 0)
            return;

        lineDes = findViewById(R.id.Product_txt_desc);
        lineDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        lineDes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = ((TextView) v);
                CharSequence text = textView.getText();
                if (text.length() == 0) return;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Any fragment already shown under the "dialog" tag is removed in the same
                // transaction, so zoom dialogs do not pile up.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                LineDesZoom lineDesZoom = new LineDesZoom();
                lineDesZoom.setText(text);
                lineDesZoom.show(ft, "dialog");


            }
        });
        lineTabs = findViewById(R.id.Product_tab_line);
        lineTabs.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.orange_middle));
        lineTabs.setSelectedTabIndicatorHeight(getResources().getDimensionPixelOffset(R.dimen.smallest_unit));
        changeLine(currentCategory);
        lineTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting or reselecting a line tab jumps the pager to that line's first page.
                seriesSetPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                seriesSetPage(tab.getPosition());
            }
        });
    }

    private void seriesSetPage(int position) {
        if (currentLineID != processLineIDlist.get(currentCategory)[position]) {
            linePic.setImageBitmap(processThumbnail.get(processLineIDlist.get(currentCategory)[position]));
            lineDes.setText(processLineDescription.get(currentCategory)[position]);
            currentLineID = processLineIDlist.get(currentCategory)[position];
        }

        int setPosition = getSeriesPosition(position);
        if (seriesPager.getCurrentItem() != setPosition) {
            seriesPager.setCurrentItem(setPosition);
            pagerEdit.putInt("pagerPosition", setPosition);
            pagerEdit.commit();
        }

    }

    /**
     * Replaces the line tabs with those of category which and resets currentLineID, the picture
     * and the description to its first line; every kept category has at least one line, so index 0
     * exists.
     */
    private void changeLine(int which) {
        if (lineTabs.getTabCount() > 0)
            lineTabs.removeAllTabs();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < processLineIDlist.get(which).length; ++i) {
            View view = inflater.inflate(R.layout.item_tab, null);
            TextView textView = view.findViewById(R.id.tab_text);
            textView.setText(processLineName.get(which)[i]);
            textView.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), R.drawable.linetabs_text));
            // setTextAppearance(int) exists from API 23; older versions need the overload taking a
            // Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAppearance(android.R.attr.textAppearanceLarge);
            } else {
                textView.setTextAppearance(getApplicationContext(), android.R.attr.textAppearanceLarge);
            }
            textView.setTypeface(null, Typeface.BOLD);
            TabLayout.Tab tab = lineTabs.newTab();
            tab.setCustomView(view);
            lineTabs.addTab(tab);
        }
        // Set Value.
        int lineID = processLineIDlist.get(which)[0];
        currentLineID = lineID;
        linePic.setImageBitmap(processThumbnail.get(lineID));
        lineDes.setText(processLineDescription.get(which)[0]);
    }

    private void initCategory() {
        // Empty process category.
        if (categoryName.size() == 0) return;

        // On a repeat call the tabs are cleared and the listener already attached is kept; on the
        // first call the view is looked up and the listener attached once.
        if (categoryTabs != null) categoryTabs.removeAllTabs();
        else {
            categoryTabs = findViewById(R.id.Product_tab_category);
            categoryTabs.setSelectedTabIndicatorColor(Color.TRANSPARENT);
            categoryTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting the current category again does nothing; otherwise the strip
                    // scrolls the tab into view, the line tabs are rebuilt and the pager jumps to
                    // the category's first page.
                    if (currentCategory == tab.getPosition()) return;
                    scrollToPosition(tab.getPosition(), currentCategory);
                    currentCategory = tab.getPosition();
                    changeLine(currentCategory);

                    int setValue = getSeriesPosition(0);
                    seriesPager.setCurrentItem(setValue);
                    pagerEdit.putInt("pagerPosition", setValue);
                    pagerEdit.commit();

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Unlike onTabSelected, the line tabs are rebuilt and the page saved only when
                    // the pager is not already on the category's first page.
                    if (currentCategory == tab.getPosition()) return;

                    scrollToPosition(tab.getPosition(), currentCategory);
                    currentCategory = tab.getPosition();
                    int setPosition = getSeriesPosition(0);
                    if (seriesPager.getCurrentItem() != setPosition) {
                        changeLine(currentCategory);
                        seriesPager.setCurrentItem(setPosition);
                        pagerEdit.putInt("pagerPosition", setPosition);
                        pagerEdit.commit();
                    }
                }
            });
        }

        LayoutInflater inflater = getLayoutInflater();

        // Scroll tracking starts with tab 0 at the left edge and nothing visible to its left.
        currentCategory = 0;
        leftCategoryTab = 0;
        leftLeftWidth = 0;

        // add TabLayout.
        LinearLayout.LayoutParams linP = new LinearLayout.LayoutParams(scrollViewWidth / 7, LinearLayout.LayoutParams.WRAP_CONTENT);
        linP.gravity = Gravity.CENTER;
        categoriesWidth = new int[categoryName.size()];
        int nextPos = 0;
        for (int i = 0; i < categoryName.size(); ++i) {
            View view = inflater.inflate(R.layout.item_category_tab, null);
            TextView textView = view.findViewById(R.id.tab_category_text);
            textView.setText(categoryName.get(i));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), R.drawable.linetabs_text));
            textView.setLayoutParams(linP);
            TabLayout.Tab tab = categoryTabs.newTab();
            tab.setCustomView(view);
            categoryTabs.addTab(tab);

            // The whole strip is measured after each tab is added; categoriesWidth[i] is that
            // measured width minus nextPos, the summed widths of the tabs that fitted on screen so
            // far.
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            categoryTabs.measure(w, h);
            categoriesWidth[i] = categoryTabs.getMeasuredWidth() - nextPos;
            // rightCategoryTab ends as the last tab whose right edge lies within the screen width.
            // Example: on a 1080 px screen with tabs measuring 154 px, tabs 0 to 6 fit in 1078 px
            // and rightLeftWidth becomes 2.
            if ((nextPos + categoriesWidth[i]) <= scrollViewWidth) {
                nextPos += categoriesWidth[i];
                // Take the maximum value as right most of category.
                rightCategoryTab = i;
            }

        }

        categoryScrollView = findViewById(R.id.Product_scroll_category);
        // Pixels left over to the right of the last whole tab.
        rightLeftWidth = scrollViewWidth - nextPos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            categoryScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The first callback after scrollToPosition is skipped, and isDrag is set
                    // again for the following ones.
                    if (!isDrag) {
                        isDrag = true;
                    } else {
                        // delta is positive when scrolling right. Each check moves a boundary by
                        // at most one tab per callback: the left tab advances when its leading
                        // space turns negative and falls back when that space exceeds the previous
                        // tab's width, and the right tab mirrors this. Example: scrolling 10 px
                        // right from the start gives leftLeftWidth w0-10 and leftCategoryTab 1.
                        int delta = scrollX - oldScrollX;
                        leftLeftWidth -= delta;
                        rightLeftWidth += delta;
                        if (leftLeftWidth < 0) {
                            leftLeftWidth += categoriesWidth[leftCategoryTab];
                            leftCategoryTab++;
                        }
                        if (rightCategoryTab + 1 < categoriesWidth.length && rightLeftWidth > categoriesWidth[rightCategoryTab + 1]) {
                            rightCategoryTab++;
                            rightLeftWidth -= categoriesWidth[rightCategoryTab];
                        }
                        if (leftCategoryTab > 0 && leftLeftWidth > categoriesWidth[leftCategoryTab - 1]) {
                            leftCategoryTab--;
                            leftLeftWidth -= categoriesWidth[leftCategoryTab];
                        }
                        if (rightLeftWidth < 0) {
                            rightLeftWidth += categoriesWidth[rightCategoryTab];
                            rightCategoryTab--;
                        }
                    }
                }
            });
        } else {
            // setOnScrollChangeListener exists from API 23; on older versions the trackers keep
            // their initial values, and this touch listener consumes nothing.
            categoryScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    return false;
                }
            });
        }
    }

    /**
     * Scrolls the category strip just enough to show tab nextCategory whole, working from the
     * boundary trackers rather than the laid-out views.
     */
    private void scrollToPosition(int nextCategory, int currCategory) {
        Log.e("scrollToPosition", "scrollToPosition");
        isDrag = false;
        int move = 0;
        int direction = 0;
        if (nextCategory > currCategory) {
            // Moving right, move is the distance from the screen's left edge to the left edge of
            // nextCategory: the visible space before leftCategoryTab plus the widths of the tabs
            // from it up to nextCategory.
            move = leftLeftWidth;
            int iter = leftCategoryTab;
            while (iter < nextCategory)
                move += categoriesWidth[iter++];
            direction = 1;
        } else {
            // Moving left or staying, move is the distance from the screen's right edge to the
            // right edge of nextCategory, summed the same way from rightCategoryTab downwards.
            move = rightLeftWidth;
            int iter = rightCategoryTab;
            while (iter > nextCategory)
                move += categoriesWidth[iter--];
            direction = -1;
        }
        // Only a tab that would cross the screen edge scrolls, and by exactly the overflow.
        // Example: screen 1078, leftLeftWidth 0, leftCategoryTab 0, tabs 154 wide, next 7: move
        // 1078, plus 154 is 1232, so the strip scrolls 154 px right.
        if (((move + categoriesWidth[nextCategory]) > scrollViewWidth)) {
            move = move + categoriesWidth[nextCategory] - scrollViewWidth;
            categoryScrollView.smoothScrollTo(categoryScrollView.getScrollX() + move * direction, 0);
        }
    }

    private int getSeriesPosition(int pos) {
        int result = 0;
        if (currentCategory > 0) {
            for (int iter = 0; iter < currentCategory; ++iter)
                for (int lineId : processLineIDlist.get(iter)) {
                    result += seriesIdMap.get(lineId).size();
                }
        }
        Integer[] lineIds = processLineIDlist.get(currentCategory);
        for (int iter = 0; iter < pos; ++iter) {
            result += seriesIdMap.get(lineIds[iter]).size();
        }
        return result;
    }

    // Initial Data
    private void initData(Context context) {
        // Rebuilds every list and map from scratch, so a repeat call, as after a deletion, drops
        // earlier contents; seriesSets and the adapter are left as they are.
        CategoryDao categoryDao = CategoryDao.getInstance(context);
        categoryName = new ArrayList<>();
        processLineName = new ArrayList<>();
        processLineIDlist = new ArrayList<>();
        processLineDescription = new ArrayList<>();
        processThumbnail = new HashMap<>();
        seriesIdMap = new HashMap<>();
        seriesStatus = new HashMap<>();
        List<Category> categories = categoryDao.getAllAscending();
        for (int iter = 0; iter < categories.size(); ++iter) {
            Category categoryBuffer = categories.get(iter);
            // A category is listed only when getChildean accepts it; getChildean appends that
            // category's line arrays itself, which keeps the lists aligned with categoryName.
            if (getChildean(context, categoryBuffer.id)) {
                if (isZh)
                    categoryName.add(categoryBuffer.name);
                else
                    categoryName.add(categoryBuffer.english_name);
            }
        }
    }

    /**
     * For one category, collects the lines that setSeriesData accepts, loading each line's
     * thumbnail once, and appends their names, ids and descriptions as one array each. It returns
     * false, appending nothing, when the category has no lines or none has an alive series.
     */
    private boolean getChildean(Context context, int categoryID) {
        PivotDao pivotDao = PivotDao.getInstance(context);
        ProcessLineDao processLineDao = ProcessLineDao.getInstance(context);
        AttachmentDao attachmentDao = AttachmentDao.getInstance(context);
        List<Integer> linesID = pivotDao.getLineIdsByCategoryId(categoryID);
        List<ProcessLine> mProcessLines = processLineDao.getByIdList(linesID);
        if (mProcessLines.size() == 0) return false;
        ArrayList<String> perlinename = new ArrayList<>();
        ArrayList<Integer> perlineID = new ArrayList<>();
        ArrayList<String> des = new ArrayList<>();
        boolean hasSeries = false;
        for (int iter = 0; iter < mProcessLines.size(); ++iter) {
            ProcessLine processLineBuffer = mProcessLines.get(iter);
            if (setSeriesData(context, processLineBuffer.id)) {
                if (isZh) {
                    perlinename.add(processLineBuffer.name);
                    des.add(processLineBuffer.description);
                } else {
                    perlinename.add(processLineBuffer.english_name);
                    des.add(processLineBuffer.english_description);
                }
                perlineID.add(processLineBuffer.id);
                // Thumbnails are keyed by line id, so a line linked to several categories loads
                // its bitmap only once.
                if (!processThumbnail.containsKey(processLineBuffer.id)) {
                    Attachment attachment = attachmentDao.getById(processLineBuffer.thumbnail_id);
                    Bitmap bitmap = mFileLoader.getBitmapByAttachment(getApplicationContext(), attachment);
                    processThumbnail.put(processLineBuffer.id, bitmap);
                }
                hasSeries = true;
            }
        }
        if (!hasSeries) return false;
        processLineName.add(perlinename.toArray(new String[perlinename.size()]));
        processLineIDlist.add(perlineID.toArray(new Integer[perlineID.size()]));
        processLineDescription.add(des.toArray(new String[des.size()]));
        return true;
    }

    /**
     * Fills seriesStatus and seriesIdMap for one line and returns whether the line should be
     * shown.
     */
    private boolean setSeriesData(Context context, int processLineID) {
        SeriesDao seriesDao = SeriesDao.getInstance(context);
        List<Series> series = seriesDao.getByProessLineIdAscending(processLineID);
        if (series.size() == 0) return false;

        int numOfnotAlive = 0;
        for (Series item : series) {
            if (!item.alive) numOfnotAlive++;
        }

        // A line whose series are all not alive has them cleaned via cleanByID and is hidden.
        if (numOfnotAlive == series.size()) {
            seriesDao.cleanByID(getApplicationContext(), processLineID);
            return false;
        }

        List<Integer> series_ids = new LinkedList<>();
        for (int iter = 0; iter < series.size(); iter++) {
            Series item = series.get(iter);
            series_ids.add(item.id);
            // Status precedence: not alive gives Deleted, else not downloaded gives StandBy, else
            // an update flag gives hasUpdate, else Downloaded. A Deleted series still gets an id
            // in the list and so a page.
            if (!item.alive) {
                seriesStatus.put(item.id, Deleted);
            } else if (!item.isDownload) {
                seriesStatus.put(item.id, StandBy);
            } else if (item.isUpdate) {
                seriesStatus.put(item.id, hasUpdate);
            } else {
                seriesStatus.put(item.id, Downloaded);
            }
        }

        seriesIdMap.put(processLineID, series_ids);
        return true;
    }

    private void deleteSeries(int id) {
        // Matches are gathered first and removed afterwards, since removing from seriesSets while
        // iterating it would throw ConcurrentModificationException.
        List<SeriesSet> toRemove = new ArrayList<>();
        for (SeriesSet seriesSet : seriesSets) {
            if (seriesSet.series_id == id) toRemove.add(seriesSet);
        }
        for (SeriesSet seriesSet : toRemove)
            seriesSets.remove(seriesSet);
    }

    @Override
    public void callbackFromButtons(Bundle bundle) {
        // The series of the page shown is passed on, and this screen closes once PresentActivity
        // is started.
        bundle.putInt("series_id", seriesSets.get(seriesPager.getCurrentItem()).series_id);
        Intent intent = new Intent();
        intent.setClass(ProductActivity.this, PresentActivity.class);
        intent.putExtra("Bundle", bundle);
        startActivity(intent);
        finish();
    }

    @Override
    public synchronized void callbackFromFrag(Bundle bundle) {
        // While paused, the bundle is tagged and parked for onResume; a later one replaces it.
        if (!isAppworking) {
            bundle.putString("which", "callbackFromFrag");
            saveBundle = bundle;
            return;
        }
        final int id = bundle.getInt("series_id");
        SeriesDao seriesDao = SeriesDao.getInstance(getApplicationContext());
        switch (bundle.getInt("Task", -1)) {
            // Opens the show view for the series on the current page, which is not read from the
            // bundle's series_id.
            case Downloaded:
                Bundle productBundle = new Bundle();
                productBundle.putInt("FragmentID", PresentActivity.FRAGMENT_SHOW);
                productBundle.putInt("series_id", seriesSets.get(seriesPager.getCurrentItem()).series_id);
                Intent toPresentUnThread = new Intent();
                toPresentUnThread.setClass(ProductActivity.this, PresentActivity.class);
                toPresentUnThread.putExtra("Bundle", productBundle);
                startActivity(toPresentUnThread);
                finish();
                break;
            case hasUpdate:
                // An update fetches only the tapped series, remembered in updatingSeries so
                // completion marks only it; every other page, including others of the same line,
                // stops taking clicks until the download ends.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    seriesDownloadThread = new SeriesDownloadThread(getApplicationContext(), handler);
                    updatingSeries = id;
                    int[] belongTo = bundle.getIntArray("belongTo");
                    for (SeriesSet seriesSet : seriesSets) {
                        if (Arrays.equals(belongTo, seriesSet.belongTo) && id == seriesSet.series_id) {
                            seriesSet.seriesPreview.startDownload();
                            seriesDownloadThread.addSeries(seriesDao.getById(seriesSet.series_id));
                        } else {
                            seriesSet.seriesPreview.setClickable(false);
                        }
                    }
                    isDownloading = true;
                    // percent restarts at 0, and TwentyPercentRun adds up to 20 to it while the
                    // handler maps downloaded bytes onto the other 80.
                    percent = 0;
                    new TwentyPercentRun().start();
                    seriesDownloadThread.setBelongTo(belongTo);
                    seriesDownloadThread.start();
                    progress_line.setProgress(0);
                    // The progress label joins the name of the line at belongTo with the
                    // downloading message.
                    progress_line_name.setText(processLineName.get(belongTo[0])[belongTo[1]] + getText(R.string.txt_message_process_downloading));
                    progress_line_name.setVisibility(View.VISIBLE);
                    progress_line.setVisibility(View.VISIBLE);
                } else {
                    // 網路尚未開啟
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.txt_title_turn_network))
                            .setMessage(getString(R.string.txt_message_need_network))
                            .setPositiveButton(getText(R.string.options_confirm), null)
                            .show();
                }
                break;
            case StandBy:
                ConnectivityManager mcConnectivityManagerPlain = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfoPlain = mcConnectivityManagerPlain.getActiveNetworkInfo();
                if (networkInfoPlain != null && networkInfoPlain.isConnectedOrConnecting()) {
                    // A series with no machines is not downloaded; this break leaves the switch.
                    if (MachineDao.getInstance(this).getBySeriesID(id).isEmpty()) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.txt_message_remind))
                                .setMessage(getString(R.string.txt_message_no_available_machine))
                                .setPositiveButton(getText(R.string.options_confirm), null)
                                .show();
                        break;
                    }
                    seriesDownloadThread = new SeriesDownloadThread(getApplicationContext(), handler);
                    // A plain download fetches every series of the tapped line, so updatingSeries
                    // is -1 and completion marks all of its pages.
                    updatingSeries = -1;
                    int[] belongTo = bundle.getIntArray("belongTo");
                    for (SeriesSet seriesSet : seriesSets) {
                        if (Arrays.equals(belongTo, seriesSet.belongTo)) {
                            seriesSet.seriesPreview.startDownload();
                            seriesDownloadThread.addSeries(seriesDao.getById(seriesSet.series_id));
                        } else {
                            seriesSet.seriesPreview.setClickable(false);
                        }
                    }
                    isDownloading = true;
                    percent = 0;
                    new TwentyPercentRun().start();
                    seriesDownloadThread.setBelongTo(belongTo);
                    seriesDownloadThread.start();
                    progress_line.setProgress(0);
                    progress_line_name.setText(processLineName.get(belongTo[0])[belongTo[1]] + getText(R.string.txt_message_process_downloading));
                    progress_line_name.setVisibility(View.VISIBLE);
                    progress_line.setVisibility(View.VISIBLE);
                } else {
                    // 網路尚未開啟
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.txt_title_turn_network))
                            .setMessage(getString(R.string.txt_message_need_network))
                            .setPositiveButton(getText(R.string.options_confirm), null)
                            .show();
                }
                break;
            case DeleteLocal:
                // Local removal keeps the page but marks the series as not downloaded in the
                // database and in seriesStatus, so it counts as StandBy again.
                Series deleteSeries = seriesDao.getById(id);
                deleteSeries.isDownload = false;
                deleteSeries.isUpdate = false;
                seriesDao.update(deleteSeries);
                seriesStatus.put(id, StandBy);
                presentButtons.setEnabled(false);
                break;
            case Deleted:
                deleteSeries(id);
                initData(getApplicationContext());
                // The tile's thread may not have deleted the row yet, so the rebuilt lists drop
                // the series too and count the same pages as seriesSets.
                for (List<Integer> ids : seriesIdMap.values()) ids.remove((Integer) id);
                // The adapter was built on seriesSets, so the pages removed there disappear once it
                // is notified.
                seriesPager.getAdapter().notifyDataSetChanged();
                break;
        }
    }


    /**
     * Sends an AddPercent tick every 700 ms, at most 20 times, about 14 seconds in all, and stops
     * early once isDownloading is false.
     */
    private class TwentyPercentRun extends Thread {
        @Override
        public void run() {
            for (int iter = 0; iter < 20; iter++) {
                if (!isDownloading) break;
                Message message = new Message();
                Bundle extras = new Bundle();
                extras.putInt("Task", AddPercent);
                message.setData(extras);
                handler.sendMessage(message);
                try {
                    sleep(700);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void callbackFromMenuAnimEnd(int position) {
        // Do nothing
    }

    /**
     * One pager page: its preview fragment, the series id and belongTo, the {category index, line
     * index} pair shared by every page of that line.
     */
    public class SeriesSet {
        public SeriesPreview seriesPreview;
        public int series_id;
        public int[] belongTo;

        public SeriesSet(SeriesPreview seriesPreview, int series_id, int[] belongTo) {
            this.seriesPreview = seriesPreview;
            this.series_id = series_id;
            this.belongTo = belongTo;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity; it receives messages from
     * TwentyPercentRun and SeriesDownloadThread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Progress ticks are applied even while paused; every other message is parked for
            // onResume.
            if (!isAppworking && data.getInt("Task", -1) != AddPercent) {
                data.putString("which", "handler");
                saveBundle = data;
                return;
            }
            switch (data.getInt("Task", -1)) {
                case AddPercent:
                    percent++;
                    progress_line.setProgress(percent);
                    break;
                case Connecter.DOWNLOAD_PROCESS:     // downloaded size added
                    int addSize = data.getInt("progress", 0);
                    currentDownloadSize = currentDownloadSize + addSize;
                    // Bytes map onto 80 points and the ticks add the rest. Example: 500 of 1000
                    // bytes with percent 6 gives 40 + 6 = 46.
                    progress_line.setProgress(((int) (((double) currentDownloadSize / maxSize) * 80) + percent));
                    break;
                case SeriesDownloadThread.setDownloadSize:     // total download size
                    // A missing size falls back to 1 instead of 0.
                    maxSize = data.getInt("size", 1);
                    break;
                case SeriesDownloadThread.DownloadError:     // download failed
                    // needLogout ends the screen with result code 401.
                    if (data.getBoolean("needLogout", false)) {
                        setResult(401);
                        finish();
                    } else {
                        isDownloading = false;
                        int[] belongTo = data.getIntArray("belongTo");
                        if (belongTo != null)
                            for (SeriesSet seriesSet : seriesSets) {

                                // Pages of the failed line show the error, and every other page
                                // takes clicks again.
                                if (Arrays.equals(belongTo, seriesSet.belongTo)) {
                                    seriesSet.seriesPreview.DownloadError();
                                } else {
                                    seriesSet.seriesPreview.setClickable(true);
                                }
                            }
                        progress_line.setProgress(0);
                        progress_line_name.setVisibility(View.INVISIBLE);
                        progress_line.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), "Download Error.", Toast.LENGTH_SHORT).show();
                        AttachmentDao.getInstance(getApplicationContext()).clean(getApplicationContext());
                    }
                    break;
                case SeriesDownloadThread.DownloadComplete:     // download finished
                    isDownloading = false;
                    SeriesDao seriesDao1 = SeriesDao.getInstance(getApplicationContext());
                    int[] belongTo = data.getIntArray("belongTo");
                    if (belongTo != null)
                        for (SeriesSet seriesSet : seriesSets) {
                            // Only the pages that were fetched are marked downloaded, both in the
                            // database and in seriesStatus.
                            if (Arrays.equals(belongTo, seriesSet.belongTo)
                                    && (updatingSeries == -1 || updatingSeries == seriesSet.series_id)) {
                                seriesSet.seriesPreview.DownloadComplete();
                                Series series = seriesDao1.getById(seriesSet.series_id);
                                series.isDownload = true;
                                series.isUpdate = false;
                                seriesDao1.update(series);
                                seriesStatus.put(seriesSet.series_id, Downloaded);
                            } else {
                                seriesSet.seriesPreview.setClickable(true);
                            }
                        }
                    // The buttons follow the page shown, which may be of another series.
                    presentButtons.setEnabled(seriesStatus.get(seriesSets.get(seriesPager.getCurrentItem()).series_id) == Downloaded);

                    progress_line_name.setVisibility(View.INVISIBLE);
                    progress_line.setVisibility(View.INVISIBLE);
                    AttachmentDao.getInstance(getApplicationContext()).clean(getApplicationContext());

                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The back key also resets the saved page, so the next visit starts at page 0.
        pagerEdit.putInt("pagerPosition", 0);
        pagerEdit.commit();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A download still running, e.g. after the back key, stops with the screen.
        if (isDownloading) seriesDownloadThread.setDownloading(false);
        // 釋放processThumbnail的Bitmap(圖片)
        for (int key : processThumbnail.keySet()) {
            Bitmap bitmap = processThumbnail.get(key);
            if (bitmap != null) {
                bitmap.recycle();
            }
            System.gc();
        }
        super.onDestroy();

    }

    private View.OnClickListener changeSeries = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps one page in the tagged direction, saves it, and updates the arrows as
            // onPageSelected does. The counter stays within the first and last page, and with no
            // series there is no page to step to.
            if (seriesPager == null) return;
            if ((boolean) v.getTag() ? currentSeries == 0 : currentSeries == seriesSets.size() - 1)
                return;
            if ((boolean) v.getTag()) {
                currentSeries--;
                // setCurrentItem also fires onPageSelected when the page changes, which sets
                // currentSeries to the same index.
                seriesPager.setCurrentItem(currentSeries);
                // Save the Pager Number
                pagerEdit.putInt("pagerPosition", currentSeries);
                pagerEdit.commit();

                if (currentSeries == 0) {
                    prevSeries.setEnabled(false);
                }
                nextSeries.setEnabled(true);
            } else {
                currentSeries++;
                seriesPager.setCurrentItem(currentSeries);
                // Save the Pager Number
                pagerEdit.putInt("pagerPosition", currentSeries);
                pagerEdit.commit();

                if (currentSeries == seriesSets.size() - 1) {
                    nextSeries.setEnabled(false);
                }
                prevSeries.setEnabled(true);
            }
        }
    };
}
