package kd.hdtc.hrcc.business.domain.common.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @ClassName：IBosEntityObjectEntityService
 * @Description：操作BosEntityObject entity
 */
public interface IBosEntityObjectEntityService extends IBaseEntityService {
    /**
     * 根据实体number，查bos_entityobject表的单条DY
     * @param entityNumber 实体编码
     * @return bos_entityobject的单条dy
     */
    DynamicObject queryOneByNumber(String entityNumber);

    /**
     * 根据一组实体number的list，查bos_entityobject表的多条DY
     * @param entityNumberList 实体编码list
     * @return bos_entityobject的dymap
     */
    Map<String,DynamicObject> queryOneByNumberList(List<String> entityNumberList);
}
