/*
 * Carries one row's primary key during validation, plus optionally the item-class value and a map
 * of related F7 data; it only stores these values and has no logic.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.util.Map;

/**
 * <h3> EntityItemClassRelBean </h3>
 * <p>校验BOS数据时，包装器</p>
 *
 */
public class EntityItemClassRelBean {
    /**
     * 行数据id
     */
    private Object rowDataPkId;
    /**
     * 所属信息项分类
     */
    private String itemClassTypeProVal;
    /**
     * 分录F7字段下所有被关联的数据
     */
    private Map<String,Object> itemClassRelF7Map;

    /**
     * Leaves the item-class value null; the F7 map starts null in both constructors until
     * setItemClassRelF7Map is called.
     */
    public EntityItemClassRelBean(Object rowDataPkId) {
        this.rowDataPkId = rowDataPkId;
    }

    public EntityItemClassRelBean(Object rowDataPkId, String itemClassTypeProVal) {
        this.rowDataPkId = rowDataPkId;
        this.itemClassTypeProVal = itemClassTypeProVal;
    }

    public Object getRowDataPkId() {
        return rowDataPkId;
    }

    public void setRowDataPkId(Object rowDataPkId) {
        this.rowDataPkId = rowDataPkId;
    }

    public String getItemClassTypeProVal() {
        return itemClassTypeProVal;
    }

    public void setItemClassTypeProVal(String itemClassTypeProVal) {
        this.itemClassTypeProVal = itemClassTypeProVal;
    }

    public Map<String, Object> getItemClassRelF7Map() {
        return itemClassRelF7Map;
    }

    public void setItemClassRelF7Map(Map<String, Object> itemClassRelF7Map) {
        this.itemClassRelF7Map = itemClassRelF7Map;
    }
}
