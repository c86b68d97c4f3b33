// Stand-in for the HR base platform (kd.hr.hbp): reads dates written in a DatePattern.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

public class DateUtils {

    /** The date the text gives in the pattern; null when the text is empty or does not fit the pattern. */
    public static Date stringToDate(String text, DatePattern pattern) {
        if (text == null || text.trim().isEmpty() || pattern == null) {
            return null;
        }
        try {
            return org.apache.commons.lang3.time.DateUtils.parseDateStrictly(text.trim(), pattern.getValue());
        } catch (ParseException e) {
            return null;
        }
    }
}
