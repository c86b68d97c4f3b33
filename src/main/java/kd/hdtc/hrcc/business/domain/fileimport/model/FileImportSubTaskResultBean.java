/*
 * Records the outcome of one attachment-import sub-task: the data key it handled, a success flag,
 * a failure message, the names of files that failed and the entity number. A new bean starts as
 * successful, and fail(msg) switches it to failed and stores the message in one step.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileImportSubTaskResultBean implements Serializable {

    private static final long serialVersionUID = 7295758160211727567L;

    /**
     * 数据主键
     */
    private Object dataPkId;

    /**
     * 执行结果，true执行成功,false执行失败，默认成功
     */
    private Boolean success = true;
    /**
     * 执行失败msg
     */
    private String msg;

    /**
     * 执行失败的fileName
     */
    private final List<String> failFileNameList = new ArrayList<>(10);

    /**
     * 实体标识数据
     */
    private String entityNumber;

    /**
     * 空构造方法
     */
    public FileImportSubTaskResultBean() {
    }

    /**
     * 实体标识数据
     *
     * @param entityNumber 实体标识
     */
    public FileImportSubTaskResultBean(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 设置执行失败信息
     *
     * @param msg 异常信息
     */
    public void fail(String msg) {
        // Flag and message are set together so a failure recorded through this method carries its
        // reason.
        this.success = false;
        this.msg = msg;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Returns the final list itself, so callers add failed file names to it directly; there is no
     * setter to replace it.
     */
    public List<String> getFailFileNameList() {
        return failFileNameList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
