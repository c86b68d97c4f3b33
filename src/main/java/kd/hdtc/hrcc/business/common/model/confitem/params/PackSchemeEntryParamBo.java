/*
 * Plain holder for one entry of a pack scheme's filter. It keeps the entry and item ids, the item
 * number, the compare type, the field name with its translated text, and the filter value. Only
 * the implicit no-argument constructor exists, so every field stays null until its void setter is
 * called.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

/**
 * @description 方案套餐分录Bean
 **/
public class PackSchemeEntryParamBo {

    /**
     * 分录ID
     */
    private Long schemeEntryId;

    /**
     * 子集ID
     */
    private Long schemeItemId;

    /**
     * 分录标识
     */
    private String itemNumber;

    /**
     * 比较方式
     */
    private String compareType;

    /**
     * 属性名称
     */
    private String fieldName;

    /**
     * 属性名称翻译
     */
    private String exprTran;

    /**
     * 值列表
     */
    private String filterValue;

    public Long getSchemeEntryId() {
        return schemeEntryId;
    }

    /**
     * The value is a boxed Long, so null here means the id was never set.
     */
    public void setSchemeEntryId(Long schemeEntryId) {
        this.schemeEntryId = schemeEntryId;
    }

    public Long getSchemeItemId() {
        return schemeItemId;
    }

    public void setSchemeItemId(Long schemeItemId) {
        this.schemeItemId = schemeItemId;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    /**
     * The filter value is held as a single String, not as a list of values like the filterValList
     * in EntityFilterParamBo.
     */
    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }
}
