/*
 * Implements the job-generation interface by passing the task record's id to
 * FileImportTaskHandleUtils and returning that helper's string unchanged.
 */
package kd.hdtc.hrcc.business.application.fileimport.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportTaskHandleUtils;

/**
 * 文件导入任务的导入、删除作业生成实现
 **/
public class FileImportFileOpApplicationServiceImpl implements IFileImportFileOpApplicationService {

    @Override
    public String generateFileImportJob(DynamicObject fileImportTaskDyn) {
        // Only the long "id" field of the record is read here, so other values on the passed
        // record do not reach the helper.
        return FileImportTaskHandleUtils.generateFileImportJob(fileImportTaskDyn.getLong("id"));
    }

    @Override
    public String generateFileDeleteJob(DynamicObject fileImportTaskDyn) {
        return FileImportTaskHandleUtils.generateFileDeleteJob(fileImportTaskDyn.getLong("id"));
    }
}
