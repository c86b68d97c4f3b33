/*
 * Starts scheduled background jobs tied to a business task id, one for file import and one for
 * deleting file records. Each public method first rejects a zero id through checkBizTaskId. It
 * then passes the id, together with the schedule job number, job name and task class name from a
 * single FileImportTaskJobEnum constant, to BizJobHandler.startJob. Finally it logs the task id
 * that startJob returns and hands it back to the caller.
 */
package kd.hdtc.hrcc.business.common.utils.fileimport;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.task.handler.BizJobHandler;
import kd.hdtc.hrcc.common.enums.FileImportTaskJobEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

/**
 * @ClassName：FileImportTaskHandleUtils
 * @Description：导入任务管理
 */
public class FileImportTaskHandleUtils {
    private static final Log LOG = LogFactory.getLog(FileImportTaskHandleUtils.class);

    /**
     * 创建实体相关信息导入定时任务
     *
     * @param bizTaskId 任务id
     */
    public static String generateFileImportJob(long bizTaskId) {
        // 开启导入定时任务
        checkBizTaskId(bizTaskId);
        // The job number, name supplier and task class all come from the same enum constant, so
        // retargeting the job means editing FileImportTaskJobEnum, not this call.
        String taskId = BizJobHandler.startJob(bizTaskId, FileImportTaskJobEnum.FILE_IMPORT_JOB_TASK.getScheduleJobNum(),
                FileImportTaskJobEnum.FILE_IMPORT_JOB_TASK.getScheduleJobNameSupplier().get(), FileImportTaskJobEnum.FILE_IMPORT_JOB_TASK.getTaskClassName());
        LOG.info("generateFileImportJob end.taskId={},jobNum={}", taskId, FileImportTaskJobEnum.FILE_IMPORT_JOB_TASK.getScheduleJobNum());
        return taskId;
    }


    /**
     * 创建实体相关文件记录删除定时任务
     *
     * @param bizTaskId 任务id
     */
    public static String generateFileDeleteJob(long bizTaskId) {
        // 开启删除定时任务
        checkBizTaskId(bizTaskId);
        String taskId = BizJobHandler.startJob(bizTaskId, FileImportTaskJobEnum.FILE_DELE_JOB_TASK.getScheduleJobNum(),
                FileImportTaskJobEnum.FILE_DELE_JOB_TASK.getScheduleJobNameSupplier().get(), FileImportTaskJobEnum.FILE_DELE_JOB_TASK.getTaskClassName());
        LOG.info("generateFileImportJob end.taskId={},jobNum={}", taskId, FileImportTaskJobEnum.FILE_DELE_JOB_TASK.getScheduleJobNum());
        return taskId;

    }

    /**
     * Zero is rejected as an unset id; any other value, negatives included, passes through to
     * startJob.
     */
    private static void checkBizTaskId(long bizTaskId) {
        if (bizTaskId == 0L) {
            throw new HDTCBizException("generate task job fail.");
        }
    }

}
