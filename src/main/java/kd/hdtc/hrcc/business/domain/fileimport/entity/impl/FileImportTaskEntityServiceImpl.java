/*
 * Binds the task entity service to the entity hrcc_fileimporttaskbase; all its operations come
 * from the base class.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

public class FileImportTaskEntityServiceImpl extends AbstractBaseEntityService implements IFileImportTaskEntityService {

    public FileImportTaskEntityServiceImpl() {
        super("hrcc_fileimporttaskbase");
    }
}
