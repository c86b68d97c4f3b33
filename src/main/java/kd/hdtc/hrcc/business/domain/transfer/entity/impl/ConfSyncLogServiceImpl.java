/*
 * Supplies the entity name "hrcc_confsynlog" to the base entity service constructor and adds no
 * other behavior, so all its operations are inherited.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfSyncLogService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @Description 配置信息同步LOG服务
 */
public class ConfSyncLogServiceImpl extends AbstractBaseEntityService implements IConfSyncLogService {

    public ConfSyncLogServiceImpl() {
        super("hrcc_confsynlog");
    }
}
