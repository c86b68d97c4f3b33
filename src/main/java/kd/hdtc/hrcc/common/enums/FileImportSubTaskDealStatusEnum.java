/*
 * Subtask outcome codes. C and D are the same codes as COMPLETE and FAIL in the task status enum,
 * so a stored code means the same under both enums.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 附件导入 - 子任务处理状态Enum。子任务初始状态为FileImportTaskDealStatusEnum.UN_EXECUTE，
 * 所以这里的编码与之保持一致；失败时写入的是本枚举的FAIL。
 */
public enum FileImportSubTaskDealStatusEnum {

    /**
     * 成功
     */
    SUCCESS("C"),
    /**
     * 失败
     */
    FAIL("D");

    /**
     * 状态编码
     */
    private final String status;

    FileImportSubTaskDealStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
