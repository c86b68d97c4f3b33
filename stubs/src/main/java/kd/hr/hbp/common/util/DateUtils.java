// Stand-in for the HR base platform (kd.hr.hbp): reads dates written in a DatePattern.
package kd.hr.hbp.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The date the text gives in the pattern; null when the text is empty or does not fit the pattern. */
    public static Date stringToDate(String text, DatePattern pattern) {
        if (text == null || text.trim().isEmpty() || pattern == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern.getValue());
        format.setLenient(false);
        String s = text.trim();
        ParsePosition at = new ParsePosition(0);
        Date date = format.parse(s, at);
        return at.getIndex() == s.length() ? date : null;
    }
}
