/*
 * Serializable page of attachment import tasks: the paging position, the total, counts per status,
 * and the tasks on the current page. The counters are plain ints that default to 0. Nothing here
 * checks them against taskList or against each other.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 附件导入任务分页数据
 */
public class FileImportTaskData implements Serializable {

    private static final long serialVersionUID = 5204781836529604171L;

    /**
     * 页码
     */
    private int pageIndex;

    /**
     * 每页条数
     */
    private int pageSize;

    /**
     * 任务总数
     */
    private int total;

    /**
     * 执行中的数量
     */
    private int ingCount;

    /**
     * 完成的数量
     */
    private int completeCount;

    /**
     * 失败的数量
     */
    private int failCount;

    /**
     * 当前页任务列表
     */
    private List<FileImportTaskBean> taskList = new ArrayList<>(10);

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getIngCount() {
        return ingCount;
    }

    public void setIngCount(int ingCount) {
        this.ingCount = ingCount;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * Returns the live list, so callers can add tasks straight into it.
     */
    public List<FileImportTaskBean> getTaskList() {
        return taskList;
    }

    /**
     * Replaces the list outright; passing null makes getTaskList return null, because the default
     * empty list is not restored.
     */
    public void setTaskList(List<FileImportTaskBean> taskList) {
        this.taskList = taskList;
    }
}
