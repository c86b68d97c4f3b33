/*
 * Snapshots the rows of one entity into serializable RowDataBo/FieldBo trees and writes such trees
 * back into DynamicObject instances. generateEntityData drives the export: it reads metadata from
 * the first transfer parameter, turns the parameters into a QFilter and loads matching rows. For
 * tree entities it adds up to three levels of ancestor rows; for temporal entities it collects the
 * chained version, business and event records; for control-mode entities it renders insert scripts
 * for the related control tables. Results build up in instance lists that callers read through
 * getters, and subclasses hook in through analysisOtherBiz, handleStructLongId and setRowDataIdx.
 * boToDynamicObject and its helpers reverse the conversion, coercing stored values to each target
 * property's type, while the remaining public methods build key-field filters, item-class
 * groupings and organization control-unit lookups over the same row model.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hdtc.hrcc.business.common.enums.HisEventEntityTypeEnum;
import kd.hdtc.hrcc.business.common.model.confitem.valid.EntityItemClassRelBean;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Holds per-entity export state: metadata flags set by analysisEntityInfo, and the rows, temporal
 * events and control-table scripts filled by generateEntityData. The flags are boxed Booleans, so
 * isHisMod, isControlMod and isNeedAllHis stay null until analysis or a setter assigns them, and
 * generateEntityData unboxes them.
 */
@SuppressWarnings("unchecked")
public class EntityBo implements Serializable {

    private static final Log LOG = LogFactory.getLog(EntityBo.class);
    private static final long serialVersionUID = 6422184573884861517L;

    /**
     * 父实体编码
     */
    private String parentEntity;
    /**
     * 控制模式的实体
     */
    private Boolean isControlMod;
    /**
     * 是否时态实体
     */
    private Boolean isHisMod;
    /**
     * 是否需要所有的历史版本数据
     */
    private Boolean isNeedAllHis;
    /**
     * 该实体所属的应用
     */
    private String appId;
    /**
     * 实体标识
     */
    private String entityNumber;
    /**
     * 实体所属的数据库
     */
    private String dbRouteKey;
    /**
     * 当前实体是否是树形实体
     */
    private Boolean isTreeEntity = false;
    /**
     * 树形实体的父节点字段集合
     */
    private Set<String> parentFieldSet = new HashSet(16);
    /**
     * 关联基础资料的属性集合
     */
    private Set<String> relF7ProSet = new HashSet(16);
    /**
     * 实体关联的基础资料属性和基础资料的映射关系
     */
    private Map<String, String> relF7ProVsF7EntityNumMap = new HashMap(16);
    /**
     * 控制表字段信息
     */
    private List<CtrlRelTableBo> ctrlRelTableBoList = new ArrayList<>(10);
    /**
     * 历史事件信息
     */
    private List<HisEventBo> hisEventBoList = new ArrayList<>(10);
    /**
     * 实体数据
     */
    private List<RowDataBo> rowDataBoList = new ArrayList<>(10);
    /**
     * 主表表名
     */
    private String mainTableName;

    /**
     * Shared condition for enabled records, passed by getEnableConfItemInfoByEntityNumbers next to
     * the caller's in-filter; the enable flag is compared as the string "1".
     */
    public static final QFilter ENABLE_FILTER = new QFilter("enable", "=", "1");

    public EntityBo() {
    }

    /**
     * Leaves parentEntity and isNeedAllHis null; a temporal entity built this way needs
     * setNeedAllHis before generateEntityData, because the filter step unboxes that flag.
     */
    public EntityBo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public EntityBo(String entityNumber, String parentEntity, Boolean isNeedAllHis) {
        this.entityNumber = entityNumber;
        this.parentEntity = parentEntity;
        this.isNeedAllHis = isNeedAllHis;
    }

    /**
     * 存量数据场景下构建实体数据
     *
     * @param transferDataParamBoList 转配表参数信息
     */
    public void generateEntityData(List<TransferDataParamBo> transferDataParamBoList) {

        //分析实体结构相关信息
        analysisEntityInfo(transferDataParamBoList);

        //分析参数信息,查询实体数据
        QFilter dataFilter = getTransferEntityDataFilter(transferDataParamBoList);
        // Analysis has already run at this point, so isHisMod is set when the filter is built; a
        // null filter means no parameter carried values, and nothing is loaded or converted.
        if (dataFilter == null) {
            return;
        }
        // One service for the entity is reused for the main query and for every ancestor lookup in
        // getTreeEntityDirectParentData.
        CommonServiceImpl entityService = new CommonServiceImpl(entityNumber);

        //此处查询的实体数据集合,后面还需要查找树形实体数据的父数据
        DynamicObject[] entityDataArr = entityService
                .loadDynamicObjectArray(new QFilter[]{dataFilter});
        //树形实体查找父节点的数据
        List<DynamicObject> allEntityDataList = getTreeEntityDirectParentData(entityService, entityDataArr);
        // Emptiness is judged on the original query result; the tree lookup returns an empty list
        // in that case, so returning here skips all later steps.
        if (ObjectUtils.isEmpty(entityDataArr)) {
            LOG.info("generateEntityFieldData,entityDataArr is null");
            return;
        }
        // The de-duplicated list from the tree lookup holds the queried rows plus their ancestors
        // and replaces the array; for non-tree entities that list is empty and the queried rows
        // are kept.
        entityDataArr = CollectionUtils.isNotEmpty(allEntityDataList) ? allEntityDataList.toArray(new DynamicObject[0]) : entityDataArr;

        //是时态实体,则需要查询对应的事件数据
        if (isHisMod) {
            // Event and control lookups use the widened array, so ancestor rows added for tree
            // entities also get their events and control-table scripts.
            queryHisEventData(entityDataArr);
        }

        //是公共资料控制模式的,需要查询控制表的ksql语句
        if (isControlMod) {
            // mainTableName from analysis names the control tables. The steps after this run in a
            // fixed order because handleStructLongId and setRowDataIdx both read the RowDataBo
            // list that handleDataInfo builds.
            queryCtrRelTableData(entityDataArr);
        }

        //转换实体数据格式 DynamicObject 为 RowDataBo
        handleDataInfo(entityDataArr);

        //设置structLongId的值
        handleStructLongId(transferDataParamBoList);

        //设置行数据的索引,由子类扩展
        setRowDataIdx(transferDataParamBoList);

    }

    /**
     * 树形实体数据追加父相关数据
     */
    private List<DynamicObject> getTreeEntityDirectParentData(CommonServiceImpl entityService, DynamicObject[] entityDataArr) {
        // Returns an empty list unless this is a tree entity with queried rows and at least one
        // configured parent field; otherwise the list starts with the queried rows and grows with
        // each ancestor level.
        List<DynamicObject> allEntityDataList = new ArrayList<>(10);
        if (isTreeEntity && !ObjectUtils.isEmpty(entityDataArr) && CollectionUtils.isNotEmpty(parentFieldSet)) {
            allEntityDataList.addAll(Arrays.asList(entityDataArr));
            // For each parent field, the dotted path from getFullProName tells whether the field
            // sits on the header or inside an entry, which decides how parent ids are read from
            // each row.
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
            for (String parentField : parentFieldSet) {
                StringBuilder fullProNameSb = getFullProName(mainEntityType, parentField, new StringBuilder(), null);
                String fullParentField = fullProNameSb.toString();
                //查找三级父节点
                DynamicObject[] parentEntityDataDynArr = getParentEntityData(entityService, entityDataArr, allEntityDataList, parentField, fullParentField);
                if (ObjectUtils.isEmpty(parentEntityDataDynArr)) {
                    continue;
                }
                // Each level queries only the rows returned by the level below, so at most three
                // ancestor levels are loaded per parent field and an empty level ends the walk.
                // Example: row C with parent B, B with parent A, A with parent R loads B, then A,
                // then R, and R's own parent is not fetched.
                DynamicObject[] grandParentEntityDataDynArr = getParentEntityData(entityService, parentEntityDataDynArr, allEntityDataList, parentField, fullParentField);
                if (ObjectUtils.isEmpty(grandParentEntityDataDynArr)) {
                    continue;
                }
                getParentEntityData(entityService, grandParentEntityDataDynArr, allEntityDataList, parentField, fullParentField);
            }
        }
        // The same ancestor can be reached through several children or parent fields, so rows are
        // reduced to one per id before returning.
        return getDistinctDynList(allEntityDataList);
    }

    //移除重复数据
    private List<DynamicObject> getDistinctDynList(List<DynamicObject> allEntityDataList) {
        if (CollectionUtils.isEmpty(allEntityDataList)) {
            return new ArrayList<>();
        }
        Set<Object> idSet = new HashSet<>(16);
        List<DynamicObject> distinctDynList = new ArrayList<>(10);
        for (DynamicObject dyn : allEntityDataList) {
            // First occurrence wins; since the queried rows head the list, their instances are
            // kept over later reloaded copies with the same id.
            Object idObject = dyn.get("id");
            //去除重复的数据
            if (idSet.contains(idObject)) {
                continue;
            }
            distinctDynList.add(dyn);
            idSet.add(idObject);
        }
        return distinctDynList;
    }

    /**
     * Searches the entity and, recursively, its entry types for a property with a non-empty alias
     * named findProName, appending its path to the shared builder: a header field gives "parent",
     * a field in entry "entryentity" gives "entryentity.parent". An unmatched name leaves the
     * builder empty, which callers then treat as a header field.
     */
    private StringBuilder getFullProName(EntityType mainEntityType, String findProName, StringBuilder fullProNameSb,
                                         String entryName) {
        for (IDataEntityProperty property : mainEntityType.getProperties()) {
            String propertyName = property.getName();
            if (StringUtils.isNotEmpty(property.getAlias()) && StringUtils.equals(propertyName, findProName)) {
                // The entry prefix is left out for header fields, where entryName is null, and
                // when the builder already contains that entry name.
                if (StringUtils.isNotEmpty(entryName) && !fullProNameSb.toString().contains(entryName)) {
                    fullProNameSb.append(entryName).append(".").append(propertyName);
                } else {
                    fullProNameSb.append(propertyName);
                }
                continue;
            }
            // Entries are searched with the entry's own name passed down, so a match inside them
            // receives that prefix.
            if (property instanceof EntryProp) {
                EntityType entityType = (EntityType) ((EntryProp) property).getItemType();
                getFullProName(entityType, findProName, fullProNameSb, propertyName);
            }
        }
        return fullProNameSb;
    }

    /**
     * Loads the direct parents of entityDataArr in one query, appends them to allEntityDataList
     * and returns them; returns null when the input is null or no parent row is found, which
     * callers use to stop climbing.
     */
    private DynamicObject[] getParentEntityData(CommonServiceImpl entityService, DynamicObject[] entityDataArr, List<DynamicObject> allEntityDataList, String parentField, String fullProName) {
        if (entityDataArr == null) {
            return null;
        }
        // Ids already held are gathered so that parents already loaded through a multi-select
        // field are not requested again.
        Set<Object> allEntityIdSet = new HashSet(16);
        if (CollectionUtils.isNotEmpty(allEntityDataList)) {
            allEntityIdSet.addAll(allEntityDataList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toSet()));
        }
        Set<Object> parentFieldValueSet = getParentFieldIdValSet(entityDataArr, parentField, fullProName, allEntityIdSet);

        DynamicObject[] directParentDynArr;
        // When MetadataUtils.hisEntity reports true, the parent ids are matched against boid;
        // otherwise they are matched against id.
        if (MetadataUtils.hisEntity(entityNumber)) {
            directParentDynArr = entityService
                    .loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", parentFieldValueSet)});
        } else {
            directParentDynArr = entityService
                    .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", parentFieldValueSet)});
        }

        if (ObjectUtils.isEmpty(directParentDynArr)) {
            return null;
        }
        // Appending here lets the next level's call see these rows in its already-loaded id set.
        allEntityDataList.addAll(Arrays.asList(directParentDynArr));
        return directParentDynArr;
    }

    /**
     * Collects parent ids from every row; a dotted path means the parent field lives inside an
     * entry, so each entry row is inspected instead of the header.
     */
    private Set<Object> getParentFieldIdValSet(DynamicObject[] entityDataArr, String parentField, String fullProName, Set<Object> allEntityIdSet) {
        Set<Object> parentFieldValueSet = new HashSet(16);
        for (DynamicObject entityDyn : entityDataArr) {
            if (fullProName.contains(".")) {
                getSubDynParentIdSet(fullProName, allEntityIdSet, parentField, parentFieldValueSet, entityDyn);
                continue;
            }
            getDataIdByDyn(allEntityIdSet, parentField, parentFieldValueSet, entityDyn);
        }
        return parentFieldValueSet;
    }

    /**
     * Only the first path segment is used as the entry key, so the field is looked up one entry
     * level deep; a missing collection adds nothing.
     */
    private void getSubDynParentIdSet(String fullProName, Set<Object> allEntityIdSet, String parentField, Set<Object> parentFieldValueSet, DynamicObject entityDyn) {
        String[] fullNameArr = fullProName.split("\\.");
        DynamicObjectCollection dynCol = entityDyn.getDynamicObjectCollection(fullNameArr[0]);
        if (dynCol != null) {
            for (DynamicObject subDyn : dynCol) {
                getDataIdByDyn(allEntityIdSet, parentField, parentFieldValueSet, subDyn);
            }
        }
    }

    /**
     * Adds the parent ids found on one row or entry row to allIdSet. A single reference
     * contributes its parentField.id value; a multi-select value contributes each element's
     * referenced id that is not already loaded; a null parent value adds nothing.
     */
    private void getDataIdByDyn(Set<Object> allEntityIdSet, String parentField, Set<Object> allIdSet, Object subDetailObj) {
        String parentIdPath = parentField + ".id";
        //多选基础资料|多选基础资料分录字段特殊处理
        if (subDetailObj instanceof DynamicObjectCollection) {
            // When the object itself is a collection, every element is read through the
            // parentField.id path and the already-loaded check applies.
            getDynColDataId(allEntityIdSet, allIdSet, (DynamicObjectCollection) subDetailObj, parentIdPath, false);
        } else {
            //单表或者单选基础资料分录字段
            DynamicObject detailDyn = (DynamicObject) subDetailObj;
            Object subParentDyn = detailDyn.get(parentField);
            if (subParentDyn == null) {
                return;
            }
            // Multi-select elements keep the referenced row under fbasedataid, hence the flag. A
            // single reference adds its id even when that row is already loaded;
            // getDistinctDynList later drops the repeated row.
            if (subParentDyn instanceof DynamicObjectCollection) {
                //多选基础资料字段,记录基础资料id字段为fbasedataid
                getDynColDataId(allEntityIdSet, allIdSet, (DynamicObjectCollection) subParentDyn, parentIdPath, true);
            } else {
                //单表或者单选基础资料分录字段
                allIdSet.add(detailDyn.get(parentIdPath));
            }
        }
    }

    /**
     * isMulBaseF7 selects the id path: fbasedataid.id for multi-select elements, the given parent
     * path otherwise. Ids already in allEntityIdSet are skipped so loaded rows are not queried
     * again.
     */
    private void getDynColDataId(Set<Object> allEntityIdSet, Set<Object> allIdSet, DynamicObjectCollection subDetailObj, String newParentFieldId, boolean isMulBaseF7) {
        for (DynamicObject dyn : subDetailObj) {
            if (isMulBaseF7 && !allEntityIdSet.contains(dyn.get("fbasedataid.id"))) {
                allIdSet.add(dyn.get("fbasedataid.id"));
            } else if (!isMulBaseF7 && !allEntityIdSet.contains(dyn.get(newParentFieldId))) {
                allIdSet.add(dyn.get(newParentFieldId));
            }
        }
    }

    /**
     * 获取实体的数据,设置到对象字段
     */
    private void handleDataInfo(DynamicObject[] entityDataArr) {
        //转换实体数据并记录主键
        Arrays.stream(entityDataArr).forEach(dyn -> {
            // Top-level rows are converted with isEntryOrSubEntry false, so their own references
            // get no parentId; entry rows receive it during the recursion.
            RowDataBo rowDataBo = convertDynToRowBo(dyn, false);
            rowDataBo.setPkId(dyn.get("id"));
            // Temporal rows also record boid, read as a long; isHisMod must be non-null here since
            // it is unboxed.
            if (isHisMod) {
                rowDataBo.setBoId(dyn.getLong("boid"));
            }
            rowDataBoList.add(rowDataBo);
        });
    }

    /**
     * 设置structLongId属性
     *
     * @param transferDataParamBoList 扩展逻辑
     */
    protected void handleStructLongId(List<TransferDataParamBo> transferDataParamBoList) {
        // By default the structLongId is the primary key as text, e.g. pk 1001 gives "1001";
        // subclasses may override. Every row needs a non-null pk because toString is called on it.
        for (RowDataBo rowDataBo : rowDataBoList) {
            rowDataBo.setStructLongId(rowDataBo.getPkId().toString());
        }
    }

    /**
     * 设置rowdatabo的行数据的表达式索引字段idx
     *
     * @param transferDataParamBoList 扩展逻辑
     */
    protected void setRowDataIdx(List<TransferDataParamBo> transferDataParamBoList) {

    }

    /**
     * 分析实体结构相关信息
     */
    private void analysisEntityInfo(List<TransferDataParamBo> transferDataParamBoList) {
        // Metadata comes from the first parameter only, so the list must hold at least one
        // element; get(0) throws on an empty list.
        TransferDataParamBo transferDataParamBo = transferDataParamBoList.get(0);
        MainEntityType dataEntityType = transferDataParamBo.getDataEntityType();
        // The route key and app id are copied into every CtrlRelTableBo and HisEventBo created
        // later.
        dbRouteKey = dataEntityType.getDBRouteKey();
        appId = dataEntityType.getAppId();
        // Both flags are derived from entityNumber rather than from the parameter's type, so
        // entityNumber must be set before analysis runs.
        isControlMod = MetadataUtils.checkBaseDataCtrl(entityNumber);
        isHisMod = isHisModEntity(entityNumber);

        // The main table name is the entity's alias; getCtrRelData derives the control table names
        // from it by suffix.
        mainTableName = dataEntityType.getAlias();
        //获取实体中所有的引用的基础资料属性
        analysisEntityAllRefF7Pro();
        //分析业务扩展逻辑
        analysisOtherBiz(transferDataParamBo);
    }

    /**
     * 获取公共资料控制模式的数据
     *
     * @param entityDataArr
     */
    public void queryCtrRelTableData(DynamicObject[] entityDataArr) {
        //获取控制模式的控制表数据
        List<Object> entityDataIdList = Arrays.stream(entityDataArr)
                .map(dyn -> dyn.get("id")).collect(Collectors.toList());
        // The ids of every row, tree ancestors included, become the filter values of the
        // control-table scripts.
        getCtrRelData(entityDataIdList, mainTableName);
    }

    /**
     * Rebuilds ctrlRelTableBoList for three tables named by appending usereg, exc and _u to
     * mainTableName, each filtered on FDATAID; a main table t_x gives t_xusereg, t_xexc and t_x_u.
     * Earlier contents are cleared, and a table that does not exist or an empty id list adds no
     * entry, so the list ends with zero to three elements.
     */
    public void getCtrRelData(List<Object> entityDataIdList, String mainTableName) {
        //获取控制表数据,清空缓存数据
        ctrlRelTableBoList.clear();
        CtrlRelTableBo ctrlRelTableUserEgBo = getTableKsqlData(
                mainTableName + "usereg", "FDATAID",
                entityDataIdList);
        if (!ObjectUtils.isEmpty(ctrlRelTableUserEgBo)) {
            ctrlRelTableBoList.add(ctrlRelTableUserEgBo);
        }
        CtrlRelTableBo ctrlRelTableExcBo = getTableKsqlData(mainTableName + "exc",
                "FDATAID", entityDataIdList);
        if (!ObjectUtils.isEmpty(ctrlRelTableExcBo)) {
            ctrlRelTableBoList.add(ctrlRelTableExcBo);
        }
        CtrlRelTableBo ctrlRelTableUBo = getTableKsqlData(mainTableName + "_u",
                "FDATAID", entityDataIdList);
        if (!ObjectUtils.isEmpty(ctrlRelTableUBo)) {
            ctrlRelTableBoList.add(ctrlRelTableUBo);
        }
    }

    /**
     * 获取历史模型的事件数据
     *
     * @param mainEntityDataArr 实体数据
     */
    public void queryHisEventData(DynamicObject[] mainEntityDataArr) {
        // Version ids are the loaded rows' id values; the chain below walks version events, then
        // business events, then events.
        Set<Long> vidSet = Arrays.stream(mainEntityDataArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        if (ObjectUtils.isEmpty(vidSet)) {
            return;
        }
        //获取事件相关实体的编码
        DynamicObject dyEventGroup = HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        // Entities without an event group configuration get no events.
        if (ObjectUtils.isEmpty(dyEventGroup)) {
            return;
        }
        // The group names the three event entities; their numbers choose the service used at each
        // stage of the chain.
        DynamicObject dyEvent = dyEventGroup.getDynamicObject("evententity");
        DynamicObject dyBsEvent = dyEventGroup.getDynamicObject("busevententity");
        DynamicObject dyVersionEvent = dyEventGroup.getDynamicObject("hisevententity");
        String eventEntityNumber = dyEvent.getString("number");
        String bussEventEntityNumber = dyBsEvent.getString("number");
        String versionEventEntityNumber = dyVersionEvent.getString("number");

        CommonServiceImpl eventServiceHelper = new CommonServiceImpl(eventEntityNumber);
        CommonServiceImpl bussEventServiceHelper = new CommonServiceImpl(bussEventEntityNumber);
        CommonServiceImpl versionEventServiceHelper = new CommonServiceImpl(versionEventEntityNumber);

        // Stage one: version-event rows whose vid is one of the loaded row ids.
        DynamicObject[] versionEventDataArr = versionEventServiceHelper
                .loadDynamicObjectArray(new QFilter[]{new QFilter("vid", "in", vidSet.toArray(new Long[0]))});
        // Each stage returns early when empty, so hisEventBoList receives zero to three HisEventBo
        // entries, in version, business, event order.
        if (ObjectUtils.isEmpty(versionEventDataArr)) {
            return;
        }
        setHisEventBoList(versionEventEntityNumber, versionEventDataArr,
                HisEventEntityTypeEnum.VER_EVENT_TYPE.getType());

        // Stage two reads each version event's busievent reference as a long and loads those
        // business-event rows; two versions pointing at the same business event yield one id and
        // one row.
        Set<Long> bizIds = Arrays.stream(versionEventDataArr).map(data -> data.getLong("busievent"))
                .collect(Collectors.toSet());
        DynamicObject[] dyBussEvents = bussEventServiceHelper
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", bizIds)});
        if (ObjectUtils.isEmpty(dyBussEvents)) {
            return;
        }
        setHisEventBoList(bussEventEntityNumber, dyBussEvents, HisEventEntityTypeEnum.BIZ_EVENT_TYPE.getType());

        // Stage three follows each business event's event reference to the event rows.
        Set<Long> eventIdSet = Arrays.stream(dyBussEvents)
                .map(data -> data.getLong("event")).collect(Collectors.toSet());
        DynamicObject[] eventDynArr = eventServiceHelper
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", eventIdSet)});
        if (ObjectUtils.isEmpty(eventDynArr)) {
            return;
        }
        setHisEventBoList(eventEntityNumber, eventDynArr, HisEventEntityTypeEnum.EVENT_TYPE.getType());
    }

    /**
     * Wraps one stage's rows in a HisEventBo tagged with the stage type and appends it; unlike
     * main rows, event primary keys are read as long values.
     */
    private void setHisEventBoList(String hisEventEntityNum, DynamicObject[] eventDataArr, String eventType) {
        HisEventBo hisEventBo = new HisEventBo(entityNumber, appId, dbRouteKey, hisEventEntityNum);
        List<RowDataBo> eventRowDataBoList = new ArrayList<>(10);
        Arrays.stream(eventDataArr).forEach(dyn -> {
            // Event rows are converted like main rows, so their references carry id and number
            // lists as well.
            RowDataBo rowDataBo = convertDynToRowBo(dyn, false);
            rowDataBo.setPkId(dyn.getLong("id"));
            eventRowDataBoList.add(rowDataBo);
        });
        hisEventBo.setRowDataBoList(eventRowDataBoList);
        hisEventBo.setHisEventType(eventType);
        hisEventBoList.add(hisEventBo);
    }

    /**
     * 构建表的ksql
     */
    public CtrlRelTableBo getTableKsqlData(String tableName, String filterField, List<Object> entityDataIdList) {
        // Null is returned for a blank table name or an empty id list, and further down when the
        // table does not exist on the entity's route.
        if (HRStringUtils.isEmpty(tableName) || CollectionUtils.isEmpty(entityDataIdList)) {
            return null;
        }
        CtrlRelTableBo ctrlRelTableBo = new CtrlRelTableBo(entityNumber, appId, dbRouteKey);
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        //表必须存在
        if (DB.exitsTable(dbRoute, tableName)) {
            StringBuilder strWhere = new StringBuilder();
            // Numeric-id entities get an unquoted list, e.g. ids 5 and 6 give "FDATAID in (5,6) ";
            // the four string-id entities in isNotStrId get quoted values, e.g. "FDATAID in
            // ('a','b')". An empty filterField leaves the where clause empty.
            if (HRStringUtils.isNotEmpty(filterField) && isNotStrId(getEntityNumber())) {
                strWhere.append(filterField).append(" in (")
                        .append(Joiner.on(',').join(entityDataIdList)).append(") ");
            } else if (HRStringUtils.isNotEmpty(filterField) && !isNotStrId(getEntityNumber())) {
                strWhere.append(filterField).append(" in ('");
                for (int i = 0; i < entityDataIdList.size(); i++) {
                    if (i != entityDataIdList.size() - 1) {
                        strWhere.append(entityDataIdList.get(i)).append("','");
                    } else {
                        strWhere.append(entityDataIdList.get(i)).append("')");
                    }
                }
            }
            PreInsDataScriptBuilder preInsDataScriptBuilder = new PreInsDataScriptBuilder();
            // Every column of the table is listed so the generated script inserts whole rows; only
            // the "sql" entry of the builder's result is kept as the ksql.
            List<String> columnNames = DB.getColumnNames(dbRoute, tableName);
            String ksql = preInsDataScriptBuilder
                    .genInsertSQLScript(dbRoute, tableName, String.join(",", columnNames), strWhere.toString(), null,
                            null)
                    .get("sql").toString();

            ctrlRelTableBo.setTableName(tableName);
            ctrlRelTableBo.setKsql(ksql);
            ctrlRelTableBo.setCtrEntityField(filterField);

            return ctrlRelTableBo;
        } else {
            return null;
        }
    }

    /**
     * 获取实体的过滤条件
     */
    private QFilter getTransferEntityDataFilter(List<TransferDataParamBo> transferDataParamBoList) {
        QFilter filter = null;
        if (ObjectUtils.isEmpty(transferDataParamBoList)) {
            return null;
        }
        // Parameters without values are skipped; the first usable one starts the filter, and each
        // later one is attached with or when its connect condition is "or" and with and otherwise.
        for (TransferDataParamBo entityFilterBo : transferDataParamBoList) {
            List<Object> fieldValueList = entityFilterBo.getFieldValueList();
            if (CollectionUtils.isEmpty(fieldValueList)) {
                continue;
            }
            //时态实体按id过滤时改为按boid过滤
            String cpFieldPro = entityFilterBo.getFieldKey();
            // For temporal entities an id condition becomes boid in the values, regardless of the
            // parameter's comparison operator; id in [7,8] turns into boid in [7,8].
            if (filter == null) {
                if (isHisMod && "id".equals(cpFieldPro)) {
                    filter = new QFilter("boid", "in",
                            entityFilterBo.getFieldValueList());
                } else {
                    filter = new QFilter(entityFilterBo.getFieldKey(), entityFilterBo.getCp(),
                            entityFilterBo.getFieldValueList());
                }
            } else {
                QFilter subFilter;
                if (isHisMod && "id".equals(cpFieldPro)) {
                    subFilter = new QFilter("boid", "in",
                            entityFilterBo.getFieldValueList());
                } else {
                    subFilter = new QFilter(entityFilterBo.getFieldKey(), entityFilterBo.getCp(),
                            entityFilterBo.getFieldValueList());
                }
                // Conditions attach to the running filter in list order. Example: on a temporal
                // entity, id [1] followed by number [x] marked "or" gives boid in [1] or the
                // number condition, and then the datastatus condition below is added with and.
                if ("or".equals(entityFilterBo.getConnectCondition())) {
                    filter.or(subFilter);
                } else {
                    filter.and(subFilter);
                }
            }
        }
        if (filter == null) {
            return null;
        }
        //生效状态的数据才被导出
        if (isHisMod && !isNeedAllHis) {
            // Unless all history is requested, temporal data is limited to rows whose datastatus
            // is "1"; this unboxes isNeedAllHis.
            filter.and(new QFilter("datastatus", "=", "1"));
        }
        return filter;
    }

    /**
     * Builds a filter that finds target rows by primary key, by boid for temporal entities, or by
     * the rows' key-field values; returns null when no rows are given.
     */
    public QFilter getEntityKeyFieldFilter(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet,
                                           boolean isHisModEntity, boolean isNeedAllHis) {
        if (CollectionUtils.isEmpty(entityRowBoList)) {
            return null;
        }
        //构建根据实体id过滤的条件
        Set<Object> pkIdSet = Sets.newHashSetWithExpectedSize(entityRowBoList.size());
        entityRowBoList.forEach(rowDataBo -> pkIdSet.add(rowDataBo.getPkId()));
        // Rows with pk 1 and 2 on a temporal entity start as id in {1,2} or boid in {1,2}.
        QFilter entityKeyFieldFilter = new QFilter("id", "in", pkIdSet);
        if (isHisModEntity) {
            entityKeyFieldFilter.or(new QFilter("boid", "in", pkIdSet));
        }
        //构建实体key字段的过滤条件
        Map<String, List<Object>> keyFieldFilterValueMap = getKeyFieldFilterValueMap(entityRowBoList, keyFieldSet);
        // Key-field values add another alternative; when none are usable the id conditions stand
        // alone.
        QFilter keyFieldFilter = getKeyFieldFilter(keyFieldFilterValueMap);
        if (keyFieldFilter != null) {
            entityKeyFieldFilter.or(keyFieldFilter);
        }
        // The datastatus restriction is added with and after all alternatives, and it uses the
        // method's parameters rather than the instance flags.
        if (isHisModEntity && !isNeedAllHis) {
            entityKeyFieldFilter.and(new QFilter("datastatus", "=", "1"));
        }
        LOG.info("getEntityKeyFieldFilter,keyFieldSet={},entityKeyFieldFilter={}", keyFieldSet,
                entityKeyFieldFilter.toSerializedString());
        return entityKeyFieldFilter;
    }

    /**
     * 构建实体key字段的过滤条件
     *
     * @param keyFieldFilterValueMap 字段vs字段值的映射
     */
    public QFilter getKeyFieldFilter(Map<String, List<Object>> keyFieldFilterValueMap) {
        // Returns null for an empty map; otherwise each plain field gets an in-condition and
        // reference fields are widened by their number.
        if (ObjectUtils.isEmpty(keyFieldFilterValueMap)) {
            return null;
        }
        Map<String, QFilter> proFilterMap = new HashMap(16);
        Set<String> f7RelProNameSet = new HashSet(16);
        // Dotted keys such as "org.number" are set aside for the related-field pass, since they
        // widen the filter of their base field instead of standing alone.
        for (Map.Entry<String, List<Object>> keyFieldFilterEntry : keyFieldFilterValueMap.entrySet()) {
            String keyFieldProName = keyFieldFilterEntry.getKey();
            //记录关联基础资料字段编码和名称属性字段
            if (keyFieldProName.contains(".")) {
                f7RelProNameSet.add(keyFieldProName);
                continue;
            }
            //处理非关联字段信息
            List<Object> fieldFilterValList = keyFieldFilterEntry.getValue();
            // Fields without collected values add no condition; the values are de-duplicated
            // through a HashSet.
            if (CollectionUtils.isEmpty(fieldFilterValList)) {
                continue;
            }
            proFilterMap.putIfAbsent(keyFieldProName, new QFilter(keyFieldProName, "in", new HashSet<>(fieldFilterValList)));
        }
        //处理关联字段编码和名称属性字段
        orF7RelProNumberFilter(keyFieldFilterValueMap, proFilterMap, f7RelProNameSet);

        // Per-field filters are chained with and, in HashMap iteration order. Example:
        // {code:[A,B], org:[100], org.number:[O1]} yields the code filter and the org filter,
        // where the org filter was widened to org in {100} or org.number in {O1}.
        QFilter fieldNameFilter = null;
        for (QFilter keyFieldNameFilter : proFilterMap.values()) {
            if (fieldNameFilter == null) {
                fieldNameFilter = keyFieldNameFilter;
            } else {
                fieldNameFilter.and(keyFieldNameFilter);
            }
        }
        return fieldNameFilter;
    }

    /**
     * 获取key字段属性和字段值得映射
     *
     * @param entityRowBoList 实体行数据
     * @param keyFieldSet     key字段属性集合
     */
    public Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet) {
        // Returns an empty map when either rows or key fields are missing.
        if (ObjectUtils.isEmpty(entityRowBoList) || ObjectUtils.isEmpty(keyFieldSet)) {
            return new HashMap<>(0);
        }
        Map<String, List<Object>> keyFieldFilterValueMap = new HashMap<>(16);
        for (RowDataBo rowDataBo : entityRowBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            for (FieldBo fieldBo : fieldBoList) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                //跳过多语文本、分录和多选基础资料字段
                if (EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getType().equals(fieldType)
                        || EntityPropertyTypeEnum.ENTRY_PROP.getType().equals(fieldType)
                        || EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType().equals(fieldType)) {
                    // These types hold lists of FieldBo or RowDataBo as their value, which cannot
                    // serve as in-filter values.
                    continue;
                }

                // Only fields named in keyFieldSet are collected, across all rows, so each key
                // gets one list with one value per row that holds it.
                if (keyFieldSet.contains(fieldName)) {
                    keyFieldFilterValueMap.putIfAbsent(fieldName, new ArrayList(10));
                    List<Object> filterObjList = keyFieldFilterValueMap.get(fieldName);
                    //普通字段直接取值,基础资料字段取关联值
                    if (StringUtils.isEmpty(fieldType)) {
                        // Any typed field other than the skipped ones is treated as a single
                        // reference and expanded into its id and number by
                        // setF7KeyFieldRelNumberFilterVal.
                        filterObjList.add(fieldBo.getFieldValue());
                    } else {
                        setF7KeyFieldRelNumberFilterVal(keyFieldFilterValueMap, fieldBo, fieldName, filterObjList);
                    }
                }

            }
        }
        return keyFieldFilterValueMap;
    }

    /**
     * For each dotted key, the part before the first dot names the field whose filter is widened
     * with an or on the related values. That field's filter must already exist; for maps from
     * getKeyFieldFilterValueMap it does, because the reference id is added to the field's own list
     * whenever a number is recorded.
     */
    private void orF7RelProNumberFilter(Map<String, List<Object>> keyFieldFilterValueMap, Map<String, QFilter> proFilterMap,
                                        Set<String> f7RelProNameSet) {
        for (String f7RelProName : f7RelProNameSet) {
            String f7ProName = f7RelProName.split("\\.")[0];
            QFilter f7Filter = proFilterMap.get(f7ProName);
            List<Object> f7RelProValList = keyFieldFilterValueMap.get(f7RelProName);
            f7Filter.or(new QFilter(f7RelProName, "in", new HashSet<>(f7RelProValList)));
        }
    }

    /**
     * Reads the reference as an id/number map; a non-empty number is also collected under
     * "field.number" so the filter can match the reference by number. Example: org with id 100 and
     * number O1 adds 100 to org's list and O1 to org.number's list. The id is added even when
     * null.
     */
    private void setF7KeyFieldRelNumberFilterVal(Map<String, List<Object>> keyFieldFilterValueMap, FieldBo fieldBo,
                                                 String fieldName, List<Object> filterObjList) {

        Map<String, Object> singleF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
        Object pkId = singleF7Map.get("id");
        String number = (String) singleF7Map.get("number");
        if (StringUtils.isNotEmpty(number)) {
            String f7NumberPro = new StringBuilder().append(fieldName).append(".")
                    .append("number").toString();
            keyFieldFilterValueMap.putIfAbsent(f7NumberPro, new ArrayList(10));
            keyFieldFilterValueMap.get(f7NumberPro).add(number);
        }

        filterObjList.add(pkId);
    }

    /**
     * df(Dynamic Object) to rowData
     */
    public RowDataBo convertDynToRowBo(DynamicObject dyn, boolean isEntryOrSubEntry) {
        // Returns null for an empty object or a type without properties; otherwise every kept
        // property becomes one FieldBo.
        if (ObjectUtils.isEmpty(dyn)) {
            return null;
        }
        DataEntityPropertyCollection dePros = dyn.getDataEntityType().getProperties();
        if (CollectionUtils.isEmpty(dePros)) {
            return null;
        }
        RowDataBo rowDataBo = new RowDataBo();
        List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
        for (IDataEntityProperty pro : dePros) {
            String proName = pro.getName();
            Object value = dyn.get(proName);
            // Empty values are dropped, as are properties whose name ends in _id; getProperty maps
            // such names back to the reference property on the way in.
            if (ObjectUtils.isEmpty(value) || proName.endsWith("_id")) {
                continue;
            }
            FieldBo fieldBo = new FieldBo();
            // Branch order matters: a referenced object is caught first, a collection counts as an
            // entry only with an EntryProp, and then multilingual, date and multi-select types are
            // tested; any other value is kept only for a Long property without alias or a property
            // with a non-empty alias.
            if (value instanceof DynamicObject) {
                setBaseData(dyn, proName, (DynamicObject) value, fieldBo, isEntryOrSubEntry);
            } else if (value instanceof DynamicObjectCollection && pro instanceof EntryProp) {
                List<RowDataBo> entryRowBoList = new ArrayList(10);
                DynamicObjectCollection dyEntryCol = (DynamicObjectCollection) value;
                for (DynamicObject dyEntry : dyEntryCol) {
                    // Entry rows are converted with isEntryOrSubEntry true, so their references
                    // record the entry row id as parentId, which handleEntryMulBaseDataPro needs
                    // to find the owning row again.
                    entryRowBoList.add(convertDynToRowBo(dyEntry, true));
                }
                fieldBo.setFieldName(proName).setFieldValue(entryRowBoList);
                //处理分录的字段
                if (pro instanceof SubEntryProp) {
                    // The child list is tagged as sub-entry or entry so later passes such as
                    // buildEntityItemClassMapByClassTypeProName know to recurse into it.
                    fieldBo.setFieldType(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType());
                } else {
                    fieldBo.setFieldType(EntityPropertyTypeEnum.ENTRY_PROP.getType());
                }
            } else if (pro instanceof MuliLangTextProp) {
                convertMulLangTextPropToBo(proName, (OrmLocaleValue) value, fieldBo);
            } else if (pro instanceof DateTimeProp || pro instanceof DateProp) {
                setDateTypeData(proName, value, fieldBo);
            } else if (pro instanceof MulBasedataProp && value instanceof MulBasedataDynamicObjectCollection) {
                convertMulBaseDataPropToBo(dyn, proName, (MulBasedataDynamicObjectCollection) value, fieldBo, isEntryOrSubEntry);
            } else if (pro instanceof LongProp && HRStringUtils.isEmpty(pro.getAlias())) {
                //无别名的长整型字段也需要保留
                fieldBo.setFieldName(proName).setFieldValue(value);
            } else if (!HRStringUtils.isEmpty(pro.getAlias())) {
                fieldBo.setFieldName(proName).setFieldValue(value);
            } else {
                continue;
            }

            fieldBoList.add(fieldBo);
        }
        //此处id字段特殊处理
        if (dyn.getDataEntityType().getProperties().containsKey("id")) {
            // The primary key comes from the id property when the type has one, so entry rows and
            // referenced rows carry their ids too.
            rowDataBo.setPkId(dyn.get("id"));
        }
        rowDataBo.setFieldBoList(fieldBoList);
        return rowDataBo;
    }

    /**
     * Each selected element becomes a nested RowDataBo whose fields setMulBaseDynByFieldBo later
     * reads back by name; inside entries the owning entry row id is kept as parentId.
     */
    private void convertMulBaseDataPropToBo(DynamicObject dyn, String proName, MulBasedataDynamicObjectCollection value, FieldBo fieldBo, boolean isEntryOrSubEntry) {
        List<RowDataBo> mulBaseRowBoList = new ArrayList(10);
        for (DynamicObject mulBaseDyn : value) {
            mulBaseRowBoList.add(convertDynToRowBo(mulBaseDyn, isEntryOrSubEntry));
        }
        fieldBo.setFieldName(proName).setFieldValue(mulBaseRowBoList);
        fieldBo.setFieldType(EntityPropertyTypeEnum.MUL_BASE_DATA_PROP.getType());
        // 如果是分录上的多选基础资料，要设置主表上分录的主键，
        if (isEntryOrSubEntry) {
            fieldBo.setParentId(dyn.get("id"));
        }
    }

    /**
     * Each locale key becomes a FieldBo named by that key, so values for en_US and zh_CN give two
     * FieldBos; setMulLangTextPro rebuilds a LocaleString from them.
     */
    private void convertMulLangTextPropToBo(String proName, OrmLocaleValue value, FieldBo fieldBo) {
        List<FieldBo> mulFieldBoList = new ArrayList(10);
        for (Map.Entry<String, String> ormLocal : value.entrySet()) {
            FieldBo mulFieldBo = new FieldBo();
            mulFieldBo.setFieldName(ormLocal.getKey()).setFieldValue(ormLocal.getValue());
            mulFieldBoList.add(mulFieldBo);
        }
        fieldBo.setFieldName(proName).setFieldValue(mulFieldBoList);
        fieldBo.setFieldType(EntityPropertyTypeEnum.MUL_I_LANG_TEXT_PROP.getType());
    }

    /**
     * Stores a reference as a list with id first and number second when the referenced type has a
     * number property; setBaseDataPro depends on that order, reading index 0 as id and index 1 as
     * number only when exactly two entries exist. relF7IdVal keeps the raw id for direct access.
     */
    private void setBaseData(DynamicObject dyn, String proName, DynamicObject value, FieldBo fieldBo, boolean isEntryOrSubEntry) {
        DynamicObject baseDyn = value;
        DataEntityPropertyCollection baseDataPros = baseDyn.getDataEntityType().getProperties();
        Object pkId = baseDyn.get("id");
        List<FieldBo> f7BoList = new ArrayList(10);
        FieldBo f7IdBo = new FieldBo();
        f7IdBo.setFieldName("id").setFieldValue(pkId);
        f7BoList.add(f7IdBo);
        Set<String> baseDataFieldNameSet = baseDataPros.stream().map(IMetadata::getName).collect(Collectors.toSet());
        if (baseDataFieldNameSet.contains("number")) {
            FieldBo f7NumBo = new FieldBo();
            f7NumBo.setFieldName("number")
                    .setFieldValue(baseDyn.getString("number"));
            f7BoList.add(f7NumBo);
        }
        fieldBo.setFieldName(proName).setFieldValue(f7BoList).setRelF7IdVal(pkId);
        fieldBo.setFieldType(EntityPropertyTypeEnum.BASE_DATA_PROP.getType());
        //分录ID回填时需要使用
        boolean containsId = dyn.getDataEntityType().getProperties().containsKey("id");
        if (isEntryOrSubEntry && containsId) {
            fieldBo.setParentId(dyn.get("id"));
        }
    }

    /**
     * Dates are stored as epoch milliseconds, which objToTime turns back into a Timestamp through
     * its Long branch.
     */
    private void setDateTypeData(String proName, Object value, FieldBo fieldBo) {
        if (value instanceof Date) {
            fieldBo.setFieldName(proName).setFieldValue(((Date) value).getTime());
        } else {
            Timestamp time = (Timestamp) value;
            if (!ObjectUtils.isEmpty(time)) {
                fieldBo.setFieldName(proName).setFieldValue(time.getTime());
            }
        }
    }

    /**
     * 分析实体是否是时态模型
     */
    public boolean isHisModEntity(String entityNum) {
        LOG.info("ConfigItemDomainServiceImpl config item entity number is {}", entityNum);
        // An entity counts as temporal when its inheritance relation equals either the linear or
        // the non-linear time-sequence template number.
        String inhRelation = HisCommonService.getInstance().entityInhRelation(entityNum);
        return EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(inhRelation)
                || EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(inhRelation);
    }

    public void analysisEntityAllRefF7Pro() {
        // Each returned property is cast to IBasedataField to read its referenced entity id; the
        // name goes into both relF7ProSet and relF7ProVsF7EntityNumMap, which build up across
        // calls since neither is cleared.
        Map<String, IDataEntityProperty> allRefF7EntityPropertyMap = MetadataUtils.getAllRefF7EntityProperty(entityNumber);
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : allRefF7EntityPropertyMap.entrySet()) {
            String proName = propertyEntry.getKey();
            IDataEntityProperty property = propertyEntry.getValue();
            String baseEntityId = ((IBasedataField) property).getBaseEntityId();

            relF7ProVsF7EntityNumMap.put(proName, baseEntityId);
            relF7ProSet.add(proName);
        }
    }

    /**
     * Hook called last by analysisEntityInfo with the first transfer parameter; the base version
     * does nothing.
     */
    protected void analysisOtherBiz(TransferDataParamBo transferDataParamBo) {
    }

    /**
     * rowDataBo转换为df
     */
    public void boToDynamicObject(DynamicObject currentObj, RowDataBo rowDataBo) {
        // Nothing is written for a null object, a null row or a row without fields.
        if (ObjectUtils.isEmpty(rowDataBo) || ObjectUtils.isEmpty(currentObj)
                || CollectionUtils.isEmpty(rowDataBo.getFieldBoList())) {
            return;
        }
        IDataEntityType curEntityDataEntityType = currentObj.getDataEntityType();
        String entityName = curEntityDataEntityType.getName();
        DataEntityPropertyCollection properties = curEntityDataEntityType.getProperties();
        // 设置字段值
        for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
            // Field names are resolved through getProperty, so a "_id" name lands on its reference
            // property; names without a matching property are ignored.
            String boProName = fieldBo.getFieldName();
            IDataEntityProperty prop = getProperty(properties, boProName);
            if (ObjectUtils.isEmpty(prop)) {
                continue;
            }
            String propName = prop.getName();
            // A property whose own name ends in _id is never written directly; its reference
            // property carries the value.
            if (propName.endsWith("_id")) {
                continue;
            }
            Object fieldValue = fieldBo.getFieldValue();
            // Ids go through idConvert with the target type's name; references, multi-select,
            // date-time, decimal and boolean values are coerced by helpers, entries are rebuilt
            // row by row, and any other value is set unchanged.
            if (propName.equals("id")) {
                currentObj.set(prop, idConvert(entityName, fieldValue));
            } else if (prop instanceof BasedataProp) {
                setBaseDataPro(currentObj, fieldValue, prop, prop.getName());
            } else if (prop instanceof MulBasedataProp) {
                // Multi-select values on the header are appended to the existing collection rather
                // than replacing it.
                handleMulBaseDataPro(fieldBo, currentObj, propName);
            } else if (prop instanceof DateTimeProp) {
                // objToTime accepts epoch millis, formatted strings and serial day numbers, so all
                // of them become Timestamps here.
                currentObj.set(propName, objToTime(fieldValue));
            } else if (prop instanceof DecimalProp) {
                currentObj.set(prop, num(fieldValue));
            } else if (prop instanceof BooleanProp) {
                currentObj.set(propName, booleanPro(fieldValue));
            } else if (prop instanceof EntryProp) {
                List<RowDataBo> entryRowBoList = ConfItemUtils.getRowDataBoList(fieldValue);
                boToEntry(currentObj, entryRowBoList, prop.getName());
            } else if (prop instanceof MuliLangTextProp) {
                setMulLangTextPro(currentObj, ConfItemUtils.getFieldBoList(fieldValue), propName);
            } else {
                currentObj.set(propName, fieldValue);
            }
        }
    }

    /**
     * Example: key "org_id" first looks up "org_id", then "org"; if "org" exists that property
     * wins, otherwise the "_id" property or null is returned. Keys without the suffix are looked
     * up as given.
     */
    public IDataEntityProperty getProperty(DataEntityPropertyCollection properties, String proKey) {
        IDataEntityProperty prop = properties.get(proKey);
        if (proKey.endsWith("_id")) {
            String bdKey = proKey.substring(0, proKey.lastIndexOf("_id"));
            IDataEntityProperty bdProp = properties.get(bdKey);
            if (!ObjectUtils.isEmpty(bdProp)) {
                prop = bdProp;
            }
        }
        return prop;
    }

    /**
     * True for every entity except four system entities with string ids; getTableKsqlData quotes
     * filter values and idConvert parses only for those four.
     */
    public boolean isNotStrId(String entityName) {
        //以下系统实体的id为字符串类型
        return !"sch_job".equals(entityName) && !"sch_schedule".equals(entityName) && !"bos_entityobject".equals(entityName) &&
                !"sch_taskdefine".equals(entityName);
    }

    /**
     * id字段类型转换,部分实体的id字段为字符串类型
     */
    public Object idConvert(String entityName, Object id) {
        //非字符串id的实体直接返回
        if (isNotStrId(entityName)) {
            return id;
        }
        // For the four string-id entities an all-digit id is parsed as a long, e.g. "42" becomes
        // 42L; a non-numeric id such as "abc" is logged and returned unchanged. The id must be
        // non-null here since toString is called on it.
        try {
            id = Long.parseLong(id.toString());
        } catch (NumberFormatException exception) {
            LOG.error("idConvert发生异常", exception);
        }
        return id;
    }

    /**
     * Rebuilds a reference as a fresh empty object of the referenced type holding only the id and,
     * when the list has exactly two entries and the type has a number property, the number; an
     * empty list leaves the property untouched.
     */
    public void setBaseDataPro(DynamicObject currentObj, Object f7FieldValue, IDataEntityProperty prop, String baseProName) {
        List<FieldBo> f7FieldBoList = ConfItemUtils.getFieldBoList(f7FieldValue);
        if (CollectionUtils.isEmpty(f7FieldBoList)) {
            return;
        }
        BasedataProp baseDataPro = (BasedataProp) prop;
        String baseEntityId = baseDataPro.getBaseEntityId();
        HRBaseServiceHelper refBaseHelper = new HRBaseServiceHelper(baseEntityId);
        DynamicObject baseDyn = refBaseHelper.generateEmptyDynamicObject();
        FieldBo idFieldBo = f7FieldBoList.get(0);
        boolean isContainNumber = baseDyn.getDataEntityType().getProperties().containsKey("number");
        if (isContainNumber && f7FieldBoList.size() == 2) {
            baseDyn.set("number", f7FieldBoList.get(1).getFieldValue());
        }
        baseDyn.set("id", idFieldBo.getFieldValue());
        currentObj.set(baseProName, baseDyn);
    }

    /**
     * Searches every entry collection of currentObj for the row whose id equals the FieldBo's
     * parentId and appends the stored elements to that row's collection named propName. A row is
     * found only if its id was already set, so in boToEntry the row's id FieldBo must precede its
     * multi-select FieldBo.
     */
    public void handleEntryMulBaseDataPro(FieldBo mulFieldBo, DynamicObject currentObj, String propName) {
        DynamicObjectCollection entryDynCol;
        IDataEntityType dataEntityType = currentObj.getDataEntityType();
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof EntryProp) {
                MulBasedataDynamicObjectCollection entryMulDynCol = null;
                DataEntityPropertyCollection entryProperties = ((EntryProp) property).getItemType().getProperties();
                entryDynCol = currentObj.getDynamicObjectCollection(property.getName());
                DynamicObject curEntryDyn = null;
                for (DynamicObject dyn : entryDynCol) {
                    if (dyn.get("id").equals(mulFieldBo.getParentId())) {
                        curEntryDyn = dyn;
                        break;
                    }
                }
                // An entry without the matching row is skipped; later entry properties are still
                // examined.
                if (curEntryDyn == null) {
                    continue;
                }
                for (IDataEntityProperty iDataEntityProperty : entryProperties) {
                    // Only a multi-select property of the same name in this entry's type
                    // qualifies; otherwise the next entry property is tried.
                    if (iDataEntityProperty instanceof MulBasedataProp && iDataEntityProperty.getName().equals(propName)) {
                        entryMulDynCol =
                                (MulBasedataDynamicObjectCollection) curEntryDyn.getDynamicObjectCollection(propName);
                        break;
                    }
                }
                if (entryMulDynCol == null) {
                    continue;
                }
                Object mulBaseDataObj = mulFieldBo.getFieldValue();
                List<RowDataBo> mulBaseRowBoList = ConfItemUtils.getRowDataBoList(mulBaseDataObj);
                DynamicObjectType dynamicObjectType = entryMulDynCol.getDynamicObjectType();
                if (CollectionUtils.isEmpty(mulBaseRowBoList)) {
                    return;
                }
                setMulF7Data(entryMulDynCol, mulBaseRowBoList, dynamicObjectType);
            }
        }
    }

    /**
     * Each stored row becomes a new element of the collection's item type; elements are appended,
     * so existing ones stay.
     */
    private void setMulF7Data(MulBasedataDynamicObjectCollection entryMulDynCol,
                              List<RowDataBo> mulBaseRowBoList, DynamicObjectType dynamicObjectType) {
        for (RowDataBo rowDataBo : mulBaseRowBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            DynamicObject mulBaseDyn = new DynamicObject(dynamicObjectType);
            for (FieldBo fieldBo : fieldBoList) {
                setMulBaseDynByFieldBo(fieldBo, mulBaseDyn);
            }
            entryMulDynCol.add(mulBaseDyn);
        }
    }

    /**
     * Header counterpart of handleEntryMulBaseDataPro: the collection named propName on currentObj
     * gets one new element per stored row, and an empty list adds nothing.
     */
    public void handleMulBaseDataPro(FieldBo mulFieldBo, DynamicObject currentObj, String propName) {
        Object mulBaseDataObj = mulFieldBo.getFieldValue();
        List<RowDataBo> mulBaseRowBoList = ConfItemUtils.getRowDataBoList(mulBaseDataObj);
        MulBasedataDynamicObjectCollection mulBaseColDyn =
            (MulBasedataDynamicObjectCollection) currentObj.getDynamicObjectCollection(propName);
        DynamicObjectType dynamicObjectType = currentObj.getDynamicObjectCollection(propName).getDynamicObjectType();
        if (CollectionUtils.isEmpty(mulBaseRowBoList)) {
            return;
        }
        setMulF7Data(mulBaseColDyn, mulBaseRowBoList, dynamicObjectType);
    }

    /**
     * Only two element fields are restored: fbasedataid, rebuilt as an object of the referenced
     * type holding id and number, and pkid, copied as is; FieldBos with other names are ignored.
     */
    private void setMulBaseDynByFieldBo(FieldBo fieldBo, DynamicObject mulBaseDyn) {
        DataEntityPropertyCollection mulProCol = mulBaseDyn.getDataEntityType().getProperties();
        for (IDataEntityProperty property : mulProCol) {
            if (!fieldBo.getFieldName().equals(property.getName())) {
                continue;
            }
            if (property instanceof BasedataProp && "fbasedataid".equals(property.getName())) {
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                // The referenced type comes from metadata through the property's base entity id,
                // so the new object has that entity's full property set.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
                DynamicObject baseDyn = new DynamicObject(dataEntityType);
                List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
                for (FieldBo bo : fieldBoList) {
                    if ("id".equals(bo.getFieldName())) {
                        baseDyn.set("id", bo.getFieldValue());
                    }
                    if ("number".equals(bo.getFieldName())) {
                        baseDyn.set("number", bo.getFieldValue());
                    }
                }
                mulBaseDyn.set("fbasedataid", baseDyn);
            } else if (property instanceof LongProp && "pkid".equals(property.getName())) {
                mulBaseDyn.set("pkid", fieldBo.getFieldValue());
            }
        }
    }

    /**
     * Returns null when no encoding applies: Timestamp is kept, Date and Long are epoch millis,
     * Double is a serial day count, strings are parsed by pattern, and any other value counts only
     * when its trimmed text is all digits.
     */
    public Timestamp objToTime(Object value) {
        if (ObjectUtils.isEmpty(value)) {
            return null;
        }
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Long) {
            return new Timestamp((Long) value);
        }
        if (value instanceof Double) {
            // Excel日期序列值,以1899-12-30为起点的天数
            double days = (Double) value * 8.64E07;
            // The day count times 8.64E07, the milliseconds in a day, is added to this origin, so
            // 2.5 gives 216,000,000 ms after it; when the origin cannot be parsed the offset
            // counts from epoch zero.
            Date zeroDate = DateUtils.stringToDate("1899-12-30", DatePattern.YYYY_MM_DD);
            return new Timestamp((long) days + (zeroDate != null ? zeroDate.getTime() : 0L));
        }
        if (value instanceof String) {
            String dateStr = String.valueOf(value);
            Date date = null;
            int length = dateStr.length();
            // Strings are matched by length against the two pattern strings, so only text exactly
            // as long as one pattern is parsed; other lengths or unparseable text give null.
            if (length == DatePattern.YYYY_MM_DD.getValue().length()) {
                date = DateUtils.stringToDate(value.toString(), DatePattern.YYYY_MM_DD);
            } else if (length == DatePattern.YYYY_MM_DD_HH_MM_SS.getValue().length()) {
                date = DateUtils.stringToDate(value.toString(), DatePattern.YYYY_MM_DD_HH_MM_SS);
            }
            if (date != null) {
                return new Timestamp(date.getTime());
            }
            return null;
        }
        // Fallback for other types such as Integer: 1000 becomes "1000" and then a Timestamp 1000
        // ms after epoch zero; a minus sign or decimal point fails isLong and gives null.
        String valueStr = value.toString();
        if (valueStr == null) {
            return null;
        }
        String trimmedStr = valueStr.trim();
        if (trimmedStr.length() == 0) {
            return null;
        }
        if (isLong(trimmedStr)) {
            return new Timestamp(Long.parseLong(trimmedStr));
        }
        return null;
    }

    /**
     * Empty values and a lone "-" count as zero, Booleans as one or zero, and commas are stripped,
     * so "1,234.50" becomes 1234.50; other non-numeric text makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    public BigDecimal num(Object value) {
        if (ObjectUtils.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return Boolean.TRUE.equals(value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String strVal = value.toString().trim();
        if (strVal.length() == 0) {
            return BigDecimal.ZERO;
        }
        if (strVal.indexOf(',') >= 0) {
            strVal = strVal.replace(",", "");
        }
        return "-".equals(strVal) ? BigDecimal.ZERO : new BigDecimal(strVal);
    }

    /**
     * Numbers are true when their int value is non-zero, so 2 is true and 0.5 is false; strings
     * are true only for true, 1, on, success, yes or ok in any case, so "Yes" is true and "y" is
     * false.
     */
    public boolean booleanPro(Object obj) {
        if (ObjectUtils.isEmpty(obj)) {
            return false;
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        String strVal = obj.toString().trim();
        if (strVal.length() == 0) {
            return false;
        }
        if ("true".equalsIgnoreCase(strVal) || "1".equalsIgnoreCase(strVal) || "on".equalsIgnoreCase(strVal)
                || "success".equalsIgnoreCase(strVal) || "yes".equalsIgnoreCase(strVal) || "ok".equalsIgnoreCase(strVal)) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the entry's rows: the collection is cleared, then one new row is added per stored
     * RowDataBo and filled field by field. id and entryid values go through idConvert using the
     * parent object's type name.
     */
    private void boToEntry(DynamicObject currentObj, List<RowDataBo> entryRowBoList, String entryKey) {
        String curEntityNumber = currentObj.getDynamicObjectType().getName();
        DynamicObjectCollection entryCol = currentObj.getDynamicObjectCollection(entryKey);
        entryCol.clear();
        DataEntityPropertyCollection properties = entryCol.getDynamicObjectType().getProperties();
        for (RowDataBo rowDataBo : entryRowBoList) {
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            DynamicObject newEntry = entryCol.addNew();
            for (FieldBo fieldBo : fieldBoList) {
                String propKey = fieldBo.getFieldName();
                Object fieldValue = fieldBo.getFieldValue();
                IDataEntityProperty prop = getProperty(properties, propKey);
                if (ObjectUtils.isEmpty(prop)) {
                    continue;
                }
                String propName = prop.getName();
                if (propName.equals("id") || prop.getName().equals("entryid")) {
                    newEntry.set(prop, idConvert(curEntityNumber, fieldValue));
                } else if (prop instanceof BasedataProp) {
                    setBaseDataPro(newEntry, fieldValue, prop, propName);
                } else if (prop instanceof MulBasedataProp) {
                    // Multi-select values receive the whole parent because
                    // handleEntryMulBaseDataPro finds the owning row by parentId across all
                    // entries.
                    handleEntryMulBaseDataPro(fieldBo, currentObj, propName);
                } else if (prop instanceof DateTimeProp) {
                    newEntry.set(propName, objToTime(fieldValue));
                } else if (prop instanceof DecimalProp) {
                    newEntry.set(propName, num(fieldValue));
                } else if (prop instanceof BooleanProp) {
                    newEntry.set(propName, booleanPro(fieldValue));
                } else if (prop instanceof EntryProp) {
                    // Nested entries are filled by running boToDynamicObject on each new sub-row.
                    if (setBoToEntryDyn(newEntry, fieldValue, propName)) {
                        return;
                    }
                } else if (prop instanceof MuliLangTextProp) {
                    List<FieldBo> mulFieldBoList = ConfItemUtils.getFieldBoList(fieldValue);
                    setMulLangTextPro(newEntry, mulFieldBoList, propName);
                } else {
                    newEntry.set(propName, fieldValue);
                }
            }
        }
    }

    /**
     * Adds one sub-row per stored row and fills it recursively; returns true when the stored value
     * held no rows and false once rows were added, and boToEntry acts on that result.
     */
    private boolean setBoToEntryDyn(DynamicObject newEntry, Object fieldValue, String propName) {
        List<RowDataBo> subEntryRowBoList = ConfItemUtils.getRowDataBoList(fieldValue);
        if (CollectionUtils.isEmpty(subEntryRowBoList)) {
            return true;
        }
        DynamicObjectCollection subs = newEntry.getDynamicObjectCollection(propName);
        for (RowDataBo subRowDataBo : subEntryRowBoList) {
            DynamicObject infoDyn = subs.addNew();
            boToDynamicObject(infoDyn, subRowDataBo);
        }
        return false;
    }

    /**
     * Each FieldBo contributes one locale entry keyed by its name; values are turned to text, so
     * each FieldBo needs a non-null value.
     */
    private void setMulLangTextPro(DynamicObject newEntry, List<FieldBo> mulFieldBoList, String propName) {
        LocaleString localeObj = new LocaleString();
        for (FieldBo fieldBo : mulFieldBoList) {
            localeObj.put(fieldBo.getFieldName(), fieldBo.getFieldValue().toString());
        }
        newEntry.set(propName, localeObj);
    }

    /**
     * Checks that every character is an ASCII digit, so signs and decimal points fail; an empty
     * string passes, which objToTime excludes by its earlier length check. No range check is made,
     * so Long.parseLong still throws for values above Long.MAX_VALUE.
     */
    public boolean isLong(String dStr) {
        int length = dStr.length();
        for (int i = 0; i < length; i++) {
            char ch = dStr.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取实体对应组织的公共资料控制信息
     *
     * @param entityKey 实体编码
     * @param orgIds    组织id
     */
    public Map<Object, Boolean> getEntityOrgCtrInfo(String entityKey, Set<Object> orgIds) {
        // Maps each requested org id to whether it is a control unit in the entity's control view;
        // empty input or no control view gives an empty map.
        Map<Object, Boolean> retMap = new HashMap(16);
        if (HRStringUtils.isEmpty(entityKey) || ObjectUtils.isEmpty(orgIds)) {
            return retMap;
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityKey);
        if (ctrlView == null) {
            return retMap;
        }
        Set<Long> orgIdSet = getCuOrgIds(ctrlView, new ArrayList<>(orgIds));
        // Control units are marked true first and putIfAbsent marks the rest false. Integer ids
        // become Long to match the long ids read from the database, so input {1 as Integer, 2L}
        // with control unit 1 gives {1L: true, 2L: false}.
        orgIdSet.forEach(orgId -> retMap.put(integerToLong(orgId), Boolean.TRUE));
        orgIds.forEach(orgId -> retMap.putIfAbsent(integerToLong(orgId), Boolean.FALSE));
        return retMap;
    }

    private Object integerToLong(Object id) {
        if (id instanceof Integer) {
            return Long.parseLong(id.toString());
        }
        return id;
    }

    /**
     * The control view's primary key must be a Long because of the cast. The query returns, from
     * the basedata route, the given org ids that belong to that view and are flagged as control
     * units.
     */
    private Set<Long> getCuOrgIds(DynamicObject ctrlView, List<Object> orgIds) {
        Long viewId = (Long) ctrlView.getPkValue();
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid from t_org_structure where fviewid = ").append(viewId.toString());
        builder.append(" and fisctrlunit = '1' and ");
        builder.appendIn("forgid", orgIds);
        return DB.query(DBRoute.basedata, builder, resultSet -> {
            Set<Long> result = new HashSet(16);
            while (resultSet.next()) {
                result.add(resultSet.getLong("forgid"));
            }
            return result;
        });
    }

    /**
     * 根据源实体编码集合获取集成配置项信息
     */
    public List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet,
                                                                    String entityNumber, String filterProperty) {

        // The entityNumber parameter shadows the field, so the query targets the passed entity
        // rather than this instance's; only enabled records whose filterProperty value is in
        // filterValSet are returned, with the given select fields.
        CommonServiceImpl configItemService = new CommonServiceImpl(entityNumber);
        return configItemService.queryOriginalList(selectFields,
                new QFilter[]{new QFilter(filterProperty, "in", filterValSet), ENABLE_FILTER});
    }

    /**
     * Maps the name MetadataUtils returns for each item-class field to that property's type
     * property name; fields for which it returns nothing are skipped, and the rest are cast to
     * ItemClassProp.
     */
    public Map<String, String> getItemClassFieldTypeMap(MainEntityType mainEntityType) {
        Map<String, String> itemClassProVsTypeProMap = new HashMap(16);
        Map<String, IDataEntityProperty> allFieldPropertyMap = mainEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : allFieldPropertyMap.entrySet()) {
            String itemClassTypeProName = MetadataUtils.getItemClassTypeProName(mainEntityType, propertyEntry.getKey());
            if (StringUtils.isEmpty(itemClassTypeProName)) {
                continue;
            }
            String typePropName = ((ItemClassProp) propertyEntry.getValue()).getTypePropName();
            itemClassProVsTypeProMap.put(itemClassTypeProName, typePropName);
        }
        return itemClassProVsTypeProMap;
    }

    public Map<String, List<Map<String, Object>>> getRelItemClassF7Entity(MainEntityType mainEntityType,
                                                                          List<RowDataBo> rowDataBoList, String proName) {
        // Returns an empty map when proName has no item-class type property.
        String itemClassTypeProName = MetadataUtils.getItemClassTypeProName(mainEntityType, proName);
        if (StringUtils.isEmpty(itemClassTypeProName)) {
            return new HashMap<>();
        }
        // Keyed by row primary key, each bean first gets the row's type value and then the
        // reference value of proName from the same row.
        Map<Object, EntityItemClassRelBean> entityItemClassRelBeanMap = new HashMap(16);
        //单据id和单据类型的映射
        buildEntityItemClassMapByClassTypeProName(rowDataBoList, itemClassTypeProName, entityItemClassRelBeanMap);
        //单据id和关联信息的映射
        buildEntityItemClassRelF7(rowDataBoList, proName, entityItemClassRelBeanMap);

        Map<String, List<Map<String, Object>>> entityVsF7Map = new HashMap(16);

        // Rows are grouped by type value: rows 1 and 2 of type a and row 3 of type b give {a:
        // [ref1, ref2], b: [ref3]}. A row without the reference field contributes whatever map its
        // bean holds.
        for (Map.Entry<Object, EntityItemClassRelBean> itemClassRelBeanEntry : entityItemClassRelBeanMap.entrySet()) {
            EntityItemClassRelBean entityItemClassRelBean = itemClassRelBeanEntry.getValue();
            //单据类型和单据关联字段信息的映射
            String itemClassEntityNumber = entityItemClassRelBean.getItemClassTypeProVal();
            entityVsF7Map.putIfAbsent(itemClassEntityNumber, new ArrayList<>(10));
            entityVsF7Map.get(itemClassEntityNumber).add(entityItemClassRelBean.getItemClassRelF7Map());
        }
        return entityVsF7Map;
    }

    /**
     * Walks header, entry and sub-entry rows recursively and records a bean for each row holding
     * the type field, keyed by that row's primary key, with the value cast to String; the passed
     * map is filled in place and returned.
     */
    private Map<Object, EntityItemClassRelBean>
    buildEntityItemClassMapByClassTypeProName(List<RowDataBo> rowDataBoList, String itemClassTypeProName,
                                              Map<Object, EntityItemClassRelBean> entityItemClassRelBeanMap) {
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return entityItemClassRelBeanMap;
        }
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                if (EntityPropertyTypeEnum.ENTRY_PROP.getType().equals(fieldType)) {
                    //递归处理分录内容
                    buildEntityItemClassMapByClassTypeProName(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()),
                            itemClassTypeProName, entityItemClassRelBeanMap);
                } else if (EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType().equals(fieldType)) {
                    buildEntityItemClassMapByClassTypeProName(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()),
                            itemClassTypeProName, entityItemClassRelBeanMap);
                } else if (itemClassTypeProName.equals(fieldName)) {
                    entityItemClassRelBeanMap.put(rowDataBo.getPkId(),
                            new EntityItemClassRelBean(rowDataBo.getPkId(), (String) fieldBo.getFieldValue()));
                }
            }
        }
        return entityItemClassRelBeanMap;
    }

    /**
     * For each recorded row id, scans the given rows: the row with that id gets its reference, and
     * every other row is searched through its entries, so a row nested in an entry is matched once
     * the recursion reaches its own list.
     */
    private void buildEntityItemClassRelF7(List<RowDataBo> rowDataBoList, String itemClassRelF7ProName,
                                          Map<Object, EntityItemClassRelBean> entityItemClassRelBeanMap) {
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return;
        }
        //记录关联信息
        for (Map.Entry<Object, EntityItemClassRelBean> relBeanEntry : entityItemClassRelBeanMap.entrySet()) {
            Object rowDataPkId = relBeanEntry.getKey();
            EntityItemClassRelBean entityItemClassRelBean = relBeanEntry.getValue();
            for (RowDataBo rowDataBo : rowDataBoList) {
                //单据头数据
                if (rowDataPkId.equals(rowDataBo.getPkId())) {
                    setItemClassRelF7(itemClassRelF7ProName, entityItemClassRelBean, rowDataBo);
                } else {
                    analysisEntryAndSubEntry(itemClassRelF7ProName, entityItemClassRelBeanMap, rowDataBo);
                }
            }
        }
    }

    /**
     * The field named itemClassRelF7ProName is read as an id/number map; when several fields share
     * that name, the last one wins.
     */
    private void setItemClassRelF7(String itemClassRelF7ProName, EntityItemClassRelBean entityItemClassRelBean,
                                   RowDataBo rowDataBo) {
        for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
            String fieldName = fieldBo.getFieldName();
            if (itemClassRelF7ProName.equals(fieldName)) {
                entityItemClassRelBean.setItemClassRelF7Map(ConfItemUtils.getSingleF7Map(
                        fieldBo.getFieldValue()));
            }
        }
    }

    /**
     * Only entry and sub-entry fields lead deeper; other fields of a non-matching row are ignored.
     */
    private void analysisEntryAndSubEntry(String itemClassRelF7ProName,
                                          Map<Object, EntityItemClassRelBean> entityItemClassRelBeanMap, RowDataBo rowDataBo) {
        for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
            String fieldType = fieldBo.getFieldType();
            if (EntityPropertyTypeEnum.ENTRY_PROP.getType().equals(fieldType)
                    || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType().equals(fieldType)) {
                //递归处理分录或者子分录内容
                buildEntityItemClassRelF7(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()),
                        itemClassRelF7ProName, entityItemClassRelBeanMap);
            }
        }
    }

    /**
     * Records each row's type value by primary key into the caller's map, stopping at the first
     * matching field of a row; entry and sub-entry fields met before that field are searched
     * recursively.
     */
    public Map<Object, String> getItemClassTypeEntityNumByRowData(List<RowDataBo> rowDataBoList,
                                                                  String itemClassTypeProName, Map<Object, String> idVsEntityNumMap) {
        if (CollectionUtils.isEmpty(rowDataBoList)) {
            return idVsEntityNumMap;
        }
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String fieldName = fieldBo.getFieldName();
                String fieldType = fieldBo.getFieldType();
                if (StringUtils.equals(fieldName, itemClassTypeProName)) {
                    idVsEntityNumMap.put(rowDataBo.getPkId(), (String) fieldBo.getFieldValue());
                    break;
                } else if (EntityPropertyTypeEnum.ENTRY_PROP.getType().equals(fieldType)
                        || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType().equals(fieldType)) {
                    //递归处理分录或者子分录内容
                    getItemClassTypeEntityNumByRowData(ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()),
                            itemClassTypeProName, idVsEntityNumMap);
                }
            }
        }
        return idVsEntityNumMap;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    /**
     * Null until analysisEntityInfo or the setter assigns it.
     */
    public Boolean getControlMod() {
        return isControlMod;
    }

    public void setControlMod(Boolean controlMod) {
        isControlMod = controlMod;
    }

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

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public Set<String> getRelF7ProSet() {
        return relF7ProSet;
    }

    public void setRelF7ProSet(Set<String> relF7ProSet) {
        this.relF7ProSet = relF7ProSet;
    }

    public Map<String, String> getRelF7ProVsF7EntityNumMap() {
        return relF7ProVsF7EntityNumMap;
    }

    public void setRelF7ProVsF7EntityNumMap(Map<String, String> relF7ProVsF7EntityNumMap) {
        this.relF7ProVsF7EntityNumMap = relF7ProVsF7EntityNumMap;
    }

    /**
     * Null until analysisEntityInfo or the setter assigns it; generateEntityData unboxes it.
     */
    public Boolean getHisMod() {
        return isHisMod;
    }

    public void setHisMod(Boolean hisMod) {
        isHisMod = hisMod;
    }

    /**
     * Filled stage by stage by queryHisEventData, which appends without clearing.
     */
    public List<HisEventBo> getHisEventBoList() {
        return hisEventBoList;
    }

    public void setHisEventBoList(List<HisEventBo> hisEventBoList) {
        this.hisEventBoList = hisEventBoList;
    }

    public Boolean getNeedAllHis() {
        return isNeedAllHis;
    }

    public void setNeedAllHis(Boolean needAllHis) {
        isNeedAllHis = needAllHis;
    }

    /**
     * Rebuilt from empty by each getCtrRelData call.
     */
    public List<CtrlRelTableBo> getCtrlRelTableBoList() {
        return ctrlRelTableBoList;
    }

    public void setCtrlRelTableBoList(List<CtrlRelTableBo> ctrlRelTableBoList) {
        this.ctrlRelTableBoList = ctrlRelTableBoList;
    }

    /**
     * handleDataInfo appends to this list and generateEntityData never clears it, so a second run
     * on the same instance adds the rows again.
     */
    public List<RowDataBo> getRowDataBoList() {
        return rowDataBoList;
    }

    public void setRowDataBoList(List<RowDataBo> rowDataBoList) {
        this.rowDataBoList = rowDataBoList;
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public void setMainTableName(String mainTableName) {
        this.mainTableName = mainTableName;
    }

    /**
     * Defaults to false; setting it to true together with a non-empty parentFieldSet enables the
     * ancestor lookup in generateEntityData.
     */
    public Boolean getTreeEntity() {
        return isTreeEntity;
    }

    public void setTreeEntity(Boolean treeEntity) {
        isTreeEntity = treeEntity;
    }

    /**
     * Names of the parent reference fields; empty by default, which disables the ancestor lookup.
     */
    public Set<String> getParentFieldSet() {
        return parentFieldSet;
    }

    public void setParentFieldSet(Set<String> parentFieldSet) {
        this.parentFieldSet = parentFieldSet;
    }
}
