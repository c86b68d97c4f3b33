/*
 * Carries one entity's rows and their rules through an update or check run. Its inputs are the
 * entity and conf item numbers, the row list, the event-filter and control cross-rule lists, the
 * mode flags and the key field string. Its result containers are the data-to-database id map, the
 * error message, the error id sets, the related-entity list and the F7 field map. The result
 * containers start empty and their getters return them live, so callers fill them in place. The
 * row and rule lists and all Boolean flags stay null until set. Key fields are kept as a comma
 * string and as a set that getKeyFieldSet derives from it on demand, and setKeyFields clears that
 * set so the next read refills it from the new string.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class RowDataUpParamBo {
    /**
     * 主数据实体的编码
     */
    private String entityNumber;

    /**
     *  主数据实体的include 所属的信息项编码
     */
    private String confItemNumber;

    /**
     * 此实体是否为关联数据实体
     */
    private Boolean isRelEntity;

    /**
     * 实体数据集合
     */
    private List<RowDataBo> entityRowDataBoList;

    /**
     * 实体数据对应的事务过滤规则
     */
    private List<HisEventBo> entityHisEventBoList;

    /**
     * 实体数据对应的管控交叉规则
     */
    private List<CtrlRelTableBo> entityCtrlRelTableBoList;

    /**
     * 主数据实体的父实体的编码,该属性主要为信息项校验使用
     */
    private String parentEntityNumber;

    /**
     * 是否需要记录所有的历史操作
     */
    private Boolean needAllHis;

    /**
     * 个人更新流程需要生成历史数据
     */
    private Boolean hisMod;

    /**
     * 标识管控页信息标识的更新操作,主要用来区分实体数据对应事务过滤规则的管控信息项是否存在
     */
    private Boolean controlMod;

    /**
     * 关键字字段码，以逗号分隔
     */
    private String keyFields;

    /**
     * 关键字字段编码集合，由keyFields拆分得到
     */
    private Set<String> keyFieldSet = new HashSet<>(16);

    /**
     * key：数据包id  value：数据id
     */
    private Map<Object,Object> dataIdVsDbIdMap = new HashMap<>(16);

    /**
     * 组装异常提示信息
     */
    private String checkErrCueMsg;

    /**
     * 管控页异常时，有数据异常的数据id集合
     */
    private Set<Object> cheErrPkIdSet = new HashSet<>(16);

    /**
     * 校验报错时，存储校验报错的信息组模板id集合
     */
    private Set<Object> cheErrConfItemPkIdSet = new HashSet<>(16);

    /**
     * 关联数据实体的参数对象集合
     */
    private List<RelEntityBo> relEntityBoList = new ArrayList<>(10);

    /**
     * 校验时使用,关联F7字段与F7实体编码的对应关系
     */
    private Map<String,String> relF7ProVsF7EntityNumMap = new HashMap<>(16);

    /**
     * Leaves every field without an initializer null, including the row list and the Boolean
     * flags.
     */
    public RowDataUpParamBo() {
    }

    /**
     * Sets the entity and conf item numbers, the rows and the related-entity flag. The rule lists
     * and mode flags stay null until their setters run.
     */
    public RowDataUpParamBo(String entityNumber, String confItemNumber, List<RowDataBo> entityRowDataBoList, Boolean isRelEntity) {
        this.entityNumber = entityNumber;
        this.confItemNumber = confItemNumber;
        this.entityRowDataBoList= entityRowDataBoList;
        this.isRelEntity = isRelEntity;
    }


    /**
     * 获取主数据实体的编码
     *
     * @return entityNumber 主数据实体的编码
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * 设置主数据实体的编码
     *
     * @param entityNumber 主数据实体的编码
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 获取主数据实体的include 所属的信息项编码
     *
     * @return confItemNumber 主数据实体的include 所属的信息项编码
     */
    public String getConfItemNumber() {
        return confItemNumber;
    }

    /**
     * 设置主数据实体的include 所属的信息项编码
     *
     * @param confItemNumber 主数据实体的include 所属的信息项编码
     */
    public void setConfItemNumber(String confItemNumber) {
        this.confItemNumber = confItemNumber;
    }

    /**
     * 获取此实体是否为关联数据实体
     *
     * @return isRelEntity 此实体是否为关联数据实体
     */
    public Boolean getRelEntity() {
        return isRelEntity;
    }

    /**
     * 设置此实体是否为关联数据实体
     *
     * @param relEntity 此实体是否为关联数据实体
     */
    public void setRelEntity(Boolean relEntity) {
        isRelEntity = relEntity;
    }

    /**
     * 获取实体数据集合
     *
     * @return entityRowDataBoList 实体数据集合
     */
    public List<RowDataBo> getEntityRowDataBoList() {
        return entityRowDataBoList;
    }

    /**
     * 设置实体数据集合
     *
     * @param entityRowDataBoList 实体数据集合
     */
    public void setEntityRowDataBoList(List<RowDataBo> entityRowDataBoList) {
        this.entityRowDataBoList = entityRowDataBoList;
    }

    /**
     * 获取实体数据对应的事务过滤规则
     *
     * @return entityHisEventBoList 实体数据对应的事务过滤规则
     */
    public List<HisEventBo> getEntityHisEventBoList() {
        return entityHisEventBoList;
    }

    /**
     * 设置实体数据对应的事务过滤规则
     *
     * @param entityHisEventBoList 实体数据对应的事务过滤规则
     */
    public RowDataUpParamBo setEntityHisEventBoList(List<HisEventBo> entityHisEventBoList) {
        // Returns this so it can chain with the other rule and mode setters, e.g. new
        // RowDataUpParamBo(num, item, rows, false).setHisMod(true).setControlMod(false).
        this.entityHisEventBoList = entityHisEventBoList;
        return this;
    }

    /**
     * 获取实体数据对应的管控交叉规则
     *
     * @return entityCtrlRelTableBoList 实体数据对应的管控交叉规则
     */
    public List<CtrlRelTableBo> getEntityCtrlRelTableBoList() {
        return entityCtrlRelTableBoList;
    }

    /**
     * 设置实体数据对应的管控交叉规则
     *
     * @param entityCtrlRelTableBoList 实体数据对应的管控交叉规则
     */
    public RowDataUpParamBo setEntityCtrlRelTableBoList(List<CtrlRelTableBo> entityCtrlRelTableBoList) {
        this.entityCtrlRelTableBoList = entityCtrlRelTableBoList;
        return this;
    }

    /**
     * 获取主数据实体的父实体的编码,该属性主要为信息项校验使用
     *
     * @return parentEntityNumber 主数据实体的父实体的编码
     */
    public String getParentEntityNumber() {
        return parentEntityNumber;
    }

    /**
     * 设置主数据实体的父实体的编码,该属性主要为信息项校验使用
     *
     * @param parentEntityNumber 主数据实体的父实体的编码
     */
    public RowDataUpParamBo setParentEntityNumber(String parentEntityNumber) {
        this.parentEntityNumber = parentEntityNumber;
        return this;
    }

    /**
     * 获取是否需要记录所有的历史操作
     *
     * @return needAllHis 是否需要记录所有的历史操作
     */
    public Boolean getNeedAllHis() {
        return needAllHis;
    }

    /**
     * 设置是否需要记录所有的历史操作
     *
     * @param needAllHis 是否需要记录所有的历史操作
     */
    public RowDataUpParamBo setNeedAllHis(Boolean needAllHis) {
        this.needAllHis = needAllHis;
        return this;
    }

    /**
     * 获取个人更新流程需要生成历史数据
     *
     * @return hisMod 个人更新流程需要生成历史数据
     */
    public Boolean getHisMod() {
        return hisMod;
    }

    /**
     * 设置个人更新流程需要生成历史数据
     *
     * @param hisMod 个人更新流程需要生成历史数据
     */
    public RowDataUpParamBo setHisMod(Boolean hisMod) {
        this.hisMod = hisMod;
        return this;
    }

    /**
     * 获取标识管控页信息标识的更新操作,主要用来区分实体数据对应事务过滤规则的管控信息项是否存在
     *
     * @return controlMod 标识管控页信息标识的更新操作,主要用来区分实体数据对应事务过滤规则的管控信息项是否存在
     */
    public Boolean getControlMod() {
        return controlMod;
    }

    /**
     * 设置标识管控页信息标识的更新操作,主要用来区分实体数据对应事务过滤规则的管控信息项是否存在
     *
     * @param controlMod 标识管控页信息标识的更新操作,主要用来区分实体数据对应事务过滤规则的管控信息项是否存在
     */
    public RowDataUpParamBo setControlMod(Boolean controlMod) {
        this.controlMod = controlMod;
        return this;
    }

    public String getKeyFields() {
        return keyFields;
    }

    /**
     * The set is cleared in place, which also empties a set that was passed in through
     * setKeyFieldSet, because this object holds that same set.
     */
    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
        // The key field set is read again from the new key fields.
        this.keyFieldSet.clear();
    }

    /**
     * Refills the set on every call by splitting keyFields on commas and adding each non-empty
     * token. The set is not cleared here, so tokens accumulate until setKeyFields runs, and
     * duplicates collapse. For example, "a,b,,a" gives {a, b}.
     */
    public Set<String> getKeyFieldSet() {
        // With no key field string the set is returned unchanged. It is empty unless a set was
        // passed to setKeyFieldSet or a caller added to it.
        if(StringUtils.isEmpty(this.keyFields)) {
            return keyFieldSet;
        }
        // String.split drops trailing empty strings, and the loop skips leading or inner ones. For
        // example, ",a," yields only "a".
        String[] keyFieldArr = this.keyFields.split(",");
        for (int i = 0; i < keyFieldArr.length; i++) {
            if(!StringUtils.isEmpty(keyFieldArr[i])){
                keyFieldSet.add(keyFieldArr[i]);
            }
        }

        return keyFieldSet;
    }

    /**
     * Replaces the held set. The next getKeyFieldSet call still adds tokens from keyFields into
     * it, and the next setKeyFields call clears it.
     */
    public void setKeyFieldSet(Set<String> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }

    /**
     * Live map that starts empty, with data package ids as keys and database ids as values.
     */
    public Map<Object, Object> getDataIdVsDbIdMap() {
        return dataIdVsDbIdMap;
    }

    public void setDataIdVsDbIdMap(Map<Object, Object> dataIdVsDbIdMap) {
        this.dataIdVsDbIdMap = dataIdVsDbIdMap;
    }

    public String getCheckErrCueMsg() {
        return checkErrCueMsg;
    }

    public void setCheckErrCueMsg(String checkErrCueMsg) {
        this.checkErrCueMsg = checkErrCueMsg;
    }


    /**
     * Live set of row ids that failed checks. It starts empty, and callers add to it through this
     * reference.
     */
    public Set<Object> getCheErrPkIdSet() {
        return cheErrPkIdSet;
    }

    public void setCheErrPkIdSet(Set<Object> cheErrPkIdSet) {
        this.cheErrPkIdSet = cheErrPkIdSet;
    }

    public Set<Object> getCheErrConfItemPkIdSet() {
        return cheErrConfItemPkIdSet;
    }

    public void setCheErrConfItemPkIdSet(Set<Object> cheErrConfItemPkIdSet) {
        this.cheErrConfItemPkIdSet = cheErrConfItemPkIdSet;
    }

    /**
     * Live list of related-entity parameter objects. It starts empty, and callers fill it in
     * place.
     */
    public List<RelEntityBo> getRelEntityBoList() {
        return relEntityBoList;
    }

    public void setRelEntityBoList(List<RelEntityBo> relEntityBoList) {
        this.relEntityBoList = relEntityBoList;
    }

    /**
     * Live map from related F7 field name to F7 entity number. It starts empty.
     */
    public Map<String, String> getRelF7ProVsF7EntityNumMap() {
        return relF7ProVsF7EntityNumMap;
    }

    public void setRelF7ProVsF7EntityNumMap(Map<String, String> relF7ProVsF7EntityNumMap) {
        this.relF7ProVsF7EntityNumMap = relF7ProVsF7EntityNumMap;
    }
}
