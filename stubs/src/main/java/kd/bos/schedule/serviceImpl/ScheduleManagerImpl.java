// Stand-in for the host platform (kd.bos): the schedule manager; it records the disabled schedules in
// this JVM (isDisabled tells them, clear forgets them).
package kd.bos.schedule.serviceImpl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.ScheduleManager;

public class ScheduleManagerImpl implements ScheduleManager {

    private static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();

    @Override
    public void disableSchedule(String scheduleId) {
        DISABLED.add(scheduleId);
    }

    public static boolean isDisabled(String scheduleId) {
        return scheduleId != null && DISABLED.contains(scheduleId);
    }

    public static void clear() {
        DISABLED.clear();
    }
}
