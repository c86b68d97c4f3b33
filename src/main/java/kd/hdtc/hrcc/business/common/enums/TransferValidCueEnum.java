/*
 * Holds the message templates for migration import, export and export write-back checks that find
 * a reference missing on the target side or a post service that cannot be obtained. Each constant
 * wraps a supplier that loads a localized template with indexed placeholders. getValidCue returns
 * that template as loaded and leaves the placeholders for the caller to fill. The placeholder
 * count rises with nesting depth: it starts with entity, id and number for the data itself, adds
 * an entry or related entity, and ends with the referenced base data and its number.
 */
package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 系统迁移-引入、引出、引出回写校验提示Enum
 *
 */
public enum TransferValidCueEnum {

    /**
     * 冗余值引用基础资料字段，引用数据在目标端不存在
     * 配置项实体为{0}，数据id为{1}，数据标识为{2}，引用基础资料“{3}”不存在，请检查。
     */
    CONF_F7(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}，引用基础资料“{3}”不存在，请检查。", "TransferValidCueEnum_0", "hdtc-hrcc-business", new Object[0])),
    /**
     * Takes three arguments, {0} to {2}, for entity, data id and data number. It reports that the
     * creating or using organization is absent from its management view, not that a base-data
     * reference is missing.
     */
    CONF_F7_CTR(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}，创建组织、使用组织在所属管理视图不存在，请检查。", "TransferValidCueEnum_1", "hdtc-hrcc-business", new Object[0])),

    /**
     * 冗余文本字段，引用数据在目标端不存在
     * 配置项实体为{0}，数据id为{1}，数据标识为{2}，引用多选基础资料“{3}”的数据标识为{4}不存在，请检查。
     */
    CONF_MUL_F7(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}，引用多选基础资料“{3}”的数据标识为{4}不存在，请检查。", "TransferValidCueEnum_2", "hdtc-hrcc-business", new Object[0])),

    /**
     * 冗余值引用基础资料字段，引用数据在目标端不存在
     * 配置项实体为{0}，数据id为{1}，数据标识为{2}，分录“{3}”的数据标识为{4}，引用基础资料{5}不存在，请检查。
     */
    CONF_ENTRY_F7(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}，分录“{3}”的数据标识为{4}，引用基础资料{5}不存在，请检查。", "TransferValidCueEnum_3", "hdtc-hrcc-business", new Object[0])),

    /**
     * 冗余文本字段，引用数据在目标端不存在
     * 配置项实体为{0}，数据id为{1}，数据标识为{2}，分录“{3}”的数据标识为{4}，引用多选基础资料“{5}”的数据标识为{6}不存在，请检查。
     */
    CONF_ENTRY_MUL_F7(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}，分录“{3}”的数据标识为{4}，引用多选基础资料“{5}”的数据标识为{6}不存在，请检查。", "TransferValidCueEnum_4", "hdtc-hrcc-business", new Object[0])),

    /**
     * 关联实体，引用数据在目标端不存在
     * 配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，引用基础资料“{5}”不存在，请检查。
     */
    REL_ENTITY_F7(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，引用基础资料“{5}”不存在，请检查。", "TransferValidCueEnum_5", "hdtc-hrcc-business", new Object[0])),


    /**
     * Makes the same organization check as CONF_F7_CTR but for a related entity, so it takes five
     * arguments, {0} to {4}; the last two are the related entity and its data number.
     */
    REL_ENTITY_F7_CTR(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，创建组织、使用组织在所属管理视图不存在，请检查。", "TransferValidCueEnum_6", "hdtc-hrcc-business", new Object[0])),

    /**
     * 关联实体，引用数据在目标端不存在
     * 配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，引用多选基础资料“{5}”的数据标识为{6}不存在，请检查。
     */
    REL_ENTITY_MUL_F7(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，引用多选基础资料“{5}”的数据标识为{6}不存在，请检查。", "TransferValidCueEnum_7", "hdtc-hrcc-business", new Object[0])),

    /**
     * 关联实体，引用数据在目标端不存在
     * 配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，分录“{5}”的数据标识为{6}，引用基础资料{7}不存在，请检查。
     */
    REL_ENTITY_ENTRY_F7(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，分录“{5}”的数据标识为{6}，引用基础资料{7}不存在，请检查。", "TransferValidCueEnum_8", "hdtc-hrcc-business", new Object[0])),

    /**
     * 关联实体，引用数据在目标端不存在
     * 配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，分录“{5}”的数据标识为{6}，引用多选基础资料“{7}”的数据标识为{8}不存在，请检查。
     */
    REL_ENTITY_ENTRY_MUL_F7(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}的关联的实体为{3}的数据标识{4}，分录“{5}”的数据标识为{6}，引用多选基础资料“{7}”的数据标识为{8}不存在，请检查。", "TransferValidCueEnum_9", "hdtc-hrcc-business", new Object[0])),

    /**
     * 配置的后置服务获取不到
     */
    POST_MICROSERVICE(() -> ResManager.loadKDString("配置项实体为{0}，数据id为{1}，数据标识为{2}的后置服务{3}，请检查。", "TransferValidCueEnum_10", "hdtc-hrcc-business", new Object[0]));

    /**
     * 校验提示
     */
    private Supplier<String> validCueSupplier;

    TransferValidCueEnum(Supplier<String> validCueSupplier) {
        this.validCueSupplier = validCueSupplier;
    }


    /**
     * 校验提示
     *
     * @return java.lang.String 校验提示
     */
    public String getValidCue() {
        // Loads the template on every call. For example, CONF_F7 needs four arguments, {0} to {3},
        // and REL_ENTITY_ENTRY_MUL_F7 needs nine, {0} to {8}.
        return this.validCueSupplier.get();
    }
}
