package sa.zallarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import sa.zallarex.view.ClearableAutoCompleteTextView;
import sa.zallarex.view.TransformLayoutWithHeader;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, for the tests. Background tasks run inline, and the clock's time
 * zone is chosen so that the local time is about noon: the intakes made by the add screen (08:00
 * and 20:00 for two a day) are then one past and one still to come today.
 */
public class AppDriver {

    public static void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset < -12 ? offset + 24 : offset)));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static MainActivity startMain() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("has_shown_welcome", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return main;
    }

    public static void clickDrawerItem(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle(1000);
    }

    /** Medication screen, add button: the add screen opens with the intent the fragment sent. */
    public static AddMedicationActivity openAddScreen(MainActivity main) {
        clickDrawerItem(main, 2);
        main.findViewById(R.id.btnAddMedication).performClick();
        return startNext(main, AddMedicationActivity.class);
    }

    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(1000);
        return activity;
    }

    /** Clicks a section's header, which switches it between view and edit mode. */
    public static void toggle(Activity add, int sectionId) {
        ((TransformLayoutWithHeader) add.findViewById(sectionId)).findViewById(R.id.header).performClick();
        idle(1000);
    }

    /** Types the name, opens the reminders and picks a frequency spinner position. */
    public static void fillNew(AddMedicationActivity add, String name, int frequencyPosition) {
        TransformLayoutWithHeader name_ = (TransformLayoutWithHeader) add.findViewById(R.id.tlMedicineName);
        ((ClearableAutoCompleteTextView) name_.getEditView().findViewById(R.id.etMedicineName)).setText(name);
        toggle(add, R.id.tlReminders);
        TransformLayoutWithHeader reminders = (TransformLayoutWithHeader) add.findViewById(R.id.tlReminders);
        ((Spinner) reminders.getEditView().findViewById(R.id.spnFrequencies)).setSelection(frequencyPosition);
        idle(1000);
    }

    /** Saves with the save text and hands the result back to the main screen. */
    public static void save(MainActivity main, AddMedicationActivity add) {
        add.findViewById(R.id.tvSave).performClick();
        idle(1000);
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle(1000);
    }

    /** Adds a medication through the add screen and returns to the list. */
    public static void addMedication(MainActivity main, String name, int frequencyPosition) {
        AddMedicationActivity add = openAddScreen(main);
        fillNew(add, name, frequencyPosition);
        save(main, add);
    }

    /** Adds a medication through the add screen with its start date that many days from today. */
    public static void addMedicationStartingIn(MainActivity main, int days, String name, int frequencyPosition) {
        AddMedicationActivity add = openAddScreen(main);
        fillNew(add, name, frequencyPosition);
        toggle(add, R.id.tlSchema);
        add.findViewById(R.id.llStartDate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog.findViewById(R.id.dpStartDate)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        save(main, add);
    }

    public static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
