/*
 * Tests of Utils. updateCalendar must return new calendars and leave its argument unchanged; the
 * start-of-day and end-of-day results must be 86399999 ms apart. The second test checks frequency
 * texts and intervals for given positions, and the time of a generated intake.
 */
package sa.zallarex.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import sa.zallarex.model.Intake;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void updateCalendarLeavesItsArgumentAlone() {
        Calendar now = Calendar.getInstance();
        long before = now.getTimeInMillis();
        Calendar start = Utils.updateCalendar(now, 0, 0, 0, 0);
        Calendar end = Utils.updateCalendar(now, 23, 59, 59, 999);
        assertEquals(before, now.getTimeInMillis());
        // 24 * 60 * 60 * 1000 - 1 = 86399999 ms, from 00:00:00.000 to 23:59:59.999 on the same
        // day.
        assertEquals(24 * 60 * 60 * 1000L - 1, end.getTimeInMillis() - start.getTimeInMillis());
    }

    @Test
    public void frequencyPositionsGiveIntakesAndIntervals() {
        // Position 0 gives "20 times a day", 19 gives "Once a day" and 28 gives "Every 10 days",
        // while intervalFormatter gives 1 for 19 and 2 for 20.
        assertEquals("20 times a day", Utils.frequencyFormatter(RuntimeEnvironment.getApplication(), 0));
        assertEquals("Once a day", Utils.frequencyFormatter(RuntimeEnvironment.getApplication(), 19));
        assertEquals("Every 10 days", Utils.frequencyFormatter(RuntimeEnvironment.getApplication(), 28));
        assertEquals(1, Utils.intervalFormatter(19));
        assertEquals(2, Utils.intervalFormatter(20));
        // The intake at index 1 of 3 must fall at 16:00, formatted as "HH:MM".
        Intake second = Utils.generateIntakeMoment(1, 3);
        assertEquals("16:00", Utils.timeFormatter(second.getHour(), second.getMinute()));
    }
}
