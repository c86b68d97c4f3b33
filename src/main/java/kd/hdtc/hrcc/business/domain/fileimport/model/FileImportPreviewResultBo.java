/*
 * Collects the preview outcome for a batch of imported files: the file list, the configuration, a
 * per-file result and sub-scene keyed by zip name and file name joined with ZIP_FILE_SEPARATOR,
 * and an overall status and message. Validation code fetches each file's result through
 * getValidateResultByKey and marks failures on it. Afterwards, analysisSuccessDataBeanList and
 * analysisFailDataBeanList walk fileNameList in order and split the files into success and fail
 * beans by their per-file status. The overall status is separate: only buildFailResult or its
 * setter changes it.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;

public class FileImportPreviewResultBo implements Serializable {

    private static final long serialVersionUID = 90041002549501063L;
    private List<FileImportFileFieldInfoBo.FileInfo> fileNameList;
    private FileImportConfigBo fileImportConfigBo;

    public FileImportPreviewResultBo() {

    }

    public FileImportPreviewResultBo(List<FileImportFileFieldInfoBo.FileInfo> fileNameList, FileImportConfigBo configBo) {
        this.fileNameList = fileNameList;
        this.fileImportConfigBo = configBo;
    }

    /**
     * Field initializers run before any constructor body even though they appear below the
     * constructors, so both constructors get empty maps and lists and a SUCCESS status.
     */
    private Map<String, FileImportSubSceneBo> fileNameAndSceneMap = new HashMap<>(16);
    private Map<String, FileImportSingleFilePreviewResultBo> validateResultMap = new HashMap<>(16);
    private String previewStatus = FileImportPreviewStatusEnum.SUCCESS.getStatus();
    private String errorMsg;//失败消息
    private List<FileImportValidateSuccessDataBean> successDataList = new ArrayList<>(10);
    private List<FileImportValidateFailDataBean> failDataList = new ArrayList<>(10);


    /**
     * Sets only the overall status and message, leaving per-file results and the derived lists
     * untouched; a second call overwrites the first message.
     */
    public void buildFailResult(String errorMsg) {

        this.previewStatus = FileImportPreviewStatusEnum.FAIL.getStatus();
        this.errorMsg = errorMsg;
    }


    public List<FileImportFileFieldInfoBo.FileInfo> getFileNameList() {
        return fileNameList;
    }

    public void setFileNameList(List<FileImportFileFieldInfoBo.FileInfo> fileNameList) {
        this.fileNameList = fileNameList;
    }

    public FileImportConfigBo getFileImportConfigBo() {
        return fileImportConfigBo;
    }

    public void setFileImportConfigBo(FileImportConfigBo fileImportConfigBo) {
        this.fileImportConfigBo = fileImportConfigBo;
    }


    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<FileImportValidateSuccessDataBean> getSuccessDataList() {
        return successDataList;
    }

    public void setSuccessDataList(List<FileImportValidateSuccessDataBean> successDataList) {
        this.successDataList = successDataList;
    }

    public List<FileImportValidateFailDataBean> getFailDataList() {
        return failDataList;
    }

    public void setFailDataList(List<FileImportValidateFailDataBean> failDataList) {
        this.failDataList = failDataList;
    }

    public Map<String, FileImportSingleFilePreviewResultBo> getValidateResultMap() {
        return validateResultMap;
    }

    public void setValidateResultMap(Map<String, FileImportSingleFilePreviewResultBo> validateResultMap) {
        this.validateResultMap = validateResultMap;
    }

    public Map<String, FileImportSubSceneBo> getFileNameAndSceneMap() {
        return fileNameAndSceneMap;
    }

    public void setFileNameAndSceneMap(Map<String, FileImportSubSceneBo> fileNameAndSceneMap) {
        this.fileNameAndSceneMap = fileNameAndSceneMap;
    }

    public FileImportSingleFilePreviewResultBo getValidateResultByKey(String zipName, String fileName) {
        String buildKey = buildKey(zipName, fileName);
        FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo = validateResultMap.getOrDefault(buildKey, new FileImportSingleFilePreviewResultBo(zipName, fileName));
        validateResultMap.put(buildKey, fileImportSingleFilePreviewResultBo);
        return fileImportSingleFilePreviewResultBo;
    }

    /**
     * Takes an already joined key and splits it only to name the default entry. The map key is
     * fullName itself, so it must match buildKey's output to share an entry with
     * getValidateResultByKey.
     */
    public FileImportSingleFilePreviewResultBo getValidateResultByFullName(String fullName) {
        FileImportFileFieldInfoBo.FileInfo fieldInfo = getFieldInfoByFullName(fullName);
        FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo = validateResultMap.getOrDefault(fullName, new FileImportSingleFilePreviewResultBo(fieldInfo.getZipName(), fieldInfo.getFileName()));
        validateResultMap.put(fullName, fileImportSingleFilePreviewResultBo);
        return fileImportSingleFilePreviewResultBo;
    }

    /**
     * A null zip name makes the StringBuilder constructor throw NullPointerException, while a null
     * file name is appended as "null".
     */
    public String buildKey(String zipName, String fileName) {
        StringBuilder valueKey = new StringBuilder(zipName).append(FileImportFileFieldInfoBo.FileInfo.ZIP_FILE_SEPARATOR).append(fileName);
        return valueKey.toString();
    }

    public FileImportFileFieldInfoBo.FileInfo getFieldInfoByFullName(String fullName) {
        FileImportFileFieldInfoBo.FileInfo fieldInfo = new FileImportFileFieldInfoBo.FileInfo();
        // split treats the separator as a regex; it has no special characters, so it matches
        // literally. Example: "a.zip@@@@@x.pdf" gives ["a.zip", "x.pdf"]. A key without the
        // separator, or one with an empty file name (whose trailing empty part split drops),
        // yields one element, and nameArr[1] throws ArrayIndexOutOfBoundsException.
        String[] nameArr = fullName.split(FileImportFileFieldInfoBo.FileInfo.ZIP_FILE_SEPARATOR);
        fieldInfo.setZipName(nameArr[0]);
        fieldInfo.setFileName(nameArr[1]);
        return fieldInfo;
    }

    /**
     * Works on the passed result, not on this instance, and the list it stores replaces any
     * earlier success list.
     */
    public void analysisSuccessDataBeanList(FileImportPreviewResultBo fileImportPreviewResultBo, FileImportConfigBo fileImportConfigBo) {

        fileImportPreviewResultBo.setSuccessDataList(getSuccessDataBean(fileImportPreviewResultBo, fileImportConfigBo));
    }

    public List<FileImportValidateSuccessDataBean> getSuccessDataBean(FileImportPreviewResultBo fileImportPreviewResultBo, FileImportConfigBo fileImportConfigBo) {
        List<FileImportValidateSuccessDataBean> successDataList = new ArrayList<>(10);
        List<FileImportFileFieldInfoBo.FileInfo> fileNameList = fileImportPreviewResultBo.getFileNameList();

        for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileNameList) {
            // Because the lookup creates a SUCCESS default when no result exists, a file that was
            // never validated counts as a success, and the map gains an entry for it.
            FileImportSingleFilePreviewResultBo validateResult = fileImportPreviewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            if (FileImportPreviewStatusEnum.SUCCESS.getStatus().equals(validateResult.getPreviewStatus())) {
                FileImportValidateSuccessDataBean successDataBean = new FileImportValidateSuccessDataBean();
                successDataBean.setZipName(fileInfo.getZipName());
                successDataBean.setFileName(fileInfo.getFileName());
                successDataBean.setSceneId(fileImportConfigBo.getSceneId());
                successDataBean.setFileImportFieldBoList(validateResult.getFileImportFieldBoList());
                // Null when no sub-scene was recorded for this file; the scene id, by contrast,
                // comes from the configuration and is the same for every file.
                successDataBean.setFileImportSubSceneBo(fileImportPreviewResultBo.getFileNameAndSceneMap().get(buildKey(fileInfo.getZipName(), fileInfo.getFileName())));
                successDataBean.setSameSize(validateResult.getSameSize());
                successDataList.add(successDataBean);
            }
        }
        return successDataList;
    }


    public void analysisFailDataBeanList(FileImportPreviewResultBo fileImportPreviewResultBo) {
        List<FileImportValidateFailDataBean> failDataList = getFileImportValidateFailDataList(fileImportPreviewResultBo);
        fileImportPreviewResultBo.setFailDataList(failDataList);
    }


    /**
     * A null argument yields an empty list; otherwise fileNameList must be non-null. Files whose
     * status is neither SUCCESS nor FAIL land in neither list.
     */
    public List<FileImportValidateFailDataBean> getFileImportValidateFailDataList(FileImportPreviewResultBo fileImportPreviewResultBo) {
        List<FileImportValidateFailDataBean> failDataList = new ArrayList<>(10);
        if (fileImportPreviewResultBo == null) {
            return failDataList;
        }

        List<FileImportFileFieldInfoBo.FileInfo> fileNameList = fileImportPreviewResultBo.getFileNameList();
        for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileNameList) {
            FileImportSingleFilePreviewResultBo validateResult = fileImportPreviewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            if (FileImportPreviewStatusEnum.FAIL.getStatus().equals(validateResult.getPreviewStatus())) {
                FileImportValidateFailDataBean failDataBean = new FileImportValidateFailDataBean();
                failDataBean.setZipName(fileInfo.getZipName());
                failDataBean.setFileName(fileInfo.getFileName());
                List<String> errorMsgList = validateResult.getErrorMsgList();
                StringBuilder errMsgSb = new StringBuilder();
                for (String errMsg : errorMsgList) {
                    // Each message is followed by CRLF, so ["e1", "e2"] becomes "e1\r\ne2\r\n"
                    // with a trailing break, and an empty message list gives an empty string.
                    errMsgSb.append(errMsg).append("\r\n");
                }
                failDataBean.setFailMsg(errMsgSb.toString());
                failDataList.add(failDataBean);
            }
        }
        return failDataList;
    }
}
