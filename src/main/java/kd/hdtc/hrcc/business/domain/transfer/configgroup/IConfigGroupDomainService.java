/*
 * Declares config group lookups: the next order code under a parent, and the preset check.
 */
package kd.hdtc.hrcc.business.domain.transfer.configgroup;

public interface IConfigGroupDomainService {

    String queryMaxConfigGroupOrderField(Long parentId);

    boolean isSysPresetById(Long id);

}
