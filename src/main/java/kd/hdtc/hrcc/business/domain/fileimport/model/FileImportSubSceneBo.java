/*
 * Holds the configuration of one sub-scene of an attachment import: its identifiers, the target
 * field and field type, limits on file count and size, the allowed formats, update flags and a
 * related entity tree. Besides plain accessors it offers two derived views. getFormatSet turns the
 * comma-separated format string into a set. The static buildSubMapBySpecialIde indexes a list of
 * sub-scenes by their special identifier so one can be looked up directly.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 附件导入子场景bo
 */
public class FileImportSubSceneBo implements Serializable {
    private static final long serialVersionUID = 6322285066587208710L;

    /**
     * 主键，子场景id
     */
    private Long subSceneId;
    /**
     * 子场景标识
     */
    private String subSceneNumber;
    /**
     * 子场景名称
     */
    private String subSceneName;
    /**
     * 专用标识
     */
    private String specialIde;
    /**
     * 字段信息
     */
    private FileImportFieldBo fieldInfo;
    /**
     * 字段类型
     */
    private String fieldType;
    /**
     * 支持导入最大个数
     */
    private int num;
    /**
     * 支持导入文件大小
     */
    private int size;
    /**
     * 支持导入格式，逗号分隔
     */
    private String format;
    /**
     * 单条更新
     */
    private boolean isSingleUpdate;
    /**
     * 是否支持批量相同
     */
    private boolean isSupportSame;

    /**
     * 关联实体树bo
     */
    private FileImportConfigEntityRelTreeBo relTreeBo;

    public Long getSubSceneId() {
        return subSceneId;
    }

    public void setSubSceneId(Long subSceneId) {
        this.subSceneId = subSceneId;
    }

    public String getSubSceneNumber() {
        return subSceneNumber;
    }

    public void setSubSceneNumber(String subSceneNumber) {
        this.subSceneNumber = subSceneNumber;
    }

    public String getSubSceneName() {
        return subSceneName;
    }

    public void setSubSceneName(String subSceneName) {
        this.subSceneName = subSceneName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public FileImportFieldBo getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(FileImportFieldBo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public String getSpecialIde() {
        return specialIde;
    }

    public void setSpecialIde(String specialIde) {
        this.specialIde = specialIde;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Builds a new set on each call, so changing the returned set never writes back into format;
     * the string stays the only stored form.
     */
    public Set<String> getFormatSet() {
        // When StringUtils reports the format empty, an empty mutable set is returned instead of
        // splitting, so callers can iterate or call contains directly.
        if (StringUtils.isEmpty(this.format)) {
            return new HashSet<>(16);
        }
        // Pieces are neither trimmed nor lower-cased, and empty pieces are dropped: "jpg,,png,
        // gif" gives {"jpg", "png", " gif"}, so a space after a comma stays part of that format
        // value, and repeated entries collapse into one.
        return Arrays.stream(format.split(","))
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    public boolean isSingleUpdate() {
        return isSingleUpdate;
    }

    public void setSingleUpdate(boolean singleUpdate) {
        isSingleUpdate = singleUpdate;
    }

    public boolean isSupportSame() {
        return isSupportSame;
    }

    public void setSupportSame(boolean supportSame) {
        isSupportSame = supportSame;
    }

    public FileImportConfigEntityRelTreeBo getRelTreeBo() {
        return relTreeBo;
    }

    public void setRelTreeBo(FileImportConfigEntityRelTreeBo relTreeBo) {
        this.relTreeBo = relTreeBo;
    }

    /**
     * An empty input list yields an empty HashMap rather than null.
     */
    public static Map<String, FileImportSubSceneBo> buildSubMapBySpecialIde(List<FileImportSubSceneBo> fileImportSubSceneList) {
        if (CollectionUtils.isEmpty(fileImportSubSceneList)) {
            return new HashMap<>(16);
        }
        // On a duplicate specialIde the merge function keeps the later element, so for the list [A
        // with "x", B with "x"] the map holds "x" mapped to B and no exception is raised.
        return fileImportSubSceneList.stream().collect(Collectors.toMap(FileImportSubSceneBo::getSpecialIde, subScene -> subScene, (v1, v2) -> v2));
    }
}
