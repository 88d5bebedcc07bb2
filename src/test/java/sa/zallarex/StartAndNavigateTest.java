/*
 * Robolectric tests of the app's first start and of moving between screens through the navigation
 * drawer in MainActivity. Each test begins from AppDriver.setUp. The first test builds
 * MainActivity itself and checks the toolbar title, the fragment in the R.id.main container, the
 * drawer labels, the seeded database and the WelcomeActivity that gets launched. The second test
 * starts through AppDriver.startMain, which is expected to launch no welcome screen. It then opens
 * each drawer screen and checks how back presses return to the agenda and exit only on a second
 * press within 3 s.
 */
package sa.zallarex;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sa.zallarex.db.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndNavigateTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    /**
     * The class of the fragment now in the R.id.main container, so table rows can hold the
     * expected screen as a Class; with no fragment there, findFragmentById gives null and this
     * call throws instead of failing an assertion.
     */
    private static Class<?> shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main).getClass();
    }

    /**
     * getTitle returns a CharSequence; String.valueOf turns it into a String, and a null title
     * into "null", so assertEquals compares plain strings.
     */
    private static String title(MainActivity main) {
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void firstStartShowsAgendaFillsTablesAndWelcomesOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The database checks below expect the seeded rows, so pending start-up work is given time
        // to run before anything is asserted.
        AppDriver.idle(1000);

        assertEquals("Intake agenda", title(main));
        assertEquals(IntakeAgendaFragment.class, shown(main));
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        // getView with a null convertView builds a fresh row for each position; each row must be a
        // TextView or the cast fails.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            items.add(((TextView) drawer.getAdapter().getView(i, null, drawer)).getText().toString());
        }
        // Nine entries in this order, and the positions the second test clicks follow from it: 1
        // is Intake agenda, 2 Medication and 8 Heart rate.
        assertEquals(Arrays.asList("My medication", "Intake agenda", "Medication", "Other", "Pharmacies",
                "ICE numbers", "Settings", "About", "Heart rate"), items);

        DatabaseHelper db = new DatabaseHelper(main);
        // A fresh first start is expected to seed 8 medications, with "Amoxicillin 500mg" first,
        // and 4 pharmacies.
        assertEquals(8, db.read("").size());
        assertEquals("Amoxicillin 500mg", db.read("").get(0).getName());
        assertEquals(4, db.getPharmacyList().size());

        // getNextStartedActivity removes the intent from Robolectric's queue, so it can be read
        // only once.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The welcome screen is built from the captured intent; pressing start must finish it and
        // store has_shown_welcome as true, the same key AlarmTest sets before it starts
        // MainActivity.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        welcome.findViewById(R.id.btnStart).performClick();
        assertTrue(welcome.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("has_shown_welcome", false));
    }

    @Test
    public void drawerOpensEachScreenAndBackReturnsThenExits() {
        MainActivity main = AppDriver.startMain();
        assertNull("welcome already shown", shadowOf(main).getNextStartedActivity());

        // Each row is {drawer position, fragment class, toolbar title}; positions 0 and 3 are not
        // clicked.
        Object[][] screens = {{1, IntakeAgendaFragment.class, "Intake agenda"}, {2, MedicationFragment.class, "Medication"},
                {4, PharmaciesFragment.class, "Pharmacies"}, {5, ICENumbersFragment.class, "ICE numbers"},
                {6, SettingsFragment.class, "Settings"}, {7, AboutNancyFragment.class, "About"},
                {8, HeartrateFragment.class, "Heart rate"}};
        for (Object[] s : screens) {
            AppDriver.clickDrawerItem(main, (Integer) s[0]);
            assertEquals(s[1], shown(main));
            assertEquals(s[2], title(main));
        }

        // Heart rate is showing after the loop, so one back press returns to the agenda without
        // exiting or showing a toast.
        main.onBackPressed();
        AppDriver.idle(1000);
        assertEquals(IntakeAgendaFragment.class, shown(main));
        assertEquals(0, ShadowToast.shownToastCount());

        // On the agenda, a first back press only shows the exit toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        // 3100 ms is past the 3 s window, so the next press counts as a first press again: a
        // second toast, and no finish.
        AppDriver.idle(3100);
        main.onBackPressed(); // more than 3 s later: only the toast again
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // 2000 ms after the previous press is inside the window, so this press finishes the
        // activity.
        AppDriver.idle(2000);
        main.onBackPressed(); // within 3 s
        assertTrue(main.isFinishing());
    }
}
