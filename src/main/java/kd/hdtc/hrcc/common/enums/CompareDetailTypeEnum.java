package kd.hdtc.hrcc.common.enums;

/**
 * 配置迁移数据对比 - 字段/分录的变更类型Enum
 */
public enum CompareDetailTypeEnum {

    /**
     * 新增：当前值为空，目标数据中心有值
     */
    ADD,
    /**
     * 修改：两边都有但值不同
     */
    MODIFY,
    /**
     * 删除：当前有值，目标数据中心值为空
     */
    DELETE,
    /**
     * 相同：两边值一致（或都为空）
     */
    SAME
}
