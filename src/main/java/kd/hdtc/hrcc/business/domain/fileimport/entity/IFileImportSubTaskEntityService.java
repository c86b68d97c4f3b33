/*
 * Declares no members of its own; FileImportSubTaskEntityServiceImpl binds it to
 * hrcc_fileimporttaskdetail.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IFileImportSubTaskEntityService extends IBaseEntityService {
}
