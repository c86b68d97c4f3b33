/*
 * Supplies the entity name "hrcc_confbaklog" to the base entity service constructor and adds no
 * other behavior, so all its operations are inherited.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfBakLogEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @Description 配置信息备份log服务
 */
public class ConfBakLogEntityServiceImpl extends AbstractBaseEntityService implements IConfBakLogEntityService {

    public ConfBakLogEntityServiceImpl() {
        super("hrcc_confbaklog");
    }
}
