/*
 * Groups an entity number, a property name, a set of key values and a parent entity number for a
 * system configuration item; the class only stores these values and checks none of them.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;
import java.util.Set;

/**
 * 系统配置项业务对象
 */
public class SysConfItemBo implements Serializable {
    private static final long serialVersionUID = -8995771605728879564L;

    /**
     * 配置项实体编号
     */
    private String confItemEntityNumber;

    /**
     * 属性名，默认是id
     */
    private String fieldProName = "id";
    /**
     * 主键值set
     */
    private Set<Object> idValSet;

    /**
     *  父实体编号
     */
    private String parentEntityNum;

    public String getParentEntityNum() {
        return parentEntityNum;
    }

    public void setParentEntityNum(String parentEntityNum) {
        this.parentEntityNum = parentEntityNum;
    }

    /**
     * The field has no initializer, so this returns null until setIdValSet is called; the set is
     * stored as passed.
     */
    public Set<Object> getIdValSet() {
        return idValSet;
    }

    public void setIdValSet(Set<Object> idValSet) {
        this.idValSet = idValSet;
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

    /**
     * Returns "id" unless setFieldProName has replaced it, null included.
     */
    public String getFieldProName() {
        return fieldProName;
    }

    public void setFieldProName(String fieldProName) {
        this.fieldProName = fieldProName;
    }
}
