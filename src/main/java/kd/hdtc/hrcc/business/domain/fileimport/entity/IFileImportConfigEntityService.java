/*
 * Declares the lookup of one import-config record by its id, returning null when no record
 * matches.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IFileImportConfigEntityService extends IBaseEntityService {
    /**
     * 根据配置id查询配置实体
     *
     * @param configId  配置id
     * @return 配置实体，未找到时为null
     */
    DynamicObject queryConfigById(Long configId);


}
