/*
 * Serializable carrier that pairs one entity number with the ids of its rows. Both setters return
 * this, so a value can be built in one chained expression.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;
import java.util.List;

/**
 * 配置项自身数据（配置树、配置项、关联引用）对象：实体编码及其需要导出的数据id
 */
public class HrConfItemDataBo implements Serializable {
    private static final long serialVersionUID = 2306915537483262918L;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 数据id集合
     */
    private List<Long> idList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public HrConfItemDataBo setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public List<Long> getIdList() {
        return idList;
    }

    /**
     * The caller's list is kept by reference, so later changes to it show through getIdList.
     */
    public HrConfItemDataBo setIdList(List<Long> idList) {
        this.idList = idList;
        return this;
    }
}
