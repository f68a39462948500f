/*
 * Shows a dialog calendar of staff visits, revisits and repair reports read from two DAOs, and
 * lists the matters recorded on the chosen day. onViewCreated builds the year and month spinners,
 * marks each distinct stored date with a coloured dot through setContentDate, then loads today's
 * list via setDateData. Day taps, month swipes and spinner picks all move the calendar, and taps
 * and swipes reload the list through setDateData while keeping currentDate, a "yyyy-MM-dd" string,
 * in step. Tapping a listed row hands a Bundle naming the target fragment and record id to the
 * OnMatterClickListener and closes the dialog.
 */
package com.daldenix.vtecsalemaster.Fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.daldenix.vtecsalemaster.Activity.BusinessActivity;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.Widget.Calendar.CompactCalendarView;
import com.daldenix.vtecsalemaster.Widget.Calendar.Event;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRecordDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRepairDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRepairTable;
import com.daldenix.vtecsalemaster.Widget.StatusSetter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class CalenderPage extends DialogFragment implements CompactCalendarView.CompactCalendarViewListener,View.OnClickListener{
    private final String[] MONTHS = {
            "January", "February", "March", "April",
            "May", "June", "July", "August",
            "September", "October", "November", "December"
    };
    /**
     * Year labels for the year spinner, one per consecutive year; the constructor puts the current
     * year at index 20, and resizeYEAR replaces the array when a month swipe goes past either end.
     */
    private String[] YEARS;
    private OnMatterClickListener listener;

    private TextView selectedDate;
    private TextView noContent;
    private Spinner year_spinner;
    private Spinner month_spinner;
    /**
     * Starts false in initYearSpinner so the first selection event after the adapter is attached
     * is ignored and does not move the calendar to day 1 of a month.
     */
    private boolean isYearFirstSelect;
    private boolean isMonthFirstSelect;
    private CompactCalendarView compactCalendarView;

    private LinearLayout visit_list;
    private LinearLayout repair_list;
    private LinearLayout revisit_list;
    private LinearLayout visit_title;
    private LinearLayout repair_title;
    private LinearLayout revisit_title;

    /**
     * The day whose matters are listed, as "yyyy-MM-dd"; onDayClick compares against it to avoid
     * reloading the same day.
     */
    private String currentDate;
    private final Calendar currentCalendar;

    private ScrollView scrollView;

    public final static int WHICH_VISIT = 0;
    public final static int WHICH_REPAIR= 1;
    public final static int WHICH_REVISIT = 2;

    /**
     * Fills YEARS with 61 years: if the current year is Y, YEARS[0] is Y-20, YEARS[20] is Y and
     * YEARS[60] is Y+40.
     */
    public CalenderPage() {
        currentCalendar = Calendar.getInstance();

        int year = currentCalendar.get(Calendar.YEAR);

        YEARS = new String[61];

        for(int i = year - 20,j=0;i<year + 41;i++,j++)
            YEARS[j] = String.valueOf(i);
    }

    public void setListener(OnMatterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE,0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectedDate = view.findViewById(R.id.Calendar_txt_currentDate);
        noContent = view.findViewById(R.id.Calendar_txt_noContent);

        initListComponent(view);
        initYearSpinner(view);
        initMonthSpinner(view);

        // Index 20 is the current year because of how the constructor fills YEARS; the month index
        // works directly since Calendar.MONTH is 0-based, like MONTHS.
        year_spinner.setSelection(20);
        month_spinner.setSelection(currentCalendar.get(Calendar.MONTH));

        compactCalendarView = view.findViewById(R.id.Calendar_content);
        compactCalendarView.setLocale(Locale.ENGLISH);
        compactCalendarView.setUseThreeLetterAbbreviation(true);
        compactCalendarView.setListener(this);

        // Must stay after compactCalendarView is assigned, since setContentDate adds its events to
        // that view.
        setContentDate();

        selectedDate.setText(MONTHS[currentCalendar.get(Calendar.MONTH)] + "  " + String.valueOf(currentCalendar.get(Calendar.DATE)));

        // Zero-pads month and day so currentDate matches the "yyyy-MM-dd" strings the DAOs are
        // queried with; e.g. Calendar.MONTH 2 (March) gives "03" and day 5 gives "05".
        String month = currentCalendar.get(Calendar.MONTH) + 1 < 10 ?
                "0" + String.valueOf(currentCalendar.get(Calendar.MONTH) + 1)
                :
                String.valueOf(currentCalendar.get(Calendar.MONTH) + 1);

        String day = currentCalendar.get(Calendar.DATE) < 10 ?
                "0" + String.valueOf(currentCalendar.get(Calendar.DATE))
                :
                String.valueOf(currentCalendar.get(Calendar.DATE));

        // YEARS[20] is still the current year here because resizeYEAR has not yet replaced the
        // constructor's array.
        currentDate = YEARS[20] + "-" + month + "-" + day;

        setDateData(currentDate);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = getDialog().getWindow();
        // Sizes the dialog to 80% of the screen width and full height; e.g. a 1080-pixel-wide
        // screen gives 864 pixels.
        window.setLayout((int)(dm.widthPixels * 0.8),dm.heightPixels);
    }

    private void initListComponent(View view) {
        scrollView = view.findViewById(R.id.Calendar_scroll_content);

        visit_list = view.findViewById(R.id.Calendar_layout_visit);
        repair_list = view.findViewById(R.id.Calendar_layout_repair);
        revisit_list = view.findViewById(R.id.Calendar_layout_revisit);

        visit_title = view.findViewById(R.id.Calendar_layout_visit_title);
        repair_title = view.findViewById(R.id.Calendar_layout_repair_title);
        revisit_title = view.findViewById(R.id.Calendar_layout_revisit_title);
    }

    private void initYearSpinner(View view) {
        isYearFirstSelect = false;

        // resizeYEAR passes null, so the spinner found earlier is reused and only its adapter and
        // listener are replaced.
        if(view != null)
            year_spinner = view.findViewById(R.id.Calendar_spinner_year);

        ArrayAdapter<String> year_adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,YEARS);
        year_spinner.setAdapter(year_adapter);

        year_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!isYearFirstSelect) {
                    isYearFirstSelect = true;
                    return;
                }

                // The month comes from the other spinner and the day is fixed to 1, which is why
                // the label shows "01".
                int month = month_spinner.getSelectedItemPosition();
                int year = Integer.parseInt(YEARS[position]);

                Calendar calendar = Calendar.getInstance();
                calendar.set(year,month,1);

                compactCalendarView.setCurrentDate(calendar.getTime());
                selectedDate.setText(MONTHS[month] + "  " + "01");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initMonthSpinner(View view) {
        isMonthFirstSelect = false;

        month_spinner = view.findViewById(R.id.Calendar_spinner_month);

        ArrayAdapter<String> month_adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,MONTHS);
        month_spinner.setAdapter(month_adapter);

        month_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(!isMonthFirstSelect) {
                    isMonthFirstSelect = true;
                    return;
                }

                // Mirror of the year handler: the year comes from the year spinner's position and
                // the calendar moves to day 1 of the picked month.
                int year = Integer.parseInt(YEARS[year_spinner.getSelectedItemPosition()]);
                int month = position;

                Calendar calendar = Calendar.getInstance();
                calendar.set(year,month,1);

                compactCalendarView.setCurrentDate(calendar.getTime());
                selectedDate.setText(MONTHS[position] + "  " + "01");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Adds one Event per distinct date per kind: red for visits, green for revisits, blue for
     * repairs. The TreeSets remember dates already added, so three records with the same
     * visit_date give one red dot, while a date with both a visit and a revisit gets one dot of
     * each colour.
     */
    private void setContentDate() {
        List<Event> events = new ArrayList<>();

        List<StaffRecordTable> records = StaffRecordDao.getInstance(getContext()).getAll();
        List<StaffRepairTable> repairs = StaffRepairDao.getInstance(getContext()).getAll();

        int color_visit = ContextCompat.getColor(getContext(),R.color.md_red_700);
        int color_revisit = ContextCompat.getColor(getContext(),R.color.md_green_700);
        int color_repair = ContextCompat.getColor(getContext(),R.color.md_blue_700);

        TreeSet<String> treeSetVisit = new TreeSet<>();
        TreeSet<String> treeSetRevisit = new TreeSet<>();
        TreeSet<String> treeSetRepair = new TreeSet<>();

        for(StaffRecordTable stb : records) {
            // An empty string means no date was set, so that kind is skipped for this record.
            if(!stb.visit_date.equals("")) {
                if(!treeSetVisit.contains(stb.visit_date)) {
                    Calendar calendar = getCalendarByDBString(stb.visit_date);

                    Event event = new Event(calendar.getTimeInMillis(),color_visit);

                    events.add(event);
                    treeSetVisit.add(stb.visit_date);
                }
            }

            if(!stb.revisited_date.equals("")) {
                if(!treeSetRevisit.contains(stb.revisited_date)) {
                    Calendar calendar = getCalendarByDBString(stb.revisited_date);

                    Event event = new Event(calendar.getTimeInMillis(),color_revisit);

                    events.add(event);
                    treeSetRevisit.add(stb.revisited_date);
                }
            }
        }

        for(StaffRepairTable rpt : repairs) {
            if(!rpt.report_date.equals("")) {
                if(!treeSetRepair.contains(rpt.report_date)) {
                    Calendar calendar = getCalendarByDBString(rpt.report_date);
                    Event event = new Event(calendar.getTimeInMillis(),color_repair);
                    events.add(event);
                    treeSetRepair.add(rpt.report_date);
                }
            }
        }

        compactCalendarView.addEvents(events);
    }

    /**
     * Parses a "yyyy-MM-dd" string into a local Calendar at 00:00:00 of that day; the month is
     * reduced by one because Calendar months are 0-based, e.g. "-03-05" gives MONTH 2, DATE 5.
     */
    private Calendar getCalendarByDBString(String target) {
        Calendar calendar = Calendar.getInstance();

        String[] dates = target.split("-");

        int year = Integer.valueOf(dates[0]);
        int month = Integer.valueOf(dates[1]) - 1;
        int day = Integer.valueOf(dates[2]);

        calendar.set(year,month,day,0,0,0);

        return calendar;
    }

    /**
     * Queries both DAOs for the given date; when both lists are empty only the noContent text is
     * shown, otherwise the records are sorted into visit, revisit and repair sections.
     */
    private synchronized void setDateData(String date) {
        List<StaffRecordTable> records = StaffRecordDao.getInstance(getContext()).getByDate(date);
        List<StaffRepairTable> repairs = StaffRepairDao.getInstance(getContext()).getByDate(date);

        if(records.size() <= 0 && repairs.size() <= 0) {
            noContent.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
        else {
            noContent.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            List<ContentPack> visits = new ArrayList<>();
            List<ContentPack> revisits = new ArrayList<>();

            for(StaffRecordTable record : records) {
                // A record revisited on this date goes only to revisits, even if its visit_date is
                // the same day, so a same-day visit and revisit is listed once.
                if(record.visit_date.equals(date) && !record.revisited_date.equals(date)) {
                    ContentPack pack = new ContentPack();
                    pack.id = record.fake_id;
                    pack.which = WHICH_VISIT;
                    pack.companyName = record.company_name;
                    pack.status = record.status;
                    visits.add(pack);
                }

                if(record.revisited_date.equals(date)) {
                    ContentPack pack = new ContentPack();
                    pack.id = record.fake_id;
                    pack.which = WHICH_REVISIT;
                    pack.companyName = record.company_name;
                    pack.status = record.status;
                    revisits.add(pack);
                }
            }

            List<ContentPack> repair = new ArrayList<>();

            // Every repair returned by getByDate is listed, without checking report_date again.
            for(StaffRepairTable stb : repairs) {
                ContentPack pack = new ContentPack();
                pack.id = stb.fake_id;
                pack.which = WHICH_REPAIR;
                pack.companyName = stb.company_name;
                pack.status = stb.status;
                repair.add(pack);
            }

            setItems(visits,visit_list,visit_title);
            setItems(revisits,revisit_list,revisit_title);
            setItems(repair,repair_list,repair_title);
        }
    }

    /**
     * Clears the old rows first so reloads do not stack; an empty list hides both the section and
     * its header. Each row keeps its ContentPack as tag so onClick can tell what was tapped.
     */
    private void setItems(List<ContentPack> datas,LinearLayout viewForList,LinearLayout title) {
        viewForList.removeAllViews();

        if(datas.size() == 0) {
            viewForList.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }
        else {
            viewForList.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            for(ContentPack pack : datas) {
                View view = inflater.inflate(R.layout.item_calendar_list,null);

                TextView txt_status = view.findViewById(R.id.txt_status);
                TextView txt_companyname = view.findViewById(R.id.txt_companyname);

                txt_status.setText(pack.status);

                // Passes the status label and its text to StatusSetter after the text is set.
                StatusSetter.setStatus(txt_status,pack.status);

                txt_companyname.setText(pack.companyName);

                view.setTag(pack);
                view.setOnClickListener(this);

                view.setBackgroundResource(R.drawable.button_click);

                viewForList.addView(view);
            }
        }
    }

    /**
     * Formats the tapped date the same way as the stored date strings, and returns early if that
     * day is already shown.
     */
    @Override
    public void onDayClick(Date dateClicked) {
        String selectedDate = new SimpleDateFormat("yyyy-MM-dd").format(dateClicked);

        if(currentDate.equals(selectedDate))
            return;

        setDateData(selectedDate);

        currentDate = selectedDate;

        String[] targets = currentDate.split("-");

        // Builds the label from the string itself, e.g. "-07-09" gives MONTHS[6] "July" followed
        // by two spaces and "09".
        this.selectedDate.setText(
                MONTHS[Integer.parseInt(targets[1]) - 1] + "  " + targets[2]);
    }

    /**
     * Loads the list for day 1 of the new month, then brings both spinners in line with the shown
     * month.
     */
    @Override
    public void onMonthScroll(Date firstDayOfNewMonth) {
        String selectedDate = new SimpleDateFormat("yyyy-MM-dd").format(firstDayOfNewMonth);

        String[] targets = selectedDate.split("-");

        setDateData(selectedDate);

        this.selectedDate.setText(MONTHS[Integer.parseInt(targets[1]) - 1]  + "  " + targets[2]);

        boolean isSuccess = false;

        // Linear search for the year's label; on a match the spinner simply moves to it.
        for(int i = 0;i<YEARS.length;i++) {
            if(YEARS[i].equals(targets[0])) {
                year_spinner.setSelection(i);
                isSuccess = true;
                break;
            }
        }

        // year outside the spinner's range: extend the range to include it
        if(!isSuccess) {
            // Keeps the other bound and stretches the range to the new year; e.g. if YEARS spans
            // A..B and the swipe reaches B+1, the array becomes A..B+1 and the last index is
            // selected.
            int year = Integer.parseInt(targets[0]);

            if(year < Integer.parseInt(YEARS[0])) {
                resizeYEAR(year,Integer.parseInt(YEARS[YEARS.length - 1]));
                year_spinner.setSelection(0);
            }
            else {
                resizeYEAR(Integer.parseInt(YEARS[0]),year);
                year_spinner.setSelection(YEARS.length - 1);
            }
        }

        // Updated so a later tap on this same day 1 is not reloaded again by onDayClick.
        currentDate = selectedDate;
        month_spinner.setSelection(Integer.parseInt(targets[1]) - 1);
    }

    /**
     * Rebuilds YEARS with endYear - startYear + 1 entries and reattaches the adapter through
     * initYearSpinner(null), which also resets isYearFirstSelect.
     */
    private void resizeYEAR(int startYear,int endYear) {
        YEARS = new String[endYear - startYear + 1];

        for(int i = 0;i<YEARS.length;i++)
            YEARS[i] = String.valueOf(startYear + i);

        initYearSpinner(null);
    }

    /**
     * Rows from the visit and revisit sections open the record fragment, repair rows the repair
     * fragment, and the record's fake_id goes along; the dialog closes even when no listener is
     * set.
     */
    @Override
    public void onClick(View view) {
        ContentPack pack = (ContentPack) view.getTag();

        Bundle bundle = new Bundle();

        if(pack.which == WHICH_VISIT || pack.which == WHICH_REVISIT)
            bundle.putInt("FragmentID",BusinessActivity.FRAGMENTID_RECORD);
        else
            bundle.putInt("FragmentID",BusinessActivity.FRAGMENTID_REPAIR);

        bundle.putInt("SelectedID",pack.id);

        if(listener != null)
            listener.OnMatterClick(bundle);

        dismiss();
    }

    //---------------------------------
    //          interface
    //---------------------------------
    public interface OnMatterClickListener {
        /**
         * Receives a Bundle holding "FragmentID" and "SelectedID" as built in onClick.
         */
        void OnMatterClick(Bundle data);
    }

    //---------------------------------
    //      inner class
    //---------------------------------
    private class ContentPack {
        /**
         * One of the WHICH_ constants, telling onClick which fragment to open; id holds the row's
         * fake_id.
         */
        public int which;
        public int id;
        public String status;
        public String companyName;
    }
}
