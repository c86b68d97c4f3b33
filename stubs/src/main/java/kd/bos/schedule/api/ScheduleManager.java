// Stand-in for the host platform (kd.bos): managing the schedules of the scheduler.
package kd.bos.schedule.api;

public interface ScheduleManager {

    /** The schedule no longer starts its job. */
    void disableSchedule(String scheduleId);
}
