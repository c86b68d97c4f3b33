/*
 * Describes one zip archive to process: its name, its URL and the names of the files inside it.
 * The child name list starts empty, so both constructors leave it ready for names to be added.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the other beans alongside it, this one does not implement Serializable.
 */
public class FileImportFileZipTaskBean {
    private String zipFileName;
    private String zipFileUrl;
    private List<String> childFileNameList=new ArrayList<>(10);

    public FileImportFileZipTaskBean(){

    }

    public FileImportFileZipTaskBean(String zipFileName, String zipFileUrl) {
        this.zipFileName = zipFileName;
        this.zipFileUrl = zipFileUrl;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public String getZipFileUrl() {
        return zipFileUrl;
    }

    public void setZipFileUrl(String zipFileUrl) {
        this.zipFileUrl = zipFileUrl;
    }

    public List<String> getChildFileNameList() {
        return childFileNameList;
    }

    public void setChildFileNameList(List<String> childFileNameList) {
        this.childFileNameList = childFileNameList;
    }
}
