/*
 * Binds the sub-task entity service to the entity hrcc_fileimporttaskdetail; all its operations
 * come from the base class.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

public class FileImportSubTaskEntityServiceImpl extends AbstractBaseEntityService implements IFileImportSubTaskEntityService {

    public FileImportSubTaskEntityServiceImpl() {
        super("hrcc_fileimporttaskdetail");
    }
}
