/*
 * Holds the inputs and working state for reading the data of one entity that a config item links
 * to, as passed to getConfItemData. The constructors set the entity and config item identity,
 * optionally the filter field key, parent entity and all-history flag; the rest is set through
 * setters. The id list and the four maps start empty and are handed out by their getters as the
 * live objects, so callers fill them in place and the filled state travels with the object.
 * fieldValueList and baseEntityBlackList start null, and the entity metadata is loaded lazily from
 * the entity number.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * description: 获取归集方案关联实体数据的参数<br>
 *
 */
public class TransferDataParamBo {

    /**
     * 配置项编码
     */
    private String confItemEntityNum;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 查询的字段
     */
    private String cp;

    /**
     * 是否查询生效日期
     */
    private boolean isHisMod;

    /**
     * 是否查询实体控制字段
     */
    private boolean isControlMod;

    /**
     * 筛选配置项数据的key（归集关系），即配置项中的"字段"
     */
    private String fieldKey;


    /**
     * {@link TransferDataParamBo#fieldKey } 字段的类型
     */
    private String fieldKeyType;

    /**
     * 配置项下归集字段的值列表
     */
    private List<Object> fieldValueList;

    /**
     * 关联实体的上级id
     */
    private String parentEntity;

    /**
     * 此实体是否是配置项 true：是；false：不是
     */
    private boolean isParentConfItem;

    /**
     * 被查询实体的metadata信息
     */
    private MainEntityType dataEntityType;

    /**
     * 当前查询实体的数据的ID集合
     */
    private List<Long> curEntityDataIdList = new ArrayList<>(16);

    /**
     * 上级实体的id（筛选某个条件后的结果字段）的类型是不是long类型
     * <h1>适用于多次调用查询数据的场合，减少类型判断</h1>
     */
    private boolean isRelFieldLongType = false;

    /**
     * 筛选实体数据的条件，用于查询此实体是满足此条件的数据
     * {@link TransferDataParamBo#fieldKey}
     * {@link TransferDataParamBo#sourceRelFieldIdMap}
     */
    private Map<Object, Object> sourceRelFieldIdMap = new HashMap<>(16);

    /**
     * 配置项分录下的数据
     */
    private Map<Object, Map<String, Object>> parentEntityDataMap = new HashMap<>(16);

    /**
     * 过滤器的值与返回的BO关联结果的id关联 <KEY-值， VALUE-id>
     */
    private Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);

    /**
     * 上级实体的id在返回的记录中的位置（筛选某个条件后子数据的父ID）
     */
    private Map<Object, Integer> mainBoIdVsIdxMap = new HashMap<>(16);

    /**
     * 是否需要查询出全部的数据(包含所属期数据),默认false
     */
    private Boolean isNeedAllHis = false;

    /**
     * 是否是主实体，true：主实体，false：页面实体
     */
    private Boolean isMainEntity = true;

    /**
     * 连接条件结构   OR|AND
     */
    private String connectCondition = "and";

    /**
     * 基础数据实体黑名单，如果在黑名单中则跳过这个实体，否则导入权限数据会很大
     * <h1>这里统一只需要查询一次，不需要重复循环查询，影响性能，从上往下逐步赋值</h1>
     */
    private Set<String> baseEntityBlackList;

    /**
     * Leaves every string field null, so getDataEntityType would look up a null entity number
     * unless setEntityNumber or setDataEntityType is called first.
     */
    public TransferDataParamBo() {

    }

    /**
     * Sets only the entity number, which is enough for getDataEntityType to resolve metadata.
     */
    public TransferDataParamBo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Adds the config item entity number to the queried entity number; fieldKey and parentEntity
     * stay null.
     */
    public TransferDataParamBo(String confItemEntityNum, String entityNumber) {
        this.confItemEntityNum = confItemEntityNum;
        this.entityNumber = entityNumber;
    }

    /**
     * Sets the filter field and its parent entity together, as needed when the entity's rows are
     * narrowed by a field of the upper-level entity.
     */
    public TransferDataParamBo(String confItemEntityNum, String entityNumber, String fieldKey, String parentEntity) {
        this.confItemEntityNum = confItemEntityNum;
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.parentEntity = parentEntity;
    }

    /**
     * Same as the four-argument form plus the all-history flag; a null passed here replaces the
     * default false, and getNeedAllHis then returns null.
     */
    public TransferDataParamBo(String confItemEntityNum, String entityNumber, String fieldKey, String parentEntity, Boolean isNeedAllHis) {
        this.confItemEntityNum = confItemEntityNum;
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.parentEntity = parentEntity;
        this.isNeedAllHis = isNeedAllHis;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public boolean isHisMod() {
        return isHisMod;
    }

    public void setHisMod(boolean hisMod) {
        isHisMod = hisMod;
    }

    public boolean isControlMod() {
        return isControlMod;
    }

    public void setControlMod(boolean controlMod) {
        isControlMod = controlMod;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public List<Object> getFieldValueList() {
        return fieldValueList;
    }

    public void setFieldValueList(List<Object> fieldValueList) {
        this.fieldValueList = fieldValueList;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    public boolean isParentConfItem() {
        return isParentConfItem;
    }

    public void setParentConfItem(boolean parentConfItem) {
        isParentConfItem = parentConfItem;
    }

    /**
     * The first call fetches metadata for the current entityNumber and caches it. Later calls
     * return the cached type even after setEntityNumber changes the number, so setDataEntityType
     * must be called to keep them matched.
     */
    public MainEntityType getDataEntityType() {
        if (dataEntityType == null) {
            dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        }
        return dataEntityType;
    }

    public void setDataEntityType(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    /**
     * Returns the live list, not a copy, so ids added by a caller are kept in this object.
     */
    public List<Long> getCurEntityDataIdList() {
        return curEntityDataIdList;
    }

    public void setCurEntityDataIdList(List<Long> curEntityDataIdList) {
        this.curEntityDataIdList = curEntityDataIdList;
    }

    /**
     * Returns the live map; entries put by a caller stay here and are read by later steps using
     * the same parameter object.
     */
    public Map<Object, Object> getSourceRelFieldIdMap() {
        return sourceRelFieldIdMap;
    }

    public void setSourceRelFieldIdMap(Map<Object, Object> sourceRelFieldIdMap) {
        this.sourceRelFieldIdMap = sourceRelFieldIdMap;
    }

    public boolean isRelFieldLongType() {
        return isRelFieldLongType;
    }

    public void setRelFieldLongType(boolean relFieldLongType) {
        isRelFieldLongType = relFieldLongType;
    }

    /**
     * Returns the live map of parent entry rows keyed by parent id, each row a field-to-value map.
     */
    public Map<Object, Map<String, Object>> getParentEntityDataMap() {
        return parentEntityDataMap;
    }

    public void setParentEntityDataMap(Map<Object, Map<String, Object>> parentEntityDataMap) {
        this.parentEntityDataMap = parentEntityDataMap;
    }

    /**
     * Boolean rather than boolean, so it can be null if a caller stored null; it is false when
     * never set.
     */
    public Boolean getNeedAllHis() {
        return isNeedAllHis;
    }

    public Boolean getMainEntity() {
        return isMainEntity;
    }

    public void setMainEntity(Boolean mainEntity) {
        isMainEntity = mainEntity;
    }

    public void setNeedAllHis(Boolean needAllHis) {
        isNeedAllHis = needAllHis;
    }

    public String getConfItemEntityNum() {
        return confItemEntityNum;
    }

    public void setConfItemEntityNum(String confItemEntityNum) {
        this.confItemEntityNum = confItemEntityNum;
    }

    /**
     * Defaults to "and"; the field comment allows "or" as the alternative way to join conditions.
     */
    public String getConnectCondition() {
        return connectCondition;
    }

    public void setConnectCondition(String connectCondition) {
        this.connectCondition = connectCondition;
    }

    /**
     * Returns the live map from a filter value to the id of the result it belongs to.
     */
    public Map<Object, Object> getFilterValVsSourceIdMap() {
        return filterValVsSourceIdMap;
    }

    public void setFilterValVsSourceIdMap(Map<Object, Object> filterValVsSourceIdMap) {
        this.filterValVsSourceIdMap = filterValVsSourceIdMap;
    }

    /**
     * Returns the live map from an upper-level id to its position in the returned records.
     */
    public Map<Object, Integer> getMainBoIdVsIdxMap() {
        return mainBoIdVsIdxMap;
    }

    public void setMainBoIdVsIdxMap(Map<Object, Integer> mainBoIdVsIdxMap) {
        this.mainBoIdVsIdxMap = mainBoIdVsIdxMap;
    }

    public String getFieldKeyType() {
        return fieldKeyType;
    }

    public void setFieldKeyType(String fieldKeyType) {
        this.fieldKeyType = fieldKeyType;
    }

    /**
     * Null until set, so readers must tell "no blacklist" apart from an empty set.
     */
    public Set<String> getBaseEntityBlackList() {
        return baseEntityBlackList;
    }

    public void setBaseEntityBlackList(Set<String> baseEntityBlackList) {
        this.baseEntityBlackList = baseEntityBlackList;
    }
}
