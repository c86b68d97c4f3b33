package kd.hdtc.hrcc.business.domain.config;

import java.util.List;
import java.util.Map;

/**
 * @ClassName：IHRCCBaseConfigDomainService
 * @Description：配置项领域服务
 */
public interface IHRCCBaseConfigDomainService {

    /**
     * 根据number获取基础信息项值
     *
     * @param queryNumber 配置项number
     * @return 配置项值
     */
    String queryBaseConfigValueByNumber(String queryNumber);


    /**
     * 根据number获取基础信息项值
     *
     * @param queryNumbers 配置项number
     * @return 配置项值
     */
    Map<String, String> queryBaseConfigValueByNumberList(List<String> queryNumbers);

    /**
     * 根据number更新基础信息项值
     *
     * @param queryNumber 配置项number
     * @param afterUpdateValue 更新后配置项值
     */
    void updateBaseConfigValue(String queryNumber, String afterUpdateValue);

}
