/*
 * Declares no members of its own; FileImportTaskEntityServiceImpl binds it to
 * hrcc_fileimporttaskbase.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IFileImportTaskEntityService extends IBaseEntityService {
}
