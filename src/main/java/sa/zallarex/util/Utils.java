package sa.zallarex.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Locale;

import sa.zallarex.R;
import sa.zallarex.model.Intake;

public class Utils {

    /**
     * The user's country as a lower-case ISO code: the SIM's, else the network's, else the default
     * locale's. It names the asset files of the med and pharmacy tables.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        if ((country == null || country.length() != 2) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        if (country == null || country.length() != 2) {
            country = Locale.getDefault().getCountry();
        }
        return country.toLowerCase(Locale.US);
    }

    /**
     * Returns a copy of c with the time of day set; c itself is left as it was.
     */
    public static Calendar updateCalendar(Calendar c, int hour, int minute, int second, int ms) {
        Calendar result = (Calendar) c.clone();
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);
        result.set(Calendar.SECOND, second);
        result.set(Calendar.MILLISECOND, ms);
        return result;
    }

    public static String minuteFormatter(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    public static String timeFormatter(int hour, int minute) {
        return minuteFormatter(hour) + ":" + minuteFormatter(minute);
    }

    public static int getDailyMinutes(int hour, int minute) {
        return hour * 60 + minute;
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Label of a frequency spinner position: 0 to 19 are 20 down to 1 intakes a day, 20 to 28 one
     * intake every 2 to 10 days.
     */
    public static String frequencyFormatter(Context context, int position) {
        if (position < 19) {
            return context.getString(R.string.intakes_a_day, 20 - position);
        }
        if (position == 19) {
            return context.getString(R.string.once_a_day);
        }
        return context.getString(R.string.every_days, intervalFormatter(position));
    }

    /**
     * Days between intake days for a frequency spinner position.
     */
    public static int intervalFormatter(int position) {
        return position < 20 ? 1 : position - 18;
    }

    /**
     * The i-th of count intakes of a day, dosage 1, spread evenly over the day from 08:00.
     */
    public static Intake generateIntakeMoment(int i, int count) {
        int minutes = (8 * 60 + i * 24 * 60 / count) % (24 * 60);
        return new Intake(minutes / 60, minutes % 60, 1);
    }
}
