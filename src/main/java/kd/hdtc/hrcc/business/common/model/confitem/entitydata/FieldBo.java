/*
 * Holds one field's name, value and type, plus an F7 related id value and a parent id, as a
 * serializable object.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;

/**
 * 字段信息
 */
public class FieldBo implements Serializable {
    /**
     * The fixed serialVersionUID keeps the serialized form compatible.
     */
    private static final long serialVersionUID = -3595734295529341771L;

    /**
     * 字段名称
     */
    private String  fieldName;
    /**
     * 字段值
     */
    private Object fieldValue;
    /**
     * 字段类型
     */
    private String fieldType;

    private Object relF7IdVal;

    private Object parentId;


    public String getFieldName() {
        return fieldName;
    }

    /**
     * Returns this so calls can be chained, e.g. new
     * FieldBo().setFieldName(n).setFieldValue(v).setFieldType(t).
     */
    public FieldBo setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public FieldBo setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
        return this;
    }

    public String getFieldType() {
        return fieldType;
    }

    public FieldBo setFieldType(String fieldType) {
        this.fieldType = fieldType;
        return this;
    }

    public Object getRelF7IdVal() {
        return relF7IdVal;
    }

    /**
     * Unlike the name, value and type setters, this one and setParentId return void, so nothing
     * can be chained after them.
     */
    public void setRelF7IdVal(Object relF7IdVal) {
        this.relF7IdVal = relF7IdVal;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }
}
