/*
 * Reads rows of the bos_entityobject entity by their number field, selecting only id, name and
 * number. The constructor binds the inherited base service to that entity. Both lookups build a
 * QFilter on number and delegate to the inherited queryOne or query.
 */
package kd.hdtc.hrcc.business.domain.common.entity.impl;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @ClassName：BosEntityObjectEntityServiceImpl
 * @Description：bos_entityobject实体服务实现类
 */
public class BosEntityObjectEntityServiceImpl extends AbstractBaseEntityService implements IBosEntityObjectEntityService {

    public BosEntityObjectEntityServiceImpl() {
        super("bos_entityobject");
    }

    /**
     * Joins to "id,name,number" and is the select list passed to both queries below.
     */
    private static final String SELECT_COMMON_FIELDS =
            String.join(",",
                    "id",
                    "name",
                    "number"
            );
    @Override
    public DynamicObject queryOneByNumber(String entityNumber) {
        QFilter numberFilter = new QFilter("number", QCP.equals, entityNumber);
        return this.queryOne(SELECT_COMMON_FIELDS, new QFilter[]{numberFilter});
    }

    @Override
    public Map<String, DynamicObject> queryOneByNumberList(List<String> entityNumberList) {
        QFilter numberFilter = new QFilter("number", QCP.in, entityNumberList);
        DynamicObject[] dys = this.query(SELECT_COMMON_FIELDS, new QFilter[]{numberFilter});
        // Keyed by each row's number; if two rows share a number, the later one in the array
        // overwrites the earlier. An empty result array gives an empty map, not null.
        Map<String,DynamicObject> numberDyMap = Maps.newHashMapWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {
            numberDyMap.put(dy.getString("number"),dy);
        }
        return numberDyMap;
    }
}
