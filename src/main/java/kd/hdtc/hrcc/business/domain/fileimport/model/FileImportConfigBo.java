/*
 * Holds one file-import configuration: its identity, the main entity and scene it targets, a
 * prompt text, the ordered key and display field sets, and the sub-scenes. The fields are filled
 * through setters. The only logic is the static dealPromptInfo, which rewrites the stored prompt
 * in place, so it must run after the prompt is set and before the prompt is shown.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;

import kd.hdtc.hrdbs.common.util.StringUtils;

public class FileImportConfigBo implements Serializable {
    /**
     * Marker that stands for a line break inside the stored prompt. replaceAll treats it as a
     * regex, and '#' has no special meaning there, so it matches literally.
     */
    private static final String PROMPT_LINE_BREAK_MARK = "###";
    private static final long serialVersionUID = 648871895933859229L;
    private Long configId;
    private String configNumber;
    private String configName;
    private String prompt;
    private String mainEntityNumber;
    private Long sceneId;
    private String sceneNumber;
    /**
     * LinkedHashSet keeps fields in insertion order. FileImportFieldBo does not override equals,
     * so two distinct objects with the same full number are both kept.
     */
    private LinkedHashSet<FileImportFieldBo> keyFieldSet;
    private LinkedHashSet<FileImportFieldBo> showFieldSet;
    private List<FileImportSubSceneBo> fileImportSubSceneList;

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public void setConfigNumber(String configNumber) {
        this.configNumber = configNumber;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public LinkedHashSet<FileImportFieldBo> getKeyFieldSet() {
        return keyFieldSet;
    }

    public void setKeyFieldSet(LinkedHashSet<FileImportFieldBo> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }

    public LinkedHashSet<FileImportFieldBo> getShowFieldSet() {
        return showFieldSet;
    }

    public void setShowFieldSet(LinkedHashSet<FileImportFieldBo> showFieldSet) {
        this.showFieldSet = showFieldSet;
    }

    public List<FileImportSubSceneBo> getFileImportSubSceneList() {
        return fileImportSubSceneList;
    }

    public void setFileImportSubSceneList(List<FileImportSubSceneBo> fileImportSubSceneList) {
        this.fileImportSubSceneList = fileImportSubSceneList;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    /**
     * Mutates the given object rather than returning a copy, so the argument must be non-null. A
     * null or empty prompt is left as is; otherwise every marker becomes a newline, e.g.
     * "Name###Date" becomes "Name", a newline, then "Date".
     */
    public static void dealPromptInfo(FileImportConfigBo fileImportConfigBo) {
        String prompt = fileImportConfigBo.getPrompt();
        if (StringUtils.isNotEmpty(prompt)) {
            //处理界面回车
            fileImportConfigBo.setPrompt(prompt.replaceAll(PROMPT_LINE_BREAK_MARK, "\n"));
        }
    }
}
