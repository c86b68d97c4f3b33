// Stand-in for the base library (kd.hdtc.hrdbs): object helpers, handed on to commons-lang3.
package kd.hdtc.hrdbs.common.util;

public class ObjectUtils {

    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }
}
