/*
 * Runs as a scheduled job that deletes files for one import task. It reads the task id from the
 * job parameters and keeps only the sub-tasks whose deal status equals the unexecuted status. It
 * hands them to the inherited executeTask with no import configuration, and afterHandleTask then
 * waits for the worker and sets the main task status.
 */
package kd.hdtc.hrcc.business.task.execute;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

/**
 * 文件删除定时器
 *
 */
public class FileDeleteTaskExecuteServiceImpl  extends FileImportTaskAbstractTask {
    private static Log LOG = LogFactory.getLog(FileDeleteTaskExecuteServiceImpl.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        Long taskId = ConvertUtils.toLong(paramMap.get("biz_task_id"));
        LOG.info("FileDeleteTaskExecuteServiceImpl execute start taskId:{}", taskId);

        // With no runnable sub-tasks, executeTask returns null and afterHandleTask returns at
        // once, so the main task status stays as it was.
        DynamicObject[] subTaskDynArr = fileImportTaskDomainService.getSubTasksByTaskId(taskId);
        //获取可以执行的子任务（只取状态为待处理的子任务）
        List<DynamicObject> canExecuteSubTaskDynList = getCanExecute(subTaskDynArr, FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());

        try {

            Future<List<FileImportSubTaskResultBean>> future = executeTask(canExecuteSubTaskDynList, null);
            afterHandleTask(taskId, future);

        } catch (Exception exception) {

            LOG.error("executeTask is exception.", exception);
            // Messages collected by afterHandleTask also arrive here as an exception, so they are
            // rethrown wrapped as stack trace text.
            throw new HDTCBizException(ThrowableUtils.toString(exception));
        }
    }

    /**
     * 执行子任务（删除文件）
     * @param  bizTaskDyn
     * @param fileImportConfigBo
     * */
    @Override
    public FileImportSubTaskResultBean executeBizSubTask(DynamicObject bizTaskDyn, FileImportConfigBo fileImportConfigBo) {

        // The configuration argument is ignored, because deletion needs only the sub-task record.
        return fileImportTaskDomainService.executeFileDeleteTask(bizTaskDyn);
    }
}
