/*
 * The two outcomes of a preview check, each carrying the lowercase status code that getStatus
 * returns.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 附件导入 - 预览校验状态Enum
 */
public enum FileImportPreviewStatusEnum {

    /**
     * 校验成功
     */
    SUCCESS("success"),
    /**
     * 校验失败
     */
    FAIL("fail");

    /**
     * 状态编码
     */
    private final String status;

    FileImportPreviewStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
