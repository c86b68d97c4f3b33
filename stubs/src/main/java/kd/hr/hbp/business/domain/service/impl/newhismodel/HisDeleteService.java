// Stand-in for the HR base platform (kd.hr.hbp): deletes history data of BOs of a history-model entity.
// The entity's event group (HisModelEventDataService, metadata key "hisEventGroup") names the event
// entities: busevententity rows (boid, event) tie a BO to an event; hisevententity rows (busievent) are
// the version events of a business event; evententity rows are the events.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDeleteService {

    private static final HisDeleteService INSTANCE = new HisDeleteService();

    public static HisDeleteService getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes the event data of the BOs: their business events, the version events of those, and the
     * events that no other BO's business event still names. The entity's own rows stay. Nothing happens
     * without BO ids or when the entity names no event entities; an entity without a history template throws.
     */
    public void deleteBoEventData(HisBaseBo hisBaseBo) {
        String entityNumber = hisBaseBo.getEntityNumber();
        if (HisCommonService.getInstance().entityInhRelation(entityNumber) == null) {
            throw new KDBizException("entity " + entityNumber + " is not a history-model entity");
        }
        List<Long> boIds = hisBaseBo.getBoIdList();
        DynamicObject group = HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        if (boIds == null || boIds.isEmpty() || group == null) {
            return;
        }
        HRBaseServiceHelper bussEvents = helper(group, "busevententity");
        HRBaseServiceHelper versionEvents = helper(group, "hisevententity");
        HRBaseServiceHelper events = helper(group, "evententity");
        if (bussEvents == null) {
            return;
        }
        DynamicObject[] boBussEvents = bussEvents.query("id,event", new QFilter[]{new QFilter("boid", "in", boIds)});
        Set<Long> bussEventIds = new HashSet<>();
        Set<Long> eventIds = new HashSet<>();
        for (DynamicObject row : boBussEvents) {
            bussEventIds.add(row.getLong("id"));
            if (row.getLong("event") != 0L) {
                eventIds.add(row.getLong("event"));
            }
        }
        if (bussEventIds.isEmpty()) {
            return;
        }
        if (versionEvents != null) {
            versionEvents.deleteByFilter(new QFilter[]{new QFilter("busievent", "in", bussEventIds)});
        }
        if (events != null && !eventIds.isEmpty()) {
            for (DynamicObject shared : HisEventEntityRepository.queryBussEventByEventIds(bussEvents,
                    boIds.toArray(new Long[0]), eventIds.toArray(new Long[0]))) {
                eventIds.remove(shared.getLong("event"));
            }
            if (!eventIds.isEmpty()) {
                events.deleteByFilter(new QFilter[]{new QFilter("id", "in", eventIds)});
            }
        }
        bussEvents.deleteByFilter(new QFilter[]{new QFilter("id", "in", bussEventIds)});
    }

    private static HRBaseServiceHelper helper(DynamicObject group, String field) {
        DynamicObject entity = group.getDynamicObject(field);
        String number = entity == null ? null : entity.getString("number");
        return number == null || number.isEmpty() ? null : new HRBaseServiceHelper(number);
    }
}
