/*
 * Carries one configuration item's comparison against a target data center. It holds the target
 * data center record and its user name, the item's name, id, entity number and unique key value, a
 * column exclusion string, and the list of per-row comparison results. It is a plain mutable
 * holder: setters store references as given and nothing is validated.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TransferConfigCompareDataBo {
    /**
     * 目标数据中心
     */
    private DynamicObject targetDataCenter;
    /**
     * 目标数据中心用户名
     */
    private String targetDatacenterUser;

    /**
     * 配置项名称
     */
    private String configName;
    /**
     * 配置项ID
     */
    private long configId;
    /**
     * 实体编码
     */
    private String entityNumber;
    /**
     * 唯一标识值
     */
    private Object uniqueKeyValue;

    /**
     * 结果集
     */
    private List<TransferConfigCompareResultDataBo> result;

    /**
     * 剔除字段
     */
    private String excludeCol;

    /**
     * Leaves every reference field null and configId at 0; callers fill the object through the
     * setters.
     */
    public TransferConfigCompareDataBo() {
    }

    public DynamicObject getTargetDataCenter() {
        return targetDataCenter;
    }

    public void setTargetDataCenter(DynamicObject targetDataCenter) {
        this.targetDataCenter = targetDataCenter;
    }

    public String getTargetDatacenterUser() {
        return targetDatacenterUser;
    }

    public void setTargetDatacenterUser(String targetDatacenterUser) {
        this.targetDatacenterUser = targetDatacenterUser;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /**
     * configId is a primitive long, so an object whose id was never set reads 0 rather than null.
     */
    public long getConfigId() {
        return configId;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getUniqueKeyValue() {
        return uniqueKeyValue;
    }

    public void setUniqueKeyValue(Object uniqueKeyValue) {
        this.uniqueKeyValue = uniqueKeyValue;
    }

    public List<TransferConfigCompareResultDataBo> getResult() {
        return result;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getResult.
     */
    public void setResult(List<TransferConfigCompareResultDataBo> result) {
        this.result = result;
    }

    public String getExcludeCol() {
        return excludeCol;
    }

    public void setExcludeCol(String excludeCol) {
        this.excludeCol = excludeCol;
    }
}
