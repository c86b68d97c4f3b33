// Stand-in for the HR base platform (kd.hr.hbp): reads of a history-model entity's event entities. A
// business-event row names its BO ("boid") and its event ("event").
package kd.hr.hbp.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisEventEntityRepository {

    /**
     * The business events (of the helper's entity) of other BOs that share one of the events: rows whose
     * event is among eventIds and whose boid is not among boIds. Empty when no event id is given.
     */
    public static DynamicObject[] queryBussEventByEventIds(HRBaseServiceHelper bussEventHelper, Long[] boIds, Long[] eventIds) {
        if (eventIds == null || eventIds.length == 0) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("event", "in", eventIds);
        if (boIds != null && boIds.length > 0) {
            filter.and(new QFilter("boid", "not in", boIds));
        }
        return bussEventHelper.query("id,boid,event", new QFilter[]{filter});
    }
}
