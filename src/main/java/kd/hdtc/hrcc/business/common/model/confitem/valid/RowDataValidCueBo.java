/*
 * Gathers the validation outcome for one row: the entity and row it came from, the linked
 * information-item entity and row, a success flag, the per-field F7 results and lists of failing
 * related ids. Message text builds up in four StringBuilders exposed through getters. Checks
 * append to those buffers and lists in place rather than replacing them. Most scalar setters
 * return this for chaining. The setters for buffers, lists and the entry fields return void. The
 * flag for whether this is an information-item entity can be reached under two names.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.util.ArrayList;
import java.util.List;

/**
 * <h3> RowDataValidCueBo </h3>
 * <p>row数据校验提示实现类</p>
 *
 */
public class RowDataValidCueBo {
    /**
     * 实体编码
     */
    private String entityNumber;
    /**
     * 实体数据id
     */
    private Object entityDataPkId;
    /**
     * 实体数据识别
     */
    private String entityDataIde;
    /**
     * 信息项实体编码
     */
    private String confItemEntityNumber;
    /**
     * 信息项实体数据id
     */
    private Object confItemDataPkId;
    /**
     * 信息项实体数据识别
     */
    private String confItemDataIde;
    /**
     * 是否为信息项实体
     */
    private Boolean isConfItemEntity = true;
    /**
     * 行数据是否校验成功
     */
    private Boolean isValidSuccess = true;
    /**
     * F7字段信息
     */
    private List<F7FieldValidBo> f7FieldValidBoList = new ArrayList<>(10);

    /**
     * 历史信息项子分录校验失败的数据id
     */
    private List<Object> hisRowValidFailIdList = new ArrayList<>(10);

    /**
     * 存在异常的关联信息项行数据id
     */
    private List<Object> relRowDataIdList = new ArrayList<>(10);

    /**
     * These four buffers start empty and are handed out by their getters, so messages are appended
     * in place. Nothing here adds separators or clears them between rows; that is up to the
     * caller.
     */
    private StringBuilder f7ProNotExistsSb = new StringBuilder();
    private StringBuilder mulF7ProNotExistsSb = new StringBuilder();
    private StringBuilder buInCtrRangeNotExistSb = new StringBuilder();
    private StringBuilder hisRowDataMismatchSb = new StringBuilder();
    /**
     *  行数据中分录或子分录字段不存在
     */
    private Boolean isEntryOrSubEntryPro = false;
    /**
     * 分录或者子分录名称
     */
    private String entryOrSubEntryName;


    public RowDataValidCueBo() {
    }

    /**
     * Unlike the no-arg constructor, this one lets the caller set the information-item flag to
     * false, for rows that belong to a related entity.
     */
    public RowDataValidCueBo(String entityNumber, Boolean isConfItemEntity) {
        this.entityNumber = entityNumber;
        this.isConfItemEntity = isConfItemEntity;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public RowDataValidCueBo setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public Object getEntityDataPkId() {
        return entityDataPkId;
    }

    public RowDataValidCueBo setEntityDataPkId(Object entityDataPkId) {
        this.entityDataPkId = entityDataPkId;
        return this;
    }

    public String getEntityDataIde() {
        return entityDataIde;
    }

    public RowDataValidCueBo setEntityDataIde(String entityDataIde) {
        this.entityDataIde = entityDataIde;
        return this;
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public RowDataValidCueBo setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
        return this;
    }

    public Object getConfItemDataPkId() {
        return confItemDataPkId;
    }

    public RowDataValidCueBo setConfItemDataPkId(Object confItemDataPkId) {
        this.confItemDataPkId = confItemDataPkId;
        return this;
    }

    public String getConfItemDataIde() {
        return confItemDataIde;
    }

    public RowDataValidCueBo setConfItemDataIde(String confItemDataIde) {
        this.confItemDataIde = confItemDataIde;
        return this;
    }

    /**
     * Returns the same field as getConfItemEntity.
     */
    public Boolean getMainEntity() {
        return isConfItemEntity;
    }

    /**
     * Writes the same field as setConfItemEntity; whichever setter runs last wins.
     */
    public RowDataValidCueBo setMainEntity(Boolean mainEntity) {
        isConfItemEntity = mainEntity;
        return this;
    }

    public Boolean getConfItemEntity() {
        return isConfItemEntity;
    }

    public RowDataValidCueBo setConfItemEntity(Boolean confItemEntity) {
        isConfItemEntity = confItemEntity;
        return this;
    }

    /**
     * Returns the live list, so adding to it changes this object's F7 results.
     */
    public List<F7FieldValidBo> getF7FieldValidBoList() {
        return f7FieldValidBoList;
    }

    public RowDataValidCueBo setF7FieldValidBoList(List<F7FieldValidBo> f7FieldValidBoList) {
        this.f7FieldValidBoList = f7FieldValidBoList;
        return this;
    }

    public Boolean getValidSuccess() {
        return isValidSuccess;
    }

    public RowDataValidCueBo setValidSuccess(Boolean validSuccess) {
        isValidSuccess = validSuccess;
        return this;
    }

    public StringBuilder getF7ProNotExistsSb() {
        return f7ProNotExistsSb;
    }

    public void setF7ProNotExistsSb(StringBuilder f7ProNotExistsSb) {
        this.f7ProNotExistsSb = f7ProNotExistsSb;
    }

    public StringBuilder getBuInCtrRangeNotExistSb() {
        return buInCtrRangeNotExistSb;
    }

    public void setBuInCtrRangeNotExistSb(StringBuilder buInCtrRangeNotExistSb) {
        this.buInCtrRangeNotExistSb = buInCtrRangeNotExistSb;
    }

    public StringBuilder getMulF7ProNotExistsSb() {
        return mulF7ProNotExistsSb;
    }

    public void setMulF7ProNotExistsSb(StringBuilder mulF7ProNotExistsSb) {
        this.mulF7ProNotExistsSb = mulF7ProNotExistsSb;
    }

    public Boolean getEntryOrSubEntryPro() {
        return isEntryOrSubEntryPro;
    }

    public void setEntryOrSubEntryPro(Boolean entryOrSubEntryPro) {
        isEntryOrSubEntryPro = entryOrSubEntryPro;
    }

    public String getEntryOrSubEntryName() {
        return entryOrSubEntryName;
    }

    public void setEntryOrSubEntryName(String entryOrSubEntryName) {
        this.entryOrSubEntryName = entryOrSubEntryName;
    }

    public StringBuilder getHisRowDataMismatchSb() {
        return hisRowDataMismatchSb;
    }

    public void setHisRowDataMismatchSb(StringBuilder hisRowDataMismatchSb) {
        this.hisRowDataMismatchSb = hisRowDataMismatchSb;
    }

    public List<Object> getHisRowValidFailIdList() {
        return hisRowValidFailIdList;
    }

    public void setHisRowValidFailIdList(List<Object> hisRowValidFailIdList) {
        this.hisRowValidFailIdList = hisRowValidFailIdList;
    }

    public List<Object> getRelRowDataIdList() {
        return relRowDataIdList;
    }

    public void setRelRowDataIdList(List<Object> relRowDataIdList) {
        this.relRowDataIdList = relRowDataIdList;
    }
}
