/*
 * Defines the contract each file-field handler fulfils. Upload works on the file list in the bean
 * for one data record, delete removes files already on that record, and query maps each requested
 * data id to the file names it holds.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;

public interface IFileFieldDealService {

    /**
     * 上传一组文件
     */
    FileImportSubTaskResultBean uploadFileList(FileImportFileFieldInfoBo uploadFileBean, DynamicObject subTask, FileImportConfigBo configInfoBo);

    /**
     * 删除文件列表
     */
    FileImportSubTaskResultBean deleteFileList(FileImportFileFieldInfoBo uploadFileBean);

    /**
     * 查询文件列表
     */
    Map<Long, List<String>> queryFileList(FileImportFileFieldInfoBo fileBean, Set<Long> entryPkIdSet);
}
