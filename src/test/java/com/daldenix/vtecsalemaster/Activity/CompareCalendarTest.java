/*
 * Robolectric tests of the compare page and the calendar, driven through real activities, with
 * TestApp.backend called before each test. The helpers open BusinessActivity on a given fragment,
 * wait for the spinners to settle before joining a machine, and add records by filling fields and
 * saving. They also tap calendar dots whose positions are found by recording the circles drawn on
 * a shadow canvas. The tests check the joined machines and their comparison table, joining from
 * the presentation screen, the calendar's colored marks and editing a record from them, and a
 * swipe to the next month.
 */
package com.daldenix.vtecsalemaster.Activity;

import static com.daldenix.vtecsalemaster.Activity.MainActivityTest.logIn;
import static com.daldenix.vtecsalemaster.Activity.ManagerTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daldenix.vtecsalemaster.Fragment.Business.ComparePage;
import com.daldenix.vtecsalemaster.Fragment.CalenderPage;
import com.daldenix.vtecsalemaster.R;
import com.daldenix.vtecsalemaster.TestApp;
import com.daldenix.vtecsalemaster.Widget.ORM.Dao.StaffRecordDao;
import com.daldenix.vtecsalemaster.Widget.ORM.Table.StaffRecordTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CompareCalendarTest {
    @Before
    public void setUp() throws Exception {
        TestApp.backend();
    }

    /**
     * Returns the first fragment of the given class, or null when none is attached, in which case
     * a caller's getView throws a NullPointerException.
     */
    static Fragment fragment(BusinessActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    /**
     * The fragment id is passed nested: key FragmentID inside a Bundle stored as the extra named
     * Bundle.
     */
    static BusinessActivity business(MainActivity main, int fragmentId) throws InterruptedException {
        Bundle bundle = new Bundle();
        bundle.putInt("FragmentID", fragmentId);
        return RecordsTest.business(new Intent(main, BusinessActivity.class).putExtra("Bundle", bundle));
    }

    /** Waits until the X list shows the series' first X, then joins the machine of (X, first Y). */
    private static void join(View page, int x) throws InterruptedException {
        Spinner xs = page.findViewById(R.id.Compare_spinner_x);
        Spinner ys = page.findViewById(R.id.Compare_spinner_y);
        // Waits for the X spinner to reach x, for a Y to be selected and for the join button to be
        // enabled, because the lists can lag behind the tap that changed the line. x is boxed so
        // that equals compares it with the spinner's Integer item.
        TestApp.idleUntil(() -> Integer.valueOf(x).equals(xs.getSelectedItem()) && ys.getSelectedItem() != null
                && page.findViewById(R.id.Compare_btn_join).isEnabled(), 5000);
        page.findViewById(R.id.Compare_btn_join).performClick();
    }

    @Test
    public void joinedMachinesOfThreeSeriesShowTheirValuesAndVsWithNoneGivesADialog() throws Exception {
        MainActivity main = logIn();
        BusinessActivity activity = business(main, BusinessActivity.FRAGMENTID_COMPARE);
        View page = fragment(activity, ComparePage.class).getView();

        // Pressing vs before any machine is joined must raise a dialog with the no-choice message.
        page.findViewById(R.id.Compare_im_vs).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txt_message_compare_no_choose),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        join(page, 500);                                               // forging line, FX series: FX-500
        page.findViewById(R.id.Compare_btn_right).performClick();      // stamping line
        page.findViewById(R.id.Compare_btn_right).performClick();      // the last line: stays
        join(page, 110);                                               // GD series: GD-110
        ((ViewPager) page.findViewById(R.id.Compare_pager_preview)).setCurrentItem(1);
        join(page, 200);                                               // GH series: GH-200

        // The slots keep the joining order, one slot per machine.
        ViewGroup slots = page.findViewById(R.id.Compare_layout_selecteditems);
        assertEquals("FX-500", text(slots.getChildAt(0), R.id.SelectMachine_txt_name));
        assertEquals("GD-110", text(slots.getChildAt(1), R.id.SelectMachine_txt_name));
        assertEquals("GH-200", text(slots.getChildAt(2), R.id.SelectMachine_txt_name));

        page.findViewById(R.id.Compare_im_vs).performClick();
        ViewGroup table = page.findViewById(R.id.Compare_layout_resultContainer);
        // Waits for all five rows, because the table is filled after the tap, not during it.
        TestApp.idleUntil(() -> table.getChildCount() == 5, 5000);
        String[][] expected = {{"Basic data", "", "", ""}, {"Capacity (t)", "500", "110", "200"},
                {"Stroke (mm)", "300", "180", "250"}, {"Electrical", "", "", ""}, {"Main motor (kW)", "45", "11", "18.5"}};
        for (int i = 0; i < expected.length; i++) {
            View row = table.getChildAt(i);
            assertEquals(expected[i][0], text(row, R.id.field_name));
            assertEquals(expected[i][1], text(row, R.id.field_value_machine1));
            assertEquals(expected[i][2], text(row, R.id.field_value_machine2));
            assertEquals(expected[i][3], text(row, R.id.field_value_machine3));
        }
    }

    @Test
    public void openedFromThePresentationWithALaterSeriesMachineItJoinsOneOfTheListedSeries() throws Exception {
        PresentActivity present = PresentTest.present(logIn(), 2);             // GH series: GH-200
        present.findViewById(R.id.Present_btn_compare).performClick();
        // The compare button starts a new BusinessActivity, so the test takes the started intent
        // from the shadow and launches it.
        BusinessActivity activity = RecordsTest.business(shadowOf(present).getNextStartedActivity());
        View page = fragment(activity, ComparePage.class).getView();
        join(page, 500);                                                       // forging line, FX series: FX-500
        ViewGroup slots = page.findViewById(R.id.Compare_layout_selecteditems);
        // The machine from the presentation takes the first slot, and the machine joined on the
        // page comes after it.
        assertEquals("GH-200", text(slots.getChildAt(0), R.id.SelectMachine_txt_name));
        assertEquals("FX-500", text(slots.getChildAt(1), R.id.SelectMachine_txt_name));
    }

    /** Adds a record on the business screen's page, fills the fields and saves it. */
    private static void addRecord(BusinessActivity activity, int[] fields, String... texts) throws InterruptedException {
        View page = activity.findViewById(R.id.Business_layout_content);
        View add = page.findViewById(R.id.NoContent_btn_addRecord);
        (add != null ? add : page.findViewById(R.id.Record_btn_addRecord)).performClick();
        // The form is ready once either the visit form's spec button or the repair form's machine
        // name carries a tag.
        TestApp.idleUntil(() -> machineTag(page, R.id.Record_btn_spec) != null
                || machineTag(page, R.id.Repair_txt_machineName) != null, 5000);
        // fields and texts pair up by index, so texts needs at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) ((EditText) page.findViewById(fields[i])).setText(texts[i]);
        page.findViewById(R.id.Record_btn_edit_save).performClick();
        TestApp.idleUntil(() -> true, 0);
    }

    private static Object machineTag(View page, int id) {
        View view = page.findViewById(id);
        return view == null ? null : view.getTag();
    }

    /** Taps the calendar where a dot is drawn and returns the company names listed under the title. */
    private static String tapDot(CalenderPage calendar, ShadowCanvas.CirclePaintHistoryEvent dot, int list) {
        View month = calendar.getView().findViewById(R.id.Calendar_content);
        // A down and an up at the dot's centre, 10 ms apart, make a tap on that calendar day.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dot.centerX, dot.centerY, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, dot.centerX, dot.centerY, 0));
        ViewGroup rows = calendar.getView().findViewById(list);
        StringBuilder names = new StringBuilder();
        // Names are joined with no separator, so a single row returns exactly its company name.
        for (int i = 0; i < rows.getChildCount(); i++) names.append(text(rows.getChildAt(i), R.id.txt_companyname));
        return names.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the canvas keeps the dots it is given
    public void theCalendarMarksTheRecordsAndOpensOneForEditing() throws Exception {
        MainActivity main = logIn();
        // The yyyy-MM- prefix of the current month, so the day numbers appended below fall in the
        // month the calendar opens on.
        String month = new SimpleDateFormat("yyyy-MM-", Locale.US).format(new Date());
        int[] visit = {R.id.Record_edit_companyname, R.id.Record_edit_contactperson, R.id.Record_edit_place,
                R.id.Record_edit_visitdate, R.id.Record_edit_revisiteddate};
        BusinessActivity visits = business(main, BusinessActivity.FRAGMENTID_RECORD);
        // Older Co gets a visit on the 10th and a revisit on the 20th, Newer Co only a visit on
        // the 12th, and Fix Co below a repair report on the 15th.
        addRecord(visits, visit, "Older Co", "Ann", "Taipei", month + "10", month + "20");
        addRecord(visits, visit, "Newer Co", "Bob", "Tainan", month + "12", "");
        BusinessActivity repairs = business(main, BusinessActivity.FRAGMENTID_REPAIR);
        addRecord(repairs, new int[]{R.id.Record_edit_companyname, R.id.Record_edit_contactperson,
                R.id.Repair_edit_reportplace, R.id.Repair_edit_reportdate}, "Fix Co", "Cy", "Taichung", month + "15");

        main.findViewById(R.id.Main_btn_calendar).performClick();
        TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("calendar") != null, 5000);
        CalenderPage calendar = (CalenderPage) main.getSupportFragmentManager().findFragmentByTag("calendar");
        View view = calendar.getView().findViewById(R.id.Calendar_content);
        TestApp.idleUntil(() -> view.getWidth() > 0, 5000);
        // Under LEGACY graphics a plain Canvas records its circle draws, so the dots can be read
        // back with their centres and paints.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        Map<Integer, List<ShadowCanvas.CirclePaintHistoryEvent>> dots = new HashMap<>();
        for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent dot = shadowOf(canvas).getDrawnCircle(i);
            // Dots are grouped by paint color. The lists opened below show red marks visits, green
            // revisits and blue repairs.
            dots.computeIfAbsent(dot.paint.getColor(), c -> new ArrayList<>()).add(dot);
        }
        List<ShadowCanvas.CirclePaintHistoryEvent> red = dots.get(main.getColor(R.color.md_red_700));
        assertEquals(2, red.size());
        assertEquals(1, dots.get(main.getColor(R.color.md_green_700)).size());
        assertEquals(1, dots.get(main.getColor(R.color.md_blue_700)).size());
        // Expects red dots in day order: the second is Newer Co's 12th, and the first, checked
        // last, is Older Co's 10th.
        assertEquals("Newer Co", tapDot(calendar, red.get(1), R.id.Calendar_layout_visit));
        assertEquals("Older Co", tapDot(calendar, dots.get(main.getColor(R.color.md_green_700)).get(0), R.id.Calendar_layout_revisit));
        assertEquals("Fix Co", tapDot(calendar, dots.get(main.getColor(R.color.md_blue_700)).get(0), R.id.Calendar_layout_repair));
        // Tapping this dot last leaves Older Co in the visit list, which the next step opens.
        assertEquals("Older Co", tapDot(calendar, red.get(0), R.id.Calendar_layout_visit));

        ((ViewGroup) calendar.getView().findViewById(R.id.Calendar_layout_visit)).getChildAt(0).performClick();
        // Tapping a listed record starts BusinessActivity by intent, and the test builds that
        // activity from the intent itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BusinessActivity.class.getName(), started.getComponent().getClassName());
        BusinessActivity opened = Robolectric.buildActivity(BusinessActivity.class, started).setup().get();
        TestApp.idleUntil(() -> true, 0);
        EditText company = opened.findViewById(R.id.Record_edit_companyname);
        assertEquals("Older Co", company.getText().toString());
        // Save is tapped once before the text changes and once after. The stored rename checked
        // below shows that the second tap persists it.
        opened.findViewById(R.id.Record_btn_edit_save).performClick();
        company.setText("Older Co Ltd");
        opened.findViewById(R.id.Record_btn_edit_save).performClick();
        TestApp.idleUntil(() -> true, 0);
        Map<String, String> names = new HashMap<>();
        // Entries are keyed by company name. Two entries mean the edit replaced Older Co instead
        // of adding a row, and that the repair record is not kept among these.
        for (StaffRecordTable record : StaffRecordDao.getInstance(main).getAll()) names.put(record.company_name, record.visit_date);
        assertEquals(month + "10", names.get("Older Co Ltd"));
        assertEquals(month + "12", names.get("Newer Co"));
        assertEquals(2, names.size());
    }

    @Test
    public void aSwipeOnTheCalendarShowsTheNextMonthFromItsFirstDay() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.Main_btn_calendar).performClick();
        TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("calendar") != null, 5000);
        View page = main.getSupportFragmentManager().findFragmentByTag("calendar").getView();
        View view = page.findViewById(R.id.Calendar_content);
        TestApp.idleUntil(() -> view.getWidth() > 0, 5000);
        // A horizontal drag at mid-height from 80% to 20% of the width, lasting 50 ms, is the
        // swipe to the next month.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, view.getWidth() * 0.2f, y, 0));
        TestApp.idleUntil(() -> true, 0);

        // The expected month is computed by adding one month, so a run in December expects January
        // of the next year.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // The title is the English month name, two spaces and 01, e.g. "June  01".
        assertEquals(new SimpleDateFormat("MMMM", Locale.ENGLISH).format(next.getTime()) + "  01",
                ((TextView) page.findViewById(R.id.Calendar_txt_currentDate)).getText().toString());
        // The month spinner's positions are zero-based, like Calendar.MONTH.
        assertEquals(next.get(Calendar.MONTH), ((Spinner) page.findViewById(R.id.Calendar_spinner_month)).getSelectedItemPosition());
        // The year spinner holds strings, so the year is compared as text.
        assertEquals(String.valueOf(next.get(Calendar.YEAR)), ((Spinner) page.findViewById(R.id.Calendar_spinner_year)).getSelectedItem());
    }
}
