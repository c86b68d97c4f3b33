package kd.hdtc.hrcc.business.domain.common.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @ClassName：ICommonEntityService
 * @Description：通用实体服务接口
 */
public interface ICommonEntityService extends IBaseEntityService {

}
