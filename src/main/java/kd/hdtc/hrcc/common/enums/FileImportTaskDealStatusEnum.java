/*
 * Task status codes A to E, each paired with a localized display name that is fetched through
 * ResManager only when getName is called. getByStatus maps a stored code back to its constant.
 */
package kd.hdtc.hrcc.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 附件导入 - 任务处理状态Enum，子任务也以UN_EXECUTE作为初始状态
 */
public enum FileImportTaskDealStatusEnum {

    /**
     * 未执行
     */
    UN_EXECUTE("A", () -> ResManager.loadKDString("未执行", "FileImportTaskDealStatusEnum_0", "hdtc-hrcc-business", new Object[0])),
    /**
     * 执行中
     */
    EXECUTING("B", () -> ResManager.loadKDString("执行中", "FileImportTaskDealStatusEnum_1", "hdtc-hrcc-business", new Object[0])),
    /**
     * 已完成
     */
    COMPLETE("C", () -> ResManager.loadKDString("已完成", "FileImportTaskDealStatusEnum_2", "hdtc-hrcc-business", new Object[0])),
    /**
     * 失败
     */
    FAIL("D", () -> ResManager.loadKDString("失败", "FileImportTaskDealStatusEnum_3", "hdtc-hrcc-business", new Object[0])),
    /**
     * 已终止
     */
    ABORTED("E", () -> ResManager.loadKDString("已终止", "FileImportTaskDealStatusEnum_4", "hdtc-hrcc-business", new Object[0]));

    /**
     * 状态编码
     */
    private final String status;
    /**
     * 状态名称
     */
    private final Supplier<String> nameSupplier;

    FileImportTaskDealStatusEnum(String status, Supplier<String> nameSupplier) {
        this.status = status;
        this.nameSupplier = nameSupplier;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        // Runs the supplier on every call, so the text is loaded each time and never cached in the
        // constant.
        return nameSupplier.get();
    }

    /**
     * 根据状态编码获取枚举，未知编码返回null
     */
    public static FileImportTaskDealStatusEnum getByStatus(String status) {
        for (FileImportTaskDealStatusEnum value : values()) {
            // A null or unknown code matches no constant and yields null, so callers must check
            // the result before calling getName on it.
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
