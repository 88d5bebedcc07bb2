package sa.zallarex;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import sa.zallarex.db.DatabaseHelper;
import sa.zallarex.model.Medication;
import sa.zallarex.model.StockLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MedicationTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void addMedicationStoresItsIntakesAlarmsAndFirstStock() {
        MainActivity main = AppDriver.startMain();
        AddMedicationActivity add = AppDriver.openAddScreen(main);
        AppDriver.fillNew(add, "Ibuprofen 400mg", 18);
        AppDriver.save(main, add);

        DatabaseHelper db = new DatabaseHelper(main);
        List<Medication> meds = db.getActiveMedicationList();
        assertEquals(1, meds.size());
        Medication medication = meds.get(0);
        assertEquals("Ibuprofen 400mg", medication.getMedicineName());
        assertEquals(2, medication.getIntakes().size());
        List<StockLog> stock = db.getStockLogMedication(medication.getId());
        assertEquals(1, stock.size());
        assertEquals(1, stock.get(0).getMutationType());
        assertEquals(30f, stock.get(0).getAmount(), 0f);
        // 08:00 has passed at noon; only 20:00 gets an alarm.
        assertEquals(1, shadowOf(main.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

        ListView list = (ListView) main.findViewById(R.id.listMedications);
        assertEquals(1, list.getAdapter().getCount());
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvName);
        assertEquals("Ibuprofen 400mg", name.getText().toString());
    }
}
