/*
 * Holds two mutable filter lists, F7 data ids and numbers, that callers fill through the getters.
 * Both fields are final and there are no setters, so the lists themselves are never replaced.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体关联F7数据的查询条件：F7数据的id与编码。两个集合都不为null，调用方直接往里添加。
 */
public class EntityRelF7FilterParamBo {
    /**
     * F7数据id集合
     */
    private final List<Object> idList = new ArrayList<>(16);
    /**
     * F7数据编码集合
     */
    private final List<String> numberList = new ArrayList<>(16);

    /**
     * F7数据id集合，不为null
     *
     * @return List<Object>
     */
    public List<Object> getIdList() {
        return idList;
    }

    /**
     * F7数据编码集合，不为null
     *
     * @return List<String>
     */
    public List<String> getNumberList() {
        return numberList;
    }
}
