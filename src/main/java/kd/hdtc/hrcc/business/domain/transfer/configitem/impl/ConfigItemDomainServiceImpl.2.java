package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.utils.DfsCycleCheckServiceHelper;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);

    private final IConfigItemEntityService configItemEntityService =
        ServiceFactory.getService(IConfigItemEntityService.class);

    private final IConfigItemRelEntityService relEntityConfService =
        ServiceFactory.getService(IConfigItemRelEntityService.class);

    private final IBosEntityObjectEntityService bosEntityObjectEntityService =
        ServiceFactory.createInstance(IBosEntityObjectEntityService.class);

    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    private final DfsCycleCheckServiceHelper<String> circleChecker = new DfsCycleCheckServiceHelper<>();

    @Override
    public String queryNewConfigItemOrderField(final DynamicObject dynamicObject) {
        DynamicObject groupDyn = dynamicObject.getDynamicObject("group");
        if (groupDyn == null) {
            return null;
        }
        QFilter groupIdFilter = new QFilter("group", "=", Long.parseLong(groupDyn.getString("masterid")));
        // Rows are sorted by orderfield descending, so index 0 holds the largest orderfield in the
        // group. This is a string comparison.
        DynamicObject[] configItemArray =
            configItemEntityService.query("id,name,number,confignumber,group,supportaddtopacket,issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield",
                new QFilter[] {groupIdFilter}, "orderfield desc");
        QFilter numberFilter = new QFilter("number", "=", dynamicObject.getString("number"));
        DynamicObject configItem =
            configItemEntityService.queryOne("id,name,number,confignumber,group,supportaddtopacket,issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield",
                new QFilter[] {numberFilter});
        if (configItem != null) {
            DynamicObject group = (DynamicObject)configItem.get("group");
            // An item with this number that already sits in this group keeps its current
            // orderfield, so saving it again does not give it a new position. The group filter
            // above uses masterid, but this check compares ids.
            if (group.getLong("id") == groupDyn.getLong("id")) {
                return configItem.getString("orderfield");
            }
        }
        if (!ObjectUtils.isEmpty(configItemArray)) {
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                // The last dot-separated segment must be numeric, or parseInt throws. For example,
                // a largest value ending in ".7" passes 8 to getNewOrderNum. A value with no dot
                // falls through and gets 1.
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1) {
                    // 取maxOrderFieldArr最后一位数字 +1 重新设置为orderNum
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    return groupDyn.getString("orderfield") + "." + getNewOrderNum(maxOrderNum);
                }
            }
        }
        // An empty group, or one whose largest orderfield has no dot, gets sequence 1 under the
        // group's orderfield.
        return groupDyn.getString("orderfield") + "." + getNewOrderNum(1);
    }

    @Override
    public void saveConfigItem(final DynamicObject dataEntity) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection relEntityDys = dataEntity.getDynamicObjectCollection("treeentryentity");
        // Every tree entry must have a distinct id, or toMap throws IllegalStateException. Every
        // non-root pid must point to an entry in this same collection.
        Map<Long, DynamicObject> relEntityConfMap =
            relEntityDys.stream().collect(Collectors.toMap(rel -> rel.getLong("id"), rel -> rel));
        List<DynamicObject> relEntitySaveList = Lists.newArrayListWithCapacity(relEntityDys.size());
        relEntityDys.stream().forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            Long id = rel.getLong("id");
            relEntity.set("id", id);
            Long pid = rel.getLong("pid");
            // A pid of 0 marks a root row. Its longnumber is only its own id string.
            if (pid == 0) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                DynamicObject parent = relEntityConfMap.get(pid);
                relEntity.set("parent", parent.getLong("id"));
                // The longnumber lists the ids from the root down, joined by "!". Rows 1 → 2 → 3
                // give "1!2!3", using the ID.toStringId form of each id.
                relEntity.set("longnumber", structLongNumber(relEntityConfMap, parent) + "!" + ID.toStringId(id));
            }
            DynamicObject relEntityDyn = rel.getDynamicObject("targetentity");
            String keyFields = getRelEntityKeyFields(relEntityDyn == null ? null : relEntityDyn.getString("number"),
                dataEntity.getString("keyfields"));
            relEntity.set("keyfields", keyFields);
            relEntity.set("sourceentity", rel.getDynamicObject("sourceentity"));
            relEntity.set("sourcefieldnumber", rel.getString("sourcerelfield"));
            relEntity.set("relcomparator", rel.getString("logicalrel"));
            relEntity.set("relentity", relEntityDyn);
            relEntity.set("relfieldnumber", rel.getString("targetrelfield"));
            relEntity.set("configitem", dataEntity);
            relEntity.set("configitemnumber", dataEntity.getString("number"));
            relEntity.set("creator", currUserId);
            // The order is the row's position in the tree entry, so the saved relations keep the
            // on-screen sequence.
            relEntity.set("order", relEntityDys.indexOf(rel));
            relEntitySaveList.add(relEntity);
        });

        // This runs only after the loop has read every row. From here on, the relations live only
        // in the relation entity, not in the config item's own collection.
        dataEntity.getDynamicObjectCollection("treeentryentity").clear();

        // 先删除，再全量保存
        relEntityConfService.deleteByFilter(new QFilter("configitem", "=", dataEntity.getLong("id")).toArray());
        relEntityConfService.save(relEntitySaveList.toArray(new DynamicObject[0]));
    }

    @Override
    public void saveConfigItemNotOp(DynamicObject[] dataEntityArr) {

        // Existing items with the same confignumber, and their relations, are removed first. The
        // copies saved below then replace them instead of duplicating them.
        delDbExistData(dataEntityArr);

        // 复制字段到下列表
        CommonServiceImpl commonService = new CommonServiceImpl("hrcc_configitems");
        List<DynamicObject> dynList = new ArrayList<>(10);
        for (DynamicObject dyn : dataEntityArr) {
            DynamicObject toConfItemDyn = commonService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, toConfItemDyn);
            // The source id is set explicitly after copying, so the saved row keeps the same
            // primary key as the incoming object.
            toConfItemDyn.set("id", dyn.getLong("id"));
            dynList.add(toConfItemDyn);
        }
        configItemEntityService.save(dynList.toArray(new DynamicObject[0]));
    }

    @Override
    public void delConfItemAndRelCof(List<Long> confItemPkIdList) {
        if (CollectionUtils.isEmpty(confItemPkIdList)) {
            return;
        }
        // 实体配置项中存在，才进行删除操作
        List<DynamicObject> confItemDynList = configItemEntityService.queryOriginalList("id",
            new QFilter[] {new QFilter("id", "in", confItemPkIdList)});
        if (CollectionUtils.isEmpty(confItemDynList)) {
            return;
        }
        List<Long> confItemExistPkIdList =
            confItemDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        relEntityConfService.deleteByFilter(new QFilter("configitem", "in", confItemExistPkIdList).toArray());
        configItemEntityService.deleteByFilter(new QFilter("id", "in", confItemExistPkIdList).toArray());
    }

    private void delDbExistData(DynamicObject[] dataEntityArr) {
        if (dataEntityArr == null) {
            return;
        }
        List<String> numberList =
            Arrays.stream(dataEntityArr).map(dyn -> dyn.getString("confignumber")).collect(Collectors.toList());
        DynamicObject[] dbDataDycArr =
            configItemEntityService.query("id,confignumber", new QFilter("confignumber", "in", numberList).toArray());
        if (ObjectUtils.isEmpty(dbDataDycArr)) {
            return;
        }

        Map<Long, String> dbDataDycMap = Arrays.stream(dbDataDycArr)
            .collect(Collectors.toMap(dyc -> dyc.getLong("id"), (dyc) -> dyc.getString("confignumber"), (k1, k2) -> k1));
        relEntityConfService.deleteByFilter(new QFilter("configitem", "in", dbDataDycMap.keySet()).toArray());
        configItemEntityService.deleteByFilter(new QFilter("confignumber", "in", dbDataDycMap.values()).toArray());
    }

    /**
     * This walks up the pid chain until it reaches a row with pid 0. Every ancestor must be
     * present in the map, and the chain must end at a root.
     */
    private String structLongNumber(final Map<Long, DynamicObject> relEntityConfMap, final DynamicObject parent) {
        long parentId = parent.getLong("id");
        long pid = parent.getLong("pid");
        if (pid == 0) {
            return ID.toStringId(parentId);
        }
        return structLongNumber(relEntityConfMap, relEntityConfMap.get(pid)) + "!" + ID.toStringId(parentId);
    }

    @SuppressWarnings("unused")
    private void structRelEntitySaveEntityMap(final Map<Long, DynamicObject> relEntityConfMap,
        final DynamicObject dyn, final DynamicObject newDyn, final List<Map<String, Object>> relEntityList) {
        long currUserId = RequestContext.get().getCurrUserId();
        relEntityList.forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            Long id = (Long)rel.get("id");
            relEntity.set("id", id);
            Long pid = (Long)rel.get("pid");
            if (pid.equals(0L)) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                relEntity.set("parent", relEntityConfMap.get(pid));
                relEntity.set("longnumber", relEntityConfMap.get(pid).getString("longnumber") + "!" + ID.toStringId(id));
            }
            DynamicObject relEntityDyn = (DynamicObject)rel.get("targetentity");
            String keyFields = getRelEntityKeyFields(relEntityDyn != null ? relEntityDyn.getString("number") : null,
                dyn.getString("keyfields"));
            relEntity.set("keyfields", keyFields);
            relEntity.set("sourceentity", rel.get("sourceentity"));
            relEntity.set("sourcefieldnumber", rel.get("sourcerelfield"));
            relEntity.set("relcomparator", rel.get("logicalrel"));
            relEntity.set("relentity", rel.get("targetentity"));
            relEntity.set("relfieldnumber", rel.get("targetrelfield"));
            relEntity.set("configitem", newDyn);
            relEntity.set("configitemnumber", newDyn.getString("number"));
            relEntity.set("creator", currUserId);
            relEntity.set("order", relEntityList.indexOf(rel));
            relEntityConfMap.put(relEntity.getLong("id"), relEntity);
        });
    }

    /**
     * Key fields are a comma-wrapped list such as ",code,name,". If the related entity lacks any
     * listed field, the list falls back to ",number,". That happens only when more than one key
     * field was given and the entity has a number. Otherwise it falls back to ",id,". When an
     * entity number is given, keyFields must not be null.
     */
    private String getRelEntityKeyFields(final String entityNumber, String keyFields) {
        if (StringUtils.isEmpty(entityNumber)) {
            return keyFields;
        }
        MainEntityType relEntityType = MetadataUtils.getMainEntityType(entityNumber);
        List<String> keyFieldList = Arrays.stream(keyFields.split(",")).filter(HRStringUtils::isNotEmpty)
            .collect(Collectors.toList());
        if (!ConfItemUtils.entityContainsAllProName(relEntityType, keyFieldList)) {
            if (keyFieldList.size() > 1 && ConfItemUtils.entityContainsNumber(relEntityType)) {
                keyFields = ",number,";
            } else {
                keyFields = ",id,";
            }
        }
        return keyFields;
    }

    @Override
    public DynamicObjectCollection handleRelConfigItem(final String entityNumber, final DynamicObject dyc,
        final int fieldType) {
        DynamicObjectCollection relConfigItemList;
        // fieldType 0 reads relconfigitem from the first row of entryentity, so that entry must
        // hold at least one row. Any other value reads it from the top level.
        if (fieldType == 0) {
            relConfigItemList =
                dyc.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("relconfigitem");
        } else {
            relConfigItemList = dyc.getDynamicObjectCollection("relconfigitem");
        }
        Map<String, String> entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(entityNumber);

        MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
        Map<String, DynamicObject> entryMap =
            bosEntityObjectEntityService.queryOneByNumberList(new ArrayList<>(entityAllRefF7ProMap.values()));
        // This returns null, not an empty collection, when no referenced entity is found.
        // Otherwise each item is added to relConfigItemList and also returned in dys.
        if (CollectionUtils.isEmpty(entryMap)) {
            return null;
        }

        entryMap.values().forEach(val -> {
            DynamicObject item = relConfigItemList.addNew();
            item.set("fbasedataid", val);
            dys.add(item);
        });
        return dys;
    }

    /**
     * This works depth first. The main entity is appended, then each qualifying related base-data
     * entity is gathered by a recursive call into the same list, then the system config item data.
     */
    @Override
    public List<MainEntityBo> getConfItemData(final TransferDataParamBo transferDataParamBo,
        final List<MainEntityBo> mainEntityBoList) {
        String confItemNumber = transferDataParamBo.getConfItemEntityNum();
        DynamicObject curConfItemDyn = getCurConfItemDyn(confItemNumber);
        if (curConfItemDyn == null) {
            return new ArrayList<>(10);
        }
        initConfItemTransferDataParamBo(transferDataParamBo, confItemNumber, curConfItemDyn);
        MainEntityBo mainEntityBo = getMainAndSubEntityData(transferDataParamBo, confItemNumber, curConfItemDyn);
        if (mainEntityBo == null) {
            return mainEntityBoList;
        }
        mainEntityBoList.add(mainEntityBo);
        // 查询关联实体以及属性，递归调取迁移清洗的所有基础资料
        Map<String, List<Object>> hrRelF7ProFilterMap =
            getRelF7ProFilterMap(mainEntityBo, mainEntityBo.getHrConfItemEntityNumList());

        Set<String> relBaseEntityBlackSet = getEntityBlackList();

        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        LOG.info("getConfItemData,relF7ProVsF7EntityNumMap={},HrConfItemEntityNumList={},SysConfItemEntityNumList={}",
            relF7ProVsF7EntityNumMap, mainEntityBo.getHrConfItemEntityNumList(),
            mainEntityBo.getSysConfItemEntityNumList());

        List<String> hrConfItemEntityNumList = mainEntityBo.getHrConfItemEntityNumList();

        for (Map.Entry<String, String> f7ProEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String fieldKey = f7ProEntry.getKey();
            String baseDataEntityNum = f7ProEntry.getValue();
            List<Object> fieldValueList = hrRelF7ProFilterMap.get(fieldKey);

            // 需要过滤黑名单基础资料、主实体
            if (relBaseEntityBlackSet.contains(baseDataEntityNum)
                || CollectionUtils.isEmpty(fieldValueList)
                || !hrConfItemEntityNumList.contains(baseDataEntityNum)
                || baseDataEntityNum.equals(confItemNumber)
                || MetadataUtils.isF7ItemClass(confItemNumber, fieldKey)) {
                continue;
            }

            // The checker is shared across the whole recursion. An edge that closes a loop aborts
            // with the path joined by "->", for example "a->b->a".
            circleChecker.addLine(confItemNumber, baseDataEntityNum);
            List<List<String>> circularList = circleChecker.find();
            if (CollectionUtils.isNotEmpty(circularList)) {
                List<String> circularEntityNumList =
                    circularList.stream().flatMap(Collection::stream).collect(Collectors.toList());
                throw new KDBizException(new ErrorCode("circularEntityNumExists",
                    String.join("->", circularEntityNumList)));

            }

            // confItemEntityNumSet is an instance field and is never cleared here. An entity
            // already gathered on this instance is not fetched again.
            if (confItemEntityNumSet.contains(baseDataEntityNum)) {
                LOG.info(
                    "getConfItemData infinite loop,baseDataEntityNum={},confItemEntityNumSet={},circleChecker={}",
                    baseDataEntityNum, confItemEntityNumSet, circleChecker.getCycleDetector().getVerticesInCycles());
                continue;
            }

            LOG.info("handleConfItemRelBaseData,baseDataEntityNum={},fieldValues={}", baseDataEntityNum, fieldValueList);

            // The related base data is selected by id, using the values collected for this field.
            TransferDataParamBo relTransferDataParamBo = new TransferDataParamBo(
                    baseDataEntityNum, baseDataEntityNum, "id", confItemNumber);

            initParamTransferDataBo(relTransferDataParamBo, "in", fieldValueList);
            getConfItemData(relTransferDataParamBo, mainEntityBoList);

        }
        // System config item data is handled only after all HR-related entities have been
        // followed.
        handleSysConfItemData(transferDataParamBo, mainEntityBo, relBaseEntityBlackSet);
        return mainEntityBoList;
    }

    /**
     * 设置配置项后处理微服务。
     *
     * @param mainEntityBo
     * @param curConfItemDyn
     */
    private void setConfItemPostMicroservice(MainEntityBo mainEntityBo, DynamicObject curConfItemDyn) {
        if (mainEntityBo == null || curConfItemDyn == null) {
            return;
        }
        DynamicObjectCollection microserviceCol = curConfItemDyn.getDynamicObjectCollection("postservice");
        if (microserviceCol == null) {
            return;
        }
        List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = new ArrayList<>(16);
        for (DynamicObject microserviceDyn : microserviceCol) {
            DynamicObject mulMicroserviceDyn = microserviceDyn.getDynamicObject("fbasedataid");
            // 判断多选基础资料是否启用
            if (!mulMicroserviceDyn.getBoolean("enable")) {
                continue;
            }
            ConfItemMicroserviceInfo confItemMicroserviceInfo = new ConfItemMicroserviceInfo(mulMicroserviceDyn);

            confItemMicroserviceInfoList.add(confItemMicroserviceInfo);
        }
        if (CollectionUtils.isNotEmpty(confItemMicroserviceInfoList)) {
            mainEntityBo.setConfItemMicroserviceParams(JSONArray.toJSONString(confItemMicroserviceInfoList));
        }
    }

    // 初始化信息
    private void initConfItemTransferDataParamBo(final TransferDataParamBo transferDataParamBo, String confItemNumber,
        final DynamicObject curConfItemDyn) {
        // 设置黑名单
        transferDataParamBo.setBaseEntityBlackList(getEntityBlackList());
        // 设置实体类型
        MainEntityType dataEntityType = MetadataUtils.getMainEntityType(confItemNumber);
        transferDataParamBo.setDataEntityType(dataEntityType);
        transferDataParamBo.setNeedAllHis(curConfItemDyn.getBoolean("needallhis"));
        // 设置配置所用的实体编码
        transferDataParamBo.setConfItemEntityNum(confItemNumber);
    }

    // 获取主、明细、关联实体数据
    private MainEntityBo getMainAndSubEntityData(final TransferDataParamBo transferDataParamBo, String confItemNumber,
        final DynamicObject curConfItemDyn) {
        List<TransferDataParamBo> transferDataParamBoList = new ArrayList<>(10);
        transferDataParamBoList.add(transferDataParamBo);
        MainEntityBo mainEntityBo = new MainEntityBo(transferDataParamBo.getEntityNumber(),
            transferDataParamBo.getParentEntity(), transferDataParamBo.getNeedAllHis());
        mainEntityBo.generateEntityData(transferDataParamBoList);
        if (CollectionUtils.isEmpty(mainEntityBo.getRowDataBoList())) {
            return null;
        }
        // The number is recorded only after data rows are found. An entity with no rows can
        // therefore be tried again from another reference.
        confItemEntityNumSet.add(confItemNumber);

        Map<String, List<RowDataBo>> allRelEntityBoMap = new HashMap<>(16);
        allRelEntityBoMap.put(confItemNumber, mainEntityBo.getRowDataBoList());
        DynamicObject[] subEntityRelationArr = getConfItemSubEntityRelation(transferDataParamBo.getConfItemEntityNum());
        List<RelEntityBo> relSubEntityData =
            getRelSubEntityData(transferDataParamBo, subEntityRelationArr, allRelEntityBoMap);
        mainEntityBo.setRelEntityBoList(relSubEntityData);

        setRelEntityRelationField(mainEntityBo, subEntityRelationArr);
        // 设置迁移入库后的微服务
        setConfItemPostMicroservice(mainEntityBo, curConfItemDyn);
        return mainEntityBo;
    }

    private void setRelEntityRelationField(MainEntityBo mainEntityBo, DynamicObject[] subEntityRelationArr) {
        Map<String, Set<String>> sourceFieldNumVsRelEntityNumMap = mainEntityBo.getSourceFieldNumVsRelEntityNumMap();
        if (!ObjectUtils.isEmpty(subEntityRelationArr)) {
            for (DynamicObject subEntityRelDyn : subEntityRelationArr) {
                String sourceFieldNum = subEntityRelDyn.getString("sourcefieldnumber");
                // Several related entities can share one source field. The set keeps each entity
                // number once per field.
                sourceFieldNumVsRelEntityNumMap.putIfAbsent(sourceFieldNum, new HashSet<>(16));
                sourceFieldNumVsRelEntityNumMap.get(sourceFieldNum)
                    .add(subEntityRelDyn.getDynamicObject("relentity").getString("number"));
            }
        }
    }

    // 获取配置项数据，如果有同名的配置项，则优先使用系统预置的配置项
    private DynamicObject getCurConfItemDyn(String confItemNumber) {
        List<DynamicObject> currentItemDynList = getEnableConfItemInfoByEntityNumbers(
            "id,number,issyspreset,needallhis,postservice", ImmutableSet.of(confItemNumber), "hrcc_configitems", "number");
        if (CollectionUtils.isEmpty(currentItemDynList)) {
            return null;
        }
        List<DynamicObject> presetConfItemDynList =
            currentItemDynList.stream().filter(dyn -> dyn.getBoolean("issyspreset")).collect(Collectors.toList());

        DynamicObject curConfItemDyn;
        // A system preset item wins over others with the same number. Otherwise the first returned
        // row is used.
        if (CollectionUtils.isNotEmpty(presetConfItemDynList)) {
            curConfItemDyn = presetConfItemDynList.get(0);
        } else {
            curConfItemDyn = currentItemDynList.get(0);
        }
        return curConfItemDyn;
    }

}
