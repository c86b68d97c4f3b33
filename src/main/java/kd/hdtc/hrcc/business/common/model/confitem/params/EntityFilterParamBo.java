package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.List;

public class EntityFilterParamBo {
    private String cpFieldPro;//比较属性
    private String cp;//比较方式
    private List<Object> filterValList;//过滤值集合
    private String connectCondition; //连接条件(AND、OR)

    /**
     * cpFieldPro
     *
     * @return java.lang.String
     */
    public String getCpFieldPro() {
        return cpFieldPro;
    }

    /**
     * 设置属性
     *
     * @param cpFieldPro 属性比较
     */
    public void setCpFieldPro(String cpFieldPro) {
        this.cpFieldPro = cpFieldPro;
    }

    /**
     * 过滤值集合
     *
     * @return List<Object>
     */
    public List<Object> getFilterValList() {
        return filterValList;
    }

    /**
     * 设置过滤值集合
     *
     * @param filterValList 过滤值集合
     */
    public void setFilterValList(List<Object> filterValList) {
        this.filterValList = filterValList;
    }


    /**
     * getCp
     * 比较方式
     *
     * @return java.lang.String
     */
    public String getCp() {
        return cp;
    }

    /**
     * setCp
     * 设置比较方式
     *
     * @param cp 比较方式
     */
    public void setCp(String cp) {
        this.cp = cp;
    }

    /**
     * 获取连接条件
     *
     * @return connectCondition 连接条件
     */
    public String getConnectCondition() {
        return connectCondition;
    }

    /**
     * 设置连接条件
     *
     * @param connectCondition 连接条件
     */
    public void setConnectCondition(String connectCondition) {
        this.connectCondition = connectCondition;
    }
}
