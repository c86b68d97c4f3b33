// Stand-in for the base library (kd.hdtc.hrdbs): array helpers, handed on to commons-lang3.
package kd.hdtc.hrdbs.common.util;

import org.apache.commons.lang3.ArrayUtils;

public class HDTCArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return ArrayUtils.isEmpty(array);
    }

    public static boolean isNotEmpty(Object[] array) {
        return ArrayUtils.isNotEmpty(array);
    }
}
