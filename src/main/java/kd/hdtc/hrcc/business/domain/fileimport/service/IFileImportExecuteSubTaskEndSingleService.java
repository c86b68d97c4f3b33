package kd.hdtc.hrcc.business.domain.fileimport.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;

/**
 * @description:附属任务执行完成后执行回调接口
 */
public interface IFileImportExecuteSubTaskEndSingleService {

    /**
     * 子任务执行结束后执行方法
     *
     * @param subTask 子任务
     * @param fileImportSubTaskResultBean 子任务执行结果
     */
    void executeEndTask(DynamicObject subTask, FileImportSubTaskResultBean fileImportSubTaskResultBean);

}
