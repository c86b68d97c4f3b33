/*
 * Describes the files to attach to one field of one record, identified by scene, app, entity,
 * primary key and field number. Each file is a nested FileInfo giving its zip name, file name,
 * format, size and a temporary URL. The zip and file names together locate a file inside an
 * uploaded archive, and joined by ZIP_FILE_SEPARATOR they form the key that the preview results
 * use.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.hdtc.hrdbs.common.util.FileUtils;

public class FileImportFileFieldInfoBo implements Serializable {

    private static final long serialVersionUID = 4448695625936739502L;
    private String sceneNumber;
    private String appId;
    private String entityNumber;
    /**
     * Typed as Object so any primary-key type fits; callers must cast it back.
     */
    private Object dataPkId;
    private String filedNumber;
    /**
     * 单附件配置时删除原来的文件内容
     */
    private Boolean singleDelFile = Boolean.FALSE;

    /**
     * Starts as an empty list so files can be added without a null check; the setter replaces the
     * list outright.
     */
    private List<FileInfo> fileInfoList = new ArrayList<>(10);

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public void setFileInfoList(List<FileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    public static class FileInfo implements Serializable {
        public static final String ZIP_FILE_SEPARATOR = "@@@@@";
        private static final long serialVersionUID = -6849310949211800248L;
        private String zipName;
        private String temUrl;
        private String fileName;
        private String format;
        private Long size;

        public FileInfo(){

        }

        /**
         * Derives format from the file name's suffix via FileUtils; the no-argument constructor
         * leaves format null until setFormat is called.
         */
        public FileInfo(String zipName, String fileName) {
            this.zipName = zipName;
            this.fileName = fileName;

            this.format = getFormat(fileName);
        }

        private String getFormat(String fileName) {
            return FileUtils.getFileSuffix(fileName);
        }

        public String getTemUrl() {
            return temUrl;
        }

        public void setTemUrl(String temUrl) {
            this.temUrl = temUrl;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public Long getSize() {
            return size;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public String getZipName() {
            return zipName;
        }

        public void setZipName(String zipName) {
            this.zipName = zipName;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public Boolean getSingleDelFile() {
        return singleDelFile;
    }

    public void setSingleDelFile(Boolean singleDelFile) {
        this.singleDelFile = singleDelFile;
    }
}
