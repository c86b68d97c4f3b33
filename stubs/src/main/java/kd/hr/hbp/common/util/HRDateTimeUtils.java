// Stand-in for the HR base platform (kd.hr.hbp): reads a date written as yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or yyyyMMdd.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

public class HRDateTimeUtils {

    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("no date", 0);
        }
        return org.apache.commons.lang3.time.DateUtils.parseDateStrictly(text.trim(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd");
    }
}
