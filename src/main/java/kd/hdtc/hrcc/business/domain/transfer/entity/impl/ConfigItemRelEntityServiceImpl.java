/*
 * Supplies the entity name "hrcc_relentityconf" to the base entity service constructor and adds no
 * other behavior, so all its operations are inherited.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @Description 关联实体服务
 */
public class ConfigItemRelEntityServiceImpl extends AbstractBaseEntityService implements IConfigItemRelEntityService {

    public ConfigItemRelEntityServiceImpl() {
        super("hrcc_relentityconf");
    }
}
