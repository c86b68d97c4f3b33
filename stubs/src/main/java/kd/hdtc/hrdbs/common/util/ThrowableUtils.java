// Stand-in for the base library (kd.hdtc.hrdbs): a throwable with its stack trace as text.
package kd.hdtc.hrdbs.common.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ThrowableUtils {

    public static String toString(Throwable t) {
        return ExceptionUtils.getStackTrace(t);
    }
}
