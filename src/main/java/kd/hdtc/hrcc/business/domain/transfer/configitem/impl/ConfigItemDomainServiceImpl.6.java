package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.enums.HisEventEntityTypeEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
    private final Set<Object> ctrEntityPkIdSet = new HashSet<>(16);

    /**
     * 修改参数项目F7下人员F7关联主键
     *
     * @param rowDataUpParamBo 参数
     */
    private void updateEntityRelItemClassF7Id(RowDataUpParamBo rowDataUpParamBo) {
        // 当前任务就是参数项目，直接退出
        if (rowDataUpParamBo.getRelEntity()) {
            return;
        }
        // 项目F7字段属性绑定的F7实体
        Map<String, String> confItemF7ProVsF7EntityNumMap = rowDataUpParamBo.getRelF7ProVsF7EntityNumMap();
        // 参数项目数据 ---- 实体编码 -> 行数据列表
        Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap = new HashMap<>(16);
        List<RelEntityBo> relEntityBoList = rowDataUpParamBo.getRelEntityBoList();
        // If two relation entities share an entity number, the later one's rows replace the
        // earlier.
        relEntityBoList.forEach(relEntityBo -> relEntityNumVsRowDataListMap.put(relEntityBo.getEntityNumber(), relEntityBo.getRowDataBoList()));
        // 当前实体行数据
        List<RowDataBo> rowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        for (Map.Entry<String, String> f7Entry : confItemF7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String baseEntityId = f7Entry.getValue();
            // 当前字段如果是F7则需要和参数项目比较
            List<RowDataBo> relEntityRowDataBoList = relEntityNumVsRowDataListMap.get(baseEntityId);
            // 当前字段是引用F7实体
            boolean isF7ItemClass = MetadataUtils.isF7ItemClass(rowDataUpParamBo.getEntityNumber(), f7ProName);
            // 如果既不是引用F7也没有F7实体数据，退出
            if (!isF7ItemClass && (CollectionUtils.isEmpty(relEntityRowDataBoList) || rowDataUpParamBo.getRelEntity())) {
                // 当前字段不是引用F7，不是F7属性，不需要比较，下一个字段
                continue;
            }
            // 更新F7字段值
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber());
            compareItemClassF7Up(relEntityNumVsRowDataListMap, rowDataBoList, f7ProName, relEntityRowDataBoList, mainEntityType);
        }
    }

    private void compareItemClassF7Up(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                      List<RowDataBo> rowDataBoList, String f7ProName,
                                      List<RowDataBo> relEntityRowDataBoList, MainEntityType mainEntityType) {
        boolean f7ItemClass = MetadataUtils.isF7ItemClass(mainEntityType.getName(), f7ProName);
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String mainFieldName = fieldBo.getFieldName();
                if (StringUtils.equals(f7ProName, mainFieldName)
                        && StringUtils.equals(EntityPropertyTypeEnum.BASE_DATA_PROP.getByType(), fieldBo.getFieldType())) {
                    if (f7ItemClass) {
                        // For item-class F7 the target entity depends on each row's type field.
                        // The list is therefore reassigned per row, and that value carries on to
                        // later fields and nested entries of this call.
                        relEntityRowDataBoList = getItemClassRowDataList(relEntityNumVsRowDataListMap, f7ProName, mainEntityType, rowDataBo);
                        // 没有F7字段指向实体或F7新增，直接跳过
                        if (relEntityRowDataBoList == null) {
                            continue;
                        }
                    }
                    // 实体F7字段
                    Map<String, Object> mainRelF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    Object mainPkId = mainRelF7Map.get("id");
                    Object mainNumber = mainRelF7Map.get("number");
                    // Without a number there is nothing to match relation rows on, so the field
                    // keeps its id.
                    if (mainNumber == null) {
                        continue;
                    }
                    // 查找相同编码F7的ID
                    compareFromRelEntityAndUpRelF7Val(relEntityRowDataBoList, fieldBo,
                            mainPkId, mainNumber);
                } else if (StringUtils.equals(EntityPropertyTypeEnum.ENTRY_PROP.getByType(), fieldBo.getFieldType())
                        || StringUtils.equals(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType(), fieldBo.getFieldType())) {
                    // Entry and subentry rows are searched recursively with the same field name,
                    // so F7 fields inside nested rows are updated too.
                    compareItemClassF7Up(relEntityNumVsRowDataListMap, ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()),
                            f7ProName, relEntityRowDataBoList, mainEntityType);
                }
            }
        }
    }

    private List<RowDataBo> getItemClassRowDataList(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap, String f7ProName,
                                                    MainEntityType mainEntityType, RowDataBo rowDataBo) {
        // The cast holds because this is only reached when isF7ItemClass is true. typePropName
        // names the sibling field that holds the target entity number.
        String typePropName = ((ItemClassProp) MetadataUtils.getFieldEntityPropertyByFieldNum(mainEntityType, f7ProName))
                .getTypePropName();
        List<Object> itemClassEntityNumList = ConfItemUtils.getFieldIdValueByPropName(rowDataBo.getFieldBoList(), typePropName);
        if (CollectionUtils.isEmpty(itemClassEntityNumList)) {
            return null;
        }
        //取第一个,其实无需做多循环
        String itemClassEntityNumber = (String) itemClassEntityNumList.get(0);
        return relEntityNumVsRowDataListMap.get(itemClassEntityNumber);
    }

    /**
     * 从关联表根F7和修改F7的新ID替换原有ID
     *
     * @param relEntityRowDataBoList 关联实体行数据
     * @param fieldBo                字段行数据
     * @param mainPkId               主实体F7字段原ID
     * @param mainNumber             主实体F7字段编码
     */
    private void compareFromRelEntityAndUpRelF7Val(List<RowDataBo> relEntityRowDataBoList,
                                                   FieldBo fieldBo, Object mainPkId, Object mainNumber) {
        for (RowDataBo relRowDataBo : relEntityRowDataBoList) {
            Object pkId = relRowDataBo.getPkId();
            // ID相同则无需替换
            if (mainPkId.equals(pkId)) {
                // The F7 already points at an existing relation row, so the scan stops and nothing
                // is replaced.
                break;
            }
            // F7字段取编码，根据编码比较
            Object relEntityNumVal = ConfItemUtils.getFieldValueByPropName(relRowDataBo.getFieldBoList(), "number");
            // Rows are matched by "number" only. If several rows match, the last one's id wins,
            // because the loop keeps going after an update.
            if (relEntityNumVal == null || !mainNumber.equals(relEntityNumVal)) {
                continue;
            }
            // 编码相同，主键不同，更新主键值
            List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
            // 找到ID字段替换
            for (FieldBo mainF7FieldBo : fieldBoList) {
                if (StringUtils.equals(mainF7FieldBo.getFieldName(), "id")) {
                    mainF7FieldBo.setFieldValue(pkId);
                }
            }
            // The edited id list is written back into the field, and the new id is also stored as
            // the relation F7 id.
            fieldBo.setFieldValue(fieldBoList);
            fieldBo.setRelF7IdVal(pkId);
        }
    }

    /**
     * 获取数据库中存储的数据ID
     *
     * @param dbEntityDynList 数据库实体对象
     */
    private void getEntityDbDataPkIdSet(List<DynamicObject> dbEntityDynList) {
        // The set is cleared first so it holds only the ids of the latest database list. It is
        // instance state shared by every call on this service.
        ctrEntityPkIdSet.clear();
        dbEntityDynList.forEach(dyn -> ctrEntityPkIdSet.add(dyn.get("id")));
    }

    /**
     * 根据关联表的F7字段变更重置控制规则中的ID
     *
     * @param rowDataUpParamBo    修改项参数
     * @param confItemValidBo     配置项的校验规则和数据
     */
    private void upCtrRelF7OrgIdData(RowDataUpParamBo rowDataUpParamBo, ConfItemValidBo confItemValidBo) {
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        Map<Object, Object> relOrgF7OldIdVsNewIdMap = confItemValidBo.getRelOrgF7OldIdVsNewIdMap();
        // Nothing happens unless control mode is on and there are both control rows and an
        // old-to-new id map.
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList)
                || ObjectUtils.isEmpty(relOrgF7OldIdVsNewIdMap)
                || !rowDataUpParamBo.getControlMod()) {
            return;
        }
        replaceAllCtrlId(rowDataUpParamBo, entityCtrlRelTableBoList, relOrgF7OldIdVsNewIdMap);
    }

    public void replaceAllCtrlId(RowDataUpParamBo rowDataUpParamBo, List<CtrlRelTableBo> entityCtrlRelTableBoList, Map<Object, Object> dataIdVsDbIdMap) {
        // 签入和内存中的ID不同，要更新数控规则
        for (Map.Entry<Object, Object> relF7OrgEntry : dataIdVsDbIdMap.entrySet()) {
            Object dataId = relF7OrgEntry.getKey();
            Object dbId = relF7OrgEntry.getValue();
            // 校验出错的数据不更新
            if (dataId == null || dbId == null || rowDataUpParamBo.getCheErrPkIdSet().contains(dataId)) {
                continue;
            }
            // 替换控制规则中的ID
            for (CtrlRelTableBo ctrlRelTableBo : entityCtrlRelTableBoList) {
                if (StringUtils.isEmpty(ctrlRelTableBo.getKsql())) {
                    continue;
                }
                String ksql = ctrlRelTableBo.getKsql();
                // Each replacement keeps the character that follows the id, so an id only matches
                // as a whole token. For example, with 100 mapped to 200, "x = 100;" becomes "x =
                // 200;", but "x = 1000;" is left alone. Only these four contexts are rewritten: "=
                // id;", "= id ", "(id," and ",id,".
                ksql = ksql.replaceAll("= " + dataId.toString() + ";", "= " + dbId.toString() + ";");
                ksql = ksql.replaceAll("= " + dataId.toString() + " ", "= " + dbId.toString() + " ");
                ksql = ksql.replaceAll("\\(" + dataId.toString() + ",", "(" + dbId.toString() + ",");
                ksql = ksql.replaceAll("," + dataId.toString() + ",", "," + dbId.toString() + ",");
                ctrlRelTableBo.setKsql(ksql);
            }
        }
    }

    /**
     * 更新控制数据的实体ID
     *
     * @param rowDataUpParamBo 修改参数
     */
    private void upCtrRelTableData(RowDataUpParamBo rowDataUpParamBo) {
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList)) {
            return;
        }
        // 签入和内存中的ID不同，要更新数控规则
        replaceAllCtrlId(rowDataUpParamBo, entityCtrlRelTableBoList, dataIdVsDbIdMap);
    }

    /**
     * 根据配置项校验更改历史事件内容
     *
     * @param rowDataUpParamBo 配置项参数
     */
    public void upHisEventData(RowDataUpParamBo rowDataUpParamBo) {
        // An empty id map means no id changed, so the history events stay as they are.
        if (rowDataUpParamBo.getDataIdVsDbIdMap().size() == 0) {
            return;
        }
        List<HisEventBo> entityHisEventBoList = rowDataUpParamBo.getEntityHisEventBoList();
        // 需要更新业务事件值的ID值
        Set<Long> failBizEventIdSet = new HashSet<>(16);
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        // 先修改版本事件的值
        updateVerEventRowData(entityHisEventBoList, failBizEventIdSet, dataIdVsDbIdMap);
        // 再修改业务事件的值
        updateBizEventRowData(entityHisEventBoList, failBizEventIdSet, dataIdVsDbIdMap);
    }

    /**
     * 修改版本事件的值
     *
     * @param entityHisEventBoList 事件实体值参数
     * @param needUpBizEventIdSet  业务事件的ID
     * @param dataIdVsDbIdMap 包装行数据实体id和持久化id之间映射
     */
    private void updateVerEventRowData(List<HisEventBo> entityHisEventBoList,
                                       Set<Long> needUpBizEventIdSet, Map<Object, Object> dataIdVsDbIdMap) {
        for (HisEventBo hisEventBo : entityHisEventBoList) {
            String hisEventType = hisEventBo.getHisEventType();
            if (HisEventEntityTypeEnum.VER_EVENT_TYPE.getType().equals(hisEventType)) {
                // 获取版本事件所有数据进行处理
                List<RowDataBo> versionHisEventRowDataBoList = hisEventBo.getRowDataBoList();
                List<RowDataBo> newVersionHisEventRowDataBoList = new ArrayList<>(10);
                for (RowDataBo rowDataBo : versionHisEventRowDataBoList) {
                    List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                    boolean isNeedUpVId = true;
                    // Only the first "vid" field of a row is looked at. If its id is mapped, it is
                    // replaced with the database id. If it is unmapped, the row is dropped from
                    // the follow-up list, but it stays in the event. A row with no "vid" field at
                    // all is kept.
                    for (FieldBo fieldBo : fieldBoList) {
                        // 剔除版本ID不在ID映射中的版本事件，这条版本事件不需要更新
                        if ("vid".equals(fieldBo.getFieldName()) && !dataIdVsDbIdMap.containsKey(fieldBo.getFieldValue())) {
                            isNeedUpVId = false;
                            break;
                        }
                        // 替换成新的版本ID
                        if ("vid".equals(fieldBo.getFieldName()) && dataIdVsDbIdMap.containsKey(fieldBo.getFieldValue())) {
                            fieldBo.setFieldValue(dataIdVsDbIdMap.get(fieldBo.getFieldValue()));
                            break;
                        }
                    }
                    if (isNeedUpVId) {
                        newVersionHisEventRowDataBoList.add(rowDataBo);
                    }
                }
                for (RowDataBo verRowDataBo : newVersionHisEventRowDataBoList) {
                    List<FieldBo> verFieldBoList = verRowDataBo.getFieldBoList();
                    for (FieldBo verFieldBo : verFieldBoList) {
                        // Only kept version rows contribute their business-event ids, and the id
                        // is converted with idToLong.
                        if ("busievent".equals(verFieldBo.getFieldName())) {
                            needUpBizEventIdSet.add(idToLong(verFieldBo.getFieldValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新业务事件
     *
     * @param entityHisEventBoList 事件实体值参数
     * @param failBizEventIdSet    业务事件的ID值
     * @param packetPkIdVsDbPkIdMap 包数据主键和数据库主键的映射
     */
    private void updateBizEventRowData(List<HisEventBo> entityHisEventBoList, Set<Long> failBizEventIdSet, Map<Object, Object> packetPkIdVsDbPkIdMap) {
        if (CollectionUtils.isEmpty(failBizEventIdSet)) {
            return;
        }
        for (HisEventBo hisEventBo : entityHisEventBoList) {
            String hisEventType = hisEventBo.getHisEventType();
            if (HisEventEntityTypeEnum.BIZ_EVENT_TYPE.getType().equals(hisEventType)) {
                List<RowDataBo> bizHisEventRowDataBoList = hisEventBo.getRowDataBoList();
                for (RowDataBo rowDataBo : bizHisEventRowDataBoList) {
                    List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                    // Business events not referenced by a kept version row are skipped. For the
                    // rest, "boid" is switched to the database id when it is mapped.
                    if (!failBizEventIdSet.contains(idToLong(rowDataBo.getPkId()))) {
                        continue;
                    }
                    for (FieldBo fieldBo : fieldBoList) {
                        if ("boid".equals(fieldBo.getFieldName())
                                && packetPkIdVsDbPkIdMap.containsKey(fieldBo.getFieldValue())) {
                            fieldBo.setFieldValue(packetPkIdVsDbPkIdMap.get(fieldBo.getFieldValue()));
                        }
                    }
                }
            }
        }
    }

    private void getKeyFieldValue(List<RowDataBo> entityRowDataBoList, Set<String> keyFieldSet, Set<Object> pkIdSet, Map<String, Set<Object>> keyFieldMap) {
        entityRowDataBoList.forEach(bo -> {
            pkIdSet.add(bo.getPkId());
            // 获取符合筛选条件的字段
            bo.getFieldBoList().stream()
                    .filter(fieldBo -> keyFieldSet.contains(fieldBo.getFieldName()))
                    .forEach(fieldBo -> {
                        if (EntityPropertyTypeEnum.BASE_DATA_PROP.getByType().equals(fieldBo.getFieldType())) {
                            Map<String, Object> f7FieldMap = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                            String numberVal = (String) f7FieldMap.get("number");
                            if (StringUtils.isNotEmpty(numberVal)) {
                                // An F7 key is queried by its number under "field.number", e.g.
                                // field "org" with number "A01" gives "org.number" → {"A01"}. F7
                                // values with an empty number are not collected.
                                String f7RelProKey = fieldBo.getFieldName() + "." + "number";
                                keyFieldMap.putIfAbsent(f7RelProKey, new HashSet<>(10));
                                keyFieldMap.get(f7RelProKey).add(numberVal);
                            }
                        } else {
                            keyFieldMap.putIfAbsent(fieldBo.getFieldName(), new HashSet<>(10));
                            keyFieldMap.get(fieldBo.getFieldName()).add(fieldBo.getFieldValue());
                        }
                    });
        });
    }

    private QFilter[] getUpEntityFilter(RowDataUpParamBo rowDataUpParamBo,
                                        Set<Object> pkIdSet,
                                        Map<String, Set<Object>> keyFieldMap) {
        // In history mode rows are matched by "boid" instead of "id". The resulting condition is
        // (id or boid in pkIdSet) OR (all key-field in-lists ANDed together).
        QFilter filter = new QFilter("id", "in", pkIdSet);
        if (rowDataUpParamBo.getHisMod()) {
            filter = new QFilter("boid", "in", pkIdSet);
        }
        QFilter keyFieldFilter = null;
        // 添加根据关键字查询的条件
        if (!ObjectUtils.isEmpty(keyFieldMap)) {
            for (Map.Entry<String, Set<Object>> keyFieldEntry : keyFieldMap.entrySet()) {
                if (keyFieldFilter == null) {
                    keyFieldFilter = new QFilter(keyFieldEntry.getKey(), "in", keyFieldEntry.getValue());
                } else {
                    keyFieldFilter.and(new QFilter(keyFieldEntry.getKey(), "in", keyFieldEntry.getValue()));
                }
            }
        }
        QFilter verDataStatusFilter = null;
        // Only current-status versions are fetched, unless all history is requested.
        if (rowDataUpParamBo.getHisMod() && !rowDataUpParamBo.getNeedAllHis()) {
            verDataStatusFilter = new QFilter("datastatus", "=", "1");
        }
        if (keyFieldFilter != null) {
            filter.or(keyFieldFilter);
        }
        // The first element is null when there is no status filter, so callers must accept a null
        // entry.
        return new QFilter[]{verDataStatusFilter, filter};
    }

    /**
     * 比较实体数据和数据库数据的差别
     *
     * @param rowDataUpParamBo 修改项参数
     * @param dbEntityDynList  数据库实体行集合
     * @param confItemValidBo  配置项的校验规则和数据
     */
    public void compareMainEntityAndUpId(RowDataUpParamBo rowDataUpParamBo,
                                         List<DynamicObject> dbEntityDynList,
                                         ConfItemValidBo confItemValidBo) {
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        Set<Object> dbPkIdSet = new HashSet<>(16);
        Map<Object, Object> dbKeyFieldsProValVsIdMap = new HashMap<>(16);
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        Boolean needAllHis = rowDataUpParamBo.getNeedAllHis();
        // History mode without all history and non-history mode both remap ids by key fields.
        // History mode with all history only validates against the database rows.
        if (hisMod && !needAllHis) {
            getDbKeyFieldsValVsIdMap(rowDataUpParamBo, dbEntityDynList, dbPkIdSet, dbKeyFieldsProValVsIdMap);
            updateEntityDataId(rowDataUpParamBo, dbPkIdSet, dbKeyFieldsProValVsIdMap);
        } else if (hisMod) {
            confItemValidBo.validNeedAllHisData(rowDataUpParamBo, dbEntityDynList, entityRowDataBoList);
        } else {
            getDbKeyFieldsValVsIdMap(rowDataUpParamBo, dbEntityDynList, dbPkIdSet, dbKeyFieldsProValVsIdMap);
            updateEntityDataId(rowDataUpParamBo, dbPkIdSet, dbKeyFieldsProValVsIdMap);
        }
        // 修改参数项目F7下人员F7关联主键
        updateEntityRelItemClassF7Id(rowDataUpParamBo);
        // 校验包ID是否重复
        confItemValidBo.validPacketPkIdRepeat(rowDataUpParamBo);
    }

    public void updateEntityDataId(RowDataUpParamBo rowDataUpParamBo,
                                    Set<Object> dbPkIdSet,
                                    Map<Object, Object> dbKeyFieldsProValVsIdMap) {
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        Map<Long, Long> oldBoVsDbBoIdMap = new HashMap<>(16);
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            Object dataPkId = rowDataBo.getPkId();
            // 如果数据存在跳过判断
            if (dbPkIdSet.contains(dataPkId)) {
                continue;
            }
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            StringBuilder dataKeyFieldsValue = new StringBuilder();
            // The key string must be built the same way as the keys in dbKeyFieldsProValVsIdMap.
            // It follows keyFieldSet's iteration order, with no separator, and a null value
            // appends "null". In history mode each value is followed by "iscurrentversion", e.g.
            // code "C1" and current version true give "C1true".
            for (String keyFieldProName : keyFieldSet) {
                Object keyFieldProValue = ConfItemUtils.getFieldValueByPropName(fieldBoList, keyFieldProName);
                if (hisMod) {
                    dataKeyFieldsValue.append(keyFieldProValue)
                            .append(ConfItemUtils.getFieldValueByPropName(fieldBoList, "iscurrentversion"));
                } else {
                    dataKeyFieldsValue.append(keyFieldProValue);
                }
            }
            Object dbPkId = dbKeyFieldsProValVsIdMap.get(dataKeyFieldsValue.toString());
            // No database row has the same key values, so the row keeps its package id and gets no
            // mapping entry.
            if (dbPkId == null) {
                continue;
            }
            dataIdVsDbIdMap.put(dataPkId, dbPkId);
            rowDataBo.setPkId(dbPkId);
            for (FieldBo fieldBo : fieldBoList) {
                Object fieldValue = fieldBo.getFieldValue();
                if ("id".equals(fieldBo.getFieldName())) {
                    fieldBo.setFieldValue(dbPkId);
                    rowDataBo.setPkId(dbPkId);
                }
                // The identity check only matches the Boolean.TRUE instance, not the string "true"
                // or another Boolean object.
                if (hisMod && "iscurrentversion".equals(fieldBo.getFieldName()) && Boolean.TRUE == fieldValue) {
                    // 记录当前版本原BOID和数据库BOID的对应关系
                    oldBoVsDbBoIdMap.put(idToLong(dataPkId), idToLong(dbPkId));
                }
            }
            // 更新实体的长编码数据
            upEntityStructLongId(rowDataUpParamBo, rowDataBo, dataPkId, dbPkId);
        }
        // 历史模式下，将BOID替换为数据库中对应的BOID
        upEntityBoId(entityRowDataBoList, hisMod, oldBoVsDbBoIdMap);
    }

    /**
     * 更新实体的长编码数据
     *
     * @param rowDataUpParamBo   参数信息
     * @param rowDataBo          更新项数据
     * @param dataPkId           更新前主键
     * @param dbPkId             更新后主键
     */
    private void upEntityStructLongId(RowDataUpParamBo rowDataUpParamBo, RowDataBo rowDataBo,
                                      Object dataPkId, Object dbPkId) {
        // For a non-relation entity the long id becomes just the database id. For a relation
        // entity only the "!"-prefixed segment is swapped, e.g. "10!20" with 20 mapped to 30 gives
        // "10!30".
        if (!rowDataUpParamBo.getRelEntity()) {
            rowDataBo.setStructLongId(dbPkId.toString());
        } else {
            String oldStructLongId = rowDataBo.getStructLongId();
            rowDataBo.setStructLongId(oldStructLongId.replaceAll("!" + dataPkId, "!" + dbPkId));
        }
    }

    private void upEntityBoId(List<RowDataBo> entityRowDataBoList, boolean isHis,
                              Map<Long, Long> oldBoVsDbBoIdMap) {
        if (!isHis || CollectionUtils.isEmpty(oldBoVsDbBoIdMap)) {
            return;
        }
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                // "boid" is matched ignoring case, unlike the other field names here.
                if ("boid".equalsIgnoreCase(fieldBo.getFieldName())) {
                    Long dbBoId = oldBoVsDbBoIdMap.get(idToLong(fieldBo.getFieldValue()));
                    if (dbBoId == null) {
                        continue;
                    }
                    fieldBo.setFieldValue(dbBoId);
                    rowDataBo.setBoId(dbBoId);
                }
            }
        }
    }
}
