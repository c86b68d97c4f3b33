package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfBakLogEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    /**
     * 配置项相关实体
     **/
    private final IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
    /**
     * 配置关联项服务
     **/
    private final IConfigItemRelEntityService relEntityConfService = ServiceFactory.getService(IConfigItemRelEntityService.class);
    private final IConfBakLogEntityService configBakLogEntityService = ServiceFactory.getService(IConfBakLogEntityService.class);

    /**
     * 配置项相关实体标识集合
     **/
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);
    /**
     * Captured once when the service instance is created and used as the creator of backup log
     * records.
     */
    private final Long curUserId = RequestContext.get().getCurrUserId();
    /**
     * 当前同步的配置项实体标识
     **/
    private String synConfItemEntityNum;

    /**
     * 批量同步后置业务数据处理
     *
     * @param confItemEntityBo              配置项
     * @param syncSuccessConfItemEntityRowList 需要后置处理成功的数据
     * @param retMap                        同步返回的结果错误信息
     * @param confItemMicroserviceInfo      微服务信息
     */
    private void batchSyncPostProcess(MainEntityBo confItemEntityBo, List<RowDataBo> syncSuccessConfItemEntityRowList, Map<Object, String> retMap, ConfItemMicroserviceInfo confItemMicroserviceInfo) {
        // 1.获取后置微服务的批量大小
        Integer batchCount = confItemMicroserviceInfo.getBatchCount();
        // Ceiling division, so a partial last batch still gets a call: 250 rows with batchCount
        // 100 gives 3 pages of 100, 100 and 50. An empty list gives 0 pages and the post service
        // is not called. batchCount must be positive; null fails on unboxing and 0 throws
        // ArithmeticException.
        int totalPages = (syncSuccessConfItemEntityRowList.size() + batchCount - 1) / batchCount;
        LOG.info("syncSuccessConfItemEntityRowList.size={},totalPages={},batchCount={}", syncSuccessConfItemEntityRowList.size(), totalPages, batchCount);
        // 每页的大小
        int pageSize = batchCount;
        for (int i = 0; i < totalPages; i++) {
            // 计算每页的起始索引
            int fromIndex = i * pageSize;
            // 计算每页的结束索引，防止最后一页越界
            int toIndex = Math.min(fromIndex + pageSize, syncSuccessConfItemEntityRowList.size());
            // 直接获取子列表
            List<RowDataBo> rowDataBoList = syncSuccessConfItemEntityRowList.subList(fromIndex, toIndex);
            // Keyed by primary key, so a duplicated pkId in one batch keeps the last row's number.
            Map<Object, String> idVsNumMap = new HashMap<>(16);
            rowDataBoList.forEach(rowDataBo -> {
                String s = idVsNumMap.put(rowDataBo.getPkId(), (String) ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(), "number"));
            });
            // 2.执行后置微服务
            LOG.info("batchSyncPostProcess invokeBizService start,serviceNumber={},entityNumber={},idVsNumMap={}", confItemMicroserviceInfo.getServiceNumber(), confItemEntityBo.getEntityNumber(), idVsNumMap);
            long startTime = System.currentTimeMillis();
            // Locale.ROOT keeps lowercasing independent of the server's default locale.
            HRMServiceResult hrmServiceResult = (HRMServiceResult) MSServiceHelper.invokeCommonService(confItemMicroserviceInfo.getCloudNumber().toLowerCase(Locale.ROOT),
                    confItemMicroserviceInfo.getAppNumber(), confItemMicroserviceInfo.getServiceNumber(), confItemMicroserviceInfo.getMethodName(),
                    new Object[]{confItemEntityBo.getEntityNumber(), idVsNumMap});
            LOG.info("batchSyncPostProcess invokeBizService end,cost={}ms", System.currentTimeMillis() - startTime);
            // 3.组装后置微服务执行结果
            assemblyPostMicroserviceSyncRetMap(confItemEntityBo.getEntityNumber(), retMap, hrmServiceResult, confItemMicroserviceInfo);
        }
    }

    /**
     * 组装后置微服务执行结果
     *
     * @param entityNumber             实体标识
     * @param retMap                   同步结果
     * @param hrmServiceResult         后置微服务执行结果
     * @param confItemMicroserviceInfo 微服务信息
     */
    private void assemblyPostMicroserviceSyncRetMap(String entityNumber, Map<Object, String> retMap, HRMServiceResult hrmServiceResult, ConfItemMicroserviceInfo confItemMicroserviceInfo) {
        // A successful result leaves retMap untouched; only failures add per-id messages.
        if (!hrmServiceResult.isSuccess()) {
            // 后置微服务Id对应的错误信息
            Map<Object, String> returnErrDataMap = (Map<Object, String>) hrmServiceResult.getReturnData();
            // 返回的结果为空，则表示后置微服务异常，直接返回错误提示
            if (ObjectUtils.isEmpty(returnErrDataMap)) {
                throw new HDTCBizException(MessageFormat.format(ResManager.loadKDString("实体“{0}”后置服务“{1}”异常，异常信息：{2}", "ConfigItemDomainServiceImpl_6", "hdtc-hrcc-business", new Object[0]), entityNumber, confItemMicroserviceInfo.getDescription(), hrmServiceResult.getMessage()));
            }
            // The pattern is loaded once and reused for every failing id.
            String errMsgPattern = ResManager.loadKDString("“{0}”处理错误信息：{1}", "ConfigItemDomainServiceImpl_7", "hdtc-hrcc-business", new Object[0]);
            // Each failing id has its new message appended after any message already in retMap,
            // separated by CRLF, and the combined text is wrapped in the pattern with the service
            // description. With an existing "A" and a returned "B" the result is the pattern
            // applied to "A\r\nB".
            for (Map.Entry<Object, String> errMap : returnErrDataMap.entrySet()) {
                Object idObj = errMap.getKey();
                String errMsg = retMap.get(idObj);
                if(StringUtils.isNotEmpty(errMsg)){
                    errMsg = errMsg + "\r\n" + errMap.getValue();
                }else {
                    errMsg = errMap.getValue();
                }
                retMap.put(idObj, MessageFormat.format(errMsgPattern, confItemMicroserviceInfo.getDescription(), errMsg));
            }
        }
    }

    /**
     * 同步配置数据：先同步关联实体数据，再同步主实体数据
     *
     * @param confItemEntityBo   配置项实体对象
     * @param confItemValidBo    需要校验的数据
     * @param allValidFailRowDataPkIdSet 所有校验失败的数据
     * @return 需要完整历史数据的实体同步失败提示信息
     */
    private String syncConfItemData(MainEntityBo confItemEntityBo, ConfItemValidBo confItemValidBo, Set<Object> allValidFailRowDataPkIdSet) {
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        // The set accumulates every entity number synced by this instance, and the key-field
        // lookup queries all of them. It must be filled before the lookup, which returns an empty
        // map while the set is empty.
        confItemEntityNumSet.add(confItemEntityBo.getEntityNumber());
        synConfItemEntityNum = confItemEntityBo.getEntityNumber();
        Map<String, String> entityKeyFieldsMap = getConfItemAndRelEntityKeyFieldsMap(relEntityBoList);
        // 需要有完整历史数据实体同步失败，保存错误提示信息
        StringBuilder hisNeedAllVerDataErrCueMsgSb = new StringBuilder();
        // 1.更新关联实体数据id
        upRelEntityDataIdInPacket(confItemEntityBo, confItemValidBo, allValidFailRowDataPkIdSet, entityKeyFieldsMap, hisNeedAllVerDataErrCueMsgSb);
        // 2.同步关联实体数据
        syncRelEntityData(allValidFailRowDataPkIdSet, relEntityBoList);
        // 3.主实体数据
        List<HisEventBo> confItemHisEventBoList = confItemEntityBo.getHisEventBoList();
        List<CtrlRelTableBo> confItemCtrlRelTableBoList = confItemEntityBo.getCtrlRelTableBoList();
        List<RowDataBo> confItemRowDataBoList = confItemEntityBo.getRowDataBoList();
        String confItemEntityNumber = confItemEntityBo.getEntityNumber();
        // This step can replace the row and history event lists held by confItemEntityBo, and it
        // adds the main entity's failed ids to the shared set before the sync below.
        upConfItemEntityDataIdInPacket(confItemEntityBo, confItemValidBo, allValidFailRowDataPkIdSet, entityKeyFieldsMap, hisNeedAllVerDataErrCueMsgSb);
        // 校验通过的才同步数据
        syncEntityAllData(confItemEntityNumber, confItemRowDataBoList,
                confItemHisEventBoList, confItemCtrlRelTableBoList , allValidFailRowDataPkIdSet);

        // Empty when no history-related check failed.
        return hisNeedAllVerDataErrCueMsgSb.toString();
    }

    /**
     * 主：更新主实体数据id到数据包
     *
     * @param confItemEntityBo              配置项实体
     * @param confItemValidBo              配置项校验实体
     * @param allValidFailRowDataPkIdSet       校验失败的id集合
     * @param hisNeedAllVerDataErrCueMsgSb 需要完整历史数据字段同步失败，集合提示信息
     */
    private void upConfItemEntityDataIdInPacket(MainEntityBo confItemEntityBo, ConfItemValidBo confItemValidBo, Set<Object> allValidFailRowDataPkIdSet, Map<String, String> entityKeyFieldsMap, StringBuilder hisNeedAllVerDataErrCueMsgSb) {
        List<HisEventBo> confItemHisEventBoList = confItemEntityBo.getHisEventBoList();
        List<CtrlRelTableBo> confItemCtrlRelTableBoList = confItemEntityBo.getCtrlRelTableBoList();
        List<RowDataBo> confItemRowDataBoList = confItemEntityBo.getRowDataBoList();
        String confItemEntityNumber = confItemEntityBo.getEntityNumber();

        // The main entity passes its own number for both entity numbers and false as the last
        // argument; related entities pass the owning config item number and true.
        RowDataUpParamBo rowDataUpParamBo = new RowDataUpParamBo(confItemEntityBo.getEntityNumber(), confItemEntityBo.getEntityNumber(), confItemRowDataBoList, false);
        rowDataUpParamBo.setEntityHisEventBoList(confItemHisEventBoList)
                .setEntityCtrlRelTableBoList(confItemCtrlRelTableBoList)
                .setHisMod(confItemEntityBo.getHisMod()).setNeedAllHis(confItemEntityBo.getNeedAllHis()).setControlMod(confItemEntityBo.getControlMod())
                .setKeyFields(entityKeyFieldsMap.get(confItemEntityNumber));
        rowDataUpParamBo.setRelEntityBoList(confItemEntityBo.getRelEntityBoList());
        rowDataUpParamBo.setRelF7ProVsF7EntityNumMap(confItemEntityBo.getRelF7ProVsF7EntityNumMap());
        updateEntityIdInDataPacket(rowDataUpParamBo, confItemValidBo);
        buildMainEntityHisErrMsg(confItemEntityBo, allValidFailRowDataPkIdSet, hisNeedAllVerDataErrCueMsgSb, rowDataUpParamBo);
    }

    private void buildMainEntityHisErrMsg(MainEntityBo confItemEntityBo, Set<Object> allValidFailRowDataPkIdSet, StringBuilder hisNeedAllVerDataErrCueMsgSb, RowDataUpParamBo rowDataUpParamBo) {
        // Failed primary keys go into the shared set, which syncEntityAllData uses to skip those
        // rows.
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        // The parameter object may hold replaced lists after the id update, so they are written
        // back onto the entity bo.
        confItemEntityBo.setHisEventBoList(rowDataUpParamBo.getEntityHisEventBoList());
        confItemEntityBo.setRowDataBoList(rowDataUpParamBo.getEntityRowDataBoList());
        String cheHisErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        if (StringUtils.isNotEmpty(cheHisErrCueMsg)) {
            hisNeedAllVerDataErrCueMsgSb.append(cheHisErrCueMsg).append("\r\n");
        }
    }

    /**
     * 关联：关联更新id到数据包，
     *
     * @param confItemEntityBo              配置项实体
     * @param confItemValidBo              配置项校验实体
     * @param checErrPkIdSet               校验失败的id集合
     * @param hisNeedAllVerDataErrCueMsgSb 需要完整历史数据字段同步失败，集合提示信息
     */
    private void upRelEntityDataIdInPacket(MainEntityBo confItemEntityBo, ConfItemValidBo confItemValidBo, Set<Object> checErrPkIdSet, Map<String, String> entityKeyFieldsMap, StringBuilder hisNeedAllVerDataErrCueMsgSb) {
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        // The related entity list must be non-null here; an empty list skips this step.
        for (RelEntityBo relEntityBo : relEntityBoList) {
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            List<HisEventBo> relEntityHisEventBoList = relEntityBo.getHisEventBoList();
            String relEntityNumber = relEntityBo.getEntityNumber();

            RowDataUpParamBo rowDataUpParamBo = new RowDataUpParamBo(relEntityBo.getEntityNumber(), confItemEntityBo.getEntityNumber(), relEntityRowDataBoList, true);
            rowDataUpParamBo.setEntityHisEventBoList(relEntityHisEventBoList).setParentEntityNumber(relEntityBo.getParentEntity())
                    .setHisMod(relEntityBo.getHisMod()).setNeedAllHis(relEntityBo.getNeedAllHis()).setControlMod(relEntityBo.getControlMod())
                    .setKeyFields(entityKeyFieldsMap.get(relEntityNumber));
            rowDataUpParamBo.setRelEntityBoList(confItemEntityBo.getRelEntityBoList());
            rowDataUpParamBo.setRelF7ProVsF7EntityNumMap(relEntityBo.getRelF7ProVsF7EntityNumMap());
            updateEntityIdInDataPacket(rowDataUpParamBo, confItemValidBo);
            buildRelEntityHisErrMsg(checErrPkIdSet, hisNeedAllVerDataErrCueMsgSb, relEntityBo, rowDataUpParamBo);
        }
    }

    private void buildRelEntityHisErrMsg(Set<Object> allValidFailRowDataPkIdSet, StringBuilder hisNeedAllVerDataErrCueMsgSb, RelEntityBo relEntityBo, RowDataUpParamBo rowDataUpParamBo) {
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        relEntityBo.setHisEventBoList(rowDataUpParamBo.getEntityHisEventBoList());
        relEntityBo.setRowDataBoList(rowDataUpParamBo.getEntityRowDataBoList());
        String cheHisErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        if (StringUtils.isNotEmpty(cheHisErrCueMsg)) {
            hisNeedAllVerDataErrCueMsgSb.append(cheHisErrCueMsg).append("\r\n");
        }
    }

    private void syncRelEntityData(Set<Object> checErrPkIdSet, List<RelEntityBo> relEntityBoList) {
        for (RelEntityBo relEntityBo : relEntityBoList) {
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            List<HisEventBo> relEntityHisEventBoList = relEntityBo.getHisEventBoList();
            String relEntityNumber = relEntityBo.getEntityNumber();

            syncEntityAllData(relEntityNumber, relEntityRowDataBoList,
                    relEntityHisEventBoList, relEntityBo.getCtrlRelTableBoList(), checErrPkIdSet);
        }
    }

    private void handleBakDataFile(String confItemNum , String entityNum, String dataSqlFileName) {
        try{
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
            //2.生成sql存储的压缩后的文件
            String zipFileName = dataSqlFileName.replace(".sql",".zip");
            File zipSqlFile = FileUtils.createFile(null, zipFileName);
            File sqlBakDataFile = FileUtils.createFile(null, dataSqlFileName);
            //3.压缩文件
            FileUtils.toZip(dataSqlFileName,zipFileName);
            //4.上传压缩文件
            Map<String, String> uploadRetMap = FileUtils.uploadFile(zipFileName, zipSqlFile.getPath());
            // An empty upload result is treated as a failed upload, so no log record is saved.
            if(ObjectUtils.isEmpty(uploadRetMap)){
                throw new HDTCBizException("uploadRetMap is empty.");
            }
            //5.保存日志信息
            saveConfBakDataLog(confItemNum, entityNum,dataEntityType.getAppId(), uploadRetMap ,zipFileName);
            //6.删除文件
            FileUtils.deleteLocalFile(sqlBakDataFile);
            FileUtils.deleteLocalFile(zipSqlFile);
        }catch (Exception exception){
            // The full stack is logged here because the rethrown exception carries only the
            // message.
            LOG.error("synBakDataSqlFileName="+dataSqlFileName, exception);
            throw new HDTCBizException("handleBakDataFile is exception,message="+exception.getMessage());
        }
    }

    private void saveConfBakDataLog(String confItemNum , String entityNum , String appId, Map<String, String> uploadRetMap , String dataSqlFileName){
        DynamicObject configBakLogDyn = configBakLogEntityService.generateEmptyDynamicObject();
        configBakLogDyn.set("confentitynumber", confItemNum);
        configBakLogDyn.set("appid",appId );
        configBakLogDyn.set("bakfilename", dataSqlFileName);
        configBakLogDyn.set("entitynumber",entityNum );
        // These keys are read from the upload result; a missing key stores null.
        configBakLogDyn.set("uploadid", uploadRetMap.get("uploadId"));
        configBakLogDyn.set("serverurl", uploadRetMap.get("serverUrl"));
        configBakLogDyn.set("clienturl", uploadRetMap.get("clientUrl"));
        configBakLogDyn.set("creator", curUserId);
        configBakLogEntityService.save(configBakLogDyn);
    }

    /**
     * 获取配置项和关联实体的关键字段映射
     *
     * @param relEntityBoList 关联实体list
     * @return Map<String, String> 配置项和关联实体的关键字段映射
     */
    private Map<String, String> getConfItemAndRelEntityKeyFieldsMap(List<RelEntityBo> relEntityBoList) {
        Map<String, String> entityKeyFieldsMap = new HashMap<>(16);
        // Without any synced entity numbers there is nothing to query.
        if (CollectionUtils.isEmpty(confItemEntityNumSet)) {
            return entityKeyFieldsMap;
        }
        Set<String> relEntityNumberSet = new HashSet<>(16);
        Set<String> relParentEntityNumberSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(relEntityBoList)) {
            for (RelEntityBo relEntityBo : relEntityBoList) {
                relEntityNumberSet.add(relEntityBo.getEntityNumber());
                relParentEntityNumberSet.add(relEntityBo.getParentEntity());
            }
        }
        List<DynamicObject> confItemDynList = configItemEntityService.queryOriginalList("id,number,keyfields"
                , new QFilter[]{new QFilter("number", "in", confItemEntityNumSet),
                        ENABLE_FILTER});
        if (CollectionUtils.isNotEmpty(confItemDynList)) {
            // On duplicate numbers the first row wins.
            entityKeyFieldsMap.putAll(confItemDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("number")
                    , dyn -> dyn.getString("keyfields"), (key1, key2) -> key1)));
        }
        // The related-entity query runs only when at least one related entity exists, which also
        // makes relEntityNumberSet non-empty.
        if (CollectionUtils.isNotEmpty(relParentEntityNumberSet)) {
            QFilter relEntityFilter = new QFilter("relentity.number"
                    , "in", relEntityNumberSet);
            relEntityFilter.and(new QFilter("configitem.enable"
                    , "=", "1"));
            relEntityFilter.and(new QFilter("sourceentity.number"
                    , "in", relParentEntityNumberSet));
            List<DynamicObject> relEntityDynList = relEntityConfService.queryOriginalList("id,relentity.number,keyfields",
                    new QFilter[]{relEntityFilter});
            if (CollectionUtils.isNotEmpty(relEntityDynList)) {
                // Related-entity key fields are added after the config item ones, so they replace
                // any entry with the same entity number.
                entityKeyFieldsMap.putAll(relEntityDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("relentity.number")
                        , dyn -> dyn.getString("keyfields"), (key1, key2) -> key1)));
            }
        }
        return entityKeyFieldsMap;
    }

    /**
     * 同步实体数据
     *
     * @param entityNumber        实体标识
     * @param entityRowDataBoList 实体数据
     */
    private void syncEntityAllData(String entityNumber, List<RowDataBo> entityRowDataBoList
            , List<HisEventBo> entityHisEventBoList, List<CtrlRelTableBo> entityCtrlRelTableBoList
            , Set<Object> checErrPkIdSet) {
        // 1.同步历史事件数据和基础资料控制数据
        // 历史实体数据和控制数据需要先同步，再同步自身实体数据
        if (MetadataUtils.hisEntity(entityNumber)) {
            // For history entities, only rows that passed validation contribute their ids to the
            // event sync. History events and base data control data are synced before the entity's
            // own rows.
            Set<Long> confItemBoIdSet = new HashSet<>(16);
            entityRowDataBoList.stream().filter(rowDataBo -> !checErrPkIdSet.contains(rowDataBo.getPkId()))
                    .forEach(rowDataBo -> confItemBoIdSet.add(idToLong(rowDataBo.getPkId())));
            syncHisEventData(entityHisEventBoList, entityNumber, confItemBoIdSet);
        }
        if (MetadataUtils.checkBaseDataCtrl(entityNumber)) {
            // 同步基础资料控制数据
            syncCtrData(entityCtrlRelTableBoList);
        }
        // 2.同步自身实体数据
        syncEntityItselfData(entityNumber, entityRowDataBoList, checErrPkIdSet);
    }

    /**
     * 1.查找原有数据，存在则替换id，不存在就不更新
     * 2.处理历史数据或控制数据
     *
     * @param rowDataUpParamBo        需要更的实体行数据
     */
    private void updateEntityIdInDataPacket(RowDataUpParamBo rowDataUpParamBo, ConfItemValidBo confItemValidBo) {

        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        // Nothing to match for an empty row list, so no database query is made.
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        // 主键值集合
        Set<Object> pkIdSet = new HashSet<>(16);
        // key字段值集合
        Map<String, Set<Object>> keyFieldMap = new HashMap<>(16);
        getKeyFieldValue(entityRowDataBoList, keyFieldSet, pkIdSet, keyFieldMap);
        QFilter[] filterArr = getUpEntityFilter(rowDataUpParamBo, pkIdSet, keyFieldMap);
        // The id is always selected so existing records can be matched. With key fields {number}
        // this gives "id,number"; if the key fields already contain id, only the key fields are
        // joined.
        String selectFields = "id" + "," + String.join(",", keyFieldSet);
        if (keyFieldSet.contains("id")) {
            selectFields = String.join(",", keyFieldSet);
        }
        // History-mode entities also need boid and iscurrentversion to tell versions apart.
        if (rowDataUpParamBo.getHisMod()) {
            selectFields += "," + "boid" + "," + "iscurrentversion";
        }
        LOG.info("updateEntityData,entityNumber={},selectFields={}", entityNumber, selectFields);
        List<DynamicObject> dbEntityDynList = getEntityDynListFromDb(entityNumber, selectFields, filterArr);

        // 1.更新并校验原有数据ID到数据包里面去
        // 如果目标实体原有的数据为空，则不用修改id，直接赋值后导入
        if (CollectionUtils.isEmpty(dbEntityDynList)) {
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
            updateEntityRelItemClassF7Id(rowDataUpParamBo);
            return;
        }
        // 2、目标系统中业务数据的primaryKey的id值集合
        getEntityDbDataPkIdSet(dbEntityDynList);
        // 3.筛选出id不相同的数据集合、历史系统、目标系统集合
        compareMainEntityAndUpId(rowDataUpParamBo, dbEntityDynList, confItemValidBo);
        // 4.处理完整历史字段数据
        if (rowDataUpParamBo.getHisMod() && !rowDataUpParamBo.getNeedAllHis()) {
            upHisEventData(rowDataUpParamBo);
        } else if (rowDataUpParamBo.getControlMod()) {
            // 处理控制数据
            upCtrRelTableData(rowDataUpParamBo);
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
        }
    }

}
