package kd.hdtc.hrcc.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配置项后置微服务信息，取自后置服务基础资料(hrcc_postservice)的一行。
 * <p>
 * The list of these is written into MainEntityBo as a fastjson string and read back with
 * JSONArray.parseArray, so the bean keeps a no-arg constructor and a getter/setter pair for every
 * property.
 */
public class ConfItemMicroserviceInfo implements Serializable {

    private static final long serialVersionUID = -3127468894525019734L;

    /**
     * 每批处理的数据条数，须为正数
     */
    private Integer batchCount;
    /**
     * 云编码，调用时转小写
     */
    private String cloudNumber;
    /**
     * 应用编码
     */
    private String appNumber;
    /**
     * 微服务名称
     */
    private String serviceNumber;
    /**
     * 微服务方法名
     */
    private String methodName;
    /**
     * 服务描述，用于提示信息
     */
    private String description;

    public ConfItemMicroserviceInfo() {
    }

    /**
     * @param postServiceDyn 后置服务基础资料(hrcc_postservice)数据
     */
    public ConfItemMicroserviceInfo(DynamicObject postServiceDyn) {
        // batchcount is taken as it is: a missing value reads as 0, and the caller's paging then
        // fails on it.
        this.batchCount = postServiceDyn.getInt("batchcount");
        this.cloudNumber = postServiceDyn.getString("cloud");
        this.appNumber = postServiceDyn.getString("app");
        this.serviceNumber = postServiceDyn.getString("service");
        this.methodName = postServiceDyn.getString("method");
        this.description = postServiceDyn.getString("description");
    }

    public Integer getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(Integer batchCount) {
        this.batchCount = batchCount;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
