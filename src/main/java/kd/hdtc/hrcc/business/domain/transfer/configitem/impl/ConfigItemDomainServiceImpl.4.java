package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.RowDataValidCueBo;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description：配置项领域服务实现
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    private final IBosEntityObjectEntityService bosEntityObjectEntityService = ServiceFactory.createInstance(IBosEntityObjectEntityService.class);

    private void initParamTransferDataBo(TransferDataParamBo transferDataParamBo, String cp,
            List<Object> fieldValueList) {
        List<Object> newFieldValueList = new ArrayList<>(10);
        transferDataParamBo.setHisMod(MetadataUtils.hisEntity(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setControlMod(MetadataUtils.checkBaseDataCtrl(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setFieldValueList(ObjectUtils.isEmpty(newFieldValueList) ? fieldValueList : newFieldValueList);
        transferDataParamBo.setCp(cp);
        transferDataParamBo.setDataEntityType(MetadataUtils.getMainEntityType(transferDataParamBo.getEntityNumber()));
    }

    /**
     * Each key is filled only when absent, so calling this again on the same map keeps the rows
     * already gathered in "data", "hisModRelData" and "controlModData". The data entity type must
     * already be set, which initParamTransferDataBo does.
     */
    private void initEntityRetDataMap(TransferDataParamBo transferDataParamBo, Map<String, Object> entityRetDataMap) {
        MainEntityType dataEntityType = transferDataParamBo.getDataEntityType();
        entityRetDataMap.computeIfAbsent("entitynumber", key -> transferDataParamBo.getEntityNumber());
        entityRetDataMap.computeIfAbsent("appId", key -> dataEntityType.getAppId());
        entityRetDataMap.computeIfAbsent("dbRouteKey", key -> dataEntityType.getDBRouteKey());
        entityRetDataMap.computeIfAbsent("isHisMod", key -> transferDataParamBo.isHisMod());
        entityRetDataMap.computeIfAbsent("isControlMod", key -> transferDataParamBo.isControlMod());
        entityRetDataMap.computeIfAbsent("parentEntity", key -> transferDataParamBo.getParentEntity());
        entityRetDataMap.computeIfAbsent("data", key -> new ArrayList<>(10));
        entityRetDataMap.computeIfAbsent("hisModRelData", key -> new ArrayList<>(10));
        entityRetDataMap.computeIfAbsent("controlModData", key -> new HashMap<>(16));
        // computeIfAbsent stores nothing when the function returns null, so a null parent entity
        // reaches this line and is stored as an empty string; an existing parent entity is kept.
        entityRetDataMap.putIfAbsent("parentEntity", "");
    }

    @Override
    public DynamicObject getBosEntityObjectByNumber(String entityNubmer) {
        // An empty number returns null without querying.
        if (HRStringUtils.isEmpty(entityNubmer)) {
            return null;
        }
        return bosEntityObjectEntityService.queryOneByNumber(entityNubmer);
    }

    /**
     * 生成回显字段-引用实体描述
     *
     * @param resultTreeList
     * @return
     */
    @Override
    public ILocaleString getWriteBackRelEntity(List<Map<String, Object>> resultTreeList) {
        StringBuilder sb = new StringBuilder();
        // Entries without a target entity are skipped. Each other entry becomes one line shaped
        // like "Source.field" + logicalrel + "Target.field". The source entity is read without a
        // null check.
        resultTreeList.forEach(entry -> {
            DynamicObject sourceEntity = (DynamicObject) entry.get("sourceentity");
            DynamicObject targetEntity = (DynamicObject) entry.get("targetentity");
            if (targetEntity == null) {
                return;
            }
            sb.append(sourceEntity.getLocaleString("name").getLocaleValue()).append(".")
                    .append(handleShowName(sourceEntity, entry.get("sourcerelfield").toString()))
                    .append(entry.get("logicalrel"))
                    .append(targetEntity.getLocaleString("name").getLocaleValue()).append(".")
                    .append(handleShowName(targetEntity, entry.get("targetrelfield").toString()))
                    .append("\n");
        });
        return new LocaleString(sb.toString());
    }

    /**
     * A name without a dot is looked up directly and gives an empty string when the field is
     * unknown. A dotted name must start with an entry field and may have two or three parts, for
     * example "entry.subentry.field", which yields the three display names joined by dots.
     */
    private String handleShowName(DynamicObject entity, String relFieldName) {
        DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entity.getString("number")).getProperties();
        if (!relFieldName.contains(".")) {
            IDataEntityProperty property = properties.get(relFieldName);
            if (property == null) return "";
            return property.getName();
        }
        List<String> fieldNameList = Splitter.on(".").splitToList(relFieldName);
        IDataEntityProperty pro = properties.get(fieldNameList.get(0));
        StringBuilder sb = new StringBuilder(pro.getName());
        DataEntityPropertyCollection entryProperties = ((EntryProp) pro).getDynamicCollectionItemPropertyType().getProperties();
        IDataEntityProperty firstPro = entryProperties.get(fieldNameList.get(1));
        if (firstPro instanceof EntryProp) {
            entryProperties = ((EntryProp) firstPro).getDynamicCollectionItemPropertyType().getProperties();
            IDataEntityProperty sencondPro = entryProperties.get(fieldNameList.get(2));
            return sb.append(".").append(firstPro.getName()).append(".").append(sencondPro.getName()).toString();
        }
        return sb.append(".").append(firstPro.getName()).toString();
    }

    /**
     * 组装返回的信息
     *
     * @param treeList
     * @return
     */
    @Override
    public List<Map<String, Object>> assembleReturnInfo(DynamicObjectCollection treeList) {
        List<Map<String, Object>> resultTreeList = Lists.newArrayListWithExpectedSize(treeList.size());
        treeList.forEach(node -> {
            // A TreeMap keeps the keys in sorted order.
            Map<String, Object> resultTreeMap = Maps.newTreeMap();
            resultTreeMap.put("id", node.getLong("id"));
            resultTreeMap.put("seq", node.getInt("seq"));
            resultTreeMap.put("pid", node.getLong("pid"));
            resultTreeMap.put("isGroupNode", node.getBoolean("isGroupNode"));
            resultTreeMap.put("sourceentity", node.getDynamicObject("sourceentity"));
            resultTreeMap.put("sourcerelfield", node.getString("sourcerelfield"));
            resultTreeMap.put("targetentity", node.getDynamicObject("targetentity"));
            resultTreeMap.put("targetrelfield", node.getString("targetrelfield"));
            resultTreeMap.put("logicalrel", node.getString("logicalrel"));
            resultTreeList.add(resultTreeMap);
        });
        return resultTreeList;
    }

    /**
     * Adds one for every ancestor until a node with pid 0 is reached. For example, a node whose
     * parent has pid 0, called with layer 1, returns 2. Every pid on the chain must match a node
     * id in treeEntry, or get() throws NoSuchElementException.
     */
    @Override
    public int getCurrentLayer(Long pid, DynamicObjectCollection treeEntry, int layer) {
        if (pid != 0) {
            layer++;
            DynamicObject parentNode =
                    treeEntry.stream().filter(node -> pid.compareTo(node.getLong("id")) == 0)
                            .findFirst().get();
            return getCurrentLayer(parentNode.getLong("pid"), treeEntry, layer);
        }
        return layer;
    }

    /**
     * 设置提示信息
     * @param treeEntry
     * @return
     */
    @Override
    public String getRelEntityRequireMsgTip(DynamicObjectCollection treeEntry) {
        List<String> msgList = Lists.newArrayList();
        // Nodes whose source field, target entity and target field are all filled add nothing.
        // When every node is complete, the result is an empty string.
        treeEntry.forEach(node -> {
            StringBuilder sb = new StringBuilder();
            DynamicObject sourceEntity = node.getDynamicObject("sourceentity");
            String sourceRelField = node.getString("sourcerelfield");
            DynamicObject targetEntity = node.getDynamicObject("targetentity");
            String targetRelField = node.getString("targetrelfield");
            sb.append(BizModeMsgEnum.ENTITY_NAME_TIP.get());
            sb.append(sourceEntity.getLocaleString("name").getLocaleValue());
            sb.append(BizModeMsgEnum.CORRESPOND_TIP.get());
            List<String> fieldNameList = Lists.newArrayList();
            if (HRStringUtils.isEmpty(sourceRelField)) {
                fieldNameList.add(BizModeMsgEnum.ENTITY_FIELD_TIP.get());
            }
            if (targetEntity == null) {
                fieldNameList.add(BizModeMsgEnum.REL_ENTITY_NAME_TIP.get());
            }
            if (HRStringUtils.isEmpty(targetRelField)) {
                fieldNameList.add(BizModeMsgEnum.REL_ENTITY_FIELD_TIP.get());
            }
            if (CollectionUtils.isEmpty(fieldNameList)) {
                return;
            }
            // The missing parts are joined with "、" and wrapped in the double quotation mark
            // constant. Node messages are then concatenated with no separator.
            String msg = fieldNameList.stream()
                    .collect(Collectors.joining("、", ConfigItemConstants.DOUBLE_QUOTATION_MARKS, ConfigItemConstants.DOUBLE_QUOTATION_MARKS));
            sb.append(msg).append(BizModeMsgEnum.IS_EMPTY_TIP.get());
            msgList.add(sb.toString());
        });
        return String.join("", msgList);
    }

    //判断字段是否为基础资料字段
    private boolean isF7Field(IDataEntityType dataEntityType, String relField) {
        // Only top-level fields and the fields of first-level entries are checked, matched by
        // property name.
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof BasedataProp && relField.equals(property.getName())) {
                return true;
            }
            if (property instanceof EntryProp) {
                DataEntityPropertyCollection entryItemTypeCol = ((EntryProp) property).getItemType().getProperties();
                for (IDataEntityProperty iDataEntityProperty : entryItemTypeCol) {
                    if (iDataEntityProperty instanceof BasedataProp && relField.equals(iDataEntityProperty.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 获取同时导配置项或者关联引用时，需要导出的配置树、配置项、关联引用数据
     *
     * @param allConfItemEntityNumList
     * @return
     */
    @Override
    public List<HrConfItemDataBo> getHrConfItemItselfData(List<String> allConfItemEntityNumList) {
        // Empty input returns null, while input that matches no enabled item returns an empty
        // list. Callers must handle both.
        List<HrConfItemDataBo> hrConfItemDataBoList = new ArrayList<>(10);
        if (ObjectUtils.isEmpty(allConfItemEntityNumList)) {
            return null;
        }
        //查询配置项数据
        CommonServiceImpl confItemTreeService = new CommonServiceImpl("hrcc_configitems");
        QFilter confItemEnableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] confItemDynArr = confItemTreeService.query("id, group,number,issyspreset",
                new QFilter[]{new QFilter("number", "in", allConfItemEntityNumList), confItemEnableFilter});
        if (ObjectUtils.isEmpty(confItemDynArr)) {
            return hrConfItemDataBoList;
        }
        List<Long> relIdList = new ArrayList<>(10);
        Set<Long> confItemIdSet = new HashSet<>(16);
        Set<String> longNumberSet = new HashSet<>(16);
        Set<String> sysPreSet = Arrays.stream(confItemDynArr)
                .filter(dyn -> dyn.getBoolean("issyspreset")).map(dyn -> dyn.getString("number"))
                .collect(Collectors.toSet());
        //过滤掉非系统预置的数据，以系统预置的为准
        for (DynamicObject confItemDyn : confItemDynArr) {
            String entityNumber = confItemDyn.getString("number");
            if (!sysPreSet.contains(entityNumber) || confItemDyn.getBoolean("issyspreset")) {
                confItemIdSet.add(confItemDyn.getLong("id"));
                // A group long number such as "A.B.C" adds A, B and C, so every ancestor tree node
                // is exported along with the group itself.
                String[] longNumberArr = confItemDyn.getString("group.longnumber").split("\\.");
                longNumberSet.addAll(Arrays.stream(longNumberArr).collect(Collectors.toSet()));
            }
        }
        //关联引用数据
        CommonServiceImpl confItemRelService = new CommonServiceImpl("hrcc_relentityconf");
        List<DynamicObject> relConfItemList = confItemRelService.queryOriginalList("id,configitem.id",
                new QFilter[]{new QFilter("configitem", "in", confItemIdSet)});
        if (!ObjectUtils.isEmpty(relConfItemList)) {
            relIdList = relConfItemList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        //配置项树数据
        CommonServiceImpl confTreeService = new CommonServiceImpl("hrcc_configtree");
        DynamicObject[] confTreeDynArr = confTreeService.query("id, number", new QFilter[]{new QFilter(
                "number", "in", longNumberSet), ENABLE_FILTER});

        List<Long> confTreeIdList = new ArrayList<>(10);
        if (!ObjectUtils.isEmpty(confTreeDynArr)) {
            confTreeIdList = Arrays.stream(confTreeDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        HrConfItemDataBo confTreeBo = new HrConfItemDataBo();
        HrConfItemDataBo confItemBo = new HrConfItemDataBo();
        HrConfItemDataBo relEntityBo = new HrConfItemDataBo();
        confTreeBo.setEntityNumber("hrcc_configtree").setIdList(confTreeIdList);
        confItemBo.setEntityNumber("hrcc_configitems").setIdList(new ArrayList<>(confItemIdSet));
        // The tree and item entries are always added even if their id lists are empty. The
        // relation entry is added only when relations exist.
        hrConfItemDataBoList.add(confTreeBo);
        hrConfItemDataBoList.add(confItemBo);
        if (!ObjectUtils.isEmpty(relIdList)) {
            relEntityBo.setEntityNumber("hrcc_relentityconf").setIdList(relIdList);
            hrConfItemDataBoList.add(relEntityBo);
        }
        return hrConfItemDataBoList;
    }

    /**
     * 处理配置项数据加载
     * @param exportUrl 数据包路径
     * @return 同步配置项数据结果
     */
    @Override
    public Map<String, Object> handleConfItemImportData(String exportUrl) {
        LOG.info("handleConfItemImportData start,exportUrl={}", exportUrl);
        long startTime = System.currentTimeMillis();
        Map<String, Object> retMap = new HashMap<>(16);
        // Defaults are set before the package is read, so an empty package still returns them.
        initBeforeHandleConfItemData(retMap);
        // 获取配置项平台数据
        MainEntityBo confItemEntityBo = getConfItemImportDataByUrl(exportUrl);
        if (confItemEntityBo == null) {
            return retMap;
        }
        retMap = handleImportData(retMap,confItemEntityBo);
        LOG.info("handleConfItemImportData end,cost={}ms", System.currentTimeMillis() - startTime);
        return retMap;

    }

    public Map<String, Object> handleImportData(Map<String, Object> retMap,MainEntityBo confItemEntityBo){
        String confItemEntityNum = confItemEntityBo.getEntityNumber();
        initConfItemKeyField(confItemEntityNum);
        ConfItemValidBo confItemValidBo = new ConfItemValidBo(confItemEntityNum);
        confItemValidBo.validConfItemData(confItemEntityBo);

        Set<Object> allValidFailRowDataPkIdSet = new HashSet<>(16);
        Set<Object> allValidFailConfItemRowDataPkIdSet = new HashSet<>(16);
        StringBuilder cheErrCueMsgSb = new StringBuilder();
        StringBuilder buInCtrRangeNotExistBuilder = new StringBuilder();
        for (RowDataValidCueBo rowDataValidCueBo : confItemValidBo.getF7RowDataValidCueBoList()) {
            if (rowDataValidCueBo.getValidSuccess()) {
                continue;
            }
            allValidFailRowDataPkIdSet.add(rowDataValidCueBo.getEntityDataPkId());
            allValidFailConfItemRowDataPkIdSet.add(rowDataValidCueBo.getConfItemDataPkId());
            cheErrCueMsgSb.append(rowDataValidCueBo.getF7ProNotExistsSb().toString());
            cheErrCueMsgSb.append(rowDataValidCueBo.getMulF7ProNotExistsSb().toString());
            buInCtrRangeNotExistBuilder.append(rowDataValidCueBo.getBuInCtrRangeNotExistSb().toString());
        }
        // 执行同步，跳过校验失败的行
        String cheHisErrMsg = syncConfItemData(confItemEntityBo, confItemValidBo, allValidFailRowDataPkIdSet);
        // 为了同步成功之后对实体数据的处理
        List<RowDataBo> syncSuccessConfItemEntityRowList = confItemEntityBo.getRowDataBoList().stream()
                .filter(rowDataBo -> !allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId()))
                .collect(Collectors.toList());
        retMap.put("successCount", syncSuccessConfItemEntityRowList.size());
        // The failed count is the number of distinct config item pk ids, not the number of failed
        // entity rows.
        retMap.put("failedCount", allValidFailConfItemRowDataPkIdSet.size());
        cheErrCueMsgSb.append(buInCtrRangeNotExistBuilder);
        if (StringUtils.isNotEmpty(cheHisErrMsg)) {
            cheErrCueMsgSb.append("\r\n").append(cheHisErrMsg);
        }
        String failMsg = cheErrCueMsgSb.toString();
        retMap.put("msg", failMsg);
        Map<Object, String> possMicroServiceResult = null;
        // If the microservice post throws, its message is appended and the result stays null, so
        // handleRetMap leaves the counts unchanged.
        try {
            possMicroServiceResult = syncPostMicroservice(confItemEntityBo, syncSuccessConfItemEntityRowList);
        }catch (HDTCBizException exception){
            retMap.put("msg", failMsg + "\r\n" + exception.getMessage());
        }
        handleRetMap(confItemEntityNum, possMicroServiceResult, syncSuccessConfItemEntityRowList, retMap);
        // "msg" is always set above, so code is 1 whenever any validation, history or microservice
        // message exists and 0 otherwise.
        retMap.put("code", StringUtils.isNotBlank(retMap.get("msg").toString()) ? 1 : 0);
        return retMap;
    }

    /**
     * Rows the microservice reported moves from success to failed. For example, 10 succeeded, 2
     * failed and 3 reported gives 7 and 5. The shift uses the size of the result map, not the
     * number of matched rows.
     */
    private void handleRetMap(String confItemEntityNum, Map<Object, String> possMicroServiceResult, List<RowDataBo> syncSuccessConfItemEntityRowList, Map<String, Object> retMap) {
        if (!ObjectUtils.isEmpty(possMicroServiceResult)) {
            String errMsg = (String)retMap.get("msg");
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(confItemEntityNum);
            boolean isContainsNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
            boolean isContainsName = ConfItemUtils.entityContainsProName(mainEntityType, "name");
            StringBuilder errMsgSb = new StringBuilder(errMsg);
            if (StringUtils.isNotEmpty(errMsg)){
                errMsgSb.append("\r\n");
            }
            // Only rows that passed validation and have an entry in the microservice result get a
            // line in the message.
            syncSuccessConfItemEntityRowList.stream()
                    .filter(rowDataBo -> possMicroServiceResult.containsKey(rowDataBo.getPkId()))
                    .forEach(rowBo -> {
                        String confItemEntityDataIde = ConfItemUtils.getEntityDataIde(isContainsNumber, isContainsName, rowBo.getFieldBoList());
                        errMsgSb.append(MessageFormat.format(TransferValidCueEnum.POST_MICROSERVICE.getValidCue(),
                                        confItemEntityNum,
                                        rowBo.getPkId().toString(), confItemEntityDataIde, possMicroServiceResult.get(rowBo.getPkId())))
                                .append("\r\n");
                    });
            retMap.put("successCount", (Integer)retMap.get("successCount") - possMicroServiceResult.size());
            retMap.put("failedCount",  (Integer)retMap.get("failedCount") + possMicroServiceResult.size());
            retMap.put("msg", errMsgSb.toString());
        }
    }

    /**
     * A blank parameter string returns an empty map and posts nothing. Otherwise one result map,
     * keyed by row pk id, is shared across every microservice entry in the list.
     */
    public Map<Object, String> syncPostMicroservice(MainEntityBo confItemEntityBo, List<RowDataBo> syncSuccessConfItemEntityRowList){
        String confItemMicroserviceListStr = confItemEntityBo.getConfItemMicroserviceParams();
        if (StringUtils.isNotEmpty(confItemMicroserviceListStr)){
            List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = JSONArray.parseArray(confItemMicroserviceListStr, ConfItemMicroserviceInfo.class);
            Map<Object, String> retMap = new HashMap<>(16);
            for (ConfItemMicroserviceInfo confItemMicroserviceInfo : confItemMicroserviceInfoList) {
                batchSyncPostProcess(confItemEntityBo, syncSuccessConfItemEntityRowList, retMap, confItemMicroserviceInfo);
            }
            return retMap;
        }
        return new HashMap<>();
    }


}
