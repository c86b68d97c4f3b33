/*
 * Carries one file that passed attachment-import validation together with its context: the scene
 * id, the name and address of the zip package it came from, the file name, a same-count value, the
 * fields whose validation passed and the sub-scene it was matched to. It is a plain serializable
 * holder. No method derives or checks anything, so keeping these values consistent rests with
 * whoever fills it.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: 附件导入校验成功数据
 */
public class FileImportValidateSuccessDataBean implements Serializable {

    private static final long serialVersionUID = -3579882235563750786L;

    /**
     * 场景id
     */
    private Long sceneId;

    /**
     * zip包名
     */
    private String zipName;

    /**
     * zip包地址
     */
    private String zipUrl;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 相同个数
     */
    private int sameSize;

    /**
     * 字段校验通过的字段
     */
    private List<FileImportFieldBo> fileImportFieldBoList = new ArrayList<>(10);

    /**
     * 子场景
     */
    private FileImportSubSceneBo fileImportSubSceneBo;

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the stored list itself, an empty ArrayList until replaced, so callers may add fields
     * to it in place.
     */
    public List<FileImportFieldBo> getFileImportFieldBoList() {
        return fileImportFieldBoList;
    }

    /**
     * Replaces the list reference outright; a null argument leaves the getter returning null.
     */
    public void setFileImportFieldBoList(List<FileImportFieldBo> fileImportFieldBoList) {
        this.fileImportFieldBoList = fileImportFieldBoList;
    }

    public FileImportSubSceneBo getFileImportSubSceneBo() {
        return fileImportSubSceneBo;
    }

    public void setFileImportSubSceneBo(FileImportSubSceneBo fileImportSubSceneBo) {
        this.fileImportSubSceneBo = fileImportSubSceneBo;
    }

    public int getSameSize() {
        return sameSize;
    }

    public void setSameSize(int sameSize) {
        this.sameSize = sameSize;
    }
}
