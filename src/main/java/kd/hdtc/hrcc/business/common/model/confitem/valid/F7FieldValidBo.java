/*
 * Holds the result of validating one F7 field on one row: which entity and field it is, the row
 * and referenced ids, and two existence flags. The flags start true, so a fresh object means the
 * field passed, and a check marks a failure by calling a setter with false. Most setters return
 * this so calls can be chained. setDataPkId, setRelF7IdVsNumMap and setParentId return void and
 * end a chain. For a multi-select field, the id-to-number map lists the referenced rows.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.util.HashMap;
import java.util.Map;

/**
 * <h3> F7FieldValidBo </h3>
 * <p>F7字段校验响应实体类</p>
 *
 */
public class F7FieldValidBo {
    /**
     * F7分录实体编码
     */
    private String f7EntityNumber;
    /**
     * F7字段名
     */
    private String f7ProName;
    /**
     * F7字段显示名称
     */
    private String f7ProDisplayName;
    /**
     * 行数据所在业务单元,是否在适用范围内存在
     */
    private boolean isBuInCtrRangeExist = true;
    /**
     *  F7关联分录行数据是否存在
     */
    private boolean isRelF7Exist = true;
    /**
     * 行数据id
     */
    private Object dataPkId;
    /**
     * 被关联F7行数据映射的id
     */
    private Object f7RelId;
    /**
     * 是否为多选F7字段
     */
    private Boolean isMulRelF7 = false;
    /**
     * 多选F7字段关联的行数据id集合(key:行数据id,value:行数据number)
     */
    private Map<Object,String> relF7IdVsNumMap = new HashMap<>(16);

    /**
     * 行数据父级ID
     */
    private Object parentId;


    public F7FieldValidBo() {
    }


    /**
     * Sets only the entity code and field name; every other field keeps its default.
     */
    public F7FieldValidBo(String f7EntityNumber, String f7ProName) {
        this.f7EntityNumber = f7EntityNumber;
        this.f7ProName = f7ProName;
    }

    public String getF7EntityNumber() {
        return f7EntityNumber;
    }

    public F7FieldValidBo setF7EntityNumber(String f7EntityNumber) {
        this.f7EntityNumber = f7EntityNumber;
        return this;
    }

    public String getF7ProName() {
        return f7ProName;
    }

    public F7FieldValidBo setF7ProName(String f7ProName) {
        this.f7ProName = f7ProName;
        return this;
    }

    public String getF7ProDisplayName() {
        return f7ProDisplayName;
    }

    public F7FieldValidBo setF7ProDisplayName(String f7ProDisplayName) {
        this.f7ProDisplayName = f7ProDisplayName;
        return this;
    }

    public boolean isBuInCtrRangeExist() {
        return isBuInCtrRangeExist;
    }

    public F7FieldValidBo setBuInCtrRangeExist(boolean buInCtrRangeExist) {
        isBuInCtrRangeExist = buInCtrRangeExist;
        return this;
    }

    public boolean isRelF7Exist() {
        return isRelF7Exist;
    }

    public F7FieldValidBo setRelF7Exist(boolean relF7Exist) {
        isRelF7Exist = relF7Exist;
        return this;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public Object getF7RelId() {
        return f7RelId;
    }

    public F7FieldValidBo setF7RelId(Object f7RelId) {
        this.f7RelId = f7RelId;
        return this;
    }

    public Boolean getMulRelF7() {
        return isMulRelF7;
    }

    public F7FieldValidBo setMulRelF7(Boolean mulRelF7) {
        isMulRelF7 = mulRelF7;
        return this;
    }

    /**
     * Returns the stored map itself, so callers add entries to this object's map in place.
     */
    public Map<Object, String> getRelF7IdVsNumMap() {
        return relF7IdVsNumMap;
    }

    public void setRelF7IdVsNumMap(Map<Object, String> relF7IdVsNumMap) {
        this.relF7IdVsNumMap = relF7IdVsNumMap;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }
}
