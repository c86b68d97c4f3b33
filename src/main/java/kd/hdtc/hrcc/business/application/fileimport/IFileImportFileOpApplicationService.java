/*
 * Turns a file import task record into an import job or a delete job, returning a string for each.
 */
package kd.hdtc.hrcc.business.application.fileimport;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 文件导入任务的导入、删除作业生成接口
 **/
public interface IFileImportFileOpApplicationService {
    String generateFileImportJob(DynamicObject fileImportTaskDyn);

    String generateFileDeleteJob(DynamicObject fileImportTaskDyn);
}
