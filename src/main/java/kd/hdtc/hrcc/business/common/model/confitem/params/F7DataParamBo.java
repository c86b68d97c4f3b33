/*
 * Carries one F7 field through the lookup of its referenced data. It holds the field name, the id
 * set and the number-to-id map used to query the F7 table, the referenced entity's fields and
 * rows, the current id and number values, and flags describing where the field sits. The
 * three-argument constructor reads the main entity's metadata to record whether it defines "name"
 * and "number" properties; the one-argument constructor skips that and leaves both flags null.
 * Collection fields start empty. Three Boolean flags have defaults (ctrEntity false,
 * isEntryOrSubEntryPro false, isMainEntity true), and the remaining objects stay null until set.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class F7DataParamBo {
    /**
     * 存储字段名
     */
    private String proName;
    /**
     * F7数据id容器，查询实际F7表使用
     */
    private Set<Object> dbRelF7IdSet = new HashSet<>(16);
    /**
     * 存储F7数据,key为F7数据编码,value为数据id
     */
    private Map<String, Object> dbRelF7NumVsIdMap = new HashMap<>(16);
    /**
     * F7数据实体对应的字段
     */
    private List<FieldBo> f7FieldBoList = new ArrayList<>();
    /**
     * 数据id
     */
    private Object f7PkIdVal;
    /**
     * 编码
     */
    private String f7NumberVal;
    /**
     * 字段类型
     */
    private String fieldType;
    /**
     * 主实体编码
     */
    private String mainEntityNumber;
    /**
     * 是否是信息项实体
     */
    private Boolean isConfItemEntity;
    /**
     * 是否包含名称字段
     */
    private Boolean isContainNameField;
    /**
     * 是否包含编码字段
     */
    private Boolean isContainNumberField;
    /**
     * 信息项实体编码
     */
    private String confItemEntityNum;
    /**
     * f7实体number
     */
    private String f7EntityNumber;
    /**
     * 是否是主数据实体
     */
    private Boolean ctrEntity = false;
    /**
     * 实体数据集合
     */
    private List<RowDataBo> f7RowDataBoList = new ArrayList<>(10);

    /**
     * 是否为分录、子分录上的f7字段
     */
    private Boolean isEntryOrSubEntryPro = false;

    /**
     * 是否是主实体
     */
    private Boolean isMainEntity = true;

    /**
     * 字段显示名称
     */
    private String proDisplayName;

    /**
     * 分录或子分录上的f7所在单据体的显示名称
     */
    private String entryOrSubEntryDisplayName;

    /**
     * 单据体的pk_id
     */
    private Object rowDataPkId;

    public F7DataParamBo(String proName) {
        this.proName = proName;
    }

    /**
     * Besides storing the three values, this asks the metadata of mainEntityNumber whether it
     * defines "name" and "number" properties. Both flags are computed once, here; a later
     * setMainEntityNumber does not recompute them.
     */
    public F7DataParamBo(String confItemEntityNum, String mainEntityNumber, String proName) {
        this.confItemEntityNum = confItemEntityNum;
        this.mainEntityNumber = mainEntityNumber;
        this.proName = proName;
        this.isContainNameField = this.isContainField(mainEntityNumber, "name");
        this.isContainNumberField = this.isContainField(mainEntityNumber, "number");
    }

    /**
     * Resolves the main entity type through MetadataUtils and tests its property collection for
     * the given key. Only the constructor above calls it.
     */
    private boolean isContainField(String entityNumber, String fieldName) {

        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(entityNumber);

        return dataEntityType.getProperties().containsKey(fieldName);
    }


    public String getProName() {
        return proName;
    }

    /**
     * Returns this so calls can chain, e.g. new
     * F7DataParamBo("org").setF7PkIdVal(id).setF7NumberVal("001"). Only some setters in this class
     * do this; the rest return void.
     */
    public F7DataParamBo setProName(String proName) {
        this.proName = proName;
        return this;
    }

    /**
     * Returns the live set, so ids a caller adds here are the ones this object holds for querying
     * the F7 table.
     */
    public Set<Object> getDbRelF7IdSet() {
        return dbRelF7IdSet;
    }

    public F7DataParamBo setDbRelF7IdSet(Set<Object> dbRelF7IdSet) {
        this.dbRelF7IdSet = dbRelF7IdSet;
        return this;
    }

    public List<FieldBo> getF7FieldBoList() {
        return f7FieldBoList;
    }

    public F7DataParamBo setF7FieldBoList(List<FieldBo> f7FieldBoList) {
        this.f7FieldBoList = f7FieldBoList;
        return this;
    }

    public Object getF7PkIdVal() {
        return f7PkIdVal;
    }

    public F7DataParamBo setF7PkIdVal(Object f7PkIdVal) {
        this.f7PkIdVal = f7PkIdVal;
        return this;
    }

    public String getF7NumberVal() {
        return f7NumberVal;
    }

    public F7DataParamBo setF7NumberVal(String f7NumberVal) {
        this.f7NumberVal = f7NumberVal;
        return this;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public F7DataParamBo setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
        return this;
    }

    /**
     * isConfItemEntity has no initializer, so this returns null until setConfItemEntity runs, and
     * unboxing that null to boolean throws NullPointerException.
     */
    public Boolean getConfItemEntity() {
        return isConfItemEntity;
    }

    public F7DataParamBo setConfItemEntity(Boolean confItemEntity) {
        isConfItemEntity = confItemEntity;
        return this;
    }

    public String getF7EntityNumber() {
        return f7EntityNumber;
    }

    public F7DataParamBo setF7EntityNumber(String f7EntityNumber) {
        this.f7EntityNumber = f7EntityNumber;
        return this;
    }

    /**
     * Null when the one-argument constructor was used, because only the three-argument constructor
     * computes this flag.
     */
    public Boolean getContainNameField() {
        return isContainNameField;
    }

    /**
     * Overwrites the metadata-derived value. It returns void, so it cannot be chained.
     */
    public void setContainNameField(Boolean containNameField) {
        isContainNameField = containNameField;
    }

    public Boolean getContainNumberField() {
        return isContainNumberField;
    }

    public void setContainNumberField(Boolean containNumberField) {
        isContainNumberField = containNumberField;
    }

    public String getConfItemEntityNum() {
        return confItemEntityNum;
    }

    public void setConfItemEntityNum(String confItemEntityNum) {
        this.confItemEntityNum = confItemEntityNum;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Starts as false rather than null, as isEntryOrSubEntryPro does.
     */
    public Boolean getCtrEntity() {
        return ctrEntity;
    }

    public void setCtrEntity(Boolean ctrEntity) {
        this.ctrEntity = ctrEntity;
    }

    /**
     * Live list that starts empty. The setter can replace it with another list, including null.
     */
    public List<RowDataBo> getF7RowDataBoList() {
        return f7RowDataBoList;
    }

    public void setF7RowDataBoList(List<RowDataBo> f7RowDataBoList) {
        this.f7RowDataBoList = f7RowDataBoList;
    }

    public Map<String, Object> getDbRelF7NumVsIdMap() {
        return dbRelF7NumVsIdMap;
    }

    public F7DataParamBo setDbRelF7NumVsIdMap(Map<String, Object> dbRelF7NumVsIdMap) {
        this.dbRelF7NumVsIdMap = dbRelF7NumVsIdMap;
        return this;
    }

    public Boolean getEntryOrSubEntryPro() {
        return isEntryOrSubEntryPro;
    }

    public F7DataParamBo setEntryOrSubEntryPro(Boolean entryOrSubEntryPro) {
        isEntryOrSubEntryPro = entryOrSubEntryPro;
        return this;
    }

    /**
     * Defaults to true, so an instance counts as the main entity unless setMainEntity(false) is
     * called.
     */
    public Boolean getMainEntity() {
        return isMainEntity;
    }

    public F7DataParamBo setMainEntity(Boolean mainEntity) {
        isMainEntity = mainEntity;
        return this;
    }

    public String getProDisplayName() {
        return proDisplayName;
    }

    public void setProDisplayName(String proDisplayName) {
        this.proDisplayName = proDisplayName;
    }

    public String getEntryOrSubEntryDisplayName() {
        return entryOrSubEntryDisplayName;
    }

    public void setEntryOrSubEntryDisplayName(String entryOrSubEntryDisplayName) {
        this.entryOrSubEntryDisplayName = entryOrSubEntryDisplayName;
    }

    /**
     * Null until setRowDataPkId runs, because no constructor sets it.
     */
    public Object getRowDataPkId() {
        return rowDataPkId;
    }

    public void setRowDataPkId(Object rowDataPkId) {
        this.rowDataPkId = rowDataPkId;
    }
}
