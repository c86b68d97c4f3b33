/*
 * Lists the file import error tips. Each constant holds a supplier that loads its localized text
 * from the hdtc-hrcc-business resources. getInfo runs that supplier each time it is called, so the
 * text is resolved at call time rather than when the enum is loaded.
 */
package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum FileImportTipsEnum {

    /**
     * 文件名格式错误
     */
    FILE_NAME_ERROR(() -> ResManager.loadKDString("文件名称格式错误", "FileImportTipsEnum_0", "hdtc-hrcc-business", new Object[0])),
    /**
     * 没有此配置
     */
    HAS_NO_SUB_SCENE(() -> ResManager.loadKDString("没有此配置", "FileImportTipsEnum_1", "hdtc-hrcc-business", new Object[0])),
    /**
     * 无法匹配到数据
     */
    HAS_NO_DATA(() -> ResManager.loadKDString("无法匹配到数据", "FileImportTipsEnum_2", "hdtc-hrcc-business", new Object[0])),
    /**
     * 重复匹配数据
     */
    HAS_TOO_MANY_DATA(() -> ResManager.loadKDString("匹配到多条数据，请确认", "FileImportTipsEnum_3", "hdtc-hrcc-business", new Object[0])),
    /**
     * 重复文件名称
     */
    REPEAT_FILE_NAME(() -> ResManager.loadKDString("文件名称重复，请确认", "FileImportTipsEnum_4", "hdtc-hrcc-business", new Object[0])),
    /**
     * 文件重复且设置为不允许覆盖
     */
    REPEAT_FILE_SINGLE_NOT_ALLOW_UPDATE(() -> ResManager.loadKDString("已经存在文件且不允许更新，请确认", "FileImportTipsEnum_5", "hdtc-hrcc-business", new Object[0])),
    /**
     * 单场景文件数量超过上限
     */
    REPEAT_FILE_SIZE_UPPER_LIMIT(() -> ResManager.loadKDString("文件数量超过上限，请确认", "FileImportTipsEnum_6", "hdtc-hrcc-business", new Object[0])),
    /**
     * 文件格式不支持
     */
    UN_SUPPORT_FORMAT(() -> ResManager.loadKDString("文件格式不支持", "FileImportTipsEnum_7", "hdtc-hrcc-business", new Object[0])),
    /**
     * 文件大小过大
     */
    TOO_LARGE(() -> ResManager.loadKDString("文件超过允许的大小", "FileImportTipsEnum_8", "hdtc-hrcc-business", new Object[0])),
    /**
     * 超过允许的个数
     */
    TOO_MANY(() -> ResManager.loadKDString("超过允许的个数", "FileImportTipsEnum_9", "hdtc-hrcc-business", new Object[0])),
    /**
     * 数据格式错误
     */
    DATA_FORMAT_ERROR(() -> ResManager.loadKDString("数据格式错误", "FileImportTipsEnum_10", "hdtc-hrcc-business", new Object[0])),
    /**
     * The lone semicolon ends the constant list after the trailing comma, so a new constant can be
     * added above it without editing the previous line.
     */
    ;

    /**
     * Assigned once in the constructor and never replaced.
     */
    private Supplier<String> info;

    FileImportTipsEnum(Supplier<String> info) {
        this.info = info;
    }

    /**
     * Each call reloads the string through ResManager; nothing is cached in the enum.
     */
    public String getInfo() {
        return this.info.get();
    }


}
