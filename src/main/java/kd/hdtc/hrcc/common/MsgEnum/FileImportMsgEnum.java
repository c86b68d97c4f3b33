/*
 * Holds one file-import error message whose localized text is fetched through
 * ResManager.loadKDString on each get() call, not when the enum is initialized.
 */
package kd.hdtc.hrcc.common.MsgEnum;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 附件导入 - 提示信息Enum
 */
public enum FileImportMsgEnum {

    /**
     * 子任务后置处理方法不存在
     */
    NO_SUCH_METHOD_EXCEPTION(() -> ResManager.loadKDString("子任务后置处理方法不存在", "FileImportMsgEnum_0", "hdtc-hrcc-business", new Object[0]));

    private final Supplier<String> msg;

    FileImportMsgEnum(Supplier<String> msg) {
        this.msg = msg;
    }

    public String get() {
        return msg.get();
    }
}
