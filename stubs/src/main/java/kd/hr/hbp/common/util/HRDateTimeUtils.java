// Stand-in for the HR base platform (kd.hr.hbp): reads a date written as yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or yyyyMMdd.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        String s = text.trim();
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : s.contains("-") ? "yyyy-MM-dd" : "yyyyMMdd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(s);
    }
}
