/*
 * Immutable holder for one preset conf item template: its id, name, number, order field, key
 * fields, and the id and number of its owning group. With no setters, the values are fixed by the
 * seven-argument constructor, and the no-argument constructor leaves them all null.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

/**
 * @description 预置信息子项Bean
 **/
public class PresetConfItemParamBo{
    /**
     * 信息子项模版Id
     */
    private Long pkId;
    /**
     * 信息子项模版名称
     */
    private String name;
    /**
     * 信息子项模版编码
     */
    private String number;
    /**
     * 排序字段编码
     */
    private String orderField;
    /**
     * 业务键编码集合
     */
    private String keyFields;
    /**
     * 所属信息组模版Id
     */
    private Long groupId;
    /**
     * 所属信息组模版编码
     */
    private String groupNumber;

    public PresetConfItemParamBo() {
    }

    /**
     * Argument order is pkId, name, number, orderField, keyFields, groupId, groupNumber. The
     * adjacent String parameters compile in any order, so a swapped argument is not caught.
     */
    public PresetConfItemParamBo(Long pkId, String name, String number, String orderField, String keyFields, Long groupId, String groupNumber) {
        this.pkId = pkId;
        this.name = name;
        this.number = number;
        this.orderField = orderField;
        this.keyFields = keyFields;
        this.groupId = groupId;
        this.groupNumber = groupNumber;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getOrderField() {
        return orderField;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }
}
