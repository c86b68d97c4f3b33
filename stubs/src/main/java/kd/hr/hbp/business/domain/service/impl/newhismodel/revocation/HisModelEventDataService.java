// Stand-in for the HR base platform (kd.hr.hbp): the event entities of a history-model entity. The
// entity's metadata names them (key "hisEventGroup"); the group is a row of hbp_hiseventgroup whose
// references evententity, busevententity and hisevententity are bos_entityobject rows: the stored row of
// that number when there is one, else a new row holding the number.
package kd.hr.hbp.business.domain.service.impl.newhismodel.revocation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HisModelEventDataService {

    private static final String GROUP_ENTITY = "hbp_hiseventgroup";
    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static final HisModelEventDataService INSTANCE = new HisModelEventDataService();

    public static HisModelEventDataService getInstance() {
        return INSTANCE;
    }

    /** The event group of the entity; null when the entity names no event entities. */
    public DynamicObject getEventGroupDyByEntity(String entityNumber) {
        if (entityNumber == null || !EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        Map<String, String> events = EntityMetadataCache.getDataEntityType(entityNumber).getHisEventGroup();
        if (events == null || events.isEmpty()) {
            return null;
        }
        DynamicObject group = new DynamicObject(EntityMetadataCache.getDataEntityType(GROUP_ENTITY));
        group.set("entity", entityObject(entityNumber));
        events.forEach((field, number) -> group.set(field, number == null ? null : entityObject(number)));
        return group;
    }

    private static DynamicObject entityObject(String number) {
        List<DynamicObject> stored = DataStore.query(ENTITY_OBJECT, new QFilter[]{new QFilter("number", "=", number)}, null, 1);
        if (!stored.isEmpty()) {
            return stored.get(0);
        }
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_OBJECT));
        row.set("number", number);
        return row;
    }
}
