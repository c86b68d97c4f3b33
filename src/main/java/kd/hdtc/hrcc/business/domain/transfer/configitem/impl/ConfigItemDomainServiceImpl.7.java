package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    private Map<String, String> confItemKeyFieldMap;

    private final Set<Object> ctrEntityPkIdSet = new HashSet<>(16);

    private void getDbKeyFieldsValVsIdMap(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList, Set<Object> dbPkIdSet, Map<Object, Object> dbKeyFieldsProValVsIdMap) {

        DataEntityPropertyCollection entityProperties = MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber()).getProperties();

        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Boolean hisMod = rowDataUpParamBo.getHisMod();

        for (DynamicObject dbEntityDyn : dbEntityDynList) {
            Object dbPkId = dbEntityDyn.get("id");
            dbPkIdSet.add(dbPkId);

            StringBuilder dbKeyFieldsValue = new StringBuilder();
            for (IDataEntityProperty property : entityProperties) {
                String proName = property.getName();
                if (keyFieldSet.contains(proName)) {
                    dbKeyFieldsValue.append(dbEntityDyn.get(proName));
                }
            }
            if (hisMod) {
                dbKeyFieldsValue.append(dbEntityDyn.getString("iscurrentversion"));
            }
            dbKeyFieldsProValVsIdMap.put(dbKeyFieldsValue.toString(), dbPkId);
        }
    }

    private List<DynamicObject> getEntityDynListFromDb(String entityNumber, String selectFields, QFilter[] filterArr) {
        return CommonEntityServiceFactory.getEntityService(entityNumber).queryOriginalList(selectFields, filterArr);
    }

    private void syncEntityItselfData(String entityNumber, List<RowDataBo> confItemRowDataBoList, Set<Object> allValidFailRowDataPkIdSet) {
        if (CollectionUtils.isEmpty(confItemRowDataBoList)) {
            return;
        }
        List<RowDataBo> entityRowBoList = confItemRowDataBoList.stream()
                .filter(rowDataBo -> !allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entityRowBoList)) {
            return;
        }
        List<DynamicObject> entityDynList = new ArrayList<>(10);
        List<Object> pkIdList = new ArrayList<>(10);
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        getEntityData(entityRowBoList, entityDynList, pkIdList, entityService);

        String keyFields = confItemKeyFieldMap.get(entityNumber);
        boolean isHisModEntity = MetadataUtils.hisEntity(entityNumber);
        Set<String> keyFieldSet = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(keyFields)) {
            String[] keyFieldArr = keyFields.split(",");
            if (!ObjectUtils.isEmpty(keyFieldArr)) {
                Arrays.stream(keyFieldArr).filter(HRStringUtils::isNotEmpty).forEach(keyFieldSet::add);
            }
        }
        QFilter delFilter = new EntityBo().getEntityKeyFieldFilter(entityRowBoList, keyFieldSet, isHisModEntity, true);
        bakEntityItselfData(entityNumber, entityService, delFilter);

        LOG.info("ConfigItemDomainServiceImpl.handleData,entityNumber={},delFilter={}", entityNumber, delFilter);
        entityDelAndSave(entityNumber, entityService, delFilter, entityDynList);
    }

    private void bakEntityItselfData(String entityNumber, IBaseEntityService entityService, QFilter delFilter) {
        List<DynamicObject> dbEntityDataDynList = entityService.queryOriginalList("id", delFilter.toArray());
        if (CollectionUtils.isNotEmpty(dbEntityDataDynList)) {
            List<Object> bakPkIdList = dbEntityDataDynList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toList());
            LOG.info("bakEntityItselfData,bakPkIdList={}", bakPkIdList);
            writeBakEntityDataIntoFile(entityNumber, bakPkIdList);
        }
    }

    private void getEntityData(List<RowDataBo> entityRowBoList, List<DynamicObject> entityDynList, List<Object> pkIdList, IBaseEntityService entityService) {
        EntityBo entityBo = new EntityBo();
        for (RowDataBo rowDataBo : entityRowBoList) {
            Object pkId = rowDataBo.getPkId();
            DynamicObject entityDyn = entityService.generateEmptyDynamicObject();
            entityBo.boToDynamicObject(entityDyn, rowDataBo);
            entityDynList.add(entityDyn);
            pkIdList.add(pkId);
        }
    }


    private void syncCtrData(List<CtrlRelTableBo> confItemCtrlRelTableBoList) {
        if (CollectionUtils.isEmpty(confItemCtrlRelTableBoList)) {
            return;
        }
        StringBuilder saveSqlSb = new StringBuilder();
        DBRoute dbRoute = null;

        PreInsDataScriptBuilder preInsDataScriptBuilder = new PreInsDataScriptBuilder();

        StringBuilder ctrTableKsqlSb = new StringBuilder();

        String entityNumber = null;

        Map<String, Map<String, List<Object>>> ctrlTableVsDataIdMap = new HashMap<>(16);
        for (CtrlRelTableBo ctrlRelTableBo : confItemCtrlRelTableBoList) {
            String dbRouteKey = ctrlRelTableBo.getDbRouteKey();
            dbRoute = DBRoute.of(dbRouteKey);
            entityNumber = ctrlRelTableBo.getEntityNumber();

            // 没有ksql的控制表跳过
            String dataSql = ctrlRelTableBo.getKsql();
            if (HRStringUtils.isEmpty(dataSql)) {
                continue;
            }
            saveSqlSb.append(dataSql).append("\r\n");

            String tableName = ctrlRelTableBo.getTableName();
            String filterField = ctrlRelTableBo.getCtrEntityField();
            List<Object> filterIdValList = new ArrayList<>();
            filterIdValList.addAll(ctrEntityPkIdSet);
            Map<String, Object> ksql = getControlEntityTableKsql(dbRoute, preInsDataScriptBuilder, tableName, filterField, new ArrayList<>(ctrEntityPkIdSet));
            if (ObjectUtils.isEmpty(ksql)) {
                continue;
            }
            String tableKsql = ksql.get("sql").toString();
            if (HRStringUtils.isEmpty(tableKsql)) {
                continue;
            }
            ctrlTableVsDataIdMap.putIfAbsent(tableName, new HashMap<>(16));
            ctrlTableVsDataIdMap.get(tableName).put(filterField, filterIdValList);

            String tableAnnotationSql = "-- " + entityNumber + "," + tableName + "\r\n";
            ctrTableKsqlSb.append(tableAnnotationSql).append(tableKsql);
        }

        // 执行sql前将控制表备份数据写入文件
        if (StringUtils.isNotEmpty(ctrTableKsqlSb.toString()) && StringUtils.isNotEmpty(entityNumber)) {
            FileUtils.writeStr2File(null, getBakDataSqlFileName(entityNumber), ctrTableKsqlSb.toString());
            delOldCtrData(dbRoute, ctrlTableVsDataIdMap);
        }
        if (HRStringUtils.isNotEmpty(saveSqlSb.toString())) {
            executeSql(dbRoute, saveSqlSb);
        }
    }

    public void delOldCtrData(DBRoute dbRoute, Map<String, Map<String, List<Object>>> ctrlTableVsDataIdMap) {
        for (Map.Entry<String, Map<String, List<Object>>> ctrEntry : ctrlTableVsDataIdMap.entrySet()) {
            String tableName = ctrEntry.getKey();
            StringBuilder tableDelSqlSb = new StringBuilder();
            tableDelSqlSb.append("DELETE FROM ").append(tableName.toUpperCase(Locale.ROOT)).append(" WHERE ");
            Map<String, List<Object>> fieldVsIdListMap = ctrEntry.getValue();
            for (Map.Entry<String, List<Object>> fieldVsIdEntry : fieldVsIdListMap.entrySet()) {
                tableDelSqlSb.append(fieldVsIdEntry.getKey()).append(" in (").append(Joiner.on(',').join(fieldVsIdEntry.getValue())).append(");\r\n");
            }
            executeSql(dbRoute, tableDelSqlSb);
        }
    }

    private void executeSql(DBRoute dbRoute, StringBuilder tableDelSqlSb) {
        SqlBuilder sqlBuilder = new SqlBuilder().append(tableDelSqlSb.toString());
        DB.execute(dbRoute, sqlBuilder);
    }

    private void syncHisEventData(List<HisEventBo> confItemHisEventBoList, String entityNumber, Set<Long> confItemBoIdSet) {
        if (!MetadataUtils.hisEntity(entityNumber) || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(confItemBoIdSet)) {
            return;
        }
        DynamicObject dyEventGroup = HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        if (dyEventGroup != null) {
            DynamicObject dyEvent = dyEventGroup.getDynamicObject("evententity");
            DynamicObject dyBsEvent = dyEventGroup.getDynamicObject("busevententity");
            DynamicObject dyVersionEvent = dyEventGroup.getDynamicObject("hisevententity");
            String eventEntityNumber = dyEvent.getString("number");
            String bussEventEntityNumber = dyBsEvent.getString("number");
            String versionEventEntityNumber = dyVersionEvent.getString("number");
            LOG.info("ConfigItemDomainServiceImpl.handleHisModData,entityNumber={},eventEntityNumber={},bussEventEntityNumber={},versionEventEntityNumber={},entityBoIdSet={}",
                    entityNumber, eventEntityNumber, bussEventEntityNumber, versionEventEntityNumber, SerializationUtils.toJsonString(confItemBoIdSet));
            CommonServiceImpl eventServiceHelper = new CommonServiceImpl(eventEntityNumber);
            HRBaseServiceHelper bussEventServiceHelper = new HRBaseServiceHelper(bussEventEntityNumber);
            CommonServiceImpl versionEventServiceHelper = new CommonServiceImpl(versionEventEntityNumber);

            List<RowDataBo> allBussEventBoList = null;
            List<RowDataBo> allVersionEventBoList = null;
            List<RowDataBo> allEventBoList = null;
            for (HisEventBo hisEventBo : confItemHisEventBoList) {
                String hisEventEntityNum = hisEventBo.getHisEventEntityNum();
                if (bussEventEntityNumber.equals(hisEventEntityNum)) {
                    allBussEventBoList = hisEventBo.getRowDataBoList();
                } else if (versionEventEntityNumber.equals(hisEventEntityNum)) {
                    allVersionEventBoList = hisEventBo.getRowDataBoList();
                } else {
                    allEventBoList = hisEventBo.getRowDataBoList();
                }
            }

            // 没有业务事件数据则不处理
            if (CollectionUtils.isEmpty(allBussEventBoList)) {
                return;
            }

            List<DynamicObject> bussEventDynList = new ArrayList<>(10);
            List<DynamicObject> versionEventDynList = new ArrayList<>(10);
            List<DynamicObject> eventDynList = new ArrayList<>(10);
            Set<Long> bussEventIdSet = new HashSet<>(16);
            List<Long> versionEventIdList = new ArrayList<>(10);
            List<Long> eventIdList = new ArrayList<>(10);
            Set<Long> eventIdSet = new HashSet<>(16);

            assemblyBussEventData(confItemBoIdSet, bussEventServiceHelper, allBussEventBoList, bussEventDynList, bussEventIdSet, eventIdSet);

            assemblyVerAndEventData(versionEventServiceHelper, allVersionEventBoList, versionEventDynList, bussEventIdSet, versionEventIdList, "busievent");

            hisFilterOtherBoEvent(confItemBoIdSet, bussEventServiceHelper, eventIdSet);
            assemblyVerAndEventData(eventServiceHelper, allEventBoList, eventDynList, eventIdSet, eventIdList, "id");

            // 删除之前需写入文件
            writeBakEntityDataIntoFile(bussEventEntityNumber, new ArrayList<>(bussEventIdSet));
            writeBakEntityDataIntoFile(versionEventEntityNumber, new ArrayList<>(versionEventIdList));
            writeBakEntityDataIntoFile(eventEntityNumber, new ArrayList<>(eventIdList));

            // 删除当前实体的旧数据
            delHisModData(entityNumber, new ArrayList<>(confItemBoIdSet));

            // 新增数据在下面
            bussEventServiceHelper.save(bussEventDynList.toArray(new DynamicObject[0]));
            versionEventServiceHelper.save(versionEventDynList.toArray(new DynamicObject[0]));
            if (CollectionUtils.isNotEmpty(eventDynList)) {
                eventServiceHelper.save(eventDynList.toArray(new DynamicObject[0]));
            }
        }
    }


    private void hisFilterOtherBoEvent(Set<Long> entityBoIdSet, HRBaseServiceHelper bussEventServiceHelper, Set<Long> eventIdSet) {
        if (entityBoIdSet != null) {
            DynamicObject[] dyRestEvent = HisEventEntityRepository.queryBussEventByEventIds(bussEventServiceHelper, entityBoIdSet.toArray(new Long[0]), eventIdSet.toArray(new Long[0]));
            Set<Long> restEventId = Arrays.stream(dyRestEvent).map(dy -> dy.getLong("event")).collect(Collectors.toSet());
            eventIdSet.removeAll(restEventId);
        }
    }

    private void assemblyBussEventData(Set<Long> entityBoIdSet, HRBaseServiceHelper bussEventServiceHelper,
                                       List<RowDataBo> allBussEventMapList, List<DynamicObject> bussEventDynList,
                                       Set<Long> bussEventIdSet, Set<Long> eventIdSet) {
        // 过滤业务事件数据
        if (ObjectUtils.isEmpty(allBussEventMapList)) {
            return;
        }
        EntityBo entityBo = new EntityBo();
        for (RowDataBo bussEventRowDataBo : allBussEventMapList) {
            List<FieldBo> fieldBoList = bussEventRowDataBo.getFieldBoList();
            Long bussEventBoId = 0L;
            for (FieldBo fieldBo : fieldBoList) {
                if ("boid".equals(fieldBo.getFieldName())) {
                    bussEventBoId = idToLong(fieldBo.getFieldValue());
                    break;
                }
            }
            if (entityBoIdSet.contains(bussEventBoId)) {
                DynamicObject bussEventDyn = bussEventServiceHelper.generateEmptyDynamicObject();
                entityBo.boToDynamicObject(bussEventDyn, bussEventRowDataBo);
                bussEventDynList.add(bussEventDyn);
                bussEventIdSet.add(bussEventDyn.getLong("id"));
                eventIdSet.add(idToLong(bussEventDyn.getLong("event")));
            }
        }
    }


    public void initBeforeHandleConfItemData(Map<String, Object> retMap) {
        confItemKeyFieldMap = new HashMap<>(16);
        retMap.put("code", 0);
        retMap.put("msg", "");
        retMap.put("dev_msg", "");
    }

    private MainEntityBo getConfItemImportDataByUrl(String exportUrl) {
        MainEntityBo mainEntityBo = null;
        TempFileCacheDownloadable.Content cacheContentFromTempContent = FileUtils.getCacheContentFromTempUrl(exportUrl);
        if (null == cacheContentFromTempContent) {
            return mainEntityBo;
        }
        InputStream inputStream = null;
        try {
            inputStream = cacheContentFromTempContent.getInputStream();
            String dataStr = FileUtils.inputStreamToString(inputStream);
            mainEntityBo = JSON.parseObject(dataStr, MainEntityBo.class);
        } catch (Exception exception) {
            LOG.error(exception.getMessage(), exception);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LOG.info("inputStream.close is exception,handleConfItemImportData,exportUrl={}", exportUrl);
            }
        }

        return mainEntityBo;
    }

    private void initConfItemKeyField(String confItemName) {
        CommonServiceImpl confItemService = new CommonServiceImpl("hrcc_configitems");
        DynamicObject confItemDyn = confItemService.queryOne("id, number,keyfields", new QFilter[]{new QFilter("number", "=", confItemName), ENABLE_FILTER});
        if (confItemDyn == null) {
            return;
        }

        long confItemPkId = confItemDyn.getLong("id");
        confItemKeyFieldMap.put(confItemDyn.getString("number"), confItemDyn.getString("keyfields"));

        CommonServiceImpl confItemRelEntityService = new CommonServiceImpl("hrcc_relentityconf");
        List<DynamicObject> configItemRelEntityDynList = confItemRelEntityService.queryOriginalList("id,relentity.number,keyfields", new QFilter[]{new QFilter("configitem", "=", confItemPkId)});
        if (!ObjectUtils.isEmpty(configItemRelEntityDynList)) {
            configItemRelEntityDynList.forEach(relDyn -> confItemKeyFieldMap.put(relDyn.getString("relentity.number"), relDyn.getString("keyfields")));
        }
        LOG.info("initConfItemKeyField,confItemKeyFieldMap={}", SerializationUtils.toJsonString(confItemKeyFieldMap));
    }

    private void entityDelAndSave(String entityNumber, IBaseEntityService entityService, QFilter delFilter, List<DynamicObject> newDataDynList) {
        LOG.info("ConfigItemDomainServiceImpl.entityDelAndSave,entityNumber={},delFilter={}", entityNumber, delFilter);
        long startTime = System.currentTimeMillis();
        if (!ObjectUtils.isEmpty(delFilter)) {
            entityService.deleteByFilter(new QFilter[]{delFilter});
        }
        if (!ObjectUtils.isEmpty(newDataDynList)) {
            batchSaveEntityData(entityService, newDataDynList);
        }
        LOG.info("ConfigItemDomainServiceImpl.entityDelAndSave,entityNumber={},newDataDynList.size={},cost={}ms", entityNumber, newDataDynList.size(), (System.currentTimeMillis() - startTime));
    }

    private void batchSaveEntityData(IBaseEntityService entityService, List<DynamicObject> newDataDynList) {
        int batchSize = 200;
        int totalPages = (newDataDynList.size() + batchSize - 1) / batchSize;
        LOG.info("newDataDynList.size={},totalPages={}", newDataDynList.size(), totalPages);
        for (int i = 0; i < totalPages; i++) {
            int fromIndex = i * batchSize;
            int toIndex = Math.min(fromIndex + batchSize, newDataDynList.size());
            List<DynamicObject> subList = newDataDynList.subList(fromIndex, toIndex);
            entityService.save(subList.toArray(new DynamicObject[0]));
        }
    }
}
