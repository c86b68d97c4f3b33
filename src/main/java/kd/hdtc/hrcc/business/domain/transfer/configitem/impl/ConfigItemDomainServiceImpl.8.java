package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.utils.DbTypeConverter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrdbs.business.domain.metadata.IMetaDataPresetDataDomainService;
import kd.hdtc.hrdbs.business.domain.metadata.impl.MetaDatePresetDataDomainServiceImpl;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDeleteService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
    private final IHRCCBaseConfigEntityService ihrccBaseConfigEntityService = ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);
    private final IMetaDataPresetDataDomainService metaDatePresetDataDomainService = new MetaDatePresetDataDomainServiceImpl();
    /**
     * Fixed at construction and shared by all backup file names of this instance.
     */
    private final Date nowDate = new Date();
    private Set<String> entityBlackList;

    private String synConfItemEntityNum;

    /**
     * Builds an insert script for the rows of tableName whose filterField is in filterIdValList,
     * covering all table columns.
     */
    public Map<String, Object> getControlEntityTableKsql(DBRoute dbRoute, PreInsDataScriptBuilder preInsDataScriptBuilder, String tableName, String filterField, List<Object> filterIdValList) {
        // An empty list returns an empty map, so no "in ()" condition is ever built.
        if (ObjectUtils.isEmpty(filterIdValList)) {
            return new HashMap<>(16);
        }
        List<String> columnNames = DB.getColumnNames(dbRoute, tableName);
        // Ids are joined without quoting, so only numeric ids form a valid condition.
        return preInsDataScriptBuilder.genInsertSQLScript(dbRoute, tableName, String.join(",", columnNames), filterField + " in (" + Joiner.on(',').join(filterIdValList) + ") ", null, null);
    }


    /**
     * Converts the event rows that belong to the given business events into dynamic objects and
     * collects them together with their ids.
     */
    private void assemblyVerAndEventData(CommonServiceImpl eventServiceHelper, List<RowDataBo> allEventBoList, List<DynamicObject> eventDynList, Set<Long> bussEventIdSet, List<Long> versionEventIdList,
            String ventIdField) {
        if (!ObjectUtils.isEmpty(allEventBoList)) {
            for (RowDataBo rowDataBo : allEventBoList) {
                List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                // Throws NoSuchElementException when a row has no field named by ventIdField.
                FieldBo eventFieldBo = fieldBoList.stream().filter(fieldBo -> ventIdField.equals(fieldBo.getFieldName())).findAny().get();
                Object relF7IdVal = eventFieldBo.getFieldValue();
                // Only rows whose event id is in bussEventIdSet are converted. The id of each
                // converted object is collected alongside it.
                if (bussEventIdSet.contains(idToLong(relF7IdVal))) {
                    EntityBo entityBo = new EntityBo();
                    DynamicObject verEventDyn = eventServiceHelper.generateEmptyDynamicObject();
                    entityBo.boToDynamicObject(verEventDyn, rowDataBo);
                    eventDynList.add(verEventDyn);
                    versionEventIdList.add((Long) verEventDyn.getLong("id"));
                }
            }
        }
    }

    private void delHisModData(String entityNumber, List<Long> boIdList) {
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(entityNumber);
        hisBaseBo.setBoIdList(boIdList);
        HisDeleteService.getInstance().deleteBoEventData(hisBaseBo);
    }

    /**
     * Writes preset data scripts for the given ids to one file in batches of 100, then hands the
     * file on for further handling.
     */
    private void writeBakEntityDataIntoFile(String entityNumber, List<Object> idList) {
        String bakDataSqlFileName = getBakDataSqlFileName(entityNumber);
        boolean isEmptyFile = true;
        if (!CollectionUtils.isEmpty(idList)) {
            int ksqlBatchSize = 100;
            // Ceiling division into batches of 100. For example, 250 ids give 3 pages of 100, 100
            // and 50.
            int totalPages = (idList.size() + ksqlBatchSize - 1) / ksqlBatchSize;
            LOG.info("batchSaveEntitySynLogData,newDataDynList.size={},totalPages={}", idList.size(), totalPages);
            String entityAnnotationSql = "-- " + entityNumber + "\r\n";
            for (int i = 0; i < totalPages; i++) {
                int fromIndex = i * ksqlBatchSize;
                int toIndex = Math.min(fromIndex + ksqlBatchSize, idList.size());
                List<Object> subList = idList.subList(fromIndex, toIndex);
                String batchIdStrJoin = Joiner.on(',').join(subList);
                String ksql = this.metaDatePresetDataDomainService.getPresetDataString(entityNumber, "fid in (" + batchIdStrJoin + ')');
                if (!StringUtils.isEmpty(ksql)) {
                    isEmptyFile = false;
                    // The entity header line is prefixed only to the script of the first batch.
                    if (i == 0) {
                        ksql = entityAnnotationSql + ksql;
                    }
                    ksql = ksql + "\r\n";
                    FileUtils.writeStr2File((String) null, bakDataSqlFileName, ksql);
                }
            }
        }
        // The file is handed on only if at least one batch produced a script.
        if (!isEmptyFile) {
            handleBakDataFile(synConfItemEntityNum, entityNumber, bakDataSqlFileName);
        }
    }

    private String getBakDataSqlFileName(String entityNumber) {
        // The timestamp comes from nowDate, which is fixed when the instance is created. Every
        // backup for the same entity from one instance therefore gets the same file name.
        String dataFormat = DateTimeUtils.format(this.nowDate, "yyyyMMddHHmmSSS");
        return entityNumber + "_" + dataFormat + ".sql";
    }

    /**
     * Null maps to 0, Integer is widened, and String is parsed (a non-numeric string throws). Any
     * other type is cast to Long and throws if it is not one.
     */
    private Long idToLong(Object obj) {
        if (obj == null) {
            return 0L;
        } else if (obj instanceof Integer) {
            return ((Integer) obj).longValue();
        } else if (obj instanceof String) {
            return Long.parseLong(obj.toString());
        } else {
            return (Long) obj;
        }
    }


    /**
     * Returns the given nodes of a tree-shaped base data entity together with all their
     * descendants, matched by long number.
     */
    @Override
    public DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
        // 得到ORM对象
        ORM orm = ORM.create();
        // 得到属性
        String number = entityType.getNumberProperty();
        // Returns null, not an empty collection, when the entity has no longnumber property;
        // callers must handle null.
        String longnumber = entityType.getProperty("longnumber") == null ? null : "longnumber";
        if (longnumber == null) {
            return null;
        }
        String entityName = entityType.getName();
        String selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        // Descending long number puts children before their parents, e.g. "01.02" comes before
        // "01".
        String orderBy = "longnumber desc";
        int dbType = entityType.getPrimaryKey().getDbType();
        // Converts the ids in place to the primary key's database type, so the caller's array is
        // changed as well.
        for (int i = 0; i < ids.length; i++) {
            ids[i] = DbTypeConverter.safeConvert(dbType, ids[i]);
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection collection = orm.query(entityName, selectFields, new QFilter[]{idFilter}, orderBy);
        List<String> list = new ArrayList<>(10);
        for (DynamicObject dynamicObject : collection) {
            // Rows with a blank long number are left out of the pattern list, so no descendants
            // are searched for them.
            if (dynamicObject.getString("longnumber") == null || "".equals(dynamicObject.getString("longnumber").trim())) {
                continue;
            }
            list.add(dynamicObject.getString("longnumber"));
        }
        selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        ParentBasedataProp parentProp = null;
        DataEntityPropertyCollection props = entityType.getProperties();
        Iterator iterator1 = props.iterator();
        while (iterator1.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) iterator1.next();
            if ((prop.getParent() instanceof MainEntityType) && (prop instanceof ParentBasedataProp)) {
                parentProp = (ParentBasedataProp) prop;
                break;
            }
        }
        // Falls back to "." when the main entity has no ParentBasedataProp supplying its own long
        // number delimiter.
        String longNumberDLM = ".";
        if (parentProp != null) {
            longNumberDLM = parentProp.getLongNumberDLM();
        }
        // The ids themselves stay in the filter, so the second query returns the requested nodes
        // plus all their descendants.
        QFilter baseQfilter = new QFilter("id", "in", ids);
        // With more than 1000 ids the descendant lookup is skipped, and only the rows matched
        // directly by id are returned.
        if (ids.length > 1000) {
            return collection;
        }
        for (int i = 0; i < list.size(); i++) {
            // The delimiter is appended before the wildcard so that only real descendants match.
            // With "01" and ".", the pattern "01.%" matches "01.02" but not "010".
            baseQfilter.or(new QFilter("longnumber", "like", (String) list.get(i) + longNumberDLM + "%"));
        }
        // If no row had a usable long number, the first query's result is already complete.
        if (list.isEmpty()) {
            return collection;
        }
        DynamicObjectCollection subCollection = orm.query(entityName, selectFields, new QFilter[]{baseQfilter}, orderBy);
        return subCollection;
    }

    @Override
    public JSONObject delSysConfigTrees(List<Long> idList) {
        JSONObject result = new JSONObject();
        try {
            LOG.info("delSysConfigTrees,idList={}", idList);
            result = (JSONObject) HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService", "delConfigTrees",
                    new Object[]{idList});
            LOG.info("delSysConfigTrees,result={}", SerializationUtils.toJsonString(result));
            return !HRStringUtils.equals(result.getString("success"), "true") ? result : result;
        } catch (Exception e) {
            // On exception, only "msg" is added. No "success" key is written here.
            LOG.error("delSysConfigTrees error:", e);
            result.put("msg", e.getMessage());
            return result;
        }
    }

    /**
     * Builds the modal result form for deleting groups, merging operation errors with
     * synchronisation failures into one message and title.
     */
    @Override
    public FormShowParameter getDelConfGroupFormShowParameter(Map<Long, Object> delDataMap, OperationResult curOperationResult, String operateName,
            Map<Long, Object> syncDelSysGroupFailMap) {
        List<Object> successPkIds = curOperationResult.getSuccessPkIds();
        int totalBillCount = curOperationResult.getBillCount();
        Map<Long, OperateErrorInfo> curResultFailMap = new HashMap<>(16);
        if (curOperationResult.getValidateResult() != null && curOperationResult.getValidateResult().getValidateErrors() != null) {
            for (ValidateResult res : curOperationResult.getValidateResult().getValidateErrors()) {
                List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
                if (CollectionUtils.isNotEmpty(errorInfos)) {
                    for (OperateErrorInfo info : errorInfos) {
                        // Keyed by primary key, so if one key has several errors only the last one
                        // is kept.
                        curResultFailMap.put(Long.parseLong(info.getPkValue().toString()), info);
                    }
                }
            }
        }
        // Each synchronisation failure other than notExistRecords counts as an extra record in the
        // total, on top of the operation's bill count.
        Iterator<Map.Entry<Long, Object>> syncDelSysGroupIterator = syncDelSysGroupFailMap.entrySet().iterator();
        while (syncDelSysGroupIterator.hasNext()) {
            Map.Entry<Long, Object> sysGroupFailEntry = syncDelSysGroupIterator.next();
            Map<String, String> errMsgInfoMap = (Map<String, String>) sysGroupFailEntry.getValue();
            String errorCode = errMsgInfoMap.get("errorCode");
            if ("notExistRecords".equals(errorCode)) {
                continue;
            }
            totalBillCount++;
        }
        StringBuilder failMsgSb = new StringBuilder();
        for (Map.Entry<Long, Object> dataEntry : delDataMap.entrySet()) {
            Long pkId = dataEntry.getKey();
            Object sysDelSysGroupObj = syncDelSysGroupFailMap.get(pkId);
            OperateErrorInfo curOperateErrorInfo = curResultFailMap.get(pkId);
            // A synchronisation failure is reported only when the operation itself did not fail
            // for that key. If both failed, the operation's message is used.
            if (sysDelSysGroupObj != null && curOperateErrorInfo == null) {
                Map<String, String> sysSyncFailMsgMap = (Map<String, String>) sysDelSysGroupObj;
                String errorCode = sysSyncFailMsgMap.get("errorCode");
                if ("notExistRecords".equals(errorCode)) {
                    continue;
                }
                String sysSyncErrorMsg = sysSyncFailMsgMap.get("errorMsg");
                failMsgSb.append(sysSyncErrorMsg).append("\r\n");
                continue;
            }
            if (curOperateErrorInfo == null) {
                continue;
            }
            String curOpErrMsg = curOperateErrorInfo.getMessage();
            failMsgSb.append(curOpErrMsg).append("\r\n");
        }
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        parameters.setCustomParam("errorMsg", failMsgSb);
        int successCount = successPkIds.size();
        // Example: 5 bills with 3 successes and 2 counted synchronisation failures give a total of
        // 7 and 4 failures.
        int validError = totalBillCount - successCount;
        String title;
        if (validError > 0) {
            title = String.format(ResManager.loadKDString("共%1$s条分组，%2$s成功%3$s条，失败%4$s条", "ConfigItemDomainServiceImpl_4", "hdtc-hrcc-business", new Object[0]),
                    totalBillCount, StringUtils.isBlank(operateName) ? "" : operateName, successCount, validError);
        } else {
            title = String.format(ResManager.loadKDString("共%1$s条分组，%2$s成功%3$s条", "ConfigItemDomainServiceImpl_5", "hdtc-hrcc-business", new Object[0]), totalBillCount,
                    StringUtils.isBlank(operateName) ? "" : operateName, successCount);
        }
        parameters.setCustomParam("title", title);
        return parameters;
    }

    @Override
    public int queryExtendConfigNumber() {
        // Counts enabled, non-preset config items whose group is also enabled.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
        QFilter sysPresetsFilter = new QFilter("issyspreset", "=", Character.valueOf('0'));
        DynamicObject[] configItemDynArr = this.configItemEntityService.query("id,number", new QFilter[]{enableFilter, sysPresetsFilter, groupEnableFilter});
        return configItemDynArr.length;
    }

    @Override
    public int queryPresetConfigNumber() {
        // Same as the extended count, but for system preset items.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
        QFilter sysPresetsFilter = new QFilter("issyspreset", "=", Character.valueOf('1'));
        DynamicObject[] configItemDynArr = this.configItemEntityService.query("id,number", new QFilter[]{enableFilter, sysPresetsFilter, groupEnableFilter});
        return configItemDynArr.length;
    }


    /**
     * 将预设的RICC配置项打包到相应配置方案
     *
     * @param packSchemePresetParamBoList PackSchemePresetParamBo对象集合，存放配置项打包到相应方案相关数据
     * @return 调用RICC接口的返回值
     */
    @Override
    public JSONObject presetRiccConfItemPackScheme(List<PackSchemePresetParamBo> packSchemePresetParamBoList) {
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(packSchemePresetParamBoList)) {
            return result;
        }
        List<Map<String, Object>> presetMapList = new ArrayList<>(10);
        for (PackSchemePresetParamBo packSchemePresetParamBo : packSchemePresetParamBoList) {
            Map<String, Object> schemeMap = new HashMap<>(16);
            schemeMap.put("id", packSchemePresetParamBo.getSchemeId());
            schemeMap.put("name", packSchemePresetParamBo.getSchemeName());
            schemeMap.put("number", packSchemePresetParamBo.getSchemeNumber());
            schemeMap.put("enable", "1");
            schemeMap.put("ispreset", true);
            schemeMap.put("remarks", packSchemePresetParamBo.getRemarks());
            List<Map<String, Object>> entryList = new ArrayList<>(10);
            List<PackSchemeEntryParamBo> schemeEntryParamBoList = packSchemePresetParamBo.getSchemeEntryParamBoList();
            for (PackSchemeEntryParamBo packSchemeEntryParamBo : schemeEntryParamBoList) {
                // 装载entryMap
                Map<String, Object> entryMap = new HashMap<>(16);
                entryMap.put("entryid", packSchemeEntryParamBo.getSchemeEntryId());
                // Every entry is packed as a top-level entry.
                entryMap.put("parententryid", 0L);
                entryMap.put("itemid", packSchemeEntryParamBo.getSchemeItemId());
                entryMap.put("dataselection", "A");
                FilterCondition filterCondition = new FilterCondition();
                filterCondition.setForList(false);
                List<FilterValue> value = new ArrayList<>(10);
                FilterValue sysPreValue = new FilterValue();
                // The filter row compares the entry's field against "0".
                sysPreValue.setValue("0");
                value.add(sysPreValue);
                SimpleFilterRow simpleFilterRow = new SimpleFilterRow("(",
                        packSchemeEntryParamBo.getCompareType(),
                        packSchemeEntryParamBo.getFieldName(), ")", LogicOperate.AND.name(),
                        value);
                filterCondition.addFilterRow(simpleFilterRow);
                CRCondition crCondition = new CRCondition();
                String entityNumber = packSchemeEntryParamBo.getItemNumber();
                DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entityNumber).getProperties();
                IDataEntityProperty isSysPresetProType = properties.get("issyspreset");
                // The export filter is attached only when the entity has an issyspreset property
                // mapped to a column (non-empty alias). Otherwise the entry is exported without a
                // filter.
                if (Objects.nonNull(isSysPresetProType) && HRStringUtils.isNotEmpty(isSysPresetProType.getAlias())) {
                    crCondition.setFilterCondition(filterCondition);
                    crCondition.setExprTran(packSchemeEntryParamBo.getExprTran());
                    entryMap.put("exportfilters", SerializationUtils.toJsonString(crCondition));
                }
                entryList.add(entryMap);
            }
            schemeMap.put("packschemeentry", entryList);
            presetMapList.add(schemeMap);
        }
        try {

            result = (JSONObject) HRMServiceHelper.invokeBizService("imsc", "ricc", "packSchemeService", "savePackScheme",
                    new Object[]{presetMapList});
        } catch (Exception exception) {
            LOG.error("sync ricc error(getPackSchemePresetMap):", exception);
            // A NullPointerException usually has no message, so a generic unknown-error text is
            // used instead.
            if (exception instanceof NullPointerException) {
                result.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            } else {
                result.put("msg", exception.getMessage());
            }
            // Failure is signalled with the string "false", the same form the success flag is read
            // in elsewhere.
            result.put("success", "false");
        }
        return result;
    }

    /**
     * 获取关联基础实体黑名单
     */
    public Set<String> getEntityBlackList() {
        // Fetched once per instance and cached, so later changes to the blacklist are not seen by
        // this instance.
        if (this.entityBlackList == null) {
            this.entityBlackList = this.ihrccBaseConfigEntityService.getRelBaseEntityBlackList();
        }
        return this.entityBlackList;
    }

    /**
     * 获取业务主键字段过滤值Map
     */
    @Override
    @Deprecated
    public Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet) {
        return new EntityBo().getKeyFieldFilterValueMap(entityRowBoList, keyFieldSet);
    }
}
