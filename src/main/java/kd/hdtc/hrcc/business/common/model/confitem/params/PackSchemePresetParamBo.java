/*
 * Holds a preset pack scheme: its id, name, number and remarks, plus the list of its entry beans.
 * The scalar setters return this for chaining. The entry list has no setter, so entries are
 * attached by adding them to the list its getter returns.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 方案套餐Bean
 **/
public class PackSchemePresetParamBo {

    /**
     * 方案模板ID
     */
    private Long schemeId;

    /**
     * 方案名称
     */
    private String schemeName;

    /**
     * 方案标识
     */
    private String schemeNumber;

    /**
     * 备注
     */
    private String remarks;

    /**
     * 方案分录实体
     */
    private List<PackSchemeEntryParamBo> schemeEntryParamBoList = new ArrayList<>(10);

    public PackSchemePresetParamBo(){}

    /**
     * Sets the three identifying values. The remarks stay null, and the entry list is still
     * created empty by its initializer.
     */
    public PackSchemePresetParamBo(Long schemeId,String schemeName,String schemeNumber){
        this.schemeId = schemeId;
        this.schemeName = schemeName;
        this.schemeNumber = schemeNumber;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public PackSchemePresetParamBo setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
        return this;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public PackSchemePresetParamBo setSchemeName(String schemeName) {
        this.schemeName = schemeName;
        return this;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public PackSchemePresetParamBo setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
        return this;
    }

    public String getRemarks() {
        return remarks;
    }

    public PackSchemePresetParamBo setRemarks(String remarks) {
        this.remarks = remarks;
        return this;
    }

    /**
     * Returns the live list, so adding a PackSchemeEntryParamBo here attaches that entry to this
     * scheme. There is no way to replace the list itself.
     */
    public List<PackSchemeEntryParamBo> getSchemeEntryParamBoList() {
        return schemeEntryParamBoList;
    }
}
