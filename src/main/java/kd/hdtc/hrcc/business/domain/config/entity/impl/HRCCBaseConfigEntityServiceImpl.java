/*
 * Reads configuration items from the hrcc_baseconfig entity, where each row pairs a number with a
 * value, and turns comma-separated values into sets. The single and batch lookups query the entity
 * directly. The blacklist and whitelist getters instead go through the inherited getMapFromCache,
 * filter by number, split each value on commas and trim each part. No match gives an empty string,
 * map or set rather than null.
 */
package kd.hdtc.hrcc.business.domain.config.entity.impl;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @ClassName：HRCCBaseConfigEntityServiceImpl
 * @Description：配置项实体服务实现类
 */
public class HRCCBaseConfigEntityServiceImpl extends AbstractBaseEntityService implements IHRCCBaseConfigEntityService {


    /**
     * Select list "id,number,value", used by every query here except the single lookup, which
     * selects only value.
     */
    private static final  String SELECT_FIELDS  =  String.join(",",
            "id",
            "number",
            "value");

    public HRCCBaseConfigEntityServiceImpl() {
        super("hrcc_baseconfig");
    }

    @Override
    public String queryBaseConfigValueByNumber(String queryNumber) {
        QFilter numberFilter = new QFilter("number", QCP.equals, queryNumber);
        // When no row has this number the method returns "", so a missing item and an item with an
        // empty value look the same to callers.
        DynamicObject baseConfigDyn = this.queryOne("value", new QFilter[]{numberFilter});
        return baseConfigDyn != null ? baseConfigDyn.getString("value"):"";
    }

    @Override
    public Map<String, String> queryBaseConfigValueByNumberList(List<String> queryNumberList) {
        QFilter numberFilter = new QFilter("number", QCP.in, queryNumberList);
        // If several rows share a number, the map keeps the value of the last one in the list.
        List<DynamicObject> dynamicObjectList = this.queryOriginalList(SELECT_FIELDS, new QFilter[]{numberFilter});
        if(CollectionUtils.isNotEmpty(dynamicObjectList)){
            Map<String,String> numberValueMap = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
            for (DynamicObject dy : dynamicObjectList) {
                numberValueMap.put(dy.getString("number"),dy.getString("value"));
            }
            return numberValueMap;
        }
        // An empty result gives a fresh mutable map, never null.
        return new HashMap<>(16);
    }

    @Override
    public Set<String> getRelBaseEntityBlackList() {
        Set<String> retSet = new HashSet<>(16);
        // Only the item numbered hrcc_configitems is read; its value is a comma list.
        QFilter blackListNumFilter = new QFilter("number", QCP.equals, "hrcc_configitems");
        Map<Object, DynamicObject> mapFromCacheDyn = this.getMapFromCache(SELECT_FIELDS, new QFilter[]{blackListNumFilter});
        if(ObjectUtils.isEmpty(mapFromCacheDyn)){
            return retSet;
        }
        for (DynamicObject blackDyn : mapFromCacheDyn.values()) {
            String confValue = blackDyn.getString("value");
            if(HRStringUtils.isEmpty(confValue)){
                continue;
            }
            // Each part is trimmed before it is added, so " a, b ,a" yields {"a","b"}. An empty
            // segment, as in "a,,b", adds an empty string, while trailing empty segments are
            // dropped by split.
            String[] blackArr = confValue.split(",");
            Arrays.stream(blackArr).forEach(be->{
                retSet.add(be.trim());
            });
        }
        return retSet;
    }

    @Override
    public Map<String, Set<String>> getEntityRelF7White() {
        Map<String,Set<String>> entityRelF7SetMap = new HashMap<>(16);
        // The pattern matches every item whose number starts with "f7whitelist#", so one query
        // returns all entity whitelists.
        QFilter whiteListNumFilter = new QFilter("number", QCP.like, "f7whitelist#%");
        Map<Object, DynamicObject> mapFromCacheDyn = this.getMapFromCache(SELECT_FIELDS, new QFilter[]{whiteListNumFilter});
        if(ObjectUtils.isEmpty(mapFromCacheDyn)){
            return entityRelF7SetMap;
        }
        for (DynamicObject whiteDyn : mapFromCacheDyn.values()) {
            String confValue = whiteDyn.getString("value");
            String whiteEntityInfo = whiteDyn.getString("number");
            if(StringUtils.isEmpty(confValue) || StringUtils.isEmpty(whiteEntityInfo)){
                continue;
            }
            // For example, "f7whitelist#abc" splits into two parts and "abc" becomes the map key.
            // "f7whitelist#" splits into one part, and a number with a second '#' splits into
            // three; both are skipped.
            String[] entityInfoArr = whiteEntityInfo.split("#");
            if(entityInfoArr.length != 2){
                //非法数据
                continue;
            }
            String entityNumber = entityInfoArr[1];
            // putIfAbsent keeps any set already stored, so rows that map to the same key merge
            // into one set instead of replacing it.
            entityRelF7SetMap.putIfAbsent(entityNumber, new HashSet<>(16));
            Set<String> entityRelF7Set = entityRelF7SetMap.get(entityNumber);
            String[] whiteArr = confValue.split(",");
            Arrays.stream(whiteArr).forEach(be->{
                entityRelF7Set.add(be.trim());
            });
        }
        return entityRelF7SetMap;
    }

    @Override
    public Set<String> getEntityRelF7PersonFieldWhite() {
        Set<String> relPersonF7FieldSet = new HashSet<>(16);
        // Matches this exact number as spelled here; the value is split on commas and trimmed the
        // same way as the blacklist.
        QFilter whiteListNumFilter = new QFilter("number", QCP.equals, "f7PersonFieldWhilteList");
        Map<Object, DynamicObject> mapFromCacheDyn = this.getMapFromCache(SELECT_FIELDS, new QFilter[]{whiteListNumFilter});
        if(ObjectUtils.isEmpty(mapFromCacheDyn)){
            return relPersonF7FieldSet;
        }
        for (DynamicObject whiteDyn : mapFromCacheDyn.values()) {
            String confValue = whiteDyn.getString("value");
            if(HRStringUtils.isEmpty(confValue)){
                continue;
            }
            String[] whiteArr = confValue.split(",");
            Arrays.stream(whiteArr).forEach(be->{
                relPersonF7FieldSet.add(be.trim());
            });
        }
        return relPersonF7FieldSet;
    }
}
