/*
 * Generic entity service with no logic of its own: the caller's form number goes to the inherited
 * base service, whose operations then act on that form.
 */
package kd.hdtc.hrcc.business.domain.common.entity.impl;

import kd.hdtc.hrcc.business.domain.common.entity.ICommonEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @ClassName：CommonServiceImpl
 * @Description：通用实体服务
 */
public class CommonServiceImpl extends AbstractBaseEntityService implements ICommonEntityService {

    public CommonServiceImpl(String formNumber) {
        super(formNumber);
    }


}
