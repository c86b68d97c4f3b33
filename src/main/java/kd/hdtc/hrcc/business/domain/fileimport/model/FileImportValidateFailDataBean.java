/*
 * Serializable record of one file that failed validation during an attachment import: the zip it
 * came from, the file name and the failure text. All three strings are stored as given, without
 * checks.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 附件导入校验失败数据
 */
public class FileImportValidateFailDataBean implements Serializable {

    private static final long serialVersionUID = -6418257365407325719L;

    /**
     * zip包名
     */
    private String zipName;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 失败信息
     */
    private String failMsg;

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }
}
