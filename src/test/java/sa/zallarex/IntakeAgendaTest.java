/*
 * Robolectric tests for the intake agenda WeekView. A medication is added through AppDriver, and
 * the agenda's events are read straight from IntakeAgendaFragment.onLoad. tap lays out the window,
 * works out where an intake's block sits, sends a touch there, and returns the
 * TakeMedicationDialog that opens. The tests press Take, Skip or Reschedule in it and check intake
 * logs, stock logs, alarms, the agenda's statuses, and the next intake shown in the medication
 * list. The main and db fields must be set, normally by startWithTwoIntakesADay, before events(),
 * event() or tap() are called.
 */
package sa.zallarex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.IntakeLog;
import sa.zallarex.model.Medication;
import sa.zallarex.model.StockLog;
import sa.zallarex.pickers.HorizontalNumberPicker;
import sa.zallarex.util.Utils;
import sa.zallarex.view.TransformLayoutWithHeader;
import sa.zallarex.weekview.WeekView;
import sa.zallarex.weekview.WeekViewEvent;
import sa.zallarex.widgets.TakeMedicationDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the intake agenda (first screen), tapping an intake and handling it in TakeMedicationDialog. */
@RunWith(RobolectricTestRunner.class)
public class IntakeAgendaTest {

    /**
     * Set by each test before the helpers run, since they all read the activity through it.
     */
    private MainActivity main;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    /** Starts the app, adds "Ibuprofen" (08:00 and 20:00, stock 30) and goes back to the agenda. */
    private Medication startWithTwoIntakesADay() {
        main = AppDriver.startMain();
        AppDriver.addMedication(main, "Ibuprofen", 18);
        // Going back from the medication screen returns to the agenda, whose fragment events()
        // looks up in R.id.main.
        main.onBackPressed();
        AppDriver.idle(1000);
        db = new DatabaseHelper(main);
        return db.getActiveMedicationList().get(0);
    }

    private static Calendar at(int day, int hour, int minute) {
        // Today at hour:minute via Utils.updateCalendar, then shifted by day days. Calendar.add
        // rolls over month ends.
        Calendar c = Utils.updateCalendar(Calendar.getInstance(), hour, minute, 0, 0);
        c.add(Calendar.DAY_OF_MONTH, day);
        return c;
    }

    /** The events of today and the next two days, read through the agenda's loader as the WeekView does. */
    private List<WeekViewEvent> events() {
        IntakeAgendaFragment agenda = (IntakeAgendaFragment) main.getSupportFragmentManager().findFragmentById(R.id.main);
        // The window starts at midnight today and spans 3 days, matching the three columns tap()
        // assumes.
        return agenda.onLoad(at(0, 0, 0), 3);
    }

    private WeekViewEvent event(int hour, int minute) {
        WeekViewEvent found = null;
        for (WeekViewEvent e : events()) {
            // Only today is searched, and start times must match to the millisecond. A second
            // event in the same slot fails the test; no match returns null.
            if (e.getStartTime().getTimeInMillis() == at(0, hour, minute).getTimeInMillis()) {
                assertNull("one event per slot", found);
                found = e;
            }
        }
        return found;
    }

    private String namesOnDay(int day) {
        List<String> names = new ArrayList<>();
        for (WeekViewEvent e : events()) {
            if (Utils.isSameDay(e.getStartTime(), at(day, 0, 0))) {
                names.add(e.getName());
            }
        }
        // Names are sorted so the result does not depend on load order, e.g. "[Cure2, Every2]".
        Collections.sort(names);
        return names.toString();
    }

    private TakeMedicationDialog tap(int hour, int minute) {
        return tap(0, hour, minute);
    }

    /** Taps the column of today plus day in the laid-out WeekView inside the block starting at hour:minute; returns the dialog it opened, or null. */
    private TakeMedicationDialog tap(int day, int hour, int minute) {
        View root = main.getWindow().getDecorView();
        // Measuring and laying out the decor view at a fixed 1080x2400 gives the WeekView a real
        // size to work out coordinates from. The assertion below checks there is room under the
        // header.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        WeekView view = (WeekView) main.findViewById(R.id.weekView);
        float density = view.getResources().getDisplayMetrics().density;
        // Header height and time column width in dp, the sizes this test assumes for the WeekView.
        float header = 40 * density, timeColumn = 48 * density;
        assertTrue(view.getHeight() > header);
        // x is the middle of column day among the three day columns to the right of the time
        // column.
        float x = timeColumn + (view.getWidth() - timeColumn) / 3 * (day + 0.5f);
        // One hour takes 1/24 of the height below the header, and y lands 15 minutes into the
        // block. For 08:00, that is 8.25 hours' worth of rows below the header.
        float y = header + (hour + (minute + 15) / 60f) * (view.getHeight() - header) / 24f;

        Dialog before = ShadowDialog.getLatestDialog();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(1000);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Returns null if no new dialog appeared or it is of another type. The reschedule test
        // uses this to show that an emptied slot opens nothing.
        if (latest == before || !(latest instanceof TakeMedicationDialog)) {
            return null;
        }
        assertTrue(latest.isShowing());
        return (TakeMedicationDialog) latest;
    }

    private void press(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        AppDriver.idle(1000);
        // Every action button is expected to close the dialog once handled.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapAnIntakeToTakeUntakeSkipAndUnskipIt() {
        Medication med = startWithTwoIntakesADay();
        assertEquals("[Ibuprofen, Ibuprofen]", namesOnDay(0));
        WeekViewEvent morning = event(8, 0);
        assertNotNull(morning);
        assertNotNull(event(20, 0));
        assertEquals(med.getMedicineColor(), morning.getColor());
        // Status -1 is an untaken intake. Taking it sets 1, skipping it sets 2, and a rescheduled
        // one shows 0.
        assertEquals(-1, morning.getStatus());

        // Take: status 1, a stock log of minus the dosage, the agenda shows it taken.
        press(tap(8, 0), R.id.btnTake);
        morning = event(8, 0);
        assertEquals(1, morning.getStatus());
        IntakeLog log = db.getIntakeLog(morning.getIntakeLogId());
        assertEquals(1, log.getStatus());
        StockLog stock = db.getStockLog(log.getStockLogId());
        // Taking writes a stock log of mutation type 3 for minus the dosage, so the stock goes
        // from 30 to 29.
        assertEquals(3, stock.getMutationType());
        assertEquals(-1f, stock.getAmount(), 0f);
        assertEquals(29f, db.getStockCountMedication(med.getId()), 0f);

        // Untake: back to -1, the stock restored.
        press(tap(8, 0), R.id.btnTake);
        assertEquals(-1, db.getIntakeLog(log.getId()).getStatus());
        assertEquals(-1, event(8, 0).getStatus());
        assertEquals(30f, db.getStockCountMedication(med.getId()), 0f);

        // Skip and Unskip the evening intake; the stock is left alone.
        press(tap(20, 0), R.id.btnSkip);
        WeekViewEvent evening = event(20, 0);
        assertEquals(2, evening.getStatus());
        assertEquals(2, db.getIntakeLog(evening.getIntakeLogId()).getStatus());
        // Skip works as a toggle too, and neither press touches the stock.
        press(tap(20, 0), R.id.btnSkip);
        assertEquals(-1, event(20, 0).getStatus());
        assertEquals(30f, db.getStockCountMedication(med.getId()), 0f);
    }

    @Test
    public void theListsNextIntakeLeavesOutIntakesHandledInTheAgenda() {
        startWithTwoIntakesADay();
        press(tap(20, 0), R.id.btnTake);
        // This takes today's 20:00 and skips tomorrow's 08:00. The list's next intake must skip
        // both and land on tomorrow at 20:00.
        press(tap(1, 8, 0), R.id.btnSkip);
        AppDriver.clickDrawerItem(main, 2);
        ListView list = (ListView) main.findViewById(R.id.listMedications);
        assertEquals(at(1, 20, 0).getTime(), ((Medication) list.getAdapter().getItem(0)).getNextIntake());
    }

    @Test
    public void rescheduleMovesTheIntakeWithAOneShotAlarm() {
        startWithTwoIntakesADay();
        TakeMedicationDialog dialog = tap(20, 0);
        dialog.findViewById(R.id.btnReschedule).performClick();
        AppDriver.idle(1000);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The reschedule dialog wraps a framework TimePicker, reached through the shadow's view.
        TimePicker time = (TimePicker) shadowOf(picker).getView();
        time.setCurrentHour(16);
        time.setCurrentMinute(30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(1000);
        assertFalse(dialog.isShowing());

        assertNull(event(20, 0));
        WeekViewEvent moved = event(16, 30);
        assertNotNull(moved);
        IntakeLog log = db.getIntakeLog(moved.getIntakeLogId());
        // The log keeps its planned 20:00 time, records 16:30 as the rescheduled time, and takes
        // status 0.
        assertEquals(0, log.getStatus());
        assertEquals(0, moved.getStatus());
        assertEquals(at(0, 20, 0).getTimeInMillis(), log.getScheduledTakenTime().getTime());
        assertEquals(at(0, 16, 30).getTimeInMillis(), log.getRescheduledTakenTime().getTime());

        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Alarms are matched on the data URI of the saved intent for this log. If several match,
        // the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(main.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            if (("nancy://intake_log/" + log.getId()).equals(String.valueOf(shadowOf(a.operation).getSavedIntent().getData()))) {
                alarm = a;
            }
        }
        assertNotNull(alarm);
        assertEquals(at(0, 16, 30).getTimeInMillis(), alarm.triggerAtTime);
        // An interval of 0 means a one-shot alarm at the rescheduled time, not a repeating one.
        assertEquals(0, alarm.interval);

        // The WeekView itself was reloaded: the old block is empty, the new one opens the same log.
        assertNull(tap(20, 0));
        assertNotNull(tap(16, 30));
        // The old and the new block open the same log, so there is still only one log for this
        // medication over all time.
        assertEquals(1, db.getIntakeLog(moved.getMedicationId(), Long.MIN_VALUE, Long.MAX_VALUE).size());
    }

    @Test
    public void intakeDaysFollowTheIntervalAndTheCureLength() {
        main = AppDriver.startMain();
        AppDriver.addMedication(main, "Every2", 20);
        // A second medication whose schema is limited to a number of days set through the dialog.
        AddMedicationActivity add = AppDriver.openAddScreen(main);
        AppDriver.fillNew(add, "Cure2", 19);
        AppDriver.toggle(add, R.id.tlSchema);
        ((TransformLayoutWithHeader) add.findViewById(R.id.tlSchema)).getEditView().findViewById(R.id.rbNumberOfDays).performClick();
        AppDriver.idle(1000);
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        ((HorizontalNumberPicker) days.findViewById(R.id.hnpNumberOfDays)).setValue(2);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(1000); // the dialog delivers the click through its handler
        AppDriver.save(main, add);
        AppDriver.clickDrawerItem(main, 1);

        assertEquals("[Cure2, Every2]", namesOnDay(0));
        assertEquals("[Cure2]", namesOnDay(1));
        assertEquals("[Every2]", namesOnDay(2));
    }
}
