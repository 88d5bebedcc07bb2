/*
 * Robolectric tests for the medication list and the add/edit screen. Each test starts MainActivity
 * with a DatabaseHelper on it. Medications are created through AppDriver or the add screen's
 * controls, and the tests check the stored medication, intakes and stock logs, the alarms in the
 * shadow AlarmManager, and the list rows. Stock mutation types seen here are 1 for the first
 * stock, 2 for a refill, and 4 for a correction set while editing. Several tests idle past 31 s so
 * the list's 30 s refresh has run before they read it.
 */
package sa.zallarex;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Medication;
import sa.zallarex.model.StockLog;
import sa.zallarex.pickers.HorizontalNumberPicker;
import sa.zallarex.pickers.TimePicker;
import sa.zallarex.util.Utils;
import sa.zallarex.view.ColorSelectorLayout;
import sa.zallarex.view.ShapeSelectorLayout;
import sa.zallarex.view.TransformLayoutWithHeader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MedicationTest {

    private MainActivity main;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        AppDriver.setUp();
        main = AppDriver.startMain();
        db = new DatabaseHelper(main);
    }

    /**
     * Counts every alarm scheduled so far, used to check that saves and edits leave exactly one
     * alarm per intake.
     */
    private int alarms() {
        return shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    private ListView list() {
        // Looked up again on each call, since drawer navigation can replace the view that holds
        // the list.
        return (ListView) main.findViewById(R.id.listMedications);
    }

    private Dialog openMedicationDialog(int position) {
        // The item is clicked with a freshly built row view. The latest dialog is returned even if
        // the click opened none, in which case it is an older one.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        AppDriver.idle(1000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void addMedicationStoresItsIntakesAlarmsAndFirstStock() {
        AddMedicationActivity add = AppDriver.openAddScreen(main);
        TransformLayoutWithHeader name = (TransformLayoutWithHeader) add.findViewById(R.id.tlMedicineName);
        TextView etName = (TextView) name.getEditView().findViewById(R.id.etMedicineName);
        etName.setText("Ibu");
        // Typing "Ibu" offers suggestions, and the second one is "Ibuprofen 400mg".
        assertEquals("Ibuprofen 400mg", ((android.widget.AutoCompleteTextView) etName).getAdapter().getItem(1));
        ((ShapeSelectorLayout) name.getEditView().findViewById(R.id.slMedicineShape)).getChildAt(2).performClick();
        ((ColorSelectorLayout) name.getEditView().findViewById(R.id.slMedicineColor)).getChildAt(3).performClick();
        AppDriver.fillNew(add, "Ibuprofen 400mg", 18);
        AppDriver.save(main, add);

        List<Medication> meds = db.getActiveMedicationList();
        assertEquals(1, meds.size());
        Medication medication = meds.get(0);
        assertEquals("Ibuprofen 400mg", medication.getMedicineName());
        // The third shape child stores shape 2, and the fourth colour child stores med_green.
        assertEquals(2, medication.getMedicineShape());
        assertEquals(main.getResources().getColor(R.color.med_green), medication.getMedicineColor());
        assertEquals(2, medication.getIntakes().size());
        List<StockLog> stock = db.getStockLogMedication(medication.getId());
        assertEquals(1, stock.size());
        // A new medication gets one stock log, of type 1, for its starting amount of 30.
        assertEquals(1, stock.get(0).getMutationType());
        assertEquals(30f, stock.get(0).getAmount(), 0f);
        // 08:00 has passed at noon: its alarm rings from tomorrow on, 20:00's from today.
        assertEquals(2, alarms());
        Calendar tomorrow8 = Utils.updateCalendar(Calendar.getInstance(), 8, 0, 0, 0);
        tomorrow8.add(Calendar.DAY_OF_MONTH, 1);
        // Two intakes give two alarms. The later one is tomorrow at 08:00, because today's 08:00
        // has already passed.
        assertEquals(tomorrow8.getTimeInMillis(), Collections.max(shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms()).triggerAtTime);
        assertEquals("Ibuprofen 400mg", ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void backConfirmedWithYesSavesTheMedication() {
        AddMedicationActivity add = AppDriver.openAddScreen(main);
        AppDriver.fillNew(add, "Ibuprofen 400mg", 18);
        add.onBackPressed();
        // Back on a filled-in screen asks to save. The positive button saves and finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(1000);
        // The add screen's result is fed back into main by hand. From it, main lists the
        // medication and schedules its two alarms.
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppDriver.idle(1000);
        assertTrue(add.isFinishing());
        assertEquals("Ibuprofen 400mg", db.getActiveMedicationList().get(0).getMedicineName());
        assertEquals(2, alarms());
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void saveRejectsAnEmptyNameAndAClashingIntakeTime() {
        AddMedicationActivity add = AppDriver.openAddScreen(main);
        // A name of a single space is rejected: the screen stays open and nothing is stored.
        AppDriver.fillNew(add, " ", 18);
        add.findViewById(R.id.tvSave).performClick();
        AppDriver.idle(1000);
        assertFalse(add.isFinishing());
        assertTrue(db.getActiveMedicationList().isEmpty());

        AppDriver.toggle(add, R.id.tlReminders);
        ListView lvIntakes = (ListView) add.findViewById(R.id.lvIntakes);
        // Row 1 is the 20:00 intake. Setting it to 08:00 clashes with row 0, so the dialog stays
        // open and shows the duplicate-time message.
        lvIntakes.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentHour(8);
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentMinute(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(AppDriver.visible(dialog.findViewById(R.id.tvDupeTime)));
    }

    @Test
    public void editRecreatesIntakesAndCorrectsTheStock() {
        AppDriver.addMedication(main, "Ibuprofen 400mg", 18);
        openMedicationDialog(0).findViewById(R.id.btnEdit).performClick();
        AddMedicationActivity edit = AppDriver.startNext(main, AddMedicationActivity.class);
        // The edit screen reopens with the frequency chosen when the medication was added.
        assertEquals(18, ((Spinner) edit.findViewById(R.id.spnFrequencies)).getSelectedItemPosition());

        AppDriver.toggle(edit, R.id.tlStockManagement);
        TransformLayoutWithHeader stock = (TransformLayoutWithHeader) edit.findViewById(R.id.tlStockManagement);
        stock.getEditView().findViewById(R.id.btnEditStockLevel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((HorizontalNumberPicker) dialog.findViewById(R.id.hnpEditStock)).setValue(25);
        // Setting the stock from 30 to 25 is stored as a type 4 correction of -5, the difference,
        // not as the new level.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(1000);

        TransformLayoutWithHeader name = (TransformLayoutWithHeader) edit.findViewById(R.id.tlMedicineName);
        AppDriver.toggle(edit, R.id.tlMedicineName);
        ((TextView) name.getEditView().findViewById(R.id.etMedicineName)).setText("Ibuprofen 200mg");
        AppDriver.save(main, edit);

        Medication medication = db.getActiveMedicationList().get(0);
        assertEquals("Ibuprofen 200mg", medication.getMedicineName());
        assertEquals(2, medication.getIntakes().size());
        // Saving recreates the intakes, and their alarms stay at two, not two added to the old
        // ones.
        assertEquals(2, alarms());
        List<StockLog> logs = db.getStockLogMedication(medication.getId());
        assertEquals(4, logs.get(1).getMutationType());
        assertEquals(-5f, logs.get(1).getAmount(), 0f);
        assertEquals(25f, db.getStockCountMedication(medication.getId()), 0f);
    }

    @Test
    public void listShowsNextIntakeAndStockSoonestFirst() {
        AppDriver.addMedication(main, "Every two days", 20);
        AppDriver.addMedication(main, "Twice a day", 18);
        // Idling past 31 s lets the list's 30 s refresh fill in the next intakes and sort the list
        // soonest first.
        AppDriver.idle(31000);

        Medication first = (Medication) list().getAdapter().getItem(0);
        Medication second = (Medication) list().getAdapter().getItem(1);
        assertEquals("Twice a day", first.getMedicineName());
        Calendar now = Calendar.getInstance();
        // At the test's time of day, "Twice a day" next rings today at 20:00, which puts it first.
        assertEquals(Utils.updateCalendar(now, 20, 0, 0, 0).getTimeInMillis(), first.getNextIntake().getTime());
        // Its 08:00 intake today has passed, so the next is two days on.
        Calendar inTwoDays = Utils.updateCalendar(now, 8, 0, 0, 0);
        inTwoDays.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(inTwoDays.getTimeInMillis(), second.getNextIntake().getTime());
        TextView stock = (TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.tvStock);
        assertEquals("30.0 Pills", stock.getText().toString());
    }

    @Test
    public void nextIntakeIsTheFirstOneOfTheNextScheduledDay() {
        // One medication starts tomorrow. The other runs every two days from yesterday, so today
        // is not one of its days and tomorrow is. Both must report tomorrow's 08:00, the first
        // intake of that day.
        AppDriver.addMedicationStartingIn(main, 1, "From tomorrow", 18);
        AppDriver.addMedicationStartingIn(main, -1, "Every two days since yesterday", 20);
        Calendar tomorrow8 = Utils.updateCalendar(Calendar.getInstance(), 8, 0, 0, 0);
        tomorrow8.add(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 2; i++) {
            Medication medication = (Medication) list().getAdapter().getItem(i);
            assertEquals(medication.getMedicineName(), tomorrow8.getTime(), medication.getNextIntake());
        }
    }

    @Test
    public void leavingTheListWhileItRefreshesKeepsTheAppRunning() {
        AppDriver.addMedication(main, "Ibuprofen 400mg", 18);
        List<Runnable> running = new ArrayList<>();
        // Background work of the refresh task is collected, not run, so it can be finished after
        // the list has gone.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        AppDriver.idle(31000); // the list refreshes every 30 s
        // Exactly one refresh started during the 31 s idle.
        assertEquals(1, running.size());
        AppDriver.clickDrawerItem(main, 1);
        // The held refresh finishes after the drawer has switched to the agenda. The app must keep
        // running and still show the WeekView.
        running.get(0).run();
        AppDriver.idle(1000);
        assertNotNull(main.findViewById(R.id.weekView));
    }

    @Test
    public void refillLogsTheAddedStockAndDeleteRemovesEverything() {
        AppDriver.addMedication(main, "Ibuprofen 400mg", 18);
        long id = db.getActiveMedicationList().get(0).getId();
        Dialog dialog = openMedicationDialog(0);
        dialog.findViewById(R.id.btnAdd).performClick();
        ((HorizontalNumberPicker) dialog.findViewById(R.id.hnpAddStock)).setValue(10);
        // A refill of 10 is logged as type 2, and after the refresh the row shows 40.0 in place of
        // 30.0.
        dialog.findViewById(R.id.btnDone).performClick();
        AppDriver.idle(31000);
        List<StockLog> logs = db.getStockLogMedication(id);
        assertEquals(2, logs.get(1).getMutationType());
        assertEquals("40.0 Pills", ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.tvStock)).getText().toString());

        // Deleting removes the medication, its intakes, its stock logs, its alarms and its list
        // row.
        openMedicationDialog(0).findViewById(R.id.btnDelete).performClick();
        AppDriver.idle(31000);
        assertTrue(db.getActiveMedicationList().isEmpty());
        assertTrue(db.getMedicationIntakes(id).isEmpty());
        assertTrue(db.getStockLogMedication(id).isEmpty());
        assertEquals(0, alarms());
        assertEquals(0, list().getAdapter().getCount());
        assertNotNull(dialog);
    }
}
