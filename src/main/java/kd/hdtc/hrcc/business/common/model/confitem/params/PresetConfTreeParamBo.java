/*
 * Immutable holder for one node of a preset group template tree. It keeps the node's id, name,
 * number and order value, and parentId links it to another node's pkId.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

/**
 * @description 预置信息组模版树形Bean
 **/
public class PresetConfTreeParamBo{
    /**
     * 信息组模版Id
     */
    private Long pkId;
    /**
     * 信息组模版名称
     */
    private String name;
    /**
     * 信息组模版编码
     */
    private String number;
    /**
     * 排序字段值
     */
    private String orderFieldVal;
    /**
     * 上级信息组模版Id
     */
    private Long parentId;

    public PresetConfTreeParamBo() {
    }

    /**
     * Values are fixed here because the class has no setters. The no-argument constructor leaves
     * all five fields null.
     */
    public PresetConfTreeParamBo(Long pkId, String name, String number, String orderFieldVal, Long parentId) {
        this.pkId = pkId;
        this.name = name;
        this.number = number;
        this.orderFieldVal = orderFieldVal;
        this.parentId = parentId;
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

    public String getOrderFieldVal() {
        return orderFieldVal;
    }

    public Long getParentId() {
        return parentId;
    }
}
