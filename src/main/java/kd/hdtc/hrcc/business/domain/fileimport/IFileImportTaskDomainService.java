package kd.hdtc.hrcc.business.domain.fileimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;

/**
 * Domain operations on file import tasks and their sub-tasks, covering paging, lookup, execution
 * of import and delete tasks, and resuming a task.
 */
public interface IFileImportTaskDomainService {

    /**
     * Returns the sub-task detail rows of one task as raw DynamicObjects.
     */
    DynamicObject[] getSubTasksByTaskId(long taskId);

    /**
     * 分页获取所有有效的任务数据
     *
     * @param filter    过滤条件
     * @param pageIndex 页码
     * @param pageSize  每页大小
     */
    FileImportTaskData getAllValidTaskInfoList(QFilter filter, int pageIndex, int pageSize);

    /**
     * 根据任务id获取任务信息
     *
     * @param taskInfoId 任务id
     */
    FileImportTaskBean getValidTaskInfoById(long taskInfoId);


    /**
     * 执行子任务
     *
     * @param taskDetail 子任务
     */
    FileImportSubTaskResultBean executeSubTask(DynamicObject taskDetail, FileImportConfigBo configInfoBo);

    /**
     * 执行文件导入任务
     *
     * @param subTaskDyn 子任务
     */
    FileImportSubTaskResultBean executeFileImportTask(DynamicObject subTaskDyn);

    /**
     * 执行文件删除任务
     *
     * @param subTaskDyn 子任务
     */
    FileImportSubTaskResultBean executeFileDeleteTask(DynamicObject subTaskDyn);


    /**
     * 继续执行任务
     *
     * @param taskId 任务id
     */
    void continueTask(long taskId);
}
