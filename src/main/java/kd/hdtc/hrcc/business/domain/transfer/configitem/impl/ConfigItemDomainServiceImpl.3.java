package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Builds the transfer data for configuration items: it collects the system base data that F7
 * fields point to, reads related child entities from their source entities, and maps each
 * configuration item entity to the ids of enabled configuration items.
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    /**
     *  handle hr config items and sys config items data material data
     * @param transferDataParamBo
     * @param mainEntityBo
     * @param relBaseEntityBlackSet
     */
    private void handleSysConfItemData(TransferDataParamBo transferDataParamBo, MainEntityBo mainEntityBo,
        Set<String> relBaseEntityBlackSet) {
        if (ObjectUtils.isEmpty(mainEntityBo)) {
            return;
        }
        List<SysConfItemBo> sysConfItemBoList = mainEntityBo.getSysConfItemBoList();
        Map<String, List<Object>> sysRelF7ProFilterMap = getRelF7ProFilterMap(mainEntityBo,
            mainEntityBo.getSysConfItemEntityNumList());
        Map<String, List<Object>> sysRelF7EntityNumMap = new HashMap<>(16);
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        for (Map.Entry<String, List<Object>> entry : sysRelF7ProFilterMap.entrySet()) {
            String fieldKey = entry.getKey();
            String sysBaseDataEntityNum = relF7ProVsF7EntityNumMap.get(fieldKey);
            // A field takes part only if it points to a known base entity that is not blacklisted
            // and is not an item class F7 on the main entity.
            if (HRStringUtils.isNotEmpty(sysBaseDataEntityNum) && (!relBaseEntityBlackSet.contains(sysBaseDataEntityNum)
                && !MetadataUtils.isF7ItemClass(mainEntityBo.getEntityNumber(), fieldKey))) {
                // Fields that point to the same base entity are merged into one id list. Because
                // every such field already carries that entity's full list, merging duplicates the
                // ids, and the set built below removes them. For example, fields a and b both
                // point to X with [1,2], which merges to [1,2,1,2] and becomes {1,2}.
                List<Object> idList = sysRelF7EntityNumMap.get(sysBaseDataEntityNum);
                if (idList == null) {
                    idList = new ArrayList<>(10);
                }
                idList.addAll(entry.getValue());
                sysRelF7EntityNumMap.put(sysBaseDataEntityNum, idList);
            }
        }
        for (Map.Entry<String, List<Object>> sysEntityNumEntry : sysRelF7EntityNumMap.entrySet()) {
            SysConfItemBo sysConfItemBo = new SysConfItemBo();
            sysConfItemBo.setParentEntityNum(transferDataParamBo.getConfItemEntityNum());
            Set<Object> idSet = new HashSet<>(sysEntityNumEntry.getValue());
            String entityNumber = sysEntityNumEntry.getKey();
            if (relBaseEntityBlackSet.contains(entityNumber)) {
                continue;
            }
            Set<Object> notPresetIdSet = getNotPresetIdSet(idSet, entityNumber);
            // An entity whose referenced rows are all preset adds no system config item.
            if (CollectionUtils.isEmpty(notPresetIdSet)) {
                continue;
            }
            sysConfItemBo.setIdValSet(notPresetIdSet);
            sysConfItemBo.setConfItemEntityNumber(entityNumber);
            // Appends to the main entity's own list, so the caller sees the result through
            // mainEntityBo.
            sysConfItemBoList.add(sysConfItemBo);
        }
    }

    /**
     * keep only the ids whose data is not preset by the system.
     * @param idSet
     * @param entityNumber
     * @return
     */
    private Set<Object> getNotPresetIdSet(Set<Object> idSet, String entityNumber) {
        if (CollectionUtils.isEmpty(idSet)) {
            return new HashSet<>(16);
        }
        // check whether is preset data
        CommonServiceImpl commonService = new CommonServiceImpl(entityNumber);
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // When the entity has both flags, "issyspreset" takes precedence over "issystem". When it
        // has neither, no filtering is done and the given set is returned as it is.
        boolean isContainerSysPresetField = mainEntityType.getProperties().containsKey("issyspreset");
        boolean isContainerSystemField = mainEntityType.getProperties().containsKey("issystem");
        String sysPresetField = isContainerSysPresetField ? "issyspreset"
            : (isContainerSystemField ? "issystem" : "");
        if (StringUtils.isNotBlank(sysPresetField)) {
            QFilter idFilter = new QFilter("id", "in", idSet);
            DynamicObject[] notPresetDynArr = commonService.loadDynamicObjectArray(
                new QFilter[] {new QFilter(sysPresetField, "=", "0"), idFilter});
            // 1. add not preset id to id Set, only add those not preset data.
            if (notPresetDynArr == null) {
                return new HashSet<>(16);
            }
            return Arrays.stream(notPresetDynArr).map(dyn -> dyn.get("id")).collect(Collectors.toSet());
        }
        return idSet;
    }

    /**
     * map each related F7 property to the F7 id values of its entity.
     * @param mainEntityBo
     * @param confItemEntityNumList
     * @return
     */
    private Map<String, List<Object>> getRelF7ProFilterMap(MainEntityBo mainEntityBo,
        List<String> confItemEntityNumList) {
        if (mainEntityBo == null) {
            return new HashMap<>();
        }
        List<RowDataBo> rowDataBoList = mainEntityBo.getRowDataBoList();
        // Only F7 fields whose target entity is in confItemEntityNumList are mapped. A null list
        // fails here, because a HashSet cannot be built from null.
        Set<String> hrF7ProConfItemNumSet = new HashSet<>(confItemEntityNumList);
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        Map<String, List<Object>> fieldValueMap = new HashMap<>(16);
        Map<String, List<Object>> entityFilterValMap = new HashMap<>(16);
        // First pass: gather the ids of every field that points to the same entity into one list
        // per entity. The second pass is needed because a list is complete only after all fields
        // have been seen.
        for (Map.Entry<String, String> relF7ProVsEntityNumEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String entityNum = relF7ProVsEntityNumEntry.getValue();
            String fieldProKey = relF7ProVsEntityNumEntry.getKey();
            if (!hrF7ProConfItemNumSet.contains(entityNum)) {
                continue;
            }
            entityFilterValMap.putIfAbsent(entityNum, new ArrayList<>(10));
            List<Object> relF7IdFilterList = entityFilterValMap.get(entityNum);
            List<Object> fieldValues = new ArrayList<>(10);
            List<FieldBo> relF7FieldBoList = ConfItemUtils.getRelF7FieldBoByPropName(rowDataBoList, fieldProKey);
            relF7FieldBoList.forEach(fieldBo -> fieldValues.add(fieldBo.getRelF7IdVal()));
            relF7IdFilterList.addAll(fieldValues);
        }
        // Second pass: every field receives the whole, shared list of its entity. For example, if
        // a points to X with id 1 and b points to X with id 2, both a and b map to the same list
        // [1,2].
        for (Map.Entry<String, String> relF7ProVsEntityNumEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String entityNum = relF7ProVsEntityNumEntry.getValue();
            String fieldProKey = relF7ProVsEntityNumEntry.getKey();
            if (!hrF7ProConfItemNumSet.contains(entityNum)) {
                continue;
            }
            List<Object> relF7FilterValList = entityFilterValMap.get(entityNum);
            fieldValueMap.put(fieldProKey, relF7FilterValList);
        }
        return fieldValueMap;
    }

    /**
     * handle MulBaseData RowDataBo, and put data to fieldValues.
     * @param fieldValues
     * @param mulBaseRowList
     */
    private void handleMulBaseDataRowDataBo(List<Object> fieldValues, List<RowDataBo> mulBaseRowList) {
        // Each multi base data row keeps the referenced record under "fbasedataid", and the "id"
        // of that record is the value collected. Values are appended to the caller's list.
        for (RowDataBo dataRowBo : mulBaseRowList) {
            List<FieldBo> baseFieldBoList = dataRowBo.getFieldBoList();
            List<FieldBo> subBaseFieldBoList = new ArrayList<>(10);
            baseFieldBoList.forEach(bo -> {
                if ("fbasedataid".equals(bo.getFieldName())) {
                    subBaseFieldBoList.addAll(ConfItemUtils.getFieldBoList(bo.getFieldValue()));
                }
            });
            subBaseFieldBoList.forEach(bo -> {
                if ("id".equals(bo.getFieldName())) {
                    fieldValues.add(bo.getFieldValue());
                }
            });
        }
    }

    /**
     * collect the data of the related sub entities.
     * @param transferDataParamBo
     * @param subEntityRelationArr
     * @param allRelEntityBoMap
     * @return
     */
    private List<RelEntityBo> getRelSubEntityData(TransferDataParamBo transferDataParamBo,
        DynamicObject[] subEntityRelationArr, Map<String, List<RowDataBo>> allRelEntityBoMap) {
        // Relations are handled in query order (longnumber ascending). Child entities built here
        // are added to allRelEntityBoMap, so a later relation can use an earlier child as its
        // source. A child must therefore sort after the relation that produces its source.
        List<RelEntityBo> relEntityBoList = new ArrayList<>(10);
        if (!ObjectUtils.isEmpty(subEntityRelationArr)) {
            Map<String, Map<String, Object>> relEntityFilterMap = new HashMap<>(16);
            Set<String> allSourceEntityNumSet = new HashSet<>(16);
            allSourceEntityNumSet.addAll(allRelEntityBoMap.keySet());
            for (DynamicObject subEntityRelDyn : subEntityRelationArr) {
                Map<String, Object> reEntityDataMap = new HashMap<>(16);
                if (subEntityRelDyn.getDynamicObject("relentity") == null
                    || subEntityRelDyn.getDynamicObject("sourceentity") == null) {
                    continue;
                }
                // Current child entity. curRelEntityNumber.
                String curRelEntityNumber = subEntityRelDyn.getDynamicObject("relentity").getString("number");
                // The current child is registered as a possible source before the check below, so
                // a relation may name its own child entity as its source.
                allSourceEntityNumSet.add(curRelEntityNumber);
                // Get the source entity that the current child entity needs to read. curRelSourceEntityNumber.
                String curRelSourceEntityNumber =
                    subEntityRelDyn.getDynamicObject("sourceentity").getString("number");
                if (!allSourceEntityNumSet.contains(curRelSourceEntityNumber)) {
                    continue;
                }
                relEntityFilterMap.computeIfAbsent(curRelSourceEntityNumber, key -> new HashMap<>(8));
                Map<String, Object> fieldFilterMap = relEntityFilterMap.get(curRelSourceEntityNumber);
                String sourceFieldNumber = subEntityRelDyn.getString("sourcefieldnumber");
                List<RowDataBo> sourceEntityDataBoList = allRelEntityBoMap.get(curRelSourceEntityNumber);
                // A source with no rows ends the whole loop, and only the entities built so far
                // are returned.
                if (ObjectUtils.isEmpty(sourceEntityDataBoList)) {
                    return relEntityBoList;
                }
                DynamicObject confItemDyn = subEntityRelDyn.getDynamicObject("configitem");
                Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);
                List<Object> filterRelProValList = new ArrayList<>(10);
                // getEntityRefCol appends to filterRelProValList and returns that same list, so
                // values from all source rows accumulate in it.
                sourceEntityDataBoList.forEach(sourceRelBo -> {
                    List<Object> entityRefCol =
                        getEntityRefCol(curRelSourceEntityNumber, sourceFieldNumber, sourceRelBo, filterRelProValList);
                    Set<Object> entityRelColSet = new HashSet<>(entityRefCol);
                    entityRelColSet.forEach(filterVal -> filterValVsSourceIdMap.put(filterVal, sourceRelBo.getPkId()));
                });
                String relFieldKey = subEntityRelDyn.getString("relfieldnumber");
                // Duplicates are removed before the values are used in the "in" filter. Their
                // order is not kept.
                List<Object> deduplicateFilterIdList = deduplicate(filterRelProValList);
                fieldFilterMap.putIfAbsent(sourceFieldNumber, deduplicateFilterIdList);
                TransferDataParamBo relTransferDataParamBo =
                    new TransferDataParamBo(transferDataParamBo.getConfItemEntityNum(), curRelEntityNumber,
                        relFieldKey, curRelSourceEntityNumber, confItemDyn.getBoolean("needallhis"));
                relTransferDataParamBo
                    .setFieldKeyType(ConfItemUtils.getRelFieldKeyType(curRelEntityNumber, relFieldKey));
                relTransferDataParamBo.setFilterValVsSourceIdMap(filterValVsSourceIdMap);
                relTransferDataParamBo.setMainBoIdVsIdxMap(transferDataParamBo.getMainBoIdVsIdxMap());
                initParamTransferDataBo(relTransferDataParamBo, "in", deduplicateFilterIdList);
                initEntityRetDataMap(relTransferDataParamBo, reEntityDataMap);
                RelEntityBo relEntityBo = new RelEntityBo(relTransferDataParamBo.getEntityNumber(),
                    relTransferDataParamBo.getParentEntity(), relTransferDataParamBo.getNeedAllHis());
                // This replaces or clears the field value list of the parameter, so for an item
                // class F7 source field the resolved ids take the place of the values collected
                // above.
                resetItemClassF7RelIdValList(sourceFieldNumber, sourceEntityDataBoList, relTransferDataParamBo,
                    relEntityBo);
                relEntityBo.setConfItemEntityNumber(transferDataParamBo.getConfItemEntityNum());
                List<TransferDataParamBo> relTransferDataParamBoList = new ArrayList<>(10);
                relTransferDataParamBoList.add(relTransferDataParamBo);
                relEntityBo.generateEntityData(relTransferDataParamBoList);
                // Only children that yield rows are returned and offered as sources to later
                // relations.
                if (!CollectionUtils.isEmpty(relEntityBo.getRowDataBoList())) {
                    allRelEntityBoMap.put(relEntityBo.getEntityNumber(), relEntityBo.getRowDataBoList());
                    relEntityBoList.add(relEntityBo);
                }
            }
        }
        return relEntityBoList;
    }

    /**
     * reset item class f7 value.
     * @param sourceFieldNumber
     * @param sourceEntityDataBoList
     * @param relTransferDataParamBo
     * @param relEntityBo
     */
    private void resetItemClassF7RelIdValList(String sourceFieldNumber, List<RowDataBo> sourceEntityDataBoList,
        TransferDataParamBo relTransferDataParamBo, RelEntityBo relEntityBo) {
        String entityNumber = relTransferDataParamBo.getEntityNumber();
        String parentEntity = relTransferDataParamBo.getParentEntity();
        String itemClassF7ProName = sourceFieldNumber;
        // A dotted path is reduced to its last segment, for example "entry.itemclass" becomes
        // "itemclass".
        if (sourceFieldNumber.contains(".")) {
            String[] proArr = itemClassF7ProName.split("\\.");
            itemClassF7ProName = proArr[proArr.length - 1];
        }
        if (!MetadataUtils.isF7ItemClass(parentEntity, itemClassF7ProName)) {
            return;
        }
        // id number
        Map<String, List<Map<String, Object>>> itemClassF7EntityIdNumMap =
            relEntityBo.getRelItemClassF7Entity(MetadataUtils.getMainEntityType(parentEntity), sourceEntityDataBoList,
                itemClassF7ProName);
        Map<String, Set<Object>> entityIdMap = new HashMap<>(16);
        // Groups the resolved item class ids by entity number. Only the ids of the entity being
        // transferred are used below.
        for (Map.Entry<String, List<Map<String, Object>>> itemClassEntry : itemClassF7EntityIdNumMap.entrySet()) {
            entityIdMap.putIfAbsent(itemClassEntry.getKey(), new HashSet<>(16));
            List<Map<String, Object>> idVsNumList = itemClassEntry.getValue();
            if (CollectionUtils.isEmpty(idVsNumList)) {
                continue;
            }
            idVsNumList
                .forEach(idNumMap -> entityIdMap.get(itemClassEntry.getKey()).add(idNumMap.get("id")));
        }
        Set<Object> itemClassEntityIdSet = entityIdMap.get(entityNumber);
        if (CollectionUtils.isEmpty(itemClassEntityIdSet)) {
            // If the entity has no resolved ids, the value list is emptied instead of keeping the
            // values collected from the source fields.
            relTransferDataParamBo.getFieldValueList().clear();
        } else {
            relTransferDataParamBo.setFieldValueList(new ArrayList<>(itemClassEntityIdSet));
        }
    }

    /**
     * deduplicate when using In filter.
     * @param list
     * @return
     */
    private List<Object> deduplicate(List<Object> list) {
        // Order is not preserved.
        return new ArrayList<Object>(new HashSet<>(list));
    }

    /**
     * get entity reference column if curEntity reference source Entity which will be confItemEntityNum.
     * @param curRelSourceEntityNumber
     * @param sourceFieldNumber
     * @param sourceRowDataBo
     * @param filterRelProValList
     * @return
     */
    private List<Object> getEntityRefCol(String curRelSourceEntityNumber, String sourceFieldNumber,
        RowDataBo sourceRowDataBo, List<Object> filterRelProValList) {
        // Collects the filter values of one source row into filterRelProValList and returns that
        // same list. A name without a dot is read directly from the row. "parent.field" is read
        // from each row of the entry parent.
        if (StringUtils.isEmpty(sourceFieldNumber)) {
            return filterRelProValList;
        }
        MainEntityType sourceDataEntityType = MetadataUtils.getMainEntityType(curRelSourceEntityNumber);
        boolean isRelSourceF7Field = isF7Field(sourceDataEntityType, sourceFieldNumber);
        FieldBo fieldBo = null;
        if (!sourceFieldNumber.contains(".")) {
            Optional<FieldBo> fieldBoOptional =
                sourceRowDataBo.getFieldBoList().stream().filter(bo -> sourceFieldNumber.equals(bo.getFieldName()))
                    .findAny();
            if (!fieldBoOptional.isPresent()) {
                return filterRelProValList;
            }
            fieldBo = fieldBoOptional.get();
        }
        // A top-level F7 field contributes its referenced id rather than the raw field value.
        if (isRelSourceF7Field && fieldBo != null) {
            // 1. the current confItem is as a F7 to corresponding source Entity
            filterRelProValList.add(fieldBo.getRelF7IdVal());
        } else if (!(sourceFieldNumber.indexOf(".") > 0) && fieldBo != null) {
            IDataEntityProperty type = MetadataUtils.getItemFromProps(sourceDataEntityType, sourceFieldNumber);
            // A multi-language text field contributes only its value in the current locale.
            if (type instanceof MuliLangTextProp) {
                ILocaleString mulInfo = (ILocaleString)fieldBo.getFieldValue();
                filterRelProValList.add(mulInfo.getLocaleValue());
            } else if (type instanceof MulBasedataProp) {
                List<RowDataBo> mulBaseRowBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
                // 2. handle MulBasedata data
                handleMulBaseDataRowDataBo(filterRelProValList, mulBaseRowBoList);
            } else {
                filterRelProValList.add(fieldBo.getFieldValue());
            }
        } else {
            // The path is split at the first dot, so "a.b.c" recurses with "b.c" on each row of
            // entry "a".
            int index = sourceFieldNumber.indexOf(".");
            // field inside an entry entity: read it from each entry row
            String parentField = sourceFieldNumber.substring(0, index);
            IDataEntityProperty parentPropertyType = MetadataUtils.getItemFromProps(sourceDataEntityType, parentField);
            // Parents that are not entry properties contribute nothing.
            if (parentPropertyType instanceof EntryProp) {
                Optional<FieldBo> parentOptional =
                    sourceRowDataBo.getFieldBoList().stream().filter(bo -> parentField.equals(bo.getFieldName()))
                        .findAny();
                if (!parentOptional.isPresent()) {
                    return filterRelProValList;
                }
                FieldBo entryFieldBo = parentOptional.get();
                List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(entryFieldBo.getFieldValue());
                String field = sourceFieldNumber.substring(index + 1);
                // 3. handle EntryProp data
                for (RowDataBo subRowBo : entryRowDataBoList) {
                    getEntityRefCol(curRelSourceEntityNumber, field, subRowBo, filterRelProValList);
                }
            }
        }
        return filterRelProValList;
    }

    /**
     * get ConfItem's subEntity.
     * @param entityConfItemNumber
     * @return
     */
    public DynamicObject[] getConfItemSubEntityRelation(String entityConfItemNumber) {
        CommonServiceImpl relEntityConfHelper = new CommonServiceImpl("hrcc_relentityconf");
        return relEntityConfHelper.query(
            "relentity,relcomparator,relfieldnumber,sourceentity,sourcefieldnumber,configitem",
            new QFilter[] {new QFilter("configitemnumber", "=", entityConfItemNumber)}," longnumber asc");
    }

    /**
     * get enable confItem info by its entity number.
     * @param selectFields
     * @param filterValSet
     * @param entityNumber
     * @param filterProperty
     * @return
     */
    @Override
    public List<DynamicObject> getEnableConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet,
        String entityNumber, String filterProperty) {
        DynamicObject[] dynArr =
            CommonEntityServiceFactory.getEntityService(entityNumber).query(selectFields,
                new QFilter[] {new QFilter(filterProperty, "in", filterValSet), ENABLE_FILTER});
        return Arrays.stream(dynArr).collect(Collectors.toList());
    }

    /**
     * get all confItem info by its entity number and select fields.
     * @param selectFields
     * @param filterValSet
     * @param entityNumber
     * @param filterProperty
     * @return
     */
    @Override
    public List<DynamicObject> getAllConfItemInfoByEntityNumbers(String selectFields, Set<String> filterValSet,
        String entityNumber, String filterProperty) {
        // Unlike the method above, this applies no enable filter.
        return new CommonServiceImpl(entityNumber).queryOriginalList(selectFields,
            new QFilter(filterProperty, "in", filterValSet).toArray());
    }

    /**
     * Get ids of all config items.
     * @param confItemEntityNumberSet
     * @return
     */
    @Override
    public Map<String, Set<Long>> getAllConfItemIdList(Set<String> confItemEntityNumberSet) {
        // Every given entity gets an entry, which may be empty. The entry holds the ids of enabled
        // configuration items for the base entities that its F7 fields reference. For example, E
        // with F7s to B1 (id 10 in hrcc_configitems) and B2 (id 20 in ricc_configitems) maps to
        // {10, 20}.
        Map<String, Set<Long>> retMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(confItemEntityNumberSet)) {
            return retMap;
        }
        Map<String, Set<String>> relBaseToConfItemEntitySetMap = new HashMap<>(16);
        Set<String> allBaseEntityNumberSet = new HashSet<>(16);
        for (String confItemEntity : confItemEntityNumberSet) {
            Map<String, String> entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(confItemEntity);
            for (String relBaseEntity : entityAllRefF7ProMap.values()) {
                relBaseToConfItemEntitySetMap.putIfAbsent(relBaseEntity, new HashSet<>(16));
                Set<String> confItemEntitySet = relBaseToConfItemEntitySetMap.get(relBaseEntity);
                confItemEntitySet.add(confItemEntity);
            }
            allBaseEntityNumberSet.addAll(entityAllRefF7ProMap.values());
            // Creating the entry up front guarantees that the retMap.get calls below never return
            // null.
            retMap.putIfAbsent(confItemEntity, new HashSet<>(16));
        }
        List<DynamicObject> hrConfItemDynList =
            getEnableConfItemInfoByEntityNumbers("id,number", allBaseEntityNumberSet, "hrcc_configitems", "number");
        Set<String> sysEntityNumSet = new HashSet<>(allBaseEntityNumberSet);
        if (!ObjectUtils.isEmpty(hrConfItemDynList)) {
            // 1. 获取所有的人力的配置项，解析出关联基础资料。
            for (DynamicObject hrConfItemDyn : hrConfItemDynList) {
                String hrConfItemEntityNum = hrConfItemDyn.getString("number");
                // A base entity found among the HR config items is removed so that it is not
                // looked up again among the system config items. The HR item takes precedence.
                sysEntityNumSet.remove(hrConfItemEntityNum);
                Set<String> confItemRelBaseNumberSet = relBaseToConfItemEntitySetMap.get(hrConfItemEntityNum);
                if (ObjectUtils.isEmpty(confItemRelBaseNumberSet)) {
                    continue;
                }
                for (String confItemEntity : confItemRelBaseNumberSet) {
                    Set<Long> confItemIdSet = retMap.get(confItemEntity);
                    confItemIdSet.add(hrConfItemDyn.getLong("id"));
                }
            }
        } else if (!ObjectUtils.isEmpty(hrConfItemDynList)
            && hrConfItemDynList.size() == confItemEntityNumberSet.size()) {
            return retMap;
        }
        // 2. 获取所有的系统配置项，解析出关联基础资料。
        List<DynamicObject> sysConfItemDynList =
            getEnableConfItemInfoByEntityNumbers("id,page.number", sysEntityNumSet, "ricc_configitems", "page.number");
        if (ObjectUtils.isEmpty(sysConfItemDynList)) {
            return retMap;
        }
        for (DynamicObject sysConfItemDyn : sysConfItemDynList) {
            // System config items are matched through the number of their page.
            String sysConfItemEntityNum = sysConfItemDyn.getString("page.number");
            Set<String> sysConfItemEntityNumberSet = relBaseToConfItemEntitySetMap.get(sysConfItemEntityNum);
            if (ObjectUtils.isEmpty(sysConfItemEntityNumberSet)) {
                continue;
            }
            for (String confItemEntity : sysConfItemEntityNumberSet) {
                Set<Long> confItemIdSet = retMap.get(confItemEntity);
                confItemIdSet.add(sysConfItemDyn.getLong("id"));
            }
        }
        return retMap;
    }
}
