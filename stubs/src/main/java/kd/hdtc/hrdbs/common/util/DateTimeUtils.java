// Stand-in for the base library (kd.hdtc.hrdbs): date helpers.
package kd.hdtc.hrdbs.common.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DateTimeUtils {

    public static Date getNowDateTime() {
        return new Date();
    }

    /** The date as "yyyy-MM-dd HH:mm:ss". */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : DateFormatUtils.format(date, pattern);
    }
}
