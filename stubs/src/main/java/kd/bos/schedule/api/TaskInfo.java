// Stand-in for the host platform (kd.bos): one run of a job, as the scheduler records it.
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private volatile String status = "SCHEDULED";
    private volatile String failureReason;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
