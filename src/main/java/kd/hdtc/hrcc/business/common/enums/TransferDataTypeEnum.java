/*
 * Pairs each migration data type with a string code and a supplier for its localized display name,
 * which is loaded when getTypeName is called.
 */
package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 系统迁移 - 配置项数据类型Enum
 */
public enum TransferDataTypeEnum {


    /**
     * Codes are camel-case strings; for example, DATA returns "data" and HIS_MOD_REL_DATA returns
     * "hisModRelData".
     */
    DATA("data", () -> ResManager.loadKDString("主数据", "TransferDataTypeEnum_1", "hdtc-hrcc-business", new Object[0])),
    HIS_MOD_REL_DATA("hisModRelData", () -> ResManager.loadKDString("历史事务实体", "TransferDataTypeEnum_2", "hdtc-hrcc-business", new Object[0])),
    REL_SUB_DATA("relSubData", () -> ResManager.loadKDString("关联实体", "TransferDataTypeEnum_3", "hdtc-hrcc-business", new Object[0])),
    CONTROL_MOD_DATA("controlModData", () -> ResManager.loadKDString("受控表", "TransferDataTypeEnum_4", "hdtc-hrcc-business", new Object[0]));

    /**
     * 类型
     */
    private String type;
    /**
     * 类型名称
     */
    private Supplier<String> typeNameSupplier;

    TransferDataTypeEnum(String type, Supplier<String> typeNameSupplier) {
        this.type = type;
        this.typeNameSupplier = typeNameSupplier;
    }

    public String getType() {
        return type;
    }

    /**
     * Enum constants are shared across the JVM, so calling this changes the code that every caller
     * of getType sees for that constant.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return this.typeNameSupplier.get();
    }
}
