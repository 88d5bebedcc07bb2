/*
 * Robolectric tests that open MainActivity's drawer screens and check what each one shows. The
 * screens covered are the pharmacy list read from an asset, the ICE contacts list fed by a fake
 * contacts provider, the settings screen, whose choices then shape an intake alarm and the take
 * screen, and the about screen. Each test starts from AppDriver.setUp. The rows helper flattens a
 * ListView's adapter into one string per row, so list contents can be compared as plain text.
 */
package sa.zallarex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sa.zallarex.alarm.AlarmReceiver;
import sa.zallarex.db.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    /**
     * Builds each row with a null convertView, so every row is inflated fresh. For each id it
     * appends the TextView's text, with a "|" before every part after the first; an id of 0 means
     * the row view itself is the TextView. Hidden TextViews are skipped, but a visible one with
     * empty text still adds its separator. So a row whose position reads "ICE 1" and whose visible
     * name is empty becomes "ICE 1|".
     */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder();
            for (int id : ids) {
                TextView tv = (TextView) (id == 0 ? row : row.findViewById(id));
                if (AppDriver.visible(tv)) line.append(line.length() > 0 ? "|" : "").append(tv.getText());
            }
            rows.add(line.toString());
        }
        return rows;
    }

    @Test
    public void pharmaciesShowNameAndAddressFromAsset() {
        MainActivity main = AppDriver.startMain();
        // Drawer item 4 opens the pharmacy list. Each row is a single TextView holding name and
        // address on two lines, hence the id 0.
        AppDriver.clickDrawerItem(main, 4);
        List<String> rows = rows((ListView) main.findViewById(R.id.lvPharmacies), 0);
        assertEquals(4, rows.size());
        assertTrue(rows.contains("Main Street Pharmacy\nMain Street 12, 10001 New York"));
        assertTrue(rows.contains("Oak Avenue Pharmacy\nOak Avenue 250B, 60601 Chicago"));
    }

    /** Contacts (id, name) with phones (contact id, number, type); honours the name LIKE 'x%' filter. */
    public static class FakeContacts extends ContentProvider {
        /**
         * Each row is {contact id, number, phone type}. Contact 2 has a home and a mobile number,
         * contact 4 a work number and contact 1 a mobile number; contacts 3 and 5 have none.
         */
        static final Object[][] PHONES = {{2L, "0101", Phone.TYPE_HOME}, {2L, "0611", Phone.TYPE_MOBILE},
                {4L, "0622", Phone.TYPE_WORK}, {1L, "0999", Phone.TYPE_MOBILE}};
        /**
         * Each row is {contact id, display name}, shared with the tests that build it.
         */
        final Object[][] contacts;

        FakeContacts(Object[]... contacts) {
            this.contacts = contacts;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns are laid out in the caller's projection order. A column this fake does not
            // map is filled with null.
            MatrixCursor c = new MatrixCursor(projection);
            // Phone lookups are recognised by the URI path; any other path is answered from the
            // contacts rows.
            boolean phones = uri.getPath().startsWith("/data/phones");
            List<Object[]> rows = new ArrayList<>(Arrays.asList(phones ? PHONES : contacts));
            // Any non-null sort order sorts by the second field, ignoring case: the display name
            // for contacts, or the number for phones. The text of the sort argument itself is not
            // parsed.
            if (sort != null) rows.sort((a, b) -> ((String) a[1]).compareToIgnoreCase((String) b[1]));
            for (Object[] row : rows) {
                // Phone rows are kept only when their contact id equals the first selection
                // argument. Contact rows are kept only when the name starts with that argument,
                // minus its "%" and compared case-insensitively. Both branches assume args has at
                // least one element.
                if (phones ? !row[0].toString().equals(args[0])
                        : !((String) row[1]).toLowerCase().startsWith(args[0].replace("%", "").toLowerCase())) continue;
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        // _id, display_name and data1/data2 are the column names the app's query
                        // asks for, mapped to the row's id, name or number, and phone type.
                        case "_id": out[i] = row[0]; break;
                        case "display_name": case "data1": out[i] = row[1]; break;
                        case "data2": out[i] = row[2]; break;
                        default: out[i] = null;
                    }
                }
                c.addRow(out);
            }
            return c;
        }

        /**
         * Only query is used by these tests. The other provider methods return null or 0 and
         * change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void iceNumbersListsOnlyIceContactsNumbered() {
        // Sorted by name, the three ICE contacts come as "ICE", "ICE: Dad", "ICE: Mum". Bob Smith,
        // who has 0999, and Alice do not start with ICE and drop out. "ICE" has no phones, so only
        // its position and an empty name show. Dad's 0622 is a work number and lands in the
        // other-number view. Mum's 0101 and 0611 fill the home and mobile views.
        ListView list = iceList(new Object[]{1L, "Bob Smith"}, new Object[]{2L, "ICE: Mum"},
                new Object[]{3L, "Alice"}, new Object[]{4L, "ICE: Dad"}, new Object[]{5L, "ICE"});
        List<String> rows = rows(list, R.id.tvICEPosition, R.id.tvICEName, R.id.tvICEHomeNumber,
                R.id.tvICEMobileNumber, R.id.tvICEOtherNumber);
        assertEquals(Arrays.asList("ICE 1|", "ICE 2|Dad|0622", "ICE 3|Mum|0101|0611"), rows);
        // A row reused for a contact without numbers shows none of the previous contact's.
        View reused = list.getAdapter().getView(0, list.getAdapter().getView(2, null, list), list);
        assertEquals(View.GONE, reused.findViewById(R.id.tvICEHomeNumber).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.tvICEMobileNumber).getVisibility());
    }

    private static ListView iceList(Object[]... contacts) {
        // Registered under the contacts authority before MainActivity starts, so every contacts
        // query the ICE screen makes reaches FakeContacts.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new FakeContacts(contacts));
        MainActivity main = AppDriver.startMain();
        AppDriver.clickDrawerItem(main, 5);
        return (ListView) main.findViewById(R.id.lvICENumbers);
    }

    @Test
    public void settingsStoreModeAndSnoozeWhichAlarmAndTakeScreenUse() {
        MainActivity main = AppDriver.startMain();
        AppDriver.addMedication(main, "Ibuprofen 400mg", 18);
        AppDriver.clickDrawerItem(main, 6);
        // Both choices are written to the default shared preferences as soon as the controls are
        // clicked, with no separate save step.
        main.findViewById(R.id.rbVibrate).performClick();
        main.findViewById(R.id.hnpSnooze).findViewById(R.id.btnPlus).performClick();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt(main.getString(R.string.pref_notification), 0));
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(main).getInt("pref_snooze", 0));

        // The 08:00 intake's alarm, app closed: vibration only, no sound.
        long intakeId = new DatabaseHelper(main).getActiveMedicationList().get(0).getIntakes().stream()
                .filter(i -> i.getHour() == 8).findFirst().get().getId();
        // The receiver is driven directly with the "alarm" extra in the same URI form it reads,
        // built from the 08:00 intake's id.
        new AlarmReceiver().onReceive(main, new Intent().putExtra("alarm", "nancy://intake/" + intakeId));
        Notification n = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The vibrate mode set above shows here: the posted notification has no sound, and the
        // vibrator ran for 400 ms.
        assertNull(n.sound);
        assertEquals(400, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The notification's content intent is the one that opens TakeMedicationActivity. The
        // snooze button on the first row shows the 6 minutes stored above.
        Intent take = shadowOf(n.contentIntent).getSavedIntent();
        TakeMedicationActivity screen = Robolectric.buildActivity(TakeMedicationActivity.class, take).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lvTakeMedication);
        TextView snooze = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.btnSnooze);
        assertEquals(main.getString(R.string.snooze) + " (6 min )", snooze.getText().toString());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainActivity main = AppDriver.startMain();
        // Drawer item 7 opens the about screen, which shows the app name and version.
        AppDriver.clickDrawerItem(main, 7);
        assertEquals("Zallarex", ((TextView) main.findViewById(R.id.tvAboutName)).getText().toString());
        assertEquals("1.0", ((TextView) main.findViewById(R.id.tvAboutVersion)).getText().toString());
    }
}
