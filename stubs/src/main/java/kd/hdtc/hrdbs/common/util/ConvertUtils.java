// Stand-in for the base library (kd.hdtc.hrdbs): value conversions.
package kd.hdtc.hrdbs.common.util;

public class ConvertUtils {

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
