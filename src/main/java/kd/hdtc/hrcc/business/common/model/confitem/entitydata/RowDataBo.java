/*
 * Carries one row of entity data: its field values plus the ids that link it to a configuration
 * item. All members are plain mutable state filled in by other classes, such as RelEntityBo, which
 * writes structLongId and index.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单行数据对象
 */
public class RowDataBo implements Serializable {
    private static final long serialVersionUID = 5572689677811806856L;

    /**
     * 字段的值的集合
     */
    private List<FieldBo> fieldBoList = new ArrayList<>(10);

    /**
     * 主键id
     */
    private Object pkId;
    /**
     * boId，历史数据才有
     */
    private Long boId;

    /**
     * 主表id对应序号
     */
    private Integer index;

    /**
     * 结构长id
     */
    String structLongId;

    /**
     *  父id
     */
    private Object parentId;

    public List<FieldBo> getFieldBoList() {
        return fieldBoList;
    }

    /**
     * The list is stored as given and replaces the initial empty ArrayList; passing null makes
     * getFieldBoList return null.
     */
    public void setFieldBoList(List<FieldBo> fieldBoList) {
        this.fieldBoList = fieldBoList;
    }

    public Integer getIndex() {
        return index;
    }

    /**
     * RelEntityBo takes this value from a map lookup, so it is null when the item id is not a key
     * in the index map.
     */
    public void setIndex(Integer index) {
        this.index = index;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getStructLongId() {
        return structLongId;
    }

    public void setStructLongId(String structLongId) {
        this.structLongId = structLongId;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }
}
