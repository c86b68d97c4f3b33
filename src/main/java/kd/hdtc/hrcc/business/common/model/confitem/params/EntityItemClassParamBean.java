/*
 * Collects the parameters for handling item classifications. These are two sets of existing class
 * ids and class numbers, two maps relating F7 entity numbers and data ids in opposite directions,
 * and three field or entity names. The two sets are final and have no setters, so callers fill
 * them in place through the references their getters return. The maps and names can be replaced
 * through setters.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 信息项分类相关的参数，涉及到两个集合
 *
 */
public class EntityItemClassParamBean {

    /**
     * 子表主键存储容器
     */
    private final Set<Object> dbItemClassIdSet = new HashSet<>(16);

    /**
     * Companion to the id set above, holding class numbers instead. Like that set, one instance
     * lives for the whole life of the bean.
     */
    private final Set<String> dbItemClassNumSet = new HashSet<>(16);

    /**
     * F7实体编码与数据id的对应关系
     */
    private Map<String, Object> dbF7EntityNumVsIdMap = new HashMap<>(16);

    /**
     * 类型的F7字段名称
     */
    private String f7ProName;

    /**
     * 用于区分是  信息项的分类还是  事务的分类,来决定用哪个分类实体  类型为单选按钮的字段名
     */
    private String itemClassTypeProName;

    /**
     * Reverse of dbF7EntityNumVsIdMap, keyed by data id with the entity number as value. Nothing
     * here keeps the two maps in step, so each one must be filled separately.
     */
    private Map<Object, String> idVsEntityNumMap = new HashMap<>(16);

    /**
     * 关联的信息项分类实体编码
     */
    private String relItemClassEntityNum;

    public EntityItemClassParamBean(){}

    /**
     * Sets only the three names. The collections come from their field initializers with either
     * constructor.
     */
    public EntityItemClassParamBean(String f7ProName, String itemClassTypeProName,String relItemClassEntityNum) {
        this.f7ProName = f7ProName;
        this.itemClassTypeProName = itemClassTypeProName;
        this.relItemClassEntityNum = relItemClassEntityNum;
    }

    /**
     * Returns the live set, not a copy, so anything a caller adds becomes part of this bean's
     * state.
     */
    public Set<Object> getDbItemClassIdSet() {
        return dbItemClassIdSet;
    }

    public Set<String> getDbItemClassNumSet() {
        return dbItemClassNumSet;
    }

    public Map<String, Object> getDbF7EntityNumVsIdMap() {
        return dbF7EntityNumVsIdMap;
    }

    /**
     * dbF7EntityNumVsIdMap
     * @param dbF7EntityNumVsIdMap map
     */
    public void setDbF7EntityNumVsIdMap(Map<String, Object> dbF7EntityNumVsIdMap) {
        // Swaps in the given map, so entries added earlier through the getter no longer belong to
        // this bean.
        this.dbF7EntityNumVsIdMap = dbF7EntityNumVsIdMap;
    }

    public String getF7ProName() {
        return f7ProName;
    }

    public void setF7ProName(String f7ProName) {
        this.f7ProName = f7ProName;
    }

    public String getItemClassTypeProName() {
        return itemClassTypeProName;
    }

    public void setItemClassTypeProName(String itemClassTypeProName) {
        this.itemClassTypeProName = itemClassTypeProName;
    }

    /**
     * idVsEntityNumMap
     * 存储F7数据id与实体编码的关系
     * @return Map<Object, String>
     */
    public Map<Object, String> getIdVsEntityNumMap() {
        return idVsEntityNumMap;
    }

    public void setIdVsEntityNumMap(Map<Object, String> idVsEntityNumMap) {
        this.idVsEntityNumMap = idVsEntityNumMap;
    }

    public String getRelItemClassEntityNum() {
        return relItemClassEntityNum;
    }

    public void setRelItemClassEntityNum(String relItemClassEntityNum) {
        this.relItemClassEntityNum = relItemClassEntityNum;
    }
}
