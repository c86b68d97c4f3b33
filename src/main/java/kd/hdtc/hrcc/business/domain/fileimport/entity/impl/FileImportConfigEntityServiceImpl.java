/*
 * Gives data access to the import-config entity hrcc_fileimportconfig through the shared base
 * entity service. The single query filters on the id and returns the first loaded row, or null if
 * none.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;

public class FileImportConfigEntityServiceImpl extends AbstractBaseEntityService implements IFileImportConfigEntityService {

    public FileImportConfigEntityServiceImpl() {
        super("hrcc_fileimportconfig");
    }

    @Override
    public DynamicObject queryConfigById(Long configPkId) {
        // Matching is by exact id, so at most one config row is expected; if several came back,
        // only dynArr[0] is used.
        QFilter qFilter = new QFilter("id", "=", configPkId);
        DynamicObject[] dynArr = loadDynamicObjectArray(new QFilter[]{qFilter});
        if (HDTCArrayUtils.isEmpty(dynArr)) {
            return null;
        }
        return dynArr[0];
    }

}
