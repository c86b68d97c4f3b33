/*
 * Builds a realtime scheduler job in the hrcc app that runs as the current user and dispatches it,
 * handing the business task id to the job as a parameter. stopJob passes an id straight to the
 * scheduler's stopTask.
 */
package kd.hdtc.hrcc.business.task.handler;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 业务调度任务处理器
 *
 */
public class BizJobHandler {

    /**
     * 启动任务
     *
     * @param bizTaskId     任务id
     * @param jobNumber    任务编码
     * @param jobName      任务名称
     * @param taskClassName  任务类名
     * @return sheDuleId
     */
    public static String startJob(long bizTaskId, String jobNumber, String jobName, String taskClassName) {

        JobInfo jobInfo = buildJobInfo(jobNumber, jobName, taskClassName);


        // The business task id reaches the job only through this params map, under the key
        // biz_task_id.
        jobInfo.setParams(ImmutableMap.of("biz_task_id", bizTaskId));

        return ScheduleServiceHelper.dispatch(jobInfo);

    }

    /**
     * 停止任务
     *
     */
    public static void stopJob(String taskId) {
        ScheduleServiceHelper.stopTask(taskId);

    }

    private static JobInfo buildJobInfo(String jobNumber, String jobName, String taskClassName) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hrcc");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setNumber(jobNumber);
        jobInfo.setName(jobName);
        // The job runs as whoever is the current user when startJob is called.
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        // A new random UUID on each call gives every built job its own id, even when jobNumber
        // repeats.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        return jobInfo;
    }

}
