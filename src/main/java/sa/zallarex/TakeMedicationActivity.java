/*
 * Turns the intake logs named in the launching intent into a list of TakeMedication rows, each
 * holding its medication and the remark of a nearby log, and shows them through
 * TakeMedicationArrayAdapter. Each of the adapter's take, snooze and skip callbacks updates that
 * row's log in the database. It then removes the row through removeRow, which closes the activity
 * once the list is empty. The snooze length is read from preferences once in onCreate and passed
 * to the adapter.
 */
package sa.zallarex;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sa.zallarex.adapter.TakeMedicationArrayAdapter;
import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.IntakeLog;
import sa.zallarex.model.Medication;
import sa.zallarex.model.StockLog;
import sa.zallarex.model.TakeMedication;

/**
 * Lists the intake logs passed as "intake_log_ids" and lets the user take, snooze or skip each.
 */
public class TakeMedicationActivity extends ActionBarActivity {

    private Toolbar toolbar;
    private ListView lvTakeMedication;
    private DatabaseHelper dbHelper;
    private TakeMedicationArrayAdapter takeMedicationArrayAdapter;
    private List<TakeMedication> takeMedications = new ArrayList<TakeMedication>();
    private int snoozeMinutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_medication);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.medicine_time));

        dbHelper = new DatabaseHelper(this);
        // Uses the same key and the same 5-minute default as SettingsFragment.
        snoozeMinutes = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_snooze", 5);

        // Without this extra the list stays empty, and the activity finishes right after setup.
        long[] intakeLogIds = getIntent().getLongArrayExtra("intake_log_ids");
        if (intakeLogIds != null) {
            for (long id : intakeLogIds) {
                IntakeLog log = dbHelper.getIntakeLog(id);
                Medication medication = dbHelper.getMedication(log.getMedicationId());
                IntakeLog lastLog = dbHelper.getNearestIntakeLog(log.getMedicationId(), log, 2);
                String note = lastLog != null && lastLog.getRemark() != null ? lastLog.getRemark() : "";
                takeMedications.add(new TakeMedication(medication, log, note));
            }
        }

        takeMedicationArrayAdapter = new TakeMedicationArrayAdapter(snoozeMinutes, this, takeMedications);
        takeMedicationArrayAdapter.setTakeTakeMedicationArrayAdapterCallback(new TakeMedicationArrayAdapter.TakeTakeMedicationArrayAdapterCallback() {
            @Override
            public void takePressed(String note, int position) {
                // Marks the log taken now with the user's note. It books the dosage off stock as a
                // negative amount with mutation type 3, and stores the stock log's id on the
                // intake log so the intake agenda can later delete that entry.
                IntakeLog log = takeMedications.get(position).getIntakeLog();
                log.setStatus(1);
                log.setTakenTime(new Date());
                log.setRemark(note);

                StockLog stockLog = new StockLog();
                stockLog.setTime(new Date());
                stockLog.setMutationType(3);
                stockLog.setAmount(-log.getDosage());
                stockLog.setMedicationId(log.getMedicationId());
                log.setStockLogId(dbHelper.createStockLog(stockLog));

                dbHelper.updateIntakeLog(log);
                removeRow(position);
            }
        });
        takeMedicationArrayAdapter.setSnoozeTakeMedicationArrayAdapterCallback(new TakeMedicationArrayAdapter.SnoozeTakeMedicationArrayAdapterCallback() {
            @Override
            public void snoozePressed(int position) {
                IntakeLog log = takeMedications.get(position).getIntakeLog();
                // Example: with 5 snooze minutes, a press at 08:00 sets the rescheduled time to
                // 08:05 and status 0, and an alarm is created for it.
                log.setRescheduledTakenTime(new Date(System.currentTimeMillis() + snoozeMinutes * 60 * 1000L));
                log.setStatus(0);
                dbHelper.updateIntakeLog(log);
                dbHelper.createIntakelogAlarm(TakeMedicationActivity.this, log);
                removeRow(position);
            }
        });
        takeMedicationArrayAdapter.setSkipTakeMedicationArrayAdapterCallback(new TakeMedicationArrayAdapter.SkipTakeMedicationArrayAdapterCallback() {
            @Override
            public void skipPressed(int position) {
                IntakeLog log = takeMedications.get(position).getIntakeLog();
                log.setStatus(2);
                dbHelper.updateIntakeLog(log);
                removeRow(position);
            }
        });

        lvTakeMedication = (ListView) findViewById(R.id.lvTakeMedication);
        lvTakeMedication.setAdapter(takeMedicationArrayAdapter);

        // Checked after the adapter is attached, so a launch with no valid rows closes at once.
        if (takeMedications.isEmpty()) {
            finish();
        }
    }

    /**
     * Drops the handled row and refreshes the list. Handling the last row closes the screen.
     */
    private void removeRow(int position) {
        takeMedications.remove(position);
        takeMedicationArrayAdapter.notifyDataSetChanged();
        if (takeMedications.isEmpty()) {
            finish();
        }
    }
}
