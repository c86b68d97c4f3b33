/*
 * Two task types, import and delete, each with a type code and a display name that ResManager
 * loads on every getName call. getByType maps a code back to its constant.
 */
package kd.hdtc.hrcc.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 附件导入 - 任务类型Enum
 */
public enum FileImportTaskTypeEnum {

    /**
     * 附件导入
     */
    IMPORT("import", () -> ResManager.loadKDString("附件导入", "FileImportTaskTypeEnum_0", "hdtc-hrcc-business", new Object[0])),
    /**
     * 附件删除
     */
    DELETE("delete", () -> ResManager.loadKDString("附件删除", "FileImportTaskTypeEnum_1", "hdtc-hrcc-business", new Object[0]));

    /**
     * 类型编码
     */
    private final String type;
    /**
     * 类型名称
     */
    private final Supplier<String> nameSupplier;

    FileImportTaskTypeEnum(String type, Supplier<String> nameSupplier) {
        this.type = type;
        this.nameSupplier = nameSupplier;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return nameSupplier.get();
    }

    /**
     * 根据类型编码获取枚举，未知编码返回null
     */
    public static FileImportTaskTypeEnum getByType(String type) {
        for (FileImportTaskTypeEnum value : values()) {
            // equals is called on the constant's code, so a null argument does not throw; like an
            // unknown code, it ends in null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
