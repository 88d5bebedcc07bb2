/*
 * Contract for turning a calendar date or an hour of day into display text.
 */
package sa.zallarex.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {
    String interpretDate(Calendar date);
    String interpretTime(int hour);
}
