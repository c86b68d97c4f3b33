package kd.hdtc.hrcc.business.domain.fileimport;

import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;

/**
 * Domain operations on file import configs: loading one config by id and checking a preview's file
 * names against the config.
 */
public interface IFileImportConfigDomainService {

    /**
     * 根据配置id查询配置实体
     *
     * @param configPkId 配置id
     * @return FileImportConfigBo
     */
    FileImportConfigBo getConfigBoById(Long configPkId);

    /**
     * 根据配置校验文件名
     *
     * @param previewResult 预览结果
     * @return FileImportPreviewResultBo
     */
    FileImportPreviewResultBo validateFileNameByConfig(FileImportPreviewResultBo previewResult);

}
