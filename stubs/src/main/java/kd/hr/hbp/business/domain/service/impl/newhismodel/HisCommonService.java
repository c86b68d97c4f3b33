// Stand-in for the HR base platform (kd.hr.hbp): history-model facts about entities, from their metadata.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.entity.EntityMetadataCache;

public class HisCommonService {

    private static final HisCommonService INSTANCE = new HisCommonService();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /** The number of the history-model template the entity inherits (metadata key "hisTemplate"); null when none. */
    public String entityInhRelation(String entityNumber) {
        if (entityNumber == null || !EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(entityNumber).getHisTemplate();
    }
}
