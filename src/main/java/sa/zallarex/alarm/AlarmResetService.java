/*
 * Registers the alarms again from the database, and BootReceiver starts it. For each intake of
 * each active medication, it steps forward from the start date in jumps of the intake interval
 * until the moment lies in the future, then creates a repeating intake alarm there. It then
 * re-registers an alarm for each stored log whose rescheduled time is still ahead, and stops
 * itself once done.
 */
package sa.zallarex.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Intake;
import sa.zallarex.model.IntakeLog;
import sa.zallarex.model.Medication;

public class AlarmResetService extends Service {
    DatabaseHelper dbHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service. Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new DatabaseHelper(this);
        List<Medication> medicationList = dbHelper.getActiveMedicationList();

        for (Medication medication : medicationList) {
            List<Intake> intakeList = medication.getIntakes();
            for (Intake intake : intakeList) {

                // The start date is cloned so that changing the hours and the date does not alter
                // the medication object.
                Date intakeMoment = (Date) medication.getStartDate().clone();
                intakeMoment.setHours(intake.getHour());
                intakeMoment.setMinutes(intake.getMinute());
                intakeMoment.setSeconds(0);
                // A passed moment moves on to its next intake day.
                while (!intakeMoment.after(Calendar.getInstance().getTime())) {
                    // For example, a start of Monday 08:00 with an interval of 2 days and a
                    // current time of Tuesday 10:00 ends at Wednesday 08:00. The interval must be
                    // positive for the loop to end.
                    intakeMoment.setDate(intakeMoment.getDate() + medication.getIntakeInterval());
                }

                if (intakeMoment.after(Calendar.getInstance().getTime())) {
                    dbHelper.createIntakeAlarm(this, intake.getId(), intakeMoment.getTime(), medication.getIntakeInterval());
                }
            }
        }

        List<IntakeLog> scheduledIntakeLogs = dbHelper.getIntakeLogsInFuture();

        Log.i("Size", "" + scheduledIntakeLogs.size());
        long now = System.currentTimeMillis();
        for (IntakeLog intakeLog : scheduledIntakeLogs) {
            if (intakeLog.getRescheduledTakenTime().getTime() > now) {
                dbHelper.createIntakelogAlarm(this, intakeLog);
            }
        }
        // All work runs synchronously in onCreate, so the service can stop right away.
        stopSelf();
    }
}
