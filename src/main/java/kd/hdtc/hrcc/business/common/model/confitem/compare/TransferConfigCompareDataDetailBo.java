/*
 * Describes the difference in one field between the current side (the written-back or newly
 * created values) and the target data center, keeping raw and display values for both plus a
 * CompareDetailTypeEnum change type. Through children, a node can hold further detail nodes of the
 * same type for entry and tree-entry rows, so the details form a tree.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.util.List;

import kd.hdtc.hrcc.common.enums.CompareDetailTypeEnum;

/**
 * Plain mutable bean with only the implicit constructor, so every field starts null.
 */
public class TransferConfigCompareDataDetailBo {
    /**
     * 字段名
     */
    private String number;
    /**
     * 字段显示名
     */
    private String displayName;
    /**
     * 返写或者新建目标数据中心字段值
     */
    private String currentData;
    /**
     * 返写或者新建目标数据中心展示值
     */
    private String currentDisplayData;
    /**
     * 目标数据中心字段值
     */
    private String targetData;
    /**
     * 目标数据中心展示值
     */
    private String targetDisplayData;
    /**
     * 变更类型
     */
    private CompareDetailTypeEnum type;
    /**
     * 子集(分录、树分录)
     */
    private List<TransferConfigCompareDataDetailBo> children;


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Raw values and their display text are kept in separate fields, and nothing here derives one
     * from the other.
     */
    public String getCurrentData() {
        return currentData;
    }

    public void setCurrentData(String currentData) {
        this.currentData = currentData;
    }

    public String getCurrentDisplayData() {
        return currentDisplayData;
    }

    public void setCurrentDisplayData(String currentDisplayData) {
        this.currentDisplayData = currentDisplayData;
    }

    public String getTargetData() {
        return targetData;
    }

    public void setTargetData(String targetData) {
        this.targetData = targetData;
    }

    public String getTargetDisplayData() {
        return targetDisplayData;
    }

    public void setTargetDisplayData(String targetDisplayData) {
        this.targetDisplayData = targetDisplayData;
    }

    public CompareDetailTypeEnum getType() {
        return type;
    }

    public void setType(CompareDetailTypeEnum type) {
        this.type = type;
    }

    /**
     * Null until setChildren is called, so a leaf field detail may simply never set it.
     */
    public List<TransferConfigCompareDataDetailBo> getChildren() {
        return children;
    }

    public void setChildren(List<TransferConfigCompareDataDetailBo> children) {
        this.children = children;
    }
}
