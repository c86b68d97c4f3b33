package kd.hdtc.hrcc.business.domain.config.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @ClassName：IHRCCBaseConfigEntityService
 * @Description：配置项服务接口
 */
public interface IHRCCBaseConfigEntityService extends IBaseEntityService {

    /**
     * 根据number获取基础信息项值
     * @param queryNumber 配置项number
     * @return 配置项值
     */
    String queryBaseConfigValueByNumber(String queryNumber);

    /**
     * 根据一组number获取基础信息项值
     * @param queryNumberList 配置项list
     * @return 配置项值
     */
    Map<String, String> queryBaseConfigValueByNumberList(List<String> queryNumberList);

    /**
     * 获取实体关联关系黑名单的实体set
     * @return 黑名单set
     */
    Set<String> getRelBaseEntityBlackList();

    /**
     * 获取实体关联F7白名单
     * @return key为实体编码，value为白名单F7集合
     */
    Map<String,Set<String>> getEntityRelF7White();

    /**
     * 实体关联功能F7字段人员白名单
     * @return 白名单
     */
    Set<String> getEntityRelF7PersonFieldWhite();
}
