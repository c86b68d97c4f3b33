package kd.hdtc.hrcc.common.MsgEnum;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 配置项业务模型 - 提示信息Enum
 * <p>
 * The relation-entity tips are pieces of one sentence that the caller assembles per tree node:
 * ENTITY_NAME_TIP + entity name + CORRESPOND_TIP + "quoted missing parts joined with 、" + IS_EMPTY_TIP,
 * e.g. 实体名称：员工，对应的"实体字段、关联实体名称"不能为空。 Node sentences are joined with no separator,
 * so IS_EMPTY_TIP ends the sentence.
 */
public enum BizModeMsgEnum {

    /**
     * 删除配置项失败
     */
    DEL_CONFIG_ITEM_FAIL_TIP(() -> ResManager.loadKDString("删除配置项失败。", "BizModeMsgEnum_0", "hdtc-hrcc-business", new Object[0])),
    /**
     * 同步删除ricc应用中的配置项失败
     */
    DEL_RICC_CONFIG_ITEM_FAIL_TIP(() -> ResManager.loadKDString("同步删除ricc应用中的配置项失败。", "BizModeMsgEnum_1", "hdtc-hrcc-business", new Object[0])),
    /**
     * 未知错误
     */
    UNKNOWN_ERROR(() -> ResManager.loadKDString("未知错误，请查看日志。", "BizModeMsgEnum_2", "hdtc-hrcc-business", new Object[0])),
    /**
     * 实体名称（句首，后接实体名称）
     */
    ENTITY_NAME_TIP(() -> ResManager.loadKDString("实体名称：", "BizModeMsgEnum_3", "hdtc-hrcc-business", new Object[0])),
    /**
     * 对应的（接在实体名称之后）
     */
    CORRESPOND_TIP(() -> ResManager.loadKDString("，对应的", "BizModeMsgEnum_4", "hdtc-hrcc-business", new Object[0])),
    /**
     * 实体字段
     */
    ENTITY_FIELD_TIP(() -> ResManager.loadKDString("实体字段", "BizModeMsgEnum_5", "hdtc-hrcc-business", new Object[0])),
    /**
     * 关联实体名称
     */
    REL_ENTITY_NAME_TIP(() -> ResManager.loadKDString("关联实体名称", "BizModeMsgEnum_6", "hdtc-hrcc-business", new Object[0])),
    /**
     * 关联实体字段
     */
    REL_ENTITY_FIELD_TIP(() -> ResManager.loadKDString("关联实体字段", "BizModeMsgEnum_7", "hdtc-hrcc-business", new Object[0])),
    /**
     * 不能为空（句尾）
     */
    IS_EMPTY_TIP(() -> ResManager.loadKDString("不能为空。", "BizModeMsgEnum_8", "hdtc-hrcc-business", new Object[0]));

    private final Supplier<String> msg;

    BizModeMsgEnum(Supplier<String> msg) {
        this.msg = msg;
    }

    public String get() {
        // The text is loaded again on each call; nothing is cached here.
        return msg.get();
    }
}
