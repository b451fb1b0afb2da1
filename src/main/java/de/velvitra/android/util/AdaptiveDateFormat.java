package de.velvitra.android.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time as short as it can still be told apart: today's as a time of day, this year's as
 * day and month, older ones as a full date.
 */
public class AdaptiveDateFormat {
    private AdaptiveDateFormat() {
    }

    public static String formatSeconds(long seconds) {
        Date date = new Date(seconds * 1000);
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();

        Locale locale = Locale.getDefault();
        if(then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
        } else if(then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            String pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, "dMMM");
            return new SimpleDateFormat(pattern, locale).format(date);
        } else {
            return DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date);
        }
    }
}
