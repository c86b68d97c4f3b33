/*
 * Serializable bean that describes one attachment import task for display: its identity, its
 * status as a code and as a display name, its type, who created it and when, and its progress
 * counters. Each property has a plain getter and setter with no checks or conversion, so the bean
 * never derives one field from another. Whoever fills it must keep idStr in step with id, and
 * taskStatusName in step with taskStatus. The progress fields are boxed, so null can stand for a
 * task without subtasks.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 附件导入任务信息
 */
public class FileImportTaskBean implements Serializable {

    private static final long serialVersionUID = -2871536640974137413L;

    /**
     * 任务主键
     */
    private Long id;

    /**
     * 任务主键字符串
     */
    private String idStr;

    /**
     * 任务编码
     */
    private String taskNumber;

    /**
     * 任务名称
     */
    private String taskName;

    /**
     * 配置名称
     */
    private String configName;

    /**
     * 调度任务id
     */
    private String taskId;

    /**
     * 任务状态编码
     */
    private String taskStatus;

    /**
     * 任务状态名称
     */
    private String taskStatusName;

    /**
     * 任务类型
     */
    private String taskType;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 创建人名称
     */
    private String creatorName;

    /**
     * 任务进度百分比，无子任务时为null
     */
    private Integer taskProcess;

    /**
     * 成功条数，无子任务时为null
     */
    private Long successNum;

    /**
     * 失败条数，无子任务时为null
     */
    private Long failNum;

    /**
     * 调度任务失败原因
     */
    private String failureReason;

    public Long getId() {
        return id;
    }

    /**
     * Does not touch idStr; when the id changes, set both.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    /**
     * Only the code is stored; taskStatusName is set separately and is not looked up from this
     * code here.
     */
    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getTaskStatusName() {
        return taskStatusName;
    }

    public void setTaskStatusName(String taskStatusName) {
        this.taskStatusName = taskStatusName;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * The Date is stored by reference, not copied, so later changes to the caller's Date show
     * through this bean.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    /**
     * May return null; unboxing it straight to int then throws NullPointerException.
     */
    public Integer getTaskProcess() {
        return taskProcess;
    }

    public void setTaskProcess(Integer taskProcess) {
        this.taskProcess = taskProcess;
    }

    /**
     * Boxed like failNum, so a task without subtasks yields null rather than 0.
     */
    public Long getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(Long successNum) {
        this.successNum = successNum;
    }

    public Long getFailNum() {
        return failNum;
    }

    public void setFailNum(Long failNum) {
        this.failNum = failNum;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
