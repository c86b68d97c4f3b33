/*
 * Binds each attachment job kind to a schedule job number, a display name that is loaded lazily,
 * and the fully qualified class name of its executor.
 */
package kd.hdtc.hrcc.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 附件导入 - 调度作业Enum
 */
public enum FileImportTaskJobEnum {

    /**
     * 附件导入作业
     */
    FILE_IMPORT_JOB_TASK("hrcc_fileimport_job",
        () -> ResManager.loadKDString("附件导入任务", "FileImportTaskJobEnum_0", "hdtc-hrcc-business", new Object[0]),
        "kd.hdtc.hrcc.business.task.execute.FileImportTaskExecuteServiceImpl"),
    /**
     * 附件删除作业
     */
    FILE_DELE_JOB_TASK("hrcc_filedelete_job",
        () -> ResManager.loadKDString("附件删除任务", "FileImportTaskJobEnum_1", "hdtc-hrcc-business", new Object[0]),
        "kd.hdtc.hrcc.business.task.execute.FileDeleteTaskExecuteServiceImpl");

    /**
     * 调度作业编码
     */
    private final String scheduleJobNum;
    /**
     * 调度作业名称
     */
    private final Supplier<String> scheduleJobNameSupplier;
    /**
     * 执行类全路径
     */
    private final String taskClassName;

    FileImportTaskJobEnum(String scheduleJobNum, Supplier<String> scheduleJobNameSupplier, String taskClassName) {
        this.scheduleJobNum = scheduleJobNum;
        this.scheduleJobNameSupplier = scheduleJobNameSupplier;
        this.taskClassName = taskClassName;
    }

    public String getScheduleJobNum() {
        return scheduleJobNum;
    }

    /**
     * Hands out the Supplier itself rather than the text, so the caller decides when the name is
     * loaded.
     */
    public Supplier<String> getScheduleJobNameSupplier() {
        return scheduleJobNameSupplier;
    }

    /**
     * The executor is named as a string, so the compiler does not check it; if that class is moved
     * or renamed, this value must be changed by hand.
     */
    public String getTaskClassName() {
        return taskClassName;
    }
}
