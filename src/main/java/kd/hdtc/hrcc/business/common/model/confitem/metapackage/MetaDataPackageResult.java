/*
 * Serializable pass/fail flag with a message for one packaging run. The setters only assign, and
 * setMsg replaces any earlier text, so appending to msg is the caller's job.
 */
package kd.hdtc.hrcc.business.common.model.confitem.metapackage;

import java.io.Serializable;

/**
 * 元数据/预置数据打包结果。初始为成功；校验失败时置为失败，并把错误信息追加到msg。
 */
public class MetaDataPackageResult implements Serializable {
    private static final long serialVersionUID = -6351201484390627314L;

    /** 是否成功 */
    private boolean success = true;

    /** 提示信息 */
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
