/*
 * Supplies the entity name "hrcc_configitems" to the base entity service constructor and adds no
 * other behavior, so all its operations are inherited.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @Description 配置项服务
 */
public class ConfigItemEntityServiceImpl extends AbstractBaseEntityService implements IConfigItemEntityService {

    public ConfigItemEntityServiceImpl() {
        super("hrcc_configitems");
    }
}
