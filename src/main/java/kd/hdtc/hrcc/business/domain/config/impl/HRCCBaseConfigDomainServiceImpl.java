/*
 * Domain-layer facade over the config-item entity service, which the constructor obtains once from
 * ServiceFactory. Both reads pass straight through to it. The update loads the full row by number,
 * replaces its value and saves it back through the same service.
 */
package kd.hdtc.hrcc.business.domain.config.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.config.IHRCCBaseConfigDomainService;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;

/**
 * @ClassName：HRCCBaseConfigDomainServiceImpl
 * @Description：配置项领域服务实现类
 */
public class HRCCBaseConfigDomainServiceImpl implements IHRCCBaseConfigDomainService {

    private final IHRCCBaseConfigEntityService baseConfigEntityService;

    public HRCCBaseConfigDomainServiceImpl() {
        // Resolved once per instance; every method below uses this single service.
        this.baseConfigEntityService = ServiceFactory.getService(IHRCCBaseConfigEntityService.class);
    }


    @Override
    public String queryBaseConfigValueByNumber(String queryNumber) {
        return this.baseConfigEntityService.queryBaseConfigValueByNumber(queryNumber);
    }

    @Override
    public Map<String, String> queryBaseConfigValueByNumberList(List<String> queryNumbers) {
        return this.baseConfigEntityService.queryBaseConfigValueByNumberList(queryNumbers);
    }

    @Override
    public void updateBaseConfigValue(String queryNumber, String afterUpdateValue) {
        QFilter numberFilter = new QFilter("number", QCP.equals, queryNumber);
        // The full field list is loaded so that save writes back a complete row. The caller must
        // pass a number that exists: the single lookup shows queryOne may return null, and set is
        // called here with no null check.
        DynamicObject baseConfigDyn = this.baseConfigEntityService.queryOne("number,name,value,status,description,ispreset,enable,creator,createtime,modifier,modifytime,masterid,disabler,disabledate", new QFilter[]{numberFilter});
        baseConfigDyn.set("value",afterUpdateValue);
        this.baseConfigEntityService.save(baseConfigDyn);
    }


}
