/*
 * Holds the preview outcome of a single file: its zip and file name, a status that starts at
 * SUCCESS, the accumulated error messages, the parsed field values and a sameSize number that is
 * copied into success beans. Validation calls buildFailMsg once per problem.
 * FileImportPreviewResultBo later reads the status to sort the file into its success or fail list.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;

public class FileImportSingleFilePreviewResultBo implements Serializable {


    private static final long serialVersionUID = -1438512103957880993L;

    private String zipName;
    private String fileName;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int sameSize;
    public FileImportSingleFilePreviewResultBo(){

    }

    public FileImportSingleFilePreviewResultBo(String zipName, String fileName) {
        this.zipName = zipName;
        this.fileName = fileName;
    }

    private String previewStatus = FileImportPreviewStatusEnum.SUCCESS.getStatus();
    private List<String> errorMsgList = new ArrayList<>(10);
    /**
     * Has no initializer, unlike the two lists, so it stays null until setKeyFiledValue is called.
     */
    private Map<String, String> keyFiledValue;
    private List<FileImportFieldBo> fileImportFieldBoList = new ArrayList<>(10);


    /**
     * Switches the status to FAIL and appends the message, so two calls leave FAIL with both
     * messages in call order; only setPreviewStatus can switch it back to SUCCESS.
     */
    public void buildFailMsg(String errorMsg) {
        this.previewStatus  = FileImportPreviewStatusEnum.FAIL.getStatus();
        this.errorMsgList.add(errorMsg);
    }

    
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

    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public void setErrorMsgList(List<String> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }

    public Map<String, String> getKeyFiledValue() {
        return keyFiledValue;
    }

    public void setKeyFiledValue(Map<String, String> keyFiledValue) {
        this.keyFiledValue = keyFiledValue;
    }

    public List<FileImportFieldBo> getFileImportFieldBoList() {
        return fileImportFieldBoList;
    }

    public void setFileImportFieldBoList(List<FileImportFieldBo> fileImportFieldBoList) {
        this.fileImportFieldBoList = fileImportFieldBoList;
    }

    public int getSameSize() {
        return sameSize;
    }

    public void setSameSize(int sameSize) {
        this.sameSize = sameSize;
    }
}
