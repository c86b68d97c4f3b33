// Stand-in for the host platform (kd.bos): the scheduler. dispatch creates the job's task class by
// name and runs execute on a worker thread as the job's user, recording a TaskInfo (RUNNING,
// COMPLETED, FAILED with its reason, or ABORTED when stopped).
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Future<?>> RUNS = new ConcurrentHashMap<>();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "schedule-worker");
        t.setDaemon(true);
        return t;
    });

    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString();
        TaskInfo taskInfo = new TaskInfo(taskId);
        TASKS.put(taskId, taskInfo);
        String userName = RequestContext.get().getUserName();
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : new HashMap<>(jobInfo.getParams());
        RUNS.put(taskId, WORKERS.submit(() -> {
            RequestContext ctx = RequestContext.create(jobInfo.getRunByUserId(), userName);
            if (!"ABORTED".equals(taskInfo.getStatus())) {
                taskInfo.setStatus("RUNNING");
            }
            try {
                AbstractTask task = TypesContainer.createInstance(jobInfo.getTaskClassname());
                task.execute(ctx, params);
                finish(taskInfo, "COMPLETED", null);
            } catch (Throwable t) {
                finish(taskInfo, "FAILED", t.getMessage() == null ? t.toString() : t.getMessage());
            } finally {
                RequestContext.set(null);
            }
        }));
        return taskId;
    }

    private static void finish(TaskInfo taskInfo, String status, String reason) {
        if (!"ABORTED".equals(taskInfo.getStatus())) {
            taskInfo.setStatus(status);
            taskInfo.setFailureReason(reason);
        }
    }

    public static void stopTask(String taskId) {
        TaskInfo taskInfo = TASKS.get(taskId);
        if (taskInfo != null) {
            taskInfo.setStatus("ABORTED");
        }
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public static List<TaskInfo> queryTask(List<String> taskIds) {
        List<TaskInfo> list = new ArrayList<>();
        for (String id : taskIds) {
            TaskInfo info = queryTask(id);
            if (info != null) {
                list.add(info);
            }
        }
        return list;
    }

    /** Waits until the run of a dispatched task has ended (for the start and tests). */
    public static TaskInfo waitFor(String taskId, long timeoutSeconds) throws Exception {
        Future<?> run = RUNS.get(taskId);
        if (run != null) {
            run.get(timeoutSeconds, TimeUnit.SECONDS);
        }
        return TASKS.get(taskId);
    }
}
