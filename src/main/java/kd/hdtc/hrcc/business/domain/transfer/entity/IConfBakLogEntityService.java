package kd.hdtc.hrcc.business.domain.transfer.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * description: 接口服务层<br>
 *
 */
public interface IConfBakLogEntityService extends IBaseEntityService {
}
