/*
 * Holds one row of a configuration item comparison. A row carries the identity of the main entity
 * and, where set, of a sub-entity, the current and target value maps, per-field details, and
 * counts of added, modified and deleted items. buildPageRenderData turns a list of these into
 * lighter copies that keep the identity and counter fields but drop the value maps, details and
 * table number.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrdbs.common.util.CollectionUtils;

public class TransferConfigCompareResultDataBo {
    /**
     * 配置项名称
     */
    private String configName;


    /**
     * 唯一标识值
     */
    private Object uniqueKeyValue;
    /**
     * 实体
     */
    private String entityNumber;
    private String entityName;
    /**
     * 表号
     */
    private String tableNumber;
    /**
     * 实体展示名
     */
    private String entityDisplayName;
    /**
     * 子类型编码
     */
    private String subTypeNumber;
    /**
     * 子类型名称
     */
    private String subTypeName;

    /**
     * 分录
     */
    private String subEntityNumber;
    private String subEntityName;
    /**
     * 分录展示名
     */
    private String subEntityDisplayName;
    /**
     * 分录表号
     */
    private String subEntityTableNumber;
    /**
     * 分录唯一标识
     */
    private Object subEntityUniqueKeyValue;


    /**
     * 当前主数据值
     */
    private Map<String, Object> currentValue;
    /**
     * 目标数据中心值
     */
    private Map<String, Object> targetValue;
    /**
     * 主数据各字段值对比
     */
    private List<TransferConfigCompareDataDetailBo> details;
    /**
     * 新增数量
     */
    private int addNum;
    /**
     * 修改数量
     */
    private int modifyNum;
    /**
     * 删除数量
     */
    private int deleteNum;

    /**
     * All references start null and the three counters start at 0.
     */
    public TransferConfigCompareResultDataBo() {
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public Object getUniqueKeyValue() {
        return uniqueKeyValue;
    }

    public void setUniqueKeyValue(Object uniqueKeyValue) {
        this.uniqueKeyValue = uniqueKeyValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public String getSubTypeNumber() {
        return subTypeNumber;
    }

    public void setSubTypeNumber(String subTypeNumber) {
        this.subTypeNumber = subTypeNumber;
    }

    public String getSubTypeName() {
        return subTypeName;
    }

    public void setSubTypeName(String subTypeName) {
        this.subTypeName = subTypeName;
    }

    public String getSubEntityNumber() {
        return subEntityNumber;
    }

    public void setSubEntityNumber(String subEntityNumber) {
        this.subEntityNumber = subEntityNumber;
    }

    public String getSubEntityName() {
        return subEntityName;
    }

    public void setSubEntityName(String subEntityName) {
        this.subEntityName = subEntityName;
    }

    public String getSubEntityTableNumber() {
        return subEntityTableNumber;
    }

    public void setSubEntityTableNumber(String subEntityTableNumber) {
        this.subEntityTableNumber = subEntityTableNumber;
    }

    public Object getSubEntityUniqueKeyValue() {
        return subEntityUniqueKeyValue;
    }

    public void setSubEntityUniqueKeyValue(Object subEntityUniqueKeyValue) {
        this.subEntityUniqueKeyValue = subEntityUniqueKeyValue;
    }

    /**
     * The counters are plain ints set by callers; nothing here recomputes them from details.
     */
    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getModifyNum() {
        return modifyNum;
    }

    public void setModifyNum(int modifyNum) {
        this.modifyNum = modifyNum;
    }

    public int getDeleteNum() {
        return deleteNum;
    }

    public void setDeleteNum(int deleteNum) {
        this.deleteNum = deleteNum;
    }

    public String getEntityDisplayName() {
        return entityDisplayName;
    }

    public void setEntityDisplayName(String entityDisplayName) {
        this.entityDisplayName = entityDisplayName;
    }

    public String getSubEntityDisplayName() {
        return subEntityDisplayName;
    }

    public void setSubEntityDisplayName(String subEntityDisplayName) {
        this.subEntityDisplayName = subEntityDisplayName;
    }

    public List<TransferConfigCompareDataDetailBo> getDetails() {
        return details;
    }

    public void setDetails(List<TransferConfigCompareDataDetailBo> details) {
        this.details = details;
    }

    /**
     * Returns the stored map itself; it is null until set and is not carried over by
     * buildPageRenderData.
     */
    public Map<String, Object> getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Map<String, Object> currentValue) {
        this.currentValue = currentValue;
    }

    public Map<String, Object> getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Map<String, Object> targetValue) {
        this.targetValue = targetValue;
    }

    /**
     * Builds a new list of new objects, one per input element and in the same order, copying
     * configName, the entity and sub-entity identity fields, the sub-type fields and the three
     * counters. tableNumber, currentValue, targetValue and details are not copied and stay null in
     * each copy. For example, three input rows, one of them with ten details, give three output
     * rows with the same counts and null details.
     */
    public static List<TransferConfigCompareResultDataBo> buildPageRenderData(List<TransferConfigCompareResultDataBo> pageData) {
        // A null input yields capacity 0 here, so size() is never called on null.
        List<TransferConfigCompareResultDataBo> resultList = new ArrayList<>(pageData == null ? 0 : pageData.size());
        // Null or empty input returns the new empty list, never null and never the input itself.
        if (CollectionUtils.isEmpty(pageData)) {
            return resultList;
        }

        // Each element must be non-null; a null element throws NullPointerException at its first
        // getter.
        for (TransferConfigCompareResultDataBo data : pageData) {
            // A fresh object per row means setters called later on a copy do not touch the input
            // row, though the Object-typed key values are shared references, not cloned.
            TransferConfigCompareResultDataBo bo = new TransferConfigCompareResultDataBo();
            bo.setConfigName(data.getConfigName());
            bo.setEntityNumber(data.getEntityNumber());
            bo.setUniqueKeyValue(data.getUniqueKeyValue());
            bo.setEntityName(data.getEntityName());
            bo.setEntityDisplayName(data.getEntityDisplayName());
            bo.setSubTypeNumber(data.getSubTypeNumber());
            bo.setSubTypeName(data.getSubTypeName());
            bo.setSubEntityNumber(data.getSubEntityNumber());
            bo.setSubEntityName(data.getSubEntityName());
            bo.setSubEntityDisplayName(data.getSubEntityDisplayName());
            bo.setSubEntityTableNumber(data.getSubEntityTableNumber());
            bo.setSubEntityUniqueKeyValue(data.getSubEntityUniqueKeyValue());
            // Counters are copied as they are: a row with addNum 2, modifyNum 1 and deleteNum 0
            // keeps those exact values.
            bo.setAddNum(data.getAddNum());
            bo.setModifyNum(data.getModifyNum());
            bo.setDeleteNum(data.getDeleteNum());

            resultList.add(bo);
        }
        // The returned list has the same size as the input.
        return resultList;
    }
}
