// Stand-in for the HR base platform (kd.hr.hbp): data service of one entity, on the host's in-memory
// store through the base library's entity service.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public class HRBaseServiceHelper {

    private final IBaseEntityService service;

    public HRBaseServiceHelper(String entityName) {
        this.service = CommonEntityServiceFactory.getEntityService(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return service.query(selectFields, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return service.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] dynamicObjects) {
        service.save(dynamicObjects);
    }

    public void deleteByFilter(QFilter[] filters) {
        service.deleteByFilter(filters);
    }
}
