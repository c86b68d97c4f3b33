/*
 * Supplies the entity name "hrcc_configtree" to the base entity service constructor and adds no
 * other behavior, so all its operations are inherited.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @Description 配置分组服务
 */
public class ConfigGroupEntityServiceImpl extends AbstractBaseEntityService implements IConfigGroupEntityService {

    public ConfigGroupEntityServiceImpl() {
        super("hrcc_configtree");
    }
}
