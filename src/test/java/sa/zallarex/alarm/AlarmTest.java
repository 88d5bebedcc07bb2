/*
 * Robolectric tests of intake alarms, from scheduling through notification and the take screen to
 * re-registration after a reboot. setUp marks the welcome as shown and starts MainActivity; the
 * tests share its controller, the Application, and a DatabaseHelper. A test adds medications
 * through the add screen, which schedules alarms in Robolectric's AlarmManager. alarmFor copies a
 * scheduled intent and aims it at one intake, and fire runs AlarmService on it. The test then
 * inspects posted notifications or the activity that was started. Calling mainCtl.pause().stop()
 * puts MainActivity in the background, which decides whether an alarm notifies or opens the take
 * screen at once.
 */
package sa.zallarex.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sa.zallarex.*;
import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.*;
import sa.zallarex.view.TransformLayoutWithHeader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 (intake alarm), 8 (take medication) and 10 (alarms after reboot). */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Set afresh by setUp for each test; helpers read alarms and notifications from this
     * Application's system services.
     */
    private Application app;
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously before MainActivity is built; otherwise a first
        // start would queue WelcomeActivity, and getNextStartedActivity would return it instead of
        // the take screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_shown_welcome", true).commit();
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.idle(1000);
        main = mainCtl.get();
        db = new DatabaseHelper(main);
    }

    /** Adds a medication (08:00 and 20:00) through the add screen; returns the id of its intake at the hour. */
    private long add(String name, boolean intakeNotes, int hour) {
        AddMedicationActivity add = AppDriver.openAddScreen(main);
        AppDriver.fillNew(add, name, 18);
        // Only this path opens the instructions section and ticks cbHasIntakeInstructions; the
        // take test expects a note field on that medication's row alone.
        if (intakeNotes) {
            AppDriver.toggle(add, R.id.tlInstructions);
            TransformLayoutWithHeader section = (TransformLayoutWithHeader) add.findViewById(R.id.tlInstructions);
            ((CheckBox) section.getEditView().findViewById(R.id.cbHasIntakeInstructions)).setChecked(true);
        }
        AppDriver.save(main, add);
        return intake(name, hour);
    }

    private long intake(String name, int hour) {
        // Scans the active medications for the first intake matching both name and hour; with
        // none, the AssertionError names both, e.g. "Aspirin 20".
        for (Medication m : db.getActiveMedicationList())
            for (Intake i : m.getIntakes())
                if (m.getMedicineName().equals(name) && i.getHour() == hour) return i.getId();
        throw new AssertionError(name + " " + hour);
    }

    private List<ScheduledAlarm> alarms() {
        // Robolectric records each alarm set through AlarmManager, and cancel removes it, which
        // reboot relies on.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static String data(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getDataString();
    }

    /** The scheduled alarm's intent, aimed at the given intake as that intake's own alarm is. */
    private Intent alarmFor(long intakeId) {
        // Needs at least one scheduled alarm, or get(0) throws. new Intent(Intent) copies
        // component, action and extras, and setData swaps only the URI, so any intake can be fired
        // without finding its own alarm.
        Intent scheduled = shadowOf(alarms().get(0).operation).getSavedIntent();
        return new Intent(scheduled).setData(Uri.parse("nancy://intake/" + intakeId));
    }

    /** The alarm is due: AlarmService handles its intent and the broadcast is delivered. */
    private void fire(Intent alarm) {
        // create runs onCreate first, so the service is set up before onHandleIntent is called
        // directly on the test thread, which makes the handling synchronous.
        Robolectric.buildService(AlarmService.class, alarm).create().get().onHandleIntent(alarm);
        AppDriver.idle(1000);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The take screen with the ids of today's due logs, as the alarm paths open it. */
    private TakeMedicationActivity takeScreen() {
        List<IntakeLog> due = db.getIntakeLogsTodayMissedOrEmpty();
        long[] ids = new long[due.size()];
        // Keeps the order in which the database returns the due logs; the tap path is expected to
        // pass the same order.
        for (int i = 0; i < ids.length; i++) ids[i] = due.get(i).getId();
        Intent intent = new Intent(app, TakeMedicationActivity.class).putExtra("intake_log_ids", ids);
        return Robolectric.buildActivity(TakeMedicationActivity.class, intent).setup().get();
    }

    /** The row that the list shows for the medication, once laid out: the list reuses its row views. */
    private static View row(ListView list, String name) {
        // Rows exist as children only after layout, so the pending work runs first; after an item
        // is removed, a new item may be bound to a view that held another.
        AppDriver.idle(1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** As after a reboot, AlarmManager holds nothing; BOOT_COMPLETED, then the service it starts runs. */
    private Map<String, String> reboot() {
        for (ScheduledAlarm a : alarms()) app.getSystemService(AlarmManager.class).cancel(a.operation);
        assertTrue(alarms().isEmpty());
        // The boot receiver is expected to start AlarmResetService. Robolectric only records
        // started services, so the test builds the service from the recorded intent. Only create
        // is called, so the map returned holds what onCreate schedules.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle(1000);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmResetService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AlarmResetService.class, service).create();
        return scheduled();
    }

    /** data -> "trigger/interval" of each scheduled alarm */
    private Map<String, String> scheduled() {
        Map<String, String> map = new HashMap<>();
        // Values read "trigger/interval", e.g. "1700000000000/0" for a one-shot alarm and an
        // interval of 86400000 for a daily one. Two alarms with the same URI collapse into one
        // entry.
        for (ScheduledAlarm a : alarms()) map.put(data(a), a.triggerAtTime + "/" + a.interval);
        return map;
    }

    @Test
    public void alarmWithAppOpenOpensTakeScreenWithoutNotification() {
        // Two alarms follow, for 08:00 and 20:00, and both must be keyed by their intake's URI.
        long intake8 = add("Aspirin", false, 8);
        assertEquals(2, alarms().size());
        assertEquals(AlarmService.class.getName(),
                shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        assertTrue(scheduled().containsKey("nancy://intake/" + intake("Aspirin", 20)));

        // MainActivity is still resumed from setUp, the opposite of the next test. The alarm must
        // start the take screen from main with the one due log, and post no notification.
        fire(alarmFor(intake8));

        List<IntakeLog> due = db.getIntakeLogsTodayMissedOrEmpty();
        assertEquals(1, due.size());
        Intent take = shadowOf(main).getNextStartedActivity();
        assertEquals(TakeMedicationActivity.class.getName(), take.getComponent().getClassName());
        assertArrayEquals(new long[]{due.get(0).getId()}, take.getLongArrayExtra("intake_log_ids"));
        assertTrue("aborted: AlarmReceiver posts nothing", notifications().isEmpty());
    }

    @Test
    public void alarmWithAppClosedPostsOneNotificationThatOpensTakeScreen() throws Exception {
        long aspirin8 = add("Aspirin", false, 8), ibuprofen8 = add("Ibuprofen", false, 8);
        // pause and stop send MainActivity to the background, so the alarm must post a
        // notification and start no activity.
        mainCtl.pause().stop();

        fire(alarmFor(aspirin8));
        assertEquals(1, notifications().size());
        // A single due log shows as "Name [HH:MM]"; the second fire replaces that notification
        // with a count of the waiting medications.
        assertEquals("Aspirin [08:00]", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        fire(alarmFor(ibuprofen8));
        assertEquals("replaced, not stacked", 1, notifications().size());
        assertEquals("2 medications await intake", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNull("MainActivity's receiver is gone", shadowOf(app).getNextStartedActivity());

        List<IntakeLog> due = db.getIntakeLogsTodayMissedOrEmpty();
        // Sending the contentIntent stands in for a tap; Robolectric records the start on the
        // Application, with both due log ids in database order.
        notifications().get(0).contentIntent.send(); // tap
        Intent take = shadowOf(app).getNextStartedActivity();
        assertEquals(TakeMedicationActivity.class.getName(), take.getComponent().getClassName());
        assertArrayEquals(new long[]{due.get(0).getId(), due.get(1).getId()}, take.getLongArrayExtra("intake_log_ids"));
    }

    @Test
    public void notificationSoundAndVibrationFollowTheSetting() {
        Intent alarm = alarmFor(add("Aspirin", false, 8));
        mainCtl.pause().stop();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Row mode-1 gives the expected {vibrates, sounds} for that mode: 1 gives both, 2
        // vibration only, 3 sound only. A vibration counts only when its length is 400 ms, and
        // reset clears the previous mode's vibration.
        boolean[][] vibratesAndSounds = {{true, true}, {true, false}, {false, true}}; // modes 1, 2, 3
        for (int mode = 1; mode <= 3; mode++) {
            ShadowVibrator.reset();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt(main.getString(R.string.pref_notification), mode).commit();
            fire(alarm);
            assertEquals("vibration, mode " + mode, vibratesAndSounds[mode - 1][0], shadowOf(vibrator).getMilliseconds() == 400);
            assertEquals("sound, mode " + mode, vibratesAndSounds[mode - 1][1], notifications().get(0).sound != null);
        }
    }

    @Test
    public void takeSnoozeAndSkipHandleEachRowAndCloseTheScreen() {
        // Four medications, each with an 08:00 intake; only Aspirin has intake notes. The array
        // order is used to find each row's log.
        long[] intakes = {add("Aspirin", true, 8), add("Ibuprofen", false, 8), add("Paracetamol", false, 8), add("Vitamin C", false, 8)};
        mainCtl.pause().stop();
        for (long intake : intakes) fire(alarmFor(intake));
        // A snooze setting of 10 is expected to mean 600000 ms, the window checked after the
        // snooze click.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_snooze", 10).commit();
        Map<Long, IntakeLog> logs = new HashMap<>();
        // Maps each intake id to its due log, so a log can be found from the intakes array.
        for (IntakeLog log : db.getIntakeLogsTodayMissedOrEmpty()) logs.put(log.getIntakeId(), log);
        TakeMedicationActivity take = takeScreen();
        ListView list = (ListView) take.findViewById(R.id.lvTakeMedication);
        assertEquals(4, list.getAdapter().getCount());

        View row = row(list, "Aspirin");
        assertTrue(AppDriver.visible(row.findViewById(R.id.llNotesAddNote)));
        ((EditText) row.findViewById(R.id.etAddNote)).setText("with food");
        long before = System.currentTimeMillis();
        row.findViewById(R.id.btnTake).performClick();
        IntakeLog taken = db.getIntakeLog(logs.get(intakes[0]).getId());
        assertEquals(1, taken.getStatus());
        assertTrue(taken.getTakenTime().getTime() >= before);
        assertEquals("with food", taken.getRemark());
        // Taking is expected to add a stock log entry at index 1 with mutation type 3, and to
        // bring the stock count to 29.
        assertEquals(3, db.getStockLogMedication(taken.getMedicationId()).get(1).getMutationType());
        assertEquals(29f, db.getStockCountMedication(taken.getMedicationId()), 0f);
        // Each handled row leaves the list, so the count goes 4, 3, 2, 1, 0; the screen closes
        // only at 0.
        assertEquals(3, list.getAdapter().getCount());

        // Ibuprofen takes over Aspirin's row view, without its note.
        row(list, "Ibuprofen").findViewById(R.id.btnTake).performClick();
        assertEquals("", db.getIntakeLog(logs.get(intakes[1]).getId()).getRemark());

        before = System.currentTimeMillis();
        row(list, "Paracetamol").findViewById(R.id.btnSnooze).performClick();
        IntakeLog snoozed = db.getIntakeLog(logs.get(intakes[2]).getId());
        assertEquals(0, snoozed.getStatus());
        long due = snoozed.getRescheduledTakenTime().getTime();
        assertTrue(due >= before + 600_000 && due <= System.currentTimeMillis() + 600_000);
        assertEquals(due + "/0", scheduled().get("nancy://intake_log/" + snoozed.getId()));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(take.isFinishing());

        row(list, "Vitamin C").findViewById(R.id.btnSkip).performClick();
        // Status 2 after a skip, as opposed to 1 after take and 0 after snooze.
        assertEquals(2, db.getIntakeLog(logs.get(intakes[3]).getId()).getStatus());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(take.isFinishing());
    }

    @Test
    public void bootRegistersIntakeAndSnoozedLogAlarmsAgain() {
        // alarmFor is called right after the add, while the new alarms are still scheduled.
        Intent alarm = alarmFor(add("Aspirin", false, 8));
        mainCtl.pause().stop();
        fire(alarm);
        TakeMedicationActivity take = takeScreen();
        row((ListView) take.findViewById(R.id.lvTakeMedication), "Aspirin").findViewById(R.id.btnSnooze).performClick();
        Map<String, String> before = scheduled(); // the 08:00 and 20:00 intakes (daily) and the snoozed log (one-shot)
        assertEquals(3, before.size());

        Map<String, String> after = reboot();
        // Only keys from before are checked, so extra alarms after the reboot would not fail the
        // test; each value must match exactly, trigger time and interval both.
        for (Map.Entry<String, String> e : before.entrySet()) assertEquals(e.getKey(), e.getValue(), after.get(e.getKey()));
    }

    @Test
    public void bootRegistersTodaysAlarmOfAMedicationStartedYesterday() {
        // The medication starts one day back, and the midnight calendar proves its start date lies
        // before today.
        AppDriver.addMedicationStartingIn(main, -1, "Aspirin", 18);
        Calendar today20 = Calendar.getInstance();
        today20.set(Calendar.HOUR_OF_DAY, 0);
        today20.set(Calendar.MINUTE, 0);
        today20.set(Calendar.SECOND, 0);
        today20.set(Calendar.MILLISECOND, 0);
        assertTrue("started yesterday", db.getActiveMedicationList().get(0).getStartDate().before(today20.getTime()));
        // The same calendar then moves to 20:00 today. The expected alarm fires then and repeats
        // every 86400000 ms (24 h), and it stays today's 20:00 even when the test runs after that
        // hour.
        today20.set(Calendar.HOUR_OF_DAY, 20);

        String alarm = reboot().get("nancy://intake/" + intake("Aspirin", 20));
        assertEquals("today's 20:00 intake needs its alarm", today20.getTimeInMillis() + "/" + 86_400_000L, alarm);
    }
}
