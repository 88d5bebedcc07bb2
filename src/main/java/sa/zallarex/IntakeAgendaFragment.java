/*
 * Draws the scheduled intakes of the active medications in a WeekView and lets the user act on
 * one. onActivityCreated creates the DatabaseHelper and registers this fragment as the view's
 * event loader and click listener, so onLoad and onEventClick cannot run before it. onLoad builds
 * one event per intake per intake day, and places it at the logged rescheduled time when a log
 * exists. onEventClick loads or creates the log for the tapped slot and opens
 * TakeMedicationDialog. Its take, skip and reschedule handlers change the log and end in
 * onIntakeLogChanged, which saves the log, closes the dialog and reloads the view.
 */
package sa.zallarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Intake;
import sa.zallarex.model.IntakeLog;
import sa.zallarex.model.Medication;
import sa.zallarex.model.StockLog;
import sa.zallarex.model.TakeMedication;
import sa.zallarex.pickers.TimePicker;
import sa.zallarex.util.Utils;
import sa.zallarex.weekview.DateTimeInterpreter;
import sa.zallarex.weekview.WeekView;
import sa.zallarex.weekview.WeekViewEvent;
import sa.zallarex.widgets.TakeMedicationDialog;

/**
 * The scheduled intakes of the active medications, one event each, on a few days at a time.
 * Tapping one opens TakeMedicationDialog to take, skip or reschedule it.
 */
public class IntakeAgendaFragment extends Fragment implements WeekView.EventLoader, WeekView.EventClickListener {

    /**
     * Milliseconds in a 24-hour day, used by isIntakeDay to turn a time difference into a day
     * count.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Length given to every event, so each intake draws as a half-hour block starting at its time.
     */
    private static final int INTAKE_MINUTES = 30;

    private DatabaseHelper dbHelper;
    private WeekView weekView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        weekView = (WeekView) inflater.inflate(R.layout.fragment_intake_agenda, container, false);

        return weekView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.intake_agenda));

        dbHelper = new DatabaseHelper(getActivity());

        weekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Column headers show the short weekday and the day of the month in the device
                // locale.
                return new SimpleDateFormat("EEE d", Locale.getDefault()).format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Hour labels fall on whole hours and are formatted by Utils.
                return Utils.timeFormatter(hour, 0);
            }
        });
        weekView.setEventLoader(this);
        weekView.setOnEventClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload on every return, since intakes may have been handled elsewhere meanwhile.
        weekView.notifyDatasetChanged();
    }

    /**
     * For each active medication and each of the numberOfDays days from firstDay, days that are
     * not intake days are skipped. For the rest, that day's intake logs are read once and one
     * event is made per intake. Event ids are their index in the list, so they are unique only
     * within one load. Example: two medications with three intakes each, on an interval of 1 over
     * 3 days, give 18 events.
     */
    @Override
    public List<WeekViewEvent> onLoad(Calendar firstDay, int numberOfDays) {
        List<WeekViewEvent> events = new ArrayList<>();
        List<Medication> medications = dbHelper.getActiveMedicationList();

        for (Medication medication : medications) {
            for (int i = 0; i < numberOfDays; i++) {
                // Moves to midnight and then i days on, giving the start of the i-th shown day.
                Calendar dayStart = Utils.updateCalendar(firstDay, 0, 0, 0, 0);
                dayStart.add(Calendar.DAY_OF_MONTH, i);
                if (!isIntakeDay(medication, dayStart)) {
                    continue;
                }
                // The day ends at 23:59:59.999, so the log query covers the whole day.
                Calendar dayEnd = Utils.updateCalendar(dayStart, 23, 59, 59, 999);
                List<IntakeLog> intakeLogs = dbHelper.getIntakeLog(medication.getId(), dayStart.getTimeInMillis(), dayEnd.getTimeInMillis());

                for (Intake intake : medication.getIntakes()) {
                    Calendar scheduled = Utils.updateCalendar(dayStart, intake.getHour(), intake.getMinute(), 0, 0);
                    IntakeLog intakeLog = null;
                    // A log belongs to this slot only when both its intake id and its originally
                    // scheduled time match. If several logs match, the last one in the list wins.
                    for (IntakeLog log : intakeLogs) {
                        if (log.getIntakeId() == intake.getId() && log.getScheduledTakenTime().getTime() == scheduled.getTimeInMillis()) {
                            intakeLog = log;
                        }
                    }

                    Calendar startTime = (Calendar) scheduled.clone();
                    // A stored log moves the event to its rescheduled time. Without a log, the
                    // event stays at the intake's scheduled time.
                    if (intakeLog != null) {
                        startTime.setTime(intakeLog.getRescheduledTakenTime());
                    }
                    Calendar endTime = (Calendar) startTime.clone();
                    endTime.add(Calendar.MINUTE, INTAKE_MINUTES);

                    WeekViewEvent event = new WeekViewEvent(events.size(), startTime, endTime);
                    event.setName(medication.getMedicineName());
                    event.setColor(medication.getMedicineColor());
                    event.setShape(medication.getMedicineShape());
                    event.setMedicationId(medication.getId());
                    event.setIntakeId(intake.getId());
                    // A value of -1 for both the log id and the status marks a slot that has no
                    // log yet.
                    event.setIntakeLogId(intakeLog != null ? intakeLog.getId() : -1);
                    event.setStatus(intakeLog != null ? intakeLog.getStatus() : -1);
                    events.add(event);
                }
            }
        }
        return events;
    }

    /**
     * The start date's day and every intake interval days after it, within the cure length when
     * it is set.
     */
    private boolean isIntakeDay(Medication medication, Calendar day) {
        // Example for the check below: with a start on a Monday and an interval of 2, Monday has
        // index 0 and qualifies, Tuesday has 1 and does not, and Wednesday has 2 and qualifies.
        // Days before the start give a negative index and are rejected.
        Calendar start = Calendar.getInstance();
        start.setTime(medication.getStartDate());
        start = Utils.updateCalendar(start, 0, 0, 0, 0);
        // Rounded, so a day of 23 or 25 hours (daylight saving) still counts as one.
        long dayIndex = Math.round((day.getTimeInMillis() - start.getTimeInMillis()) / (double) DAY_MILLIS);
        // An interval of 0 or less is treated as 1, meaning every day, which also keeps the modulo
        // below from dividing by zero.
        int interval = Math.max(1, medication.getIntakeInterval());

        if (dayIndex < 0 || dayIndex % interval != 0) {
            return false;
        }
        // A cure length of zero or less means no end. With a cure length of 10, indexes 0 to 9 can
        // be intake days.
        return medication.getCureLength() <= 0 || dayIndex < medication.getCureLength();
    }

    /**
     * Looks up the tapped event's intake on the medication by id. If that intake is no longer on
     * the medication, the tap does nothing.
     */
    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        final Medication medication = dbHelper.getMedication(event.getMedicationId());
        Intake intake = null;
        for (Intake i : medication.getIntakes()) {
            if (i.getId() == event.getIntakeId()) {
                intake = i;
            }
        }
        if (intake == null) {
            return;
        }

        // Rebuilds the original scheduled time from the event's day and the intake's hour and
        // minute, because the event's start may be a rescheduled time.
        final Calendar scheduled = Utils.updateCalendar(event.getStartTime(), intake.getHour(), intake.getMinute(), 0, 0);
        // The candidate log uses the scheduled time as both its scheduled and rescheduled time,
        // along with the intake's dosage.
        IntakeLog slotLog = dbHelper.getOrCreateIntakeLog(new IntakeLog(medication.getId(), intake.getId(), -1,
                scheduled.getTime(), scheduled.getTime(), intake.getDosage(), -1));
        // getOrCreateIntakeLog only copies the id of a stored log, so its values are read back.
        final IntakeLog log = dbHelper.getIntakeLog(slotLog.getId());

        IntakeLog lastLog = dbHelper.getNearestIntakeLog(medication.getId(), log, 2);
        // The remark of the log returned by getNearestIntakeLog, or an empty string, goes to the
        // dialog as the last note.
        String lastNote = lastLog != null && lastLog.getRemark() != null ? lastLog.getRemark() : "";

        final TakeMedicationDialog takeMedicationDialog = new TakeMedicationDialog(getActivity(), new TakeMedication(medication, log, lastNote));
        takeMedicationDialog.setOnTakeButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Take works as a toggle. A log not yet taken (status other than 1) gets a stock
                // log with the dosage as a negative amount, and is marked taken now. A log already
                // taken has that stock entry deleted and returns to status -1, with its taken time
                // set to the epoch.
                if (log.getStatus() != 1) {
                    Date now = new Date();
                    StockLog stockLog = new StockLog();
                    stockLog.setTime(now);
                    stockLog.setMutationType(3);
                    stockLog.setAmount(-log.getDosage());
                    stockLog.setMedicationId(log.getMedicationId());
                    log.setStockLogId(dbHelper.createStockLog(stockLog));
                    log.setStatus(1);
                    log.setTakenTime(now);
                } else {
                    if (log.getStockLogId() > 0) {
                        StockLog stockLog = dbHelper.getStockLog(log.getStockLogId());
                        if (stockLog != null) {
                            dbHelper.deleteStockLog(stockLog);
                        }
                    }
                    log.setStockLogId(-1);
                    log.setStatus(-1);
                    log.setTakenTime(new Date(0));
                }
                onIntakeLogChanged(log, takeMedicationDialog);
            }
        });
        takeMedicationDialog.setOnSkipButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip also toggles: any other status becomes 2, and status 2 goes back to -1.
                log.setStatus(log.getStatus() != 2 ? 2 : -1);
                onIntakeLogChanged(log, takeMedicationDialog);
            }
        });
        takeMedicationDialog.setOnRescheduleButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRescheduleDialog(log, scheduled, takeMedicationDialog);
            }
        });
        takeMedicationDialog.show();
    }

    /**
     * Opens a 24-hour time picker preset to the log's current rescheduled time. Only the OK button
     * changes anything.
     */
    private void showRescheduleDialog(final IntakeLog log, final Calendar scheduled, final TakeMedicationDialog takeMedicationDialog) {
        final TimePicker timePicker = new TimePicker(getActivity());
        Calendar rescheduled = Calendar.getInstance();
        rescheduled.setTime(log.getRescheduledTakenTime());
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(rescheduled.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(rescheduled.get(Calendar.MINUTE));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(timePicker);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rescheduling stays on the intake's own day.
                Calendar newTime = Utils.updateCalendar(scheduled, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0, 0);
                log.setRescheduledTakenTime(newTime.getTime());
                // The new time comes with status 0. The log's old alarm is removed before a new
                // one is made for the new time.
                log.setStatus(0);
                dbHelper.deleteIntakelogAlarm(getActivity(), log);
                dbHelper.createIntakelogAlarm(getActivity(), log);
                onIntakeLogChanged(log, takeMedicationDialog);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * The log is saved before the view reloads, because onLoad reads the logs from the database.
     */
    private void onIntakeLogChanged(IntakeLog log, TakeMedicationDialog takeMedicationDialog) {
        dbHelper.updateIntakeLog(log);
        takeMedicationDialog.dismiss();
        weekView.notifyDatasetChanged();
    }
}
