/*
 * Turns an alarm broadcast into one notification covering every intake of today that is still
 * missed or not taken. The "alarm" extra ends in a type and an id: an "intake" id gets or creates
 * today's log for that intake, and an "intake_log" id loads an existing log. The code then queries
 * all of today's missed or empty logs and passes their ids to TakeMedicationActivity through the
 * notification's tap intent. One waiting log gives a tinted shape icon, the medication name and
 * its time, while several give only a count. A stored preference picks sound, vibration, both or
 * neither.
 */
package sa.zallarex.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sa.zallarex.R;
import sa.zallarex.TakeMedicationActivity;
import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Intake;
import sa.zallarex.model.IntakeLog;
import sa.zallarex.model.Medication;
import sa.zallarex.util.Utils;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Every notification uses this same id, so each new one replaces the one still showing instead
     * of stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    private DatabaseHelper dbHelper;
    private Intake intake;
    private Medication med;
    private Context mContext;
    /**
     * Set per broadcast from the intake or log time, and overwritten with a zero-padded form when
     * exactly one log is waiting.
     */
    private String scheduledTime = "";
    IntakeLog intakeLogReceive;

    SharedPreferences newPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        dbHelper = new DatabaseHelper(context);
        newPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar now = Calendar.getInstance();

        // With no "alarm" extra the broadcast is ignored and nothing is shown.
        if (intent.getStringExtra("alarm") != null) {
            Log.i("BroadCast", "AlarmReceive " + intent.getStringExtra("alarm"));
            // The last two path segments are the type and the id, so a value such as
            // "alarm/intake/12" gives type "intake" and id "12". The string must have at least two
            // segments.
            String[] s = intent.getStringExtra("alarm").split("/");
            String type = s[s.length - 2];
            String id = s[s.length - 1];

            if (type.equals("intake")) {
                intake = dbHelper.getIntake(Long.parseLong(id));
                scheduledTime = intake.getHour() + ":" + intake.getMinute();
                // The scheduled moment uses the current calendar with the intake's hour and minute
                // and zero seconds and milliseconds. It is passed as both the scheduled and the
                // rescheduled time of the new log.
                Date scheduled = Utils.updateCalendar(now, intake.getHour(), intake.getMinute(), 0, 0).getTime();
                intakeLogReceive = new IntakeLog(intake.getMedicationId(), intake.getId(), -1, scheduled, scheduled, intake.getDosage(), -1L);
                // The returned log replaces the local one, so an intake already logged for this
                // moment is reused rather than inserted again.
                intakeLogReceive = dbHelper.getOrCreateIntakeLog(intakeLogReceive);
            } else if (type.equals("intake_log")) {
                intakeLogReceive = dbHelper.getIntakeLog(Long.parseLong(id));
                scheduledTime = intakeLogReceive.getRescheduledTakenTime().getHours() + ":" + intakeLogReceive.getRescheduledTakenTime().getMinutes();
            }

            // The notification reflects this whole list, not only the log that fired the alarm, so
            // one alarm can announce several pending intakes.
            List<IntakeLog> emptyAndMissedIntakeLogs = dbHelper.getIntakeLogsTodayMissedOrEmpty();
            int size = emptyAndMissedIntakeLogs.size();
            Log.i("Size", "" + size);
            // Ids are copied in list order into an array of the same length, which becomes the
            // "intake_log_ids" extra.
            long[] intakeLogIds = new long[emptyAndMissedIntakeLogs.size()];
            for (int i = 0; i < emptyAndMissedIntakeLogs.size(); i++) {
                if (emptyAndMissedIntakeLogs.size() > 0) {
                    intakeLogIds[i] = emptyAndMissedIntakeLogs.get(i).getId();
                    Log.i("Size", size + " " + emptyAndMissedIntakeLogs.get(i).getId());
                }
            }

            // When the query returns no logs, no notification is posted and no sound or vibration
            // happens.
            if (size > 0) {
                Log.i("BroadCast", "intakelogShow" + Arrays.toString(intakeLogIds));

                Intent activityIntent = new Intent(context, TakeMedicationActivity.class);
                activityIntent.putExtra("intake_log_ids", intakeLogIds);
                // Request code 0 with FLAG_ONE_SHOT means the intent can be sent only once, and
                // FLAG_UPDATE_CURRENT gives a pending one not yet sent the new ids. The ids reach
                // TakeMedicationActivity as the "intake_log_ids" extra.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // The medication's shape value is used as an index into this resource array to
                // pick the icon drawable. The array is recycled after either branch.
                TypedArray shapeArray = mContext.getResources().obtainTypedArray(R.array.medication_shapes);
                NotificationCompat.Builder nBuilder =
                        new NotificationCompat.Builder(context)
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.drawable.shape_round_tablet);

                if (size == 1) { // if size is 1 --> give the medication name and time
                    med = dbHelper.getMedication(emptyAndMissedIntakeLogs.get(0).getMedicationId());
                    // The time comes from the waiting log, not from the alarm that fired, so it
                    // names the intake the user actually has to take.
                    scheduledTime = Utils.minuteFormatter(emptyAndMissedIntakeLogs.get(0).getRescheduledTakenTime().getHours()) + ":"
                            + Utils.minuteFormatter(emptyAndMissedIntakeLogs.get(0).getRescheduledTakenTime().getMinutes());

                    // getResourceId returns 0 when the index holds no resource. The decoded image
                    // is scaled to 100 by 100 pixels with filtering.
                    Bitmap icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources()
                                    , shapeArray.getResourceId(med.getMedicineShape()
                                            , 0))
                            , 100, 100, true);

                    // The bitmap is drawn onto itself through a multiply color filter, which tints
                    // its pixels with the medication's color before it becomes the large icon.
                    Canvas canvas = new Canvas(icon);
                    Paint p = new Paint();
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(med.getMedicineColor(), PorterDuff.Mode.MULTIPLY);
                    p.setColorFilter(porterDuffColorFilter);
                    canvas.drawBitmap(icon, 0, 0, p);
                    nBuilder
                            .setLargeIcon(icon)
                            .setContentText(med.getMedicineName() + " [" + scheduledTime + "]")
                            .setContentTitle("Nancy:'" + context.getResources().getString(R.string.medicine_time) + "'");
                } else if (size > 1) { // if size is greater than 1 --> just tell how many medications are waiting
                    nBuilder
                            .setContentText(size + " medications await intake")
                            .setContentTitle("Nancy:'" + context.getResources().getString(R.string.medicine_time) + "'");
                }
                shapeArray.recycle();

                // Tapping the notification both opens the activity and dismisses the notification.
                nBuilder.setAutoCancel(true);
                //for sound and vibrate
                if (newPrefs.getInt(context.getResources().getString(R.string.pref_notification), 1) == 1) {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(400);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    nBuilder.setSound(alarmSound);
                }
                if (newPrefs.getInt(context.getResources().getString(R.string.pref_notification), 1) == 2) {//for vibrate only
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(400);
                }
                if (newPrefs.getInt(context.getResources().getString(R.string.pref_notification), 1) == 3) {//for sound only
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    nBuilder.setSound(alarmSound);
                }

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, nBuilder.build());
            }
        }
    }
}
