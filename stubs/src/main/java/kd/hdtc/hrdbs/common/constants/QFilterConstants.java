// Stand-in for the base library (kd.hdtc.hrdbs): filters used everywhere: enabled rows (enable = "1")
// and system-preset rows (issyspreset = "1"). They are shared objects: use them as they are, do not
// and/or onto them.
package kd.hdtc.hrdbs.common.constants;

import kd.bos.orm.query.QFilter;

public final class QFilterConstants {

    public static final QFilter Q_ENABLE = new QFilter("enable", "=", "1");

    public static final QFilter Q_PRESET = new QFilter("issyspreset", "=", "1");

    private QFilterConstants() {
    }
}
