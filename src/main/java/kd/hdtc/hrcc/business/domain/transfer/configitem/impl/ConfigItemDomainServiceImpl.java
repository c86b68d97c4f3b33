package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.utils.DbTypeConverter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.HisEventEntityTypeEnum;
import kd.hdtc.hrcc.business.common.enums.TransferValidCueEnum;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.RowDataUpParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.ConfItemValidBo;
import kd.hdtc.hrcc.business.common.model.confitem.valid.RowDataValidCueBo;
import kd.hdtc.hrcc.business.common.utils.DfsCycleCheckServiceHelper;
import kd.hdtc.hrcc.business.common.utils.confItem.ConfItemUtils;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfBakLogEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrcc.common.constants.ConfigItemConstants;
import kd.hdtc.hrcc.common.enums.EntityPropertyTypeEnum;
import kd.hdtc.hrcc.common.model.ConfItemMicroserviceInfo;
import kd.hdtc.hrdbs.business.domain.metadata.IMetaDataPresetDataDomainService;
import kd.hdtc.hrdbs.business.domain.metadata.impl.MetaDatePresetDataDomainServiceImpl;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDeleteService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    /**
     * Columns that syncConfigTree reads from each config group before turning it into the map sent
     * to ricc.
     */
    private static final String SELECT_CONFIG_TREE_FIELD = "id,name,number,parent,issyspreset,enable,orderfield";
    /**
     * Columns of stored relation rows that loadRelEntityEntry copies into the editable tree entry,
     * including the parent link and the comparator between source and related fields.
     */
    private static final String SELECT_REL_ENTITY_FIELD =
        "id,parent,sourceentity,sourcefieldnumber,relentity,relfieldnumber,relcomparator";
    /**
     * Columns read for config items; the order-number queries reuse it even though they only
     * inspect orderfield and group.
     */
    private static final String SELECT_CONFIG_ITEM_FIELD =
        "id,name,number,confignumber,group,supportaddtopacket,issyspreset,importtype,plugin,custparampage,bizentity,enable,orderfield";
    /**
     * Prefix that handlePrefixC puts in front of the numbers of non-preset groups and items before
     * they are sent to ricc.
     */
    private static final String PREFIX_C = "c_";
    /**
     * Map key that marks a group, item or pack scheme as preset in every payload sent to ricc.
     */
    private static final String ISPRESET = "ispreset";
    /**
     * Sort field of relation rows; it holds each row's position in its tree entry when saved.
     */
    private static final String ORDER = "order";
    /**
     * 配置项相关实体
     **/
    private final IConfigItemEntityService configItemEntityService =
        ServiceFactory.getService(IConfigItemEntityService.class);
    /**
     * Entity service for config groups, the tree nodes that config items belong to.
     */
    private final IConfigGroupEntityService configTreeEntityService =
        ServiceFactory.getService(IConfigGroupEntityService.class);
    /**
     * 配置关联项服务
     **/
    private final IConfigItemRelEntityService relEntityConfService =
        ServiceFactory.getService(IConfigItemRelEntityService.class);
    /**
     * Looks up platform entity objects by entity number; used for referenced entities and for
     * getBosEntityObjectByNumber.
     */
    private final IBosEntityObjectEntityService bosEntityObjectEntityService =
        ServiceFactory.createInstance(IBosEntityObjectEntityService.class);
    /**
     * Supplies the blacklist of related base entities that export never follows.
     */
    private final IHRCCBaseConfigEntityService hrccBaseConfigEntityService =
        ServiceFactory.createInstance(IHRCCBaseConfigEntityService.class);
    /**
     * Entity service for the log rows that record each uploaded backup file.
     */
    private final IConfBakLogEntityService configBakLogEntityService =
        ServiceFactory.getService(IConfBakLogEntityService.class);
    /**
     * 配置项相关实体标识集合
     **/
    private final Set<String> confItemEntityNumSet = new HashSet<>(16);

    /**
     * Builds the preset-data SQL text for a set of rows; writeBakEntityDataIntoFile uses it to
     * dump rows before they are deleted.
     */
    private final IMetaDataPresetDataDomainService metaDatePresetDataDomainService =
        new MetaDatePresetDataDomainServiceImpl();
    /**
     * Opening of the id filter handed to getPresetDataString; writeBakEntityDataIntoFile appends
     * the ids and the closing parenthesis.
     */
    private static final String Q_FILTER_STRING = "fid in (";
    /**
     * Set once when the instance is created, so every backup file name produced by this instance
     * carries the same timestamp.
     */
    private final Date nowDate = new Date();
    /**
     * Read from the request context at construction time and written as creator of each backup log
     * row.
     */
    private final Long curUserId = RequestContext.get().getCurrUserId();
    /**
     * Entity number to key-field string such as ",number,"; recreated by
     * initBeforeHandleConfItemData and filled by initConfItemKeyField, and syncEntityItselfData
     * reads it, so it stays null until the first initialisation.
     */
    private Map<String, String> confItemKeyFieldMap;
    /**
     * Keeps every edge added by recursive getConfItemData calls for the life of the instance, so a
     * cycle is found even when it spans separate recursion branches.
     */
    private final DfsCycleCheckServiceHelper<String> circleChecker = new DfsCycleCheckServiceHelper<>();
    /**
     * Loaded lazily by getEntityBlackList and then reused for the life of the instance.
     */
    private Set<String> entityBlackList;
    /**
     * Number of rows per save call in batchSaveEntityData.
     */
    private final int batchSize = 200;
    /**
     * Pattern that getBakDataSqlFileName formats nowDate with.
     */
    private final String yyyyMmDdHhMmSsPure = "yyyyMMddHHmmSSS";
    /**
     * 当前同步的配置项实体标识
     **/
    private String synConfItemEntityNum;
    private final String SPLIT_EQUAL_EMPTY = "= ";

    /**
     * Database ids of the rows found by the most recent key lookup that matched anything;
     * getEntityDbDataPkIdSet replaces the content each time, and syncCtrData uses it to select and
     * delete old control-table rows.
     */
    private final Set<Object> ctrEntityPkIdSet = new HashSet<>(16);

    /**
     * Result-map keys for the number of rows that were imported and the number that were rejected.
     */
    private static final String SUCCESS_COUNT = "successCount";
    private static final String FAILED_COUNT = "failedCount";

    /**
     * Second preset flag column that getNotPresetIdSet falls back to when an entity has no
     * issyspreset.
     */
    private static final String IS_SYSTEM = "issystem";

    /**
     * Runs in its own new transaction: relation rows are removed before the config items, so no
     * relation row is left pointing to a deleted item. Any failure is logged, the transaction is
     * marked for rollback and a localized KDBizException is thrown, and close in the finally block
     * ends the transaction either way.
     */
    @Override
    public void batchDelConfigItem(Set<Long> idSet) {

        TXHandle txHandle = TX.requiresNew();
        try {
            // Relation rows are matched through their configitem reference, the items themselves
            // by id.
            relEntityConfService.deleteByFilter(new QFilter("configitem", "in", idSet).toArray());
            configItemEntityService.deleteByFilter(new QFilter("id", "in", idSet).toArray());
        } catch (Exception e) {
            LOG.error("hrdt delConfigItems error:", e);
            txHandle.markRollback();
            throw new KDBizException(BizModeMsgEnum.DEL_CONFIG_ITEM_FAIL_TIP.get());
        } finally {
            txHandle.close();
        }
    }

    /**
     * Asks ricc to delete the same ids; the set is copied into a list for the call, and any
     * failure is logged and rethrown as a localized KDBizException.
     */
    @Override
    public JSONObject batchDelRiccConfigItem(Set<Long> idSet) {
        try {
            return (JSONObject)HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService", "delConfigItems",
                new Object[] {new ArrayList<>(idSet)});
        } catch (Exception e) {
            LOG.error("sync ricc error(delConfigItems):", e);
            throw new KDBizException(BizModeMsgEnum.DEL_RICC_CONFIG_ITEM_FAIL_TIP.get());
        }
    }


    @Override
    public DynamicObject[] getSysPresetConfigItemInfo(Set<Long> idSet) {
        // Only ids that are marked system preset come back, so callers can tell which of the
        // requested items are preset.
        DynamicObject[] idArr =
            configItemEntityService.query("id", new QFilter("id", "in", idSet).and("issyspreset", "=", "1")
                .toArray());
        // An empty array is returned instead of null when none of the ids is preset.
        if (ObjectUtils.isEmpty(idArr)) {
            return new DynamicObject[0];
        }
        return idArr;
    }

    /**
     * Sends groups whose preset flag equals isSyncSysPreset to ricc; a null or zero pkId sends all
     * of them, any other value sends just that group. Rows are read sorted by level.
     */
    @Override
    public JSONObject syncConfigTree(Long pkId, boolean isSyncSysPreset) {
        QFilter filter = new QFilter("issyspreset", "=", isSyncSysPreset);
        if (pkId != null && pkId != 0) {
            filter.and(new QFilter("id", "=", pkId));
        }
        DynamicObject[] configTreeArr =
            configTreeEntityService.query(SELECT_CONFIG_TREE_FIELD, new QFilter[] {filter}, "level");

        // One map per group, using the field names that ricc's saveConfigTree expects.
        List<Map<String, Object>> configTreeList = Lists.newArrayListWithCapacity(configTreeArr.length);
        Arrays.stream(configTreeArr).forEach(config -> {
            Map<String, Object> paramMap = Maps.newHashMap();
            DynamicObject parent = config.getDynamicObject("parent");
            String enable = config.getString("enable");
            boolean isSysPreset = config.getBoolean("issyspreset");
            paramMap.put("id", config.getLong("id"));
            // Preset numbers are sent unchanged and others get the c_ prefix, e.g. "grp1" becomes
            // "c_grp1".
            paramMap.put("number", isSysPreset ? config.getString("number") : handlePrefixC(config.getString("number")));
            // The multi-language name is sent as the JSON form of its locale string.
            paramMap.put("name", JSONObject.toJSONString(config.getLocaleString("name")));

            // Top-level groups are sent with parent id 0.
            paramMap.put("parent.id", parent == null ? 0L : parent.getLong("id"));
            paramMap.put(ISPRESET, isSysPreset);
            // Every enable value other than "1" is sent as "0".
            paramMap.put("enable", HRStringUtils.equals(enable, "1") ? enable : "0");

            paramMap.put("orderfield", config.getString("orderfield"));
            configTreeList.add(paramMap);
        });
        JSONObject result = new JSONObject();
        // Nothing matched, so no remote call is made and an empty result is returned.
        if (CollectionUtils.isEmpty(configTreeList)) {
            return result;
        }
        return syncRiccConfTree(configTreeList, result);
    }

    /**
     * Sends preset groups given as parameter objects instead of database rows; each is marked
     * preset and enabled.
     */
    @Override
    public JSONObject syncPresetConfigTree(List<PresetConfTreeParamBo> presetConfTreeParamBoList) {
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(presetConfTreeParamBoList)) {
            return result;
        }
        List<Map<String, Object>> configTreeList = new ArrayList<>(10);
        for (PresetConfTreeParamBo presetConfTreeParamBo : presetConfTreeParamBoList) {
            Map<String, Object> treeMap = Maps.newHashMap();
            treeMap.put("id", presetConfTreeParamBo.getPkId());
            treeMap.put("number", presetConfTreeParamBo.getNumber());
            treeMap.put("name", presetConfTreeParamBo.getName());
            treeMap.put("parent.id", presetConfTreeParamBo.getParentId());
            treeMap.put(ISPRESET, Boolean.TRUE);
            treeMap.put("enable", "1");
            treeMap.put("orderfield", presetConfTreeParamBo.getOrderFieldVal());
            configTreeList.add(treeMap);
        }
        if (CollectionUtils.isEmpty(configTreeList)) {
            return result;
        }
        return syncRiccConfTree(configTreeList, result);
    }

    /**
     * Replaces result with ricc's answer on success. On failure it logs and adds "msg" to the
     * passed result, using a generic message for NullPointerException, whose own message can be
     * null.
     */
    private JSONObject syncRiccConfTree(List<Map<String, Object>> configTreeList, JSONObject result) {
        try {
            result = (JSONObject)HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService",
                "saveConfigTree", new Object[] {configTreeList});
        } catch (Exception e) {
            LOG.error("sync ricc error(syncConfigTree):", e);
            if (e instanceof NullPointerException) {
                result.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            } else {
                result.put("msg", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Sends config items whose preset flag equals isSyncSysPreset, or only those in pkIdList when
     * it is not empty, together with the ids of the items each one depends on.
     */
    @Override
    public JSONObject syncConfigItem(List<Long> pkIdList, boolean isSyncSysPreset) {
        QFilter filter = new QFilter("issyspreset", "=", isSyncSysPreset);

        if (CollectionUtils.isNotEmpty(pkIdList)) {
            filter.and(new QFilter("id", "in", pkIdList));
        }
        DynamicObject[] configItemArr =
            configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD, new QFilter[] {filter});
        // Entity numbers of the loaded items, used to look up their dependencies in one pass.
        Set<String> numberSet =
            Arrays.stream(configItemArr).map(configItem -> configItem.getString("number")).collect(Collectors.toSet());
        // For each number, the ids of enabled config items (HR or system) for the entities
        // referenced by its F7 fields.
        Map<String, Set<Long>> allConfItemIdList = getAllConfItemIdList(numberSet);
        List<Map<String, Object>> configItemList = Lists.newArrayListWithCapacity(configItemArr.length);
        for (DynamicObject config : configItemArr) {
            Map<String, Object> paramMap = Maps.newHashMap();
            DynamicObject bizEntity = config.getDynamicObject("bizentity");
            // Items without a business entity are left out of the payload.
            if (bizEntity == null) {
                continue;
            }
            DynamicObject group = config.getDynamicObject("group");
            // Items without a group are also left out.
            if (group == null) {
                continue;
            }
            String enable = config.getString("enable");
            boolean isSysPreset = config.getBoolean("issyspreset");

            paramMap.put("id", config.getLong("id"));
            paramMap.put("name", JSONObject.toJSONString(config.getLocaleString("name")));
            // Preset items use their number, others their confignumber; a blank value falls back
            // to the prefixed number, e.g. number "hr_x" with an empty confignumber is sent as
            // "c_hr_x".
            String confNumber = isSysPreset ? config.getString("number") : config.getString("confignumber");
            paramMap.put("number", HRStringUtils.isBlank(confNumber) ? handlePrefixC(config.getString("number")) : confNumber);
            paramMap.put("page.number", bizEntity.getString("number"));
            paramMap.put("group.id", group.getLong("id"));
            paramMap.put("group.number", group.getString("number"));
            paramMap.put("configtype", "A");
            paramMap.put(ISPRESET, isSysPreset);
            paramMap.put("enable", HRStringUtils.equals(enable, "1") ? enable : "0");
            paramMap.put("supportaddtopacket", true);
            // These items are imported through a microservice that structMicroParam describes,
            // pointing back to this app.
            paramMap.put("importtype", "microService");
            paramMap.put("microParam", structMicroParam());
            paramMap.put("canexportall", true);
            // Present for every loaded number because getAllConfItemIdList adds an entry, possibly
            // empty, for each number in the set.
            Set<Long> relConfigItemSet = allConfItemIdList.get(config.getString("number"));
            List<Map<String, String>> relyItemEntry = new ArrayList<>(10);
            // Each dependency becomes one relyitementry row that holds the dependency's id as a
            // string.
            for (Long rel : relConfigItemSet) {
                Map<String, String> relMap = new HashMap<>(16);
                relMap.put("relyitem.id", String.valueOf(rel));
                relyItemEntry.add(relMap);
            }
            paramMap.put("relyitementry", relyItemEntry);
            paramMap.put("orderfield", config.getString("orderfield"));
            configItemList.add(paramMap);
        }
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(configItemList)) {
            return result;
        }
        return syncRiccConfItem(configItemList, result);
    }

    /**
     * Sends preset items given as parameter objects; an empty input returns an empty result
     * without a remote call.
     */
    @Override
    public JSONObject syncPresetConfigItem(List<PresetConfItemParamBo> presetConfItemParamBoList) {
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(presetConfItemParamBoList)) {
            return result;
        }
        List<Map<String, Object>> configItemList = getPresetConfItemMap(presetConfItemParamBoList);
        if (CollectionUtils.isEmpty(configItemList)) {
            return result;
        }
        return syncRiccConfItem(configItemList, result);
    }

    /**
     * Builds one map per preset item: it is enabled, preset, imported as JSON and uses its number
     * as page.number, and its key fields and order come from the parameter.
     */
    private List<Map<String, Object>> getPresetConfItemMap(List<PresetConfItemParamBo> presetConfItemParamBoList) {
        List<Map<String, Object>> configItemList = new ArrayList<>(10);
        for (PresetConfItemParamBo presetConfItemParamBo : presetConfItemParamBoList) {
            Map<String, Object> presetDataMap = new HashMap<>(16);
            presetDataMap.put("id", presetConfItemParamBo.getPkId());
            presetDataMap.put("name", presetConfItemParamBo.getName());
            presetDataMap.put("number", presetConfItemParamBo.getNumber());
            presetDataMap.put("page.number", presetConfItemParamBo.getNumber());
            presetDataMap.put("group.id", presetConfItemParamBo.getGroupId());
            presetDataMap.put("group.number", presetConfItemParamBo.getGroupNumber());
            presetDataMap.put("configtype", "A");
            presetDataMap.put(ISPRESET, Boolean.TRUE);
            presetDataMap.put("enable", "1");
            presetDataMap.put("supportaddtopacket", true);
            presetDataMap.put("importtype", "json");
            presetDataMap.put("canexportall", true);
            presetDataMap.put("keyfields", presetConfItemParamBo.getKeyFields());
            presetDataMap.put("orderfield", presetConfItemParamBo.getOrderField());
            configItemList.add(presetDataMap);
        }
        return configItemList;
    }

    /**
     * Sends the item maps to ricc's saveConfigItem and handles failures the same way
     * syncRiccConfTree does.
     */
    private JSONObject syncRiccConfItem(List<Map<String, Object>> configItemList, JSONObject result) {
        try {
            result = (JSONObject)HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService",
                "saveConfigItem", new Object[] {configItemList});
        } catch (Exception e) {
            LOG.error("sync ricc error(syncConfigItem):", e);
            if (e instanceof NullPointerException) {
                result.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            } else {
                result.put("msg", e.getMessage());
            }
        }
        return result;
    }

    /**
     * Adds the c_ prefix unless it is already there: "abc" becomes "c_abc", "c_abc" stays the
     * same.
     */
    private String handlePrefixC(String number) {
        if (number.startsWith(PREFIX_C)) {
            return number;
        }
        return PREFIX_C + number;
    }

    /**
     * Tells ricc which service to call for import: cloud hdtc, app hrcc, service
     * IConfigItemService, data passed as a temp file, 1000 rows per batch and no extra parameters.
     */
    private Map<String, Object> structMicroParam() {
        Map<String, Object> microParam = new HashMap<>(6);
        microParam.put("cloud", "hdtc");
        microParam.put("appid", "hrcc");
        microParam.put("servicename", "IConfigItemService");
        microParam.put("filetransfertype", "tempFile");
        microParam.put("batchcount", 1000);
        microParam.put("param", new ArrayList<>());
        return microParam;
    }

    /**
     * Replaces the rows of the tree entry with the stored relation rows of config item id, in
     * their saved order, renaming relentity to targetentity, sourcefieldnumber to sourcerelfield
     * and so on.
     */
    @Override
    public void loadRelEntityEntry(DynamicObjectCollection treeEntry, long id) {
        DynamicObject[] relEntityArr = relEntityConfService.query(SELECT_REL_ENTITY_FIELD,
            new QFilter("configitem", "=", id).toArray(), ORDER);
        // Cleared first so rows left from a previous load do not stay next to the new ones.
        treeEntry.clear();
        Arrays.stream(relEntityArr).forEach(rel -> {
            DynamicObject dyc = new DynamicObject(treeEntry.getDynamicObjectType());
            dyc.set("id", rel.getLong("id"));
            DynamicObject parent = rel.getDynamicObject("parent");
            // Top-level relations get pid 0, the same marker saveConfigItem uses to recognise a
            // root.
            if (parent == null) {
                dyc.set("pid", 0L);
            } else {
                dyc.set("pid", rel.getDynamicObject("parent").getLong("id"));
            }
            dyc.set("sourceentity", rel.getDynamicObject("sourceentity"));
            dyc.set("sourcerelfield", rel.getString("sourcefieldnumber"));
            dyc.set("targetentity", rel.getDynamicObject("relentity"));
            dyc.set("targetrelfield", rel.getString("relfieldnumber"));
            dyc.set("logicalrel", rel.getString("relcomparator"));
            treeEntry.add(dyc);
        });
    }

    /**
     * Returns the numbers among numberSet that belong to enabled config items, or an empty array
     * when none do.
     */
    @Override
    public DynamicObject[] getEnableConfigItemByNumbers(Set<String> numberSet) {
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        DynamicObject[] resultArr = configItemEntityService.query("number",
            numberFilter.and(new QFilter("enable", "=", "1")).toArray());
        if (ObjectUtils.isEmpty(resultArr)) {
            return new DynamicObject[0];
        }
        return resultArr;
    }

    /**
     * Numbers of every enabled config item, with duplicates merged.
     */
    @Override
    public Set<String> getConfigItemNumber() {
        DynamicObject[] result = configItemEntityService.query("number",
            new QFilter("enable", "=", "1").toArray());
        return Arrays.stream(result).map(dyc -> dyc.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Looks items up by confignumber rather than number and returns an empty array when none
     * match.
     */
    @Override
    public DynamicObject[] getConfigItemInfoByConfigItemNumbers(Set<String> configItemNumberSet){
        DynamicObject[] result = configItemEntityService.query("id,confignumber",  new QFilter("confignumber","in",configItemNumberSet).toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    /**
     * Creates one config item per row of entryentity in the chosen group, each numbered and named
     * after its business entity, and creates the relation rows found for that entity in
     * relentityinfo. All items are saved first, then all relation rows, and the new item ids come
     * back in entry order.
     */
    @Override
    public List<Long> batchSaveConfigItem(DynamicObject dataEntity) {
        List<Long> retPkIdList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject groupDyn = dataEntity.getDynamicObject("group");
        String relEntityInfo = dataEntity.getString("relentityinfo");
        List<DynamicObject> confItemList = new ArrayList<>(entryEntity.size());
        Map<Long, DynamicObject> relEntityConfMap = Maps.newHashMap();

        Queue<Long> idQueue = new LinkedList<>();
        // Ids are generated in one call and taken from the queue one by one as items are built.
        long[] ids = ID.genLongIds(entryEntity.size() * 2);
        Arrays.stream(ids).forEach(id -> idQueue.offer(id));
        long currUserId = RequestContext.get().getCurrUserId();

        // 插入数据
        int maxOrderNum = queryMaxConfigItemOrderField(dataEntity);
        // maxOrderNum holds the next free position in the group and goes up by one per new item.
        for (DynamicObject dyn : entryEntity) {
            DynamicObject newDyn = configItemEntityService.generateEmptyDynamicObject();
            // The entry row is copied first, so the fields set below override whatever the copy
            // brought over.
            HRDynamicObjectUtils.copy(dyn, newDyn);
            newDyn.set("id", idQueue.poll());
            newDyn.set("group", groupDyn);
            newDyn.set("enable", "1");
            DynamicObject bizEntity = dyn.getDynamicObject("bizentity");
            String entityNumber = bizEntity.getString("number");
            newDyn.set("number", entityNumber);
            newDyn.set("confignumber", dyn.getString("confignumber"));
            newDyn.set("name", bizEntity.getLocaleString("name"));
            newDyn.set("status", "C");
            // Order is the group's orderfield, a dot and a three-digit position: group "01" with
            // the next position 5 gives "01.005" and the item after it "01.006".
            newDyn.set("orderfield", groupDyn.getString("orderfield") + "." + getNewOrderNum(maxOrderNum));
            maxOrderNum++;
            newDyn.set("creator", currUserId);
            retPkIdList.add(newDyn.getLong("id"));
            confItemList.add(newDyn);
            // Without relentityinfo no relation rows are created for any item.
            if (HRStringUtils.isEmpty(relEntityInfo)) {
                continue;
            }
            // 获取依赖
            Map<String, List<Map<String, Object>>> resultTreeMap =
                (Map<String, List<Map<String, Object>>>)SerializationUtils.deSerializeFromBase64(relEntityInfo);
            // relentityinfo is a Base64-serialized map from entity number to relation node maps;
            // it is decoded again for each entry row and only this entity's list is used.
            List<Map<String, Object>> relEntityList = resultTreeMap.get(entityNumber);
            if (CollectionUtils.isEmpty(relEntityList)) {
                continue;
            }
            // Relation rows reference newDyn itself, so they point at the id given to it above.
            structRelEntitySaveEntityMap(relEntityConfMap, dyn, newDyn, relEntityList);
        }
        // Items are saved before the relation rows that point to them.
        configItemEntityService.save(confItemList.toArray(new DynamicObject[0]));
        relEntityConfService.save(relEntityConfMap.values().toArray(new DynamicObject[0]));

        return retPkIdList;
    }

    /**
     * Finds the item with the highest orderfield in the group (by masterid) and returns its last
     * dot segment plus one. For example "01.009" gives 10; no items, an empty orderfield or one
     * without a dot gives 1. A last segment that is not a number throws NumberFormatException.
     */
    @Override
    public int queryMaxConfigItemOrderField(DynamicObject confItemData) {
        // 取最大顺号
        DynamicObject groupDyn = confItemData.getDynamicObject("group");
        QFilter groupIdFilter = new QFilter("group", "=", Long.parseLong(groupDyn.getString("masterid")));
        DynamicObject[] configItemArray =
                configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD, new QFilter[] {groupIdFilter}, "orderfield desc");
        if ( !ObjectUtils.isEmpty(configItemArray)){
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                // Order fields look like "group.position", so the part after the last dot is the
                // position.
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1){
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    return maxOrderNum;
                }
            }
        }
        return 1;
    }

    // Zero-pads the order number to three digits
    private String getNewOrderNum(int maxOrderNum) {
        // For example 7 gives "007", 42 gives "042", 123 stays "123" and 1234 stays "1234".
        return maxOrderNum >= 100 ? "" + maxOrderNum : maxOrderNum >= 10 ? "0" + maxOrderNum : "00" + maxOrderNum;
    }

    /**
     * Returns the orderfield for a config item: an item with the same number already in this group
     * keeps its own order, otherwise the next free position in the group is used. Without a group
     * it returns null.
     */
    @Override
    public String queryNewConfigItemOrderField(final DynamicObject confItemData) {
        DynamicObject groupDyn = confItemData.getDynamicObject("group");
        if (groupDyn == null) {
            return null;
        }
        // Items of the group are matched through the group's masterid and read highest orderfield
        // first.
        QFilter groupIdFilter = new QFilter("group", "=", Long.parseLong(groupDyn.getString("masterid")));
        DynamicObject[] configItemArray =
            configItemEntityService.query(SELECT_CONFIG_ITEM_FIELD,
                new QFilter[] {groupIdFilter}, "orderfield desc");
        QFilter numberFilter = new QFilter("number", "=", confItemData.getString("number"));
        DynamicObject configItem =
            configItemEntityService.queryOne(SELECT_CONFIG_ITEM_FIELD,
                new QFilter[] {numberFilter});
        // Reuses the stored order only when the existing item sits in the same group, compared by
        // group id.
        if (configItem != null) {
            DynamicObject group = (DynamicObject)configItem.get("group");
            if (group.getLong("id") == groupDyn.getLong("id")) {
                return configItem.getString("orderfield");
            }
        }
        if (!ObjectUtils.isEmpty(configItemArray)) {
            DynamicObject confItemDyn = configItemArray[0];
            String curOrderField = confItemDyn.getString("orderfield");
            if (HRStringUtils.isNotEmpty(curOrderField)) {
                String[] orderFieldArr = curOrderField.split("\\.");
                int maxOrderNum = 1;
                if (orderFieldArr.length > 1) {
                    // 取maxOrderFieldArr最后一位数字 +1 重新设置为orderNum
                    String lastOrderNumStr = orderFieldArr[orderFieldArr.length - 1];
                    maxOrderNum = Integer.parseInt(lastOrderNumStr) + maxOrderNum;
                    // Same rule as queryMaxConfigItemOrderField: group "01" with a highest order
                    // of "01.009" gives "01.010".
                    return groupDyn.getString("orderfield") + "." + getNewOrderNum(maxOrderNum);
                }
            }
        }
        // A group with no items, or none with a dotted order, starts at position 001.
        return groupDyn.getString("orderfield") + "." + getNewOrderNum(1);
    }

    /**
     * Rebuilds every relation row of the config item from treeentryentity: ids are kept, parents
     * come from pid, longnumber is the chain of ids from the root joined by "!", and order is the
     * row's position. All stored relation rows of the item are deleted and the new set saved.
     */
    @Override
    public void saveConfigItem(final DynamicObject dataEntity) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection relEntityDys = dataEntity.getDynamicObjectCollection("treeentryentity");
        // Lookup by row id used to resolve each row's parent; a duplicate id makes toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> relEntityConfMap =
            relEntityDys.stream().collect(Collectors.toMap(rel -> rel.getLong("id"), rel -> rel));
        List<DynamicObject> relEntitySaveList = Lists.newArrayListWithCapacity(relEntityDys.size());
        relEntityDys.stream().forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            Long id = rel.getLong("id");
            relEntity.set("id", id);
            Long pid = rel.getLong("pid");
            // A pid of 0 marks a root, whose longnumber is just its own id.
            if (pid == 0) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                // The parent row has to be in the same entry; a pid without a matching row leads
                // to a NullPointerException.
                DynamicObject parent = relEntityConfMap.get(pid);
                relEntity.set("parent", parent.getLong("id"));
                // For a root A with child B, B's longnumber is "A!B", each part being
                // ID.toStringId of the id.
                relEntity.set("longnumber", structLongNumber(relEntityConfMap, parent) + "!" + ID.toStringId(id));
            }
            DynamicObject relEntityDyn = rel.getDynamicObject("targetentity");
            // Key fields are checked against the related entity and replaced with ",number," or
            // ",id," when that entity lacks one of them.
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
            // Order is the row's index in the entry, so the saved order follows the tree as shown.
            relEntity.set(ORDER, relEntityDys.indexOf(rel));
            relEntitySaveList.add(relEntity);
        });

        // The tree entry on the data entity is emptied after the rows are built. The delete then
        // removes every stored relation row of this item, so the save below leaves exactly the
        // rows just built.
        dataEntity.getDynamicObjectCollection("treeentryentity").clear();

        // 先删除，再全量保存
        relEntityConfService.deleteByFilter(new QFilter("configitem", "=", dataEntity.getLong("id")).toArray());
        relEntityConfService.save(relEntitySaveList.toArray(new DynamicObject[0]));
    }

    /**
     * Saves config items without running platform operations: stored items sharing a confignumber
     * with an incoming one are removed with their relation rows, then each incoming object is
     * copied into a fresh config item keeping its id.
     */
    @Override
    public void saveConfigItemNotOp(DynamicObject[] dataEntityArr) {

        delDbExistData(dataEntityArr);

        // 复制字段到下列表
        CommonServiceImpl commonService = new CommonServiceImpl("hrcc_configitems");
        // Fresh objects of the config item entity receive the copied fields, and the source id is
        // set again after the copy.
        List<DynamicObject> dynList = new ArrayList<>(10);
        for (DynamicObject dyn : dataEntityArr) {
            DynamicObject toConfItemDyn = commonService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, toConfItemDyn);
            toConfItemDyn.set("id", dyn.getLong("id"));
            dynList.add(toConfItemDyn);
        }
        configItemEntityService.save(dynList.toArray(new DynamicObject[0]));
    }

    /**
     * Deletes only the ids that still exist as config items, relation rows before the items; an
     * empty input or no existing row does nothing.
     */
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
        // Ids not found in the database drop out here and are not passed to either delete.
        List<Long> confItemExistPkIdList =
            confItemDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        relEntityConfService.deleteByFilter(new QFilter("configitem", "in", confItemExistPkIdList).toArray());
        configItemEntityService.deleteByFilter(new QFilter("id", "in", confItemExistPkIdList).toArray());
    }

    /**
     * Finds stored config items that share a confignumber with the incoming ones and deletes their
     * relation rows, then the items, matched by confignumber.
     */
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

        // If two rows share an id the first number is kept.
        Map<Long, String> dbDataDycMap = Arrays.stream(dbDataDycArr)
            .collect(Collectors.toMap(dyc -> dyc.getLong("id"), (dyc) -> dyc.getString("confignumber"), (k1, k2) -> k1));
        relEntityConfService.deleteByFilter(new QFilter("configitem", "in", dbDataDycMap.keySet()).toArray());
        configItemEntityService.deleteByFilter(new QFilter("confignumber", "in", dbDataDycMap.values()).toArray());
    }

    /**
     * Walks up from parent to the root through pid and returns their ids joined by "!": for a
     * chain root 1, 2, parent 3 it returns "1!2!3" (each as ID.toStringId). Every ancestor must be
     * in relEntityConfMap.
     */
    private String structLongNumber(final Map<Long, DynamicObject> relEntityConfMap, final DynamicObject parent) {
        long parentId = parent.getLong("id");
        long pid = parent.getLong("pid");
        if (pid == 0) {
            return ID.toStringId(parentId);
        }
        // Recursion stops at the first node with pid 0.
        return structLongNumber(relEntityConfMap, relEntityConfMap.get(pid)) + "!" + ID.toStringId(parentId);
    }

    /**
     * Builds relation rows for a newly created config item from the decoded relentityinfo maps and
     * puts them into relEntityConfMap by id. A child reads its parent's longnumber from that map,
     * so each parent must come before its children in relEntityList.
     */
    @SuppressWarnings("unused")
    private void structRelEntitySaveEntityMap(final Map<Long, DynamicObject> relEntityConfMap,
        final DynamicObject dyn, final DynamicObject newDyn, final List<Map<String, Object>> relEntityList) {
        long currUserId = RequestContext.get().getCurrUserId();
        relEntityList.forEach(rel -> {
            DynamicObject relEntity = relEntityConfService.generateEmptyDynamicObject();
            // The map values are cast directly, so id and pid have to be Long objects.
            Long id = (Long)rel.get("id");
            relEntity.set("id", id);
            Long pid = (Long)rel.get("pid");
            if (pid.equals(0L)) {
                relEntity.set("parent", null);
                relEntity.set("longnumber", ID.toStringId(id));
            } else {
                // The parent object itself is stored, and its longnumber gets the child's id
                // appended after "!".
                relEntity.set("parent", relEntityConfMap.get(pid));
                relEntity.set("longnumber", relEntityConfMap.get(pid).getString("longnumber") + "!" + ID.toStringId(id));
            }
            // Key fields are checked against the related entity, as in saveConfigItem.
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
            // Order is the node's position in the decoded list.
            relEntity.set(ORDER, relEntityList.indexOf(rel));
            relEntityConfMap.put(relEntity.getLong("id"), relEntity);
        });
    }

    /**
     * Returns keyFields unchanged when entityNumber is empty or the entity has every listed field.
     * Otherwise it uses ",number," when more than one key field was given and the entity has a
     * number field, and ",id," in every other case. For example ",number,name," on an entity with
     * number but no name gives ",number,".
     */
    private String getRelEntityKeyFields(final String entityNumber, String keyFields) {
        if (StringUtils.isEmpty(entityNumber)) {
            return keyFields;
        }
        MainEntityType relEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // Key fields are stored comma-wrapped like ",number,name,", so splitting gives empty parts
        // that are dropped.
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

    /**
     * Finds the entities referenced by F7 fields of entityNumber, looks up their platform entity
     * objects and appends each one as a new row of relconfigitem.
     */
    @Override
    public DynamicObjectCollection handleRelConfigItem(final String entityNumber, final DynamicObject dyc,
        final int changeType) {
        DynamicObjectCollection relConfigItemList;
        // changeType 0 reads relconfigitem from the first row of entryentity, so that entry must
        // hold at least one row. Any other value reads it from the top level.
        if (changeType == 0) {
            relConfigItemList =
                dyc.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("relconfigitem");
        } else {
            relConfigItemList = dyc.getDynamicObjectCollection("relconfigitem");
        }
        // Property name to referenced entity number; only the entity numbers are used below.
        Map<String, String> entityAllRefF7ProMap = MetadataUtils.getEntityRefF7ProMap(entityNumber);

        MulBasedataDynamicObjectCollection addedRelConfigItems = new MulBasedataDynamicObjectCollection();
        Map<String, DynamicObject> entryMap =
            bosEntityObjectEntityService.queryOneByNumberList(new ArrayList<>(entityAllRefF7ProMap.values()));
        // This returns null, not an empty collection, when no referenced entity is found.
        // Otherwise each item is added to relConfigItemList and also returned in addedRelConfigItems.
        if (CollectionUtils.isEmpty(entryMap)) {
            return null;
        }

        // Each new row stores the entity object in fbasedataid.
        entryMap.values().forEach(val -> {
            DynamicObject item = relConfigItemList.addNew();
            item.set("fbasedataid", val);
            addedRelConfigItems.add(item);
        });
        return addedRelConfigItems;
    }

    /**
     * Recursive export. It resolves the enabled config item for the entity (preset first), loads
     * its main rows and related sub-entity rows and appends them as one MainEntityBo. It then
     * recurses into each referenced HR config item entity, filtered to the ids that appear in its
     * F7 fields, and finally records referenced system config item data. mainEntityBoList
     * accumulates across the recursion, and the rows of one entity come before those of the
     * entities it references.
     */
    @Override
    public List<MainEntityBo> getConfItemData(final TransferDataParamBo transferDataParamBo,
        final List<MainEntityBo> mainEntityBoList) {
        // The entity number of the config item being exported; it is also the entity whose rows
        // are read.
        String confItemNumber = transferDataParamBo.getConfItemEntityNum();
        DynamicObject curConfItemDyn = getCurConfItemDyn(confItemNumber);
        // A new empty list is returned here; recursive calls ignore the return value, so only the
        // outermost caller sees it.
        if (curConfItemDyn == null) {
            return new ArrayList<>(10);
        }
        // Sets blacklist, entity type and needallhis on the parameter object before data is read
        // with it.
        initConfItemTransferDataParamBo(transferDataParamBo, confItemNumber, curConfItemDyn);
        MainEntityBo mainEntityBo = getMainAndSubEntityData(transferDataParamBo, confItemNumber, curConfItemDyn);
        // No main rows means nothing to add and nothing to follow.
        if (mainEntityBo == null) {
            return mainEntityBoList;
        }
        mainEntityBoList.add(mainEntityBo);
        // 查询关联实体以及属性，递归调取迁移清洗的所有基础资料
        Map<String, List<Object>> hrRelF7ProFilterMap =
            getRelF7ProFilterMap(mainEntityBo, mainEntityBo.getHrConfItemEntityNumList());

        // The same cached blacklist is used for HR and system references.
        Set<String> relBaseEntityBlackSet = getEntityBlackList();

        // F7 property name to the entity it references, filled while the main data was generated.
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        LOG.info("getConfItemData,relF7ProVsF7EntityNumMap={},HrConfItemEntityNumList={},SysConfItemEntityNumList={}",
            relF7ProVsF7EntityNumMap, mainEntityBo.getHrConfItemEntityNumList(),
            mainEntityBo.getSysConfItemEntityNumList());

        // Entities referenced by F7 fields that are themselves enabled HR config items.
        List<String> hrConfItemEntityNumList = mainEntityBo.getHrConfItemEntityNumList();

        for (Map.Entry<String, String> f7ProEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String fieldKey = f7ProEntry.getKey();
            String baseDataEntityNum = f7ProEntry.getValue();
            // A reference is skipped when its entity is blacklisted, no row has a value in it, it
            // is not an HR config item, it points back to the entity itself, or the field is an
            // item-class F7 whose target entity varies by row.
            List<Object> fieldValueList = hrRelF7ProFilterMap.get(fieldKey);

            // 需要过滤黑名单基础资料、主实体
            if (relBaseEntityBlackSet.contains(baseDataEntityNum)
                || CollectionUtils.isEmpty(fieldValueList)
                || !hrConfItemEntityNumList.contains(baseDataEntityNum)
                || baseDataEntityNum.equals(confItemNumber)
                || MetadataUtils.isF7ItemClass(confItemNumber, fieldKey)) {
                continue;
            }

            // The edge is added before checking, so find sees any cycle this edge closes; a cycle
            // throws with the entity numbers joined by "->".
            circleChecker.addLine(confItemNumber, baseDataEntityNum);
            List<List<String>> circularList = circleChecker.find();
            if (CollectionUtils.isNotEmpty(circularList)) {
                List<String> circularEntityNumList =
                    circularList.stream().flatMap(Collection::stream).collect(Collectors.toList());
                throw new KDBizException(new ErrorCode("circularEntityNumExists",
                    String.join("->", circularEntityNumList)));

            }

            // An entity already exported by this instance is not exported again, which also stops
            // repeated visits through different paths.
            if (confItemEntityNumSet.contains(baseDataEntityNum)) {
                LOG.info(
                    "getConfItemData infinite loop,baseDataEntityNum={},confItemEntityNumSet={},circleChecker={}",
                    baseDataEntityNum, confItemEntityNumSet, circleChecker.getCycleDetector().getVerticesInCycles());
                continue;
            }

            LOG.info("handleConfItemRelBaseData,baseDataEntityNum={},fieldValues={}", baseDataEntityNum, fieldValueList);

            // The referenced entity is read as its own config item, filtered by id, with the
            // current entity as parent.
            TransferDataParamBo relTransferDataParamBo = new TransferDataParamBo(
                    baseDataEntityNum, baseDataEntityNum, "id", confItemNumber);

            // The "in" comparison with the collected F7 ids limits the export to the referenced
            // rows.
            initParamTransferDataBo(relTransferDataParamBo, "in", fieldValueList);
            getConfItemData(relTransferDataParamBo, mainEntityBoList);

        }
        // Runs after all HR references, so system config items are recorded only for the entity at
        // this level.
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
        // Stores the enabled post-processing services of the config item as a JSON array on the
        // export, which syncPostMicroservice parses on import. Disabled services are skipped, and
        // with none enabled the value stays unset.
        if (mainEntityBo == null || curConfItemDyn == null) {
            return;
        }
        // postservice is a multi-select base data field; each row's fbasedataid is the service
        // definition.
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
        // Only set when at least one service is enabled, so an empty array is never written.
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
        // needallhis on the config item decides whether every history version is exported rather
        // than only the current data.
        transferDataParamBo.setNeedAllHis(curConfItemDyn.getBoolean("needallhis"));
        // 设置配置所用的实体编码
        transferDataParamBo.setConfItemEntityNum(confItemNumber);
    }

    // 获取主、明细、关联实体数据
    private MainEntityBo getMainAndSubEntityData(final TransferDataParamBo transferDataParamBo, String confItemNumber,
        final DynamicObject curConfItemDyn) {
        // Reads the main rows through MainEntityBo and returns null when there are none. Otherwise
        // it adds the related sub-entity rows, the relation field map and the post services.
        List<TransferDataParamBo> transferDataParamBoList = new ArrayList<>(10);
        transferDataParamBoList.add(transferDataParamBo);
        MainEntityBo mainEntityBo = new MainEntityBo(transferDataParamBo.getEntityNumber(),
            transferDataParamBo.getParentEntity(), transferDataParamBo.getNeedAllHis());
        mainEntityBo.generateEntityData(transferDataParamBoList);
        if (CollectionUtils.isEmpty(mainEntityBo.getRowDataBoList())) {
            return null;
        }
        // Only entities that produced rows are recorded as exported; getConfItemData checks this
        // set to avoid exporting an entity twice.
        confItemEntityNumSet.add(confItemNumber);

        // Entity number to rows already loaded, seeded with the main rows so relations whose
        // source is the main entity can read them.
        Map<String, List<RowDataBo>> allRelEntityBoMap = new HashMap<>(16);
        allRelEntityBoMap.put(confItemNumber, mainEntityBo.getRowDataBoList());
        // Relation rows come sorted by longnumber, so a relation is processed after its parent
        // relation.
        DynamicObject[] subEntityRelationArr = getConfItemSubEntityRelation(transferDataParamBo.getConfItemEntityNum());
        List<RelEntityBo> relSubEntityData =
            getRelSubEntityData(transferDataParamBo, subEntityRelationArr, allRelEntityBoMap);
        mainEntityBo.setRelEntityBoList(relSubEntityData);

        // Records which related entities each source field links to, for use on import.
        setRelEntityRelationField(mainEntityBo, subEntityRelationArr);
        // 设置迁移入库后的微服务
        setConfItemPostMicroservice(mainEntityBo, curConfItemDyn);
        return mainEntityBo;
    }

    /**
     * Adds, for every relation row, its related entity number to the set stored under its source
     * field in the MainEntityBo's own map. For example two relations using "org" to entities A and
     * B give "org" → {A, B}.
     */
    private void setRelEntityRelationField(MainEntityBo mainEntityBo, DynamicObject[] subEntityRelationArr) {
        Map<String, Set<String>> sourceFieldNumVsRelEntityNumMap = mainEntityBo.getSourceFieldNumVsRelEntityNumMap();
        if (!ObjectUtils.isEmpty(subEntityRelationArr)) {
            for (DynamicObject subEntityRelDyn : subEntityRelationArr) {
                String sourceFieldNum = subEntityRelDyn.getString("sourcefieldnumber");
                // A set is created the first time a source field is seen.
                sourceFieldNumVsRelEntityNumMap.putIfAbsent(sourceFieldNum, new HashSet<>(16));
                sourceFieldNumVsRelEntityNumMap.get(sourceFieldNum)
                    .add(subEntityRelDyn.getDynamicObject("relentity").getString("number"));
            }
        }
    }

    // 获取配置项数据，如果有同名的配置项，则优先使用系统预置的配置项
    private DynamicObject getCurConfItemDyn(String confItemNumber) {
        // Enabled config items whose number matches; a custom item and a system preset item can
        // share the same number, so several rows may come back.
        List<DynamicObject> currentItemDynList = getEnableConfItemInfoByEntityNumbers(
            "id,number,issyspreset,needallhis,postservice", ImmutableSet.of(confItemNumber), "hrcc_configitems", "number");
        if (CollectionUtils.isEmpty(currentItemDynList)) {
            return null;
        }
        List<DynamicObject> presetConfItemDynList =
            currentItemDynList.stream().filter(dyn -> dyn.getBoolean("issyspreset")).collect(Collectors.toList());

        DynamicObject curConfItemDyn;
        // A preset row wins; otherwise the first row returned is used.
        if (CollectionUtils.isNotEmpty(presetConfItemDynList)) {
            curConfItemDyn = presetConfItemDynList.get(0);
        } else {
            curConfItemDyn = currentItemDynList.get(0);
        }
        return curConfItemDyn;
    }

    /**
     *  handle hr config items and sys config items data material data
     * @param transferDataParamBo
     * @param mainEntityBo
     * @param relBaseEntityBlackSet
     */
    private void handleSysConfItemData(TransferDataParamBo transferDataParamBo, MainEntityBo mainEntityBo,
        Set<String> relBaseEntityBlackSet) {
        // Groups the F7 values that point at system config item entities by entity number and
        // records, for each entity, the ids of the non-preset rows found there. The records go
        // into the MainEntityBo's system list with the current config item as parent.
        if (ObjectUtils.isEmpty(mainEntityBo)) {
            return;
        }
        // The list is taken from mainEntityBo and filled directly, so the additions become part of
        // the export.
        List<SysConfItemBo> sysConfItemBoList = mainEntityBo.getSysConfItemBoList();
        // Same merge as for HR items but limited to system config item entities.
        Map<String, List<Object>> sysRelF7ProFilterMap = getRelF7ProFilterMap(mainEntityBo,
            mainEntityBo.getSysConfItemEntityNumList());
        Map<String, List<Object>> sysRelF7EntityNumMap = new HashMap<>(16);
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        // Fields pointing at the same entity are merged: two fields referencing one entity with
        // ids [1] and [2] give that entity [1, 2].
        for (Map.Entry<String, List<Object>> entry : sysRelF7ProFilterMap.entrySet()) {
            String fieldKey = entry.getKey();
            String sysBaseDataEntityNum = relF7ProVsF7EntityNumMap.get(fieldKey);
            // Blacklisted entities and item-class F7 fields are left out, as on the HR side.
            if (HRStringUtils.isNotEmpty(sysBaseDataEntityNum) && (!relBaseEntityBlackSet.contains(sysBaseDataEntityNum)
                && !MetadataUtils.isF7ItemClass(mainEntityBo.getEntityNumber(), fieldKey))) {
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
            // A set removes ids that several fields or rows share.
            Set<Object> idSet = new HashSet<>(sysEntityNumEntry.getValue());
            String entityNumber = sysEntityNumEntry.getKey();
            if (relBaseEntityBlackSet.contains(entityNumber)) {
                continue;
            }
            // Only ids of non-preset rows are kept; an entity with none produces no record.
            Set<Object> notPresetIdSet = getNotPresetIdSet(idSet, entityNumber);
            if (CollectionUtils.isEmpty(notPresetIdSet)) {
                continue;
            }
            sysConfItemBo.setIdValSet(notPresetIdSet);
            sysConfItemBo.setConfItemEntityNumber(entityNumber);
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
        // Keeps the ids whose preset flag is "0", using issyspreset or else issystem. For example
        // ids {1, 2, 3} where 2 is preset give {1, 3}. An entity with neither column returns the
        // ids unchanged, and an empty input returns an empty set.
        if (CollectionUtils.isEmpty(idSet)) {
            return new HashSet<>(16);
        }
        // check whether is preset data
        CommonServiceImpl commonService = new CommonServiceImpl(entityNumber);
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        // The flag column differs by entity, so the entity type is checked for each candidate.
        boolean hasSysPresetField = mainEntityType.getProperties().containsKey("issyspreset");
        boolean hasSystemField = mainEntityType.getProperties().containsKey(IS_SYSTEM);
        String sysPresetField = hasSysPresetField ? "issyspreset"
            : (hasSystemField ? IS_SYSTEM : "");
        if (StringUtils.isNotBlank(sysPresetField)) {
            QFilter idFilter = new QFilter("id", "in", idSet);
            DynamicObject[] notPresetDynArr = commonService.loadDynamicObjectArray(
                new QFilter[] {new QFilter(sysPresetField, "=", "0"), idFilter});
            // 1. add not preset id to id Set, only add those not preset data.
            if (notPresetDynArr == null) {
                return new HashSet<>(16);
            }
            // The result holds the id objects as loaded from the database rather than the incoming
            // values.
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
        // Maps each F7 property to the F7 ids found in the rows, limited to properties whose
        // entity is in confItemEntityNumList. The first pass collects ids per referenced entity
        // and the second gives every property of that entity the same shared list. For example
        // properties a and b both pointing to E, with ids [1] and [2], both map to one list [1,
        // 2].
        if (mainEntityBo == null) {
            return new HashMap<>();
        }
        List<RowDataBo> rowDataBoList = mainEntityBo.getRowDataBoList();
        // A set makes the entity check below a constant-time lookup.
        Set<String> hrF7ProConfItemNumSet = new HashSet<>(confItemEntityNumList);
        Map<String, String> relF7ProVsF7EntityNumMap = mainEntityBo.getRelF7ProVsF7EntityNumMap();
        Map<String, List<Object>> fieldValueMap = new HashMap<>(16);
        Map<String, List<Object>> entityFilterValMap = new HashMap<>(16);
        for (Map.Entry<String, String> relF7ProVsEntityNumEntry : relF7ProVsF7EntityNumMap.entrySet()) {
            String entityNum = relF7ProVsEntityNumEntry.getValue();
            String fieldProKey = relF7ProVsEntityNumEntry.getKey();
            if (!hrF7ProConfItemNumSet.contains(entityNum)) {
                continue;
            }
            // All properties of one entity add to the same list, which may hold repeated ids.
            entityFilterValMap.putIfAbsent(entityNum, new ArrayList<>(10));
            List<Object> relF7IdFilterList = entityFilterValMap.get(entityNum);
            List<Object> fieldValues = new ArrayList<>(10);
            // Values are taken from every row, including nested F7 fields found by property name.
            List<FieldBo> relF7FieldBoList = ConfItemUtils.getRelF7FieldBoByPropName(rowDataBoList, fieldProKey);
            relF7FieldBoList.forEach(fieldBo -> fieldValues.add(fieldBo.getRelF7IdVal()));
            relF7IdFilterList.addAll(fieldValues);
        }
        // Done as a second pass so that each property gets the list complete with the ids of every
        // other property of its entity.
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
        // For each multi-basedata row, takes the nested field list under fbasedataid and adds the
        // value of its id field to fieldValues.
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
        // Loads the related sub-entity data of a config item. Relations are handled in longnumber
        // order, and each one reads the rows of its source entity, which is the main entity or a
        // related entity loaded earlier in this loop. The related entity is filtered by
        // relfieldnumber in the values found in the source field. Related entities that return
        // rows are added to allRelEntityBoMap so that deeper relations can use them.
        List<RelEntityBo> relEntityBoList = new ArrayList<>(10);
        if (!ObjectUtils.isEmpty(subEntityRelationArr)) {
            Map<String, Map<String, Object>> relEntityFilterMap = new HashMap<>(16);
            Set<String> allSourceEntityNumSet = new HashSet<>(16);
            allSourceEntityNumSet.addAll(allRelEntityBoMap.keySet());
            // Relations missing a related or source entity are skipped.
            for (DynamicObject subEntityRelDyn : subEntityRelationArr) {
                Map<String, Object> relEntityDataMap = new HashMap<>(16);
                if (subEntityRelDyn.getDynamicObject("relentity") == null
                    || subEntityRelDyn.getDynamicObject("sourceentity") == null) {
                    continue;
                }
                // Current child entity. curRelEntityNumber.
                String curRelEntityNumber = subEntityRelDyn.getDynamicObject("relentity").getString("number");
                // Adding the related entity here lets later relations use it as their source.
                allSourceEntityNumSet.add(curRelEntityNumber);
                // Get the source entity that the current child entity needs to read. curRelSourceEntityNumber.
                String curRelSourceEntityNumber =
                    subEntityRelDyn.getDynamicObject("sourceentity").getString("number");
                // A relation whose source has not been reached is skipped.
                if (!allSourceEntityNumSet.contains(curRelSourceEntityNumber)) {
                    continue;
                }
                relEntityFilterMap.computeIfAbsent(curRelSourceEntityNumber, key -> new HashMap<>(8));
                Map<String, Object> fieldFilterMap = relEntityFilterMap.get(curRelSourceEntityNumber);
                String sourceFieldNumber = subEntityRelDyn.getString("sourcefieldnumber");
                // The source rows are null when the source entity is known but returned no rows.
                List<RowDataBo> sourceEntityDataBoList = allRelEntityBoMap.get(curRelSourceEntityNumber);
                // A source with no rows gives this relation nothing; the other relations go on.
                if (ObjectUtils.isEmpty(sourceEntityDataBoList)) {
                    continue;
                }
                DynamicObject confItemDyn = subEntityRelDyn.getDynamicObject("configitem");
                // Filter value to the pk of the source row it came from; when rows share a value
                // the last row wins, e.g. rows 1 and 2 both holding "A" give "A" → 2.
                Map<Object, Object> filterValVsSourceIdMap = new HashMap<>(16);
                List<Object> filterRelProValList = new ArrayList<>(10);
                // Each source row's values map to that row; all of them are gathered in
                // filterRelProValList.
                sourceEntityDataBoList.forEach(sourceRelBo -> {
                    List<Object> entityRefCol =
                        getEntityRefCol(curRelSourceEntityNumber, sourceFieldNumber, sourceRelBo, new ArrayList<>(10));
                    filterRelProValList.addAll(entityRefCol);
                    Set<Object> entityRelColSet = new HashSet<>(entityRefCol);
                    // The set lets a value repeated within one row map only once.
                    entityRelColSet.forEach(filterVal -> filterValVsSourceIdMap.put(filterVal, sourceRelBo.getPkId()));
                });
                String relFieldKey = subEntityRelDyn.getString("relfieldnumber");
                // Duplicates are removed before the values become an "in" filter.
                List<Object> deduplicateFilterIdList = deduplicate(filterRelProValList);
                fieldFilterMap.putIfAbsent(sourceFieldNumber, deduplicateFilterIdList);
                // The related entity is read with the source entity as parent and needallhis taken
                // from the relation's config item.
                TransferDataParamBo relTransferDataParamBo =
                    new TransferDataParamBo(transferDataParamBo.getConfItemEntityNum(), curRelEntityNumber,
                        relFieldKey, curRelSourceEntityNumber, confItemDyn.getBoolean("needallhis"));
                // The type of the related key field decides how the filter values are compared.
                relTransferDataParamBo
                    .setFieldKeyType(ConfItemUtils.getRelFieldKeyType(curRelEntityNumber, relFieldKey));
                relTransferDataParamBo.setFilterValVsSourceIdMap(filterValVsSourceIdMap);
                // Shares the main export's pk-to-index map with the related data.
                relTransferDataParamBo.setMainBoIdVsIdxMap(transferDataParamBo.getMainBoIdVsIdxMap());
                initParamTransferDataBo(relTransferDataParamBo, "in", deduplicateFilterIdList);
                initEntityRetDataMap(relTransferDataParamBo, relEntityDataMap);
                RelEntityBo relEntityBo = new RelEntityBo(relTransferDataParamBo.getEntityNumber(),
                    relTransferDataParamBo.getParentEntity(), relTransferDataParamBo.getNeedAllHis());
                // Item-class F7 source fields get their filter values replaced by ids of the
                // related entity only.
                resetItemClassF7RelIdValList(sourceFieldNumber, sourceEntityDataBoList, relTransferDataParamBo,
                    relEntityBo);
                relEntityBo.setConfItemEntityNumber(transferDataParamBo.getConfItemEntityNum());
                List<TransferDataParamBo> relTransferDataParamBoList = new ArrayList<>(10);
                relTransferDataParamBoList.add(relTransferDataParamBo);
                // Rows are generated with the parameters set above, including any replaced filter
                // values.
                relEntityBo.generateEntityData(relTransferDataParamBoList);
                // Only related entities that returned rows are kept and made available as sources.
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
        // Item-class F7 fields name their target entity per row through another property, so the
        // collected values can mix ids of different entities. When the source field is such a
        // field, the filter values are replaced by the ids that belong to the related entity, or
        // cleared when there are none.
        String entityNumber = relTransferDataParamBo.getEntityNumber();
        String parentEntity = relTransferDataParamBo.getParentEntity();
        String itemClassF7ProName = sourceFieldNumber;
        // A field inside an entry is given as "entry.field"; only the last segment names the
        // property, e.g. "entryentity.itemf7" becomes "itemf7".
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
        // Target entity number to the set of ids referenced in it.
        Map<String, Set<Object>> entityIdMap = new HashMap<>(16);
        for (Map.Entry<String, List<Map<String, Object>>> itemClassEntry : itemClassF7EntityIdNumMap.entrySet()) {
            entityIdMap.putIfAbsent(itemClassEntry.getKey(), new HashSet<>(16));
            List<Map<String, Object>> idVsNumList = itemClassEntry.getValue();
            if (CollectionUtils.isEmpty(idVsNumList)) {
                continue;
            }
            idVsNumList
                .forEach(idNumMap -> entityIdMap.get(itemClassEntry.getKey()).add(idNumMap.get("id")));
        }
        // Only ids of the entity being loaded are kept, so rows of other target entities are not
        // matched by id alone.
        Set<Object> itemClassEntityIdSet = entityIdMap.get(entityNumber);
        if (CollectionUtils.isEmpty(itemClassEntityIdSet)) {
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
        // A HashSet removes duplicates; the order of the result is not kept.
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
        // Appends the values of sourceFieldNumber in one source row to filterRelProValList and
        // returns that list. An F7 field adds its F7 id, a multi-language text field its
        // current-locale text and a multi-basedata field its nested ids; any other field adds its
        // raw value. "entry.field" adds the field's value from every entry row. A missing field
        // adds nothing.
        if (StringUtils.isEmpty(sourceFieldNumber)) {
            return filterRelProValList;
        }
        MainEntityType sourceDataEntityType = MetadataUtils.getMainEntityType(curRelSourceEntityNumber);
        // Matches base data fields by name on the main entity and one entry level down.
        boolean isRelSourceF7Field = isF7Field(sourceDataEntityType, sourceFieldNumber);
        FieldBo fieldBo = null;
        // A plain name is looked up directly among the row's fields; dotted names are resolved
        // through the entry below.
        if (!sourceFieldNumber.contains(".")) {
            Optional<FieldBo> fieldBoOptional =
                sourceRowDataBo.getFieldBoList().stream().filter(bo -> sourceFieldNumber.equals(bo.getFieldName()))
                    .findAny();
            if (!fieldBoOptional.isPresent()) {
                return filterRelProValList;
            }
            fieldBo = fieldBoOptional.get();
        }
        // The F7 id is used, so the related entity is matched by id.
        if (isRelSourceF7Field && fieldBo != null) {
            // 1. the current confItem is as a F7 to corresponding source Entity
            filterRelProValList.add(fieldBo.getRelF7IdVal());
        } else if (!(sourceFieldNumber.indexOf(".") > 0) && fieldBo != null) {
            // The property type decides how the stored value is read.
            IDataEntityProperty type = MetadataUtils.getItemFromProps(sourceDataEntityType, sourceFieldNumber);
            // A multi-language text field (one FieldBo per locale) contributes only its value in
            // the current locale.
            if (type instanceof MuliLangTextProp) {
                // Each locale is one FieldBo named after its locale, rebuilt into a LocaleString
                // so the current locale's text can be read.
                LocaleString mulInfo = new LocaleString();
                ConfItemUtils.getFieldBoList(fieldBo.getFieldValue()).forEach(b -> mulInfo.put(b.getFieldName(), String.valueOf(b.getFieldValue())));
                filterRelProValList.add(mulInfo.getLocaleValue());
            } else if (type instanceof MulBasedataProp) {
                // Multi-basedata values are nested rows whose fbasedataid holds the referenced
                // data.
                List<RowDataBo> mulBaseRowBoList = ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue());
                // 2. handle MulBasedata data
                handleMulBaseDataRowDataBo(filterRelProValList, mulBaseRowBoList);
            } else {
                // Plain fields add their value as stored in the package.
                filterRelProValList.add(fieldBo.getFieldValue());
            }
        } else {
            // For "entryentity.org" the entry is "entryentity" and "org" is read from each of its
            // rows.
            int index = sourceFieldNumber.indexOf(".");
            // field inside an entry entity: read it from each entry row
            String parentField = sourceFieldNumber.substring(0, index);
            // Only entry properties are followed; a dotted name with any other prefix adds
            // nothing.
            IDataEntityProperty parentPropertyType = MetadataUtils.getItemFromProps(sourceDataEntityType, parentField);
            if (parentPropertyType instanceof EntryProp) {
                Optional<FieldBo> parentOptional =
                    sourceRowDataBo.getFieldBoList().stream().filter(bo -> parentField.equals(bo.getFieldName()))
                        .findAny();
                if (!parentOptional.isPresent()) {
                    return filterRelProValList;
                }
                FieldBo entryFieldBo = parentOptional.get();
                List<RowDataBo> entryRowDataBoList = ConfItemUtils.getRowDataBoList(entryFieldBo.getFieldValue());
                // Everything after the first dot, so "a.b.c" recurses with "b.c" into the rows of
                // a.
                String field = sourceFieldNumber.substring(index + 1);
                // 3. handle EntryProp data
                for (RowDataBo subRowBo : entryRowDataBoList) {
                    // The recursive call adds to the same list.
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
        // Relation rows of the config item, sorted by longnumber ascending so a parent relation
        // such as "A" comes before its child "A!B".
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
        // Rows of entityNumber whose filterProperty is in filterValSet, limited by ENABLE_FILTER.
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
        // Same lookup without the enable filter and through queryOriginalList.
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
        // For each config item entity number, collects the ids of the enabled config items of the
        // entities its F7 fields reference. HR items (hrcc_configitems) are matched by number, and
        // entities not found there are matched by page.number among ricc system items
        // (ricc_configitems). For example X referencing Y (HR item id 5) and Z (system item id 9)
        // gives X → {5, 9}. Every input number gets an entry, possibly empty.
        Map<String, Set<Long>> retMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(confItemEntityNumberSet)) {
            return retMap;
        }
        // Referenced entity to the config item entities that reference it, so one lookup serves
        // all referencers.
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
            // An entry is created for every input number, so callers can read the result without
            // null checks.
            retMap.putIfAbsent(confItemEntity, new HashSet<>(16));
        }
        List<DynamicObject> hrConfItemDynList =
            getEnableConfItemInfoByEntityNumbers("id,number", allBaseEntityNumberSet, "hrcc_configitems", "number");
        // Starts with every referenced entity; those found as HR items are removed and the rest
        // are looked up as system items.
        Set<String> sysEntityNumSet = new HashSet<>(allBaseEntityNumberSet);
        if (!ObjectUtils.isEmpty(hrConfItemDynList)) {
            // 1. 获取所有的人力的配置项，解析出关联基础资料。
            for (DynamicObject hrConfItemDyn : hrConfItemDynList) {
                // An HR config item found for the entity means no system lookup is done for it.
                String hrConfItemEntityNum = hrConfItemDyn.getString("number");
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
        // No system item found means the result only holds the HR matches.
        if (ObjectUtils.isEmpty(sysConfItemDynList)) {
            return retMap;
        }
        for (DynamicObject sysConfItemDyn : sysConfItemDynList) {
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
        // Every referencer of a matched system entity gets that item's id.
        return retMap;
    }

    /**
     * Fills a parameter object for reading an entity: history and control modes from the entity's
     * metadata, the filter values, the comparison operator and the entity type.
     */
    private void initParamTransferDataBo(TransferDataParamBo transferDataParamBo, String cp,
            List<Object> fieldValueList) {
        List<Object> newFieldValueList = new ArrayList<>(10);
        transferDataParamBo.setHisMod(MetadataUtils.hisEntity(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setControlMod(MetadataUtils.checkBaseDataCtrl(transferDataParamBo.getEntityNumber()));
        transferDataParamBo.setFieldValueList(ObjectUtils.isEmpty(newFieldValueList) ? fieldValueList : newFieldValueList);
        transferDataParamBo.setCp(cp);
        transferDataParamBo.setDataEntityType(MetadataUtils.getMainEntityType(transferDataParamBo.getEntityNumber()));
    }

    private void initEntityRetDataMap(TransferDataParamBo transferDataParamBo, Map<String, Object> entityRetDataMap) {
        MainEntityType dataEntityType = transferDataParamBo.getDataEntityType();
        // computeIfAbsent keeps values that are already there, so a map passed in with entries
        // keeps them.
        entityRetDataMap.computeIfAbsent("entitynumber", key -> transferDataParamBo.getEntityNumber());
        entityRetDataMap.computeIfAbsent("appId", key -> dataEntityType.getAppId());
        entityRetDataMap.computeIfAbsent("dbRouteKey", key -> dataEntityType.getDBRouteKey());
        entityRetDataMap.computeIfAbsent("isHisMod", key -> transferDataParamBo.isHisMod());
        entityRetDataMap.computeIfAbsent("isControlMod", key -> transferDataParamBo.isControlMod());
        entityRetDataMap.computeIfAbsent("parentEntity", key -> transferDataParamBo.getParentEntity());
        entityRetDataMap.computeIfAbsent("data", key -> new ArrayList<>(10));
        entityRetDataMap.computeIfAbsent("hisModRelData", key -> new ArrayList<>(10));
        entityRetDataMap.computeIfAbsent("controlModData", key -> new HashMap<>(16));
        // computeIfAbsent stores nothing when the parent entity is null, so this line puts "" in
        // its place.
        entityRetDataMap.putIfAbsent("parentEntity", "");
    }

    /**
     * Returns null for an empty number instead of querying.
     */
    @Override
    public DynamicObject getBosEntityObjectByNumber(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            return null;
        }
        return bosEntityObjectEntityService.queryOneByNumber(entityNumber);
    }

    /**
     * 生成回显字段-引用实体描述
     *
     * @param resultTreeList
     * @return
     */
    @Override
    public ILocaleString getWriteBackRelEntity(List<Map<String, Object>> resultTreeList) {
        // Builds one line per relation node as "source name.field name" + comparator + "target
        // name.field name" followed by a newline; nodes without a target entity are left out.
        StringBuilder sb = new StringBuilder();
        resultTreeList.forEach(entry -> {
            DynamicObject sourceEntity = (DynamicObject) entry.get("sourceentity");
            DynamicObject targetEntity = (DynamicObject) entry.get("targetentity");
            if (targetEntity == null) {
                return;
            }
            // Names use the current locale, and the field part comes from handleShowName.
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
     * Resolves the property names for a related field path: a plain name gives its property name,
     * or "" when it is not found; "entry.field" and "entry.sub.field" give the names joined by
     * dots. The first segment of a dotted path has to be an entry property.
     */
    private String handleShowName(DynamicObject entity, String relFieldName) {
        DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entity.getString("number")).getProperties();
        if (!relFieldName.contains(".")) {
            IDataEntityProperty property = properties.get(relFieldName);
            if (property == null) return "";
            return property.getName();
        }
        // At most three segments are read; a third one is only used when the second is itself an
        // entry.
        List<String> fieldNameList = Splitter.on(".").splitToList(relFieldName);
        IDataEntityProperty pro = properties.get(fieldNameList.get(0));
        StringBuilder sb = new StringBuilder(pro.getName());
        // The second segment is looked up among the properties of the entry's rows.
        DataEntityPropertyCollection entryProperties = ((EntryProp) pro).getDynamicCollectionItemPropertyType().getProperties();
        IDataEntityProperty firstPro = entryProperties.get(fieldNameList.get(1));
        if (firstPro instanceof EntryProp) {
            entryProperties = ((EntryProp) firstPro).getDynamicCollectionItemPropertyType().getProperties();
            IDataEntityProperty secondPro = entryProperties.get(fieldNameList.get(2));
            return sb.append(".").append(firstPro.getName()).append(".").append(secondPro.getName()).toString();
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
        // Converts tree entry rows into maps with the keys that getWriteBackRelEntity and the
        // relation builders read.
        List<Map<String, Object>> resultTreeList = Lists.newArrayListWithExpectedSize(treeList.size());
        treeList.forEach(node -> {
            // A TreeMap keeps the keys sorted.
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
     * Counts the steps from pid up to a root by following pid values through treeEntry; for a node
     * whose parent's pid is 0 the result is layer + 1. Every pid on the way must match a row, or
     * get() throws NoSuchElementException.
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
        // Builds one message per incomplete relation node naming what is missing: source field,
        // related entity or related field. The names are joined with "、" and wrapped in quotation
        // marks. Complete nodes add nothing, and the result is "" when every node is complete.
        List<String> msgList = Lists.newArrayList();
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
            // Each missing part adds its label, so one node can name up to three missing parts.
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
            String msg = fieldNameList.stream()
                    .collect(Collectors.joining("、", ConfigItemConstants.DOUBLE_QUOTATION_MARKS, ConfigItemConstants.DOUBLE_QUOTATION_MARKS));
            sb.append(msg).append(BizModeMsgEnum.IS_EMPTY_TIP.get());
            msgList.add(sb.toString());
        });
        // Messages are joined without a separator.
        return String.join("", msgList);
    }

    //判断字段是否为基础资料字段
    private boolean isF7Field(IDataEntityType dataEntityType, String relField) {
        // True when relField names a base data property on the entity or inside one of its
        // entries; nested sub-entries and dotted names are not matched.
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
        // Collects the config groups, config items and relation rows to export along with the data
        // of the given entities, as one id list per entity. An empty input gives null, no enabled
        // item gives an empty list, and relation rows are added only when there are some.
        List<HrConfItemDataBo> hrConfItemDataBoList = new ArrayList<>(10);
        if (ObjectUtils.isEmpty(allConfItemEntityNumList)) {
            return null;
        }
        //查询配置项数据
        CommonServiceImpl confItemService = new CommonServiceImpl("hrcc_configitems");
        // Only enabled items are exported.
        QFilter confItemEnableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] confItemDynArr = confItemService.query("id, group,number,issyspreset",
                new QFilter[]{new QFilter("number", "in", allConfItemEntityNumList), confItemEnableFilter});
        if (ObjectUtils.isEmpty(confItemDynArr)) {
            return hrConfItemDataBoList;
        }
        List<Long> relIdList = new ArrayList<>(10);
        Set<Long> confItemIdSet = new HashSet<>(16);
        Set<String> longNumberSet = new HashSet<>(16);
        // Numbers that have a preset item; a custom item with the same number is then left out.
        Set<String> sysPreSet = Arrays.stream(confItemDynArr)
                .filter(dyn -> dyn.getBoolean("issyspreset")).map(dyn -> dyn.getString("number"))
                .collect(Collectors.toSet());
        //过滤掉非系统预置的数据，以系统预置的为准
        for (DynamicObject confItemDyn : confItemDynArr) {
            String entityNumber = confItemDyn.getString("number");
            // For example number X with a preset and a custom row keeps only the preset id, while
            // number Y with only a custom row keeps that row.
            if (!sysPreSet.contains(entityNumber) || confItemDyn.getBoolean("issyspreset")) {
                confItemIdSet.add(confItemDyn.getLong("id"));
                // The group's longnumber is split on "." and each part is used as a group number,
                // so "A.A01" adds the groups "A" and "A01".
                String[] longNumberArr = confItemDyn.getString("group.longnumber").split("\\.");
                longNumberSet.addAll(Arrays.stream(longNumberArr).collect(Collectors.toSet()));
            }
        }
        //关联引用数据
        CommonServiceImpl confItemRelService = new CommonServiceImpl("hrcc_relentityconf");
        // Relation rows of every kept item.
        List<DynamicObject> relConfItemList = confItemRelService.queryOriginalList("id,configitem.id",
                new QFilter[]{new QFilter("configitem", "in", confItemIdSet)});
        if (!ObjectUtils.isEmpty(relConfItemList)) {
            relIdList = relConfItemList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        //配置项树数据
        CommonServiceImpl confTreeService = new CommonServiceImpl("hrcc_configtree");
        // Enabled groups whose numbers appear in any kept item's group path.
        DynamicObject[] confTreeDynArr = confTreeService.query("id, number", new QFilter[]{new QFilter(
                "number", "in", longNumberSet), ENABLE_FILTER});

        List<Long> confTreeIdList = new ArrayList<>(10);
        if (!ObjectUtils.isEmpty(confTreeDynArr)) {
            confTreeIdList = Arrays.stream(confTreeDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        // Groups come first in the result, then items, then relation rows.
        HrConfItemDataBo confTreeBo = new HrConfItemDataBo();
        HrConfItemDataBo confItemBo = new HrConfItemDataBo();
        HrConfItemDataBo relEntityBo = new HrConfItemDataBo();
        confTreeBo.setEntityNumber("hrcc_configtree").setIdList(confTreeIdList);
        confItemBo.setEntityNumber("hrcc_configitems").setIdList(new ArrayList<>(confItemIdSet));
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
        // Import entry point: it resets the per-run state, downloads and parses the package from
        // exportUrl and runs handleImportData. When the package cannot be read, the initial result
        // with code 0 and an empty msg is returned.
        LOG.info("handleConfItemImportData start,exportUrl={}", exportUrl);
        long startTime = System.currentTimeMillis();
        Map<String, Object> retMap = new HashMap<>(16);
        initBeforeHandleConfItemData(retMap);
        // 获取配置项平台数据
        MainEntityBo confItemEntityBo = getConfItemImportDataByUrl(exportUrl);
        // A missing or unparseable package gives no error message in the result.
        if (confItemEntityBo == null) {
            return retMap;
        }
        // The counts, messages and code come from handleImportData.
        retMap = handleImportData(retMap,confItemEntityBo);
        LOG.info("handleConfItemImportData end,cost={}ms", System.currentTimeMillis() - startTime);
        return retMap;

    }

    /**
     * Imports one package. The steps are validation, collecting the rows that failed it, id
     * mapping and writing, counting the rows written and running the post services. The result
     * holds successCount, failedCount, msg and code.
     */
    public Map<String, Object> handleImportData(Map<String, Object> retMap,MainEntityBo confItemEntityBo){
        String confItemEntityNum = confItemEntityBo.getEntityNumber();
        // Relies on confItemKeyFieldMap created by initBeforeHandleConfItemData, which
        // handleConfItemImportData runs first.
        initConfItemKeyField(confItemEntityNum);
        ConfItemValidBo confItemValidBo = new ConfItemValidBo(confItemEntityNum);
        // Fills the validation cues checked below and the org id mapping used for control data.
        confItemValidBo.validConfItemData(confItemEntityBo);

        // Entity row pks to skip while writing; later steps add to it.
        Set<Object> allValidFailRowDataPkIdSet = new HashSet<>(16);
        Set<Object> allValidFailConfItemRowDataPkIdSet = new HashSet<>(16);
        StringBuilder cheErrCueMsgSb = new StringBuilder();
        StringBuilder buInCtrRangeNotExistBuilder = new StringBuilder();
        // Failed cues mark their entity row to be skipped and add their messages; successful cues
        // are ignored.
        for (RowDataValidCueBo rowDataValidCueBo : confItemValidBo.getF7RowDataValidCueBoList()) {
            if (rowDataValidCueBo.getValidSuccess()) {
                continue;
            }
            allValidFailRowDataPkIdSet.add(rowDataValidCueBo.getEntityDataPkId());
            // Stored as strings so that a Long and a String form of one id count once.
            allValidFailConfItemRowDataPkIdSet.add(rowDataValidCueBo.getConfItemDataPkId() != null ? String.valueOf(rowDataValidCueBo.getConfItemDataPkId()) : String.valueOf(rowDataValidCueBo.getEntityDataPkId()));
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
        // Rows not in the skip set, worked out after the sync so that ids added during it are
        // excluded too.
        retMap.put(SUCCESS_COUNT, syncSuccessConfItemEntityRowList.size());
        // The failed count is the number of distinct config item pk ids (a main-entity cue counts
        // its own row), not the number of failed entity rows.
        retMap.put(FAILED_COUNT, allValidFailConfItemRowDataPkIdSet.size());
        // Business-unit messages follow the F7 messages, and history messages follow both.
        cheErrCueMsgSb.append(buInCtrRangeNotExistBuilder);
        if (StringUtils.isNotEmpty(cheHisErrMsg)) {
            cheErrCueMsgSb.append("\r\n").append(cheHisErrMsg);
        }
        String failMsg = cheErrCueMsgSb.toString();
        retMap.put("msg", failMsg);
        // Stays null when a post service throws, so handleRetMap then leaves the counts alone.
        Map<Object, String> possMicroServiceResult = null;
        // Post services run only for rows that were written.
        try {
            possMicroServiceResult = syncPostMicroservice(confItemEntityBo, syncSuccessConfItemEntityRowList);
        }catch (HDTCBizException exception){
            retMap.put("msg", failMsg + "\r\n" + exception.getMessage());
        }
        handleRetMap(confItemEntityNum, possMicroServiceResult, syncSuccessConfItemEntityRowList, retMap);
        // Code 1 whenever any message was collected, 0 otherwise.
        retMap.put("code", StringUtils.isNotBlank(retMap.get("msg").toString()) ? 1 : 0);
        return retMap;
    }

    /**
     * Moves rows whose post service failed from the success count to the failed count and adds one
     * formatted line per such row with its entity, pk, identifying text and error. For example
     * success 10 and failed 2 with 3 post errors become 7 and 5.
     */
    private void handleRetMap(String confItemEntityNum, Map<Object, String> possMicroServiceResult, List<RowDataBo> syncSuccessConfItemEntityRowList, Map<String, Object> retMap) {
        if (!ObjectUtils.isEmpty(possMicroServiceResult)) {
            String errMsg = (String)retMap.get("msg");
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(confItemEntityNum);
            boolean isContainsNumber = ConfItemUtils.entityContainsNumber(mainEntityType);
            boolean isContainsName = ConfItemUtils.entityContainsProName(mainEntityType, "name");
            // A line break is added only if there is already text.
            StringBuilder errMsgSb = new StringBuilder(errMsg);
            if (StringUtils.isNotEmpty(errMsg)){
                errMsgSb.append("\r\n");
            }
            // Lines are written only for written rows that have a post-service error.
            syncSuccessConfItemEntityRowList.stream()
                    .filter(rowDataBo -> possMicroServiceResult.containsKey(rowDataBo.getPkId()))
                    .forEach(rowBo -> {
                        String confItemEntityDataIde = ConfItemUtils.getEntityDataIde(isContainsName, isContainsNumber, rowBo.getFieldBoList());
                        errMsgSb.append(MessageFormat.format(TransferValidCueEnum.POST_MICROSERVICE.getValidCue(),
                                        confItemEntityNum,
                                        rowBo.getPkId().toString(), confItemEntityDataIde, possMicroServiceResult.get(rowBo.getPkId())))
                                .append("\r\n");
                    });
            // The adjustment uses the number of ids with errors.
            retMap.put(SUCCESS_COUNT, (Integer)retMap.get(SUCCESS_COUNT) - possMicroServiceResult.size());
            retMap.put(FAILED_COUNT,  (Integer)retMap.get(FAILED_COUNT) + possMicroServiceResult.size());
            retMap.put("msg", errMsgSb.toString());
        }
    }

    /**
     * Runs every post service stored on the export over all written rows and merges their errors
     * by row pk; with no services configured it returns an empty map.
     */
    public Map<Object, String> syncPostMicroservice(MainEntityBo confItemEntityBo, List<RowDataBo> syncSuccessConfItemEntityRowList){
        String confItemMicroserviceListStr = confItemEntityBo.getConfItemMicroserviceParams();
        if (StringUtils.isNotEmpty(confItemMicroserviceListStr)){
            // The JSON was written at export time by setConfItemPostMicroservice.
            List<ConfItemMicroserviceInfo> confItemMicroserviceInfoList = JSONArray.parseArray(confItemMicroserviceListStr, ConfItemMicroserviceInfo.class);
            Map<Object, String> retMap = new HashMap<>(16);
            // Services run in stored order and write their errors into the same map.
            for (ConfItemMicroserviceInfo confItemMicroserviceInfo : confItemMicroserviceInfoList) {
                batchSyncPostProcess(confItemEntityBo, syncSuccessConfItemEntityRowList, retMap, confItemMicroserviceInfo);
            }
            return retMap;
        }
        return new HashMap<>();
    }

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
        // Ceiling division: 250 rows with a batch count of 100 give 3 pages of 100, 100 and 50,
        // and 0 rows give no call. The batch count has to be positive.
        int totalPages = (syncSuccessConfItemEntityRowList.size() + batchCount - 1) / batchCount;
        LOG.info("syncSuccessConfItemEntityRowList.size={},totalPages={},batchCount={}", syncSuccessConfItemEntityRowList.size(), totalPages, batchCount);
        // 每页的大小
        int pageSize = batchCount;
        // Each page is sent in its own service call.
        for (int i = 0; i < totalPages; i++) {
            // 计算每页的起始索引
            int fromIndex = i * pageSize;
            // 计算每页的结束索引，防止最后一页越界
            int toIndex = Math.min(fromIndex + pageSize, syncSuccessConfItemEntityRowList.size());
            // 直接获取子列表
            List<RowDataBo> rowDataBoList = syncSuccessConfItemEntityRowList.subList(fromIndex, toIndex);
            // Row pk to its number field value, the payload each service receives.
            Map<Object, String> idVsNumMap = new HashMap<>(16);
            rowDataBoList.forEach(rowDataBo -> idVsNumMap.put(rowDataBo.getPkId(), (String) ConfItemUtils.getFieldValueByPropName(rowDataBo.getFieldBoList(), "number")));
            // 2.执行后置微服务
            LOG.info("batchSyncPostProcess invokeBizService start,serviceNumber={},entityNumber={},idVsNumMap={}", confItemMicroserviceInfo.getServiceNumber(), confItemEntityBo.getEntityNumber(), idVsNumMap);
            long startTime = System.currentTimeMillis();
            // The cloud number is lower-cased before the call.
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
        // Returns without changes on success. A failure without per-id data throws, which ends the
        // remaining pages and services. Otherwise each failed id gets "description" + message,
        // merged with any text the id already has.
        if (!hrmServiceResult.isSuccess()) {
            // 后置微服务Id对应的错误信息
            Map<Object, String> returnErrDataMap = (Map<Object, String>) hrmServiceResult.getReturnData();
            // 返回的结果为空，则表示后置微服务异常，直接返回错误提示
            if (ObjectUtils.isEmpty(returnErrDataMap)) {
                // An empty error map means the service failed as a whole, so the whole step is
                // reported.
                throw new HDTCBizException(MessageFormat.format(ResManager.loadKDString("实体“{0}”后置服务“{1}”异常，异常信息：{2}", "ConfigItemDomainServiceImpl_6", "hdtc-hrcc-business", new Object[0]), entityNumber, confItemMicroserviceInfo.getDescription(), hrmServiceResult.getMessage()));
            }
            String errMsgPattern = ResManager.loadKDString("“{0}”处理错误信息：{1}", "ConfigItemDomainServiceImpl_7", "hdtc-hrcc-business", new Object[0]);
            for (Map.Entry<Object, String> errEntry : returnErrDataMap.entrySet()) {
                Object idObj = errEntry.getKey();
                // An id may already have text from an earlier page or service.
                String errMsg = retMap.get(idObj);
                if(StringUtils.isNotEmpty(errMsg)){
                    errMsg = errMsg + "\r\n" + errEntry.getValue();
                }else {
                    errMsg = errEntry.getValue();
                }
                // Earlier text is wrapped inside the new one: text "“A”…: e1" followed by error e2
                // from service B becomes "“B”…: “A”…: e1" with e2 on the next line.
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
        // Writes the package: related entities first get their ids mapped and are written, then
        // the main entity gets its ids mapped and is written. The messages about entities that
        // need full history are returned. Related rows are written before the main rows so the
        // main rows can refer to them by their final ids.
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        // Adds the main entity to the exported-entity set so its key fields are looked up below.
        confItemEntityNumSet.add(confItemEntityBo.getEntityNumber());
        // Backup logs written during this run record this config item.
        synConfItemEntityNum = confItemEntityBo.getEntityNumber();
        // Key fields of the config item and of the related entities in the package, keyed by
        // entity number.
        Map<String, String> entityKeyFieldsMap = getConfItemAndRelEntityKeyFieldsMap(relEntityBoList);
        // 需要有完整历史数据实体同步失败，保存错误提示信息
        StringBuilder hisNeedAllVerDataErrCueMsgSb = new StringBuilder();
        // 1.更新关联实体数据id
        upRelEntityDataIdInPacket(confItemEntityBo, confItemValidBo, allValidFailRowDataPkIdSet, entityKeyFieldsMap, hisNeedAllVerDataErrCueMsgSb);
        // 2.同步关联实体数据
        syncRelEntityData(allValidFailRowDataPkIdSet, relEntityBoList);
        // 3.主实体数据
        List<CtrlRelTableBo> confItemCtrlRelTableBoList = confItemEntityBo.getCtrlRelTableBoList();
        // The main entity's number, used when its rows are written below.
        String confItemEntityNumber = confItemEntityBo.getEntityNumber();
        // This step can replace the row and history event lists held by confItemEntityBo, and it
        // adds the main entity's failed ids to the shared set before the sync below, which
        // therefore reads the lists from confItemEntityBo afterwards.
        upConfItemEntityDataIdInPacket(confItemEntityBo, confItemValidBo, allValidFailRowDataPkIdSet, entityKeyFieldsMap, hisNeedAllVerDataErrCueMsgSb);
        // 校验通过的才同步数据
        syncEntityAllData(confItemEntityNumber, confItemEntityBo.getRowDataBoList(),
                confItemEntityBo.getHisEventBoList(), confItemCtrlRelTableBoList , allValidFailRowDataPkIdSet);

        // Empty when no history check failed.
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
        // Maps the main entity's package ids onto database ids and applies the failures and
        // updated lists back to the MainEntityBo.
        List<HisEventBo> confItemHisEventBoList = confItemEntityBo.getHisEventBoList();
        List<CtrlRelTableBo> confItemCtrlRelTableBoList = confItemEntityBo.getCtrlRelTableBoList();
        List<RowDataBo> confItemRowDataBoList = confItemEntityBo.getRowDataBoList();
        String confItemEntityNumber = confItemEntityBo.getEntityNumber();

        // The last argument is false for the main entity; upRelEntityDataIdInPacket passes true
        // for related ones.
        RowDataUpParamBo rowDataUpParamBo = new RowDataUpParamBo(confItemEntityBo.getEntityNumber(), confItemEntityBo.getEntityNumber(), confItemRowDataBoList, false);
        rowDataUpParamBo.setEntityHisEventBoList(confItemHisEventBoList)
                .setEntityCtrlRelTableBoList(confItemCtrlRelTableBoList)
                .setHisMod(confItemEntityBo.getHisMod()).setNeedAllHis(confItemEntityBo.getNeedAllHis()).setControlMod(confItemEntityBo.getControlMod())
                .setKeyFields(entityKeyFieldsMap.get(confItemEntityNumber));
        // Related rows let F7 values on the main rows be redirected to related rows with the same
        // number.
        rowDataUpParamBo.setRelEntityBoList(confItemEntityBo.getRelEntityBoList());
        rowDataUpParamBo.setRelF7ProVsF7EntityNumMap(confItemEntityBo.getRelF7ProVsF7EntityNumMap());
        // Also checks history data and duplicate package ids and records failures in the parameter
        // object.
        updateEntityIdInDataPacket(rowDataUpParamBo, confItemValidBo);
        // Merges failures, updated rows and history messages back.
        buildMainEntityHisErrMsg(confItemEntityBo, allValidFailRowDataPkIdSet, hisNeedAllVerDataErrCueMsgSb, rowDataUpParamBo);
    }

    private void buildMainEntityHisErrMsg(MainEntityBo confItemEntityBo, Set<Object> allValidFailRowDataPkIdSet, StringBuilder hisNeedAllVerDataErrCueMsgSb, RowDataUpParamBo rowDataUpParamBo) {
        // Failed primary keys go into the shared set, which syncEntityAllData uses to skip those
        // rows; a failed row that took a database id is skipped under that id too.
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        // For example a failed row mapped 100 → 200 adds 200 too, because the row now carries 200
        // as its pk.
        rowDataUpParamBo.getDataIdVsDbIdMap().forEach((o, n) -> {
            if (allValidFailRowDataPkIdSet.contains(o)) {
                allValidFailRowDataPkIdSet.add(n);
            }
        });
        // The history event and row lists are replaced with the versions holding the updated ids.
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
        // Maps the ids of each related entity in turn, in the order of the package's related list,
        // and records failures and messages in the shared set and builder.
        List<RelEntityBo> relEntityBoList = confItemEntityBo.getRelEntityBoList();
        for (RelEntityBo relEntityBo : relEntityBoList) {
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            List<HisEventBo> relEntityHisEventBoList = relEntityBo.getHisEventBoList();
            String relEntityNumber = relEntityBo.getEntityNumber();

            // true marks a related entity, which changes how structLongId is updated and skips the
            // item-class F7 remap.
            RowDataUpParamBo rowDataUpParamBo = new RowDataUpParamBo(relEntityBo.getEntityNumber(), confItemEntityBo.getEntityNumber(), relEntityRowDataBoList, true);
            rowDataUpParamBo.setEntityHisEventBoList(relEntityHisEventBoList).setParentEntityNumber(relEntityBo.getParentEntity())
                    .setHisMod(relEntityBo.getHisMod()).setNeedAllHis(relEntityBo.getNeedAllHis()).setControlMod(relEntityBo.getControlMod())
                    .setKeyFields(entityKeyFieldsMap.get(relEntityNumber));
            // Each related entity sees the full list of related entities.
            rowDataUpParamBo.setRelEntityBoList(confItemEntityBo.getRelEntityBoList());
            rowDataUpParamBo.setRelF7ProVsF7EntityNumMap(relEntityBo.getRelF7ProVsF7EntityNumMap());
            // Each entity is looked up in the database by its own key fields.
            updateEntityIdInDataPacket(rowDataUpParamBo, confItemValidBo);
            buildRelEntityHisErrMsg(checErrPkIdSet, hisNeedAllVerDataErrCueMsgSb, relEntityBo, rowDataUpParamBo);
        }
    }

    /**
     * Same merge as buildMainEntityHisErrMsg, written into the related entity's own bo.
     */
    private void buildRelEntityHisErrMsg(Set<Object> allValidFailRowDataPkIdSet, StringBuilder hisNeedAllVerDataErrCueMsgSb, RelEntityBo relEntityBo, RowDataUpParamBo rowDataUpParamBo) {
        allValidFailRowDataPkIdSet.addAll(rowDataUpParamBo.getCheErrPkIdSet());
        rowDataUpParamBo.getDataIdVsDbIdMap().forEach((o, n) -> {
            if (allValidFailRowDataPkIdSet.contains(o)) {
                allValidFailRowDataPkIdSet.add(n);
            }
        });
        // The lists with updated ids replace the originals so syncRelEntityData writes them.
        relEntityBo.setHisEventBoList(rowDataUpParamBo.getEntityHisEventBoList());
        relEntityBo.setRowDataBoList(rowDataUpParamBo.getEntityRowDataBoList());
        String cheHisErrCueMsg = rowDataUpParamBo.getCheckErrCueMsg();
        if (StringUtils.isNotEmpty(cheHisErrCueMsg)) {
            hisNeedAllVerDataErrCueMsgSb.append(cheHisErrCueMsg).append("\r\n");
        }
    }

    /**
     * Writes each related entity's history events, control data and rows, skipping rows in
     * checErrPkIdSet.
     */
    private void syncRelEntityData(Set<Object> checErrPkIdSet, List<RelEntityBo> relEntityBoList) {
        for (RelEntityBo relEntityBo : relEntityBoList) {
            List<RowDataBo> relEntityRowDataBoList = relEntityBo.getRowDataBoList();
            List<HisEventBo> relEntityHisEventBoList = relEntityBo.getHisEventBoList();
            String relEntityNumber = relEntityBo.getEntityNumber();

            syncEntityAllData(relEntityNumber, relEntityRowDataBoList,
                    relEntityHisEventBoList, relEntityBo.getCtrlRelTableBoList(), checErrPkIdSet);
        }
    }

    /**
     * Zips the SQL backup file dataSqlFileName (e.g. "e_stamp.sql" to "e_stamp.zip"), uploads the
     * zip and logs the upload. Both local files are deleted in the finally block even when a step
     * fails, and any exception is logged and rethrown as HDTCBizException.
     */
    private void handleBakDataFile(String confItemNum , String entityNum, String dataSqlFileName) {
        File zipSqlFile = null;
        File sqlBakDataFile = null;
        try{
            // Used only for the app id written to the log.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
            //2.生成sql存储的压缩后的文件
            String zipFileName = dataSqlFileName.replace(".sql",".zip");
            zipSqlFile = FileUtils.createFile(null, zipFileName);
            sqlBakDataFile = FileUtils.createFile(null, dataSqlFileName);
            //3.压缩文件
            FileUtils.toZip(dataSqlFileName,zipFileName);
            //4.上传压缩文件
            Map<String, String> uploadRetMap = FileUtils.uploadFile(zipFileName, zipSqlFile.getPath());
            // An empty upload answer counts as failure, so no log row is written.
            if(ObjectUtils.isEmpty(uploadRetMap)){
                throw new HDTCBizException("uploadRetMap is empty.");
            }
            //5.保存日志信息
            saveConfBakDataLog(confItemNum, entityNum,dataEntityType.getAppId(), uploadRetMap ,zipFileName);
        }catch (Exception exception){
            LOG.error("synBakDataSqlFileName="+dataSqlFileName, exception);
            throw new HDTCBizException("handleBakDataFile is exception,message="+exception.getMessage());
        } finally {
            //6.删除文件，失败时也删除
            if (sqlBakDataFile != null) {
                // Deleted whether or not upload succeeded.
                FileUtils.deleteLocalFile(sqlBakDataFile);
            }
            if (zipSqlFile != null) {
                FileUtils.deleteLocalFile(zipSqlFile);
            }
        }
    }

    /**
     * Records one uploaded backup: config item, app, entity, the file name passed in (the zip
     * name) and the upload id and URLs from the upload answer.
     */
    private void saveConfBakDataLog(String confItemNum , String entityNum , String appId, Map<String, String> uploadRetMap , String dataSqlFileName){
        DynamicObject configBakLogDyn = configBakLogEntityService.generateEmptyDynamicObject();
        configBakLogDyn.set("confentitynumber", confItemNum);
        configBakLogDyn.set("appid",appId );
        configBakLogDyn.set("bakfilename", dataSqlFileName);
        configBakLogDyn.set("entitynumber",entityNum );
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
        // Returns entity number to key-field string for every enabled config item in
        // confItemEntityNumSet. Key fields of relation rows are added when the related entity and
        // source entity are among the package's related entities and their config item is enabled.
        // On repeats within one query the first value is kept, and relation values overwrite
        // config item values for the same entity.
        Map<String, String> entityKeyFieldsMap = new HashMap<>(16);
        // syncConfItemData adds the main entity first, so this is not empty on import.
        if (CollectionUtils.isEmpty(confItemEntityNumSet)) {
            return entityKeyFieldsMap;
        }
        Set<String> relEntityNumberSet = new HashSet<>(16);
        Set<String> relParentEntityNumberSet = new HashSet<>(16);
        // Entity and parent numbers of all related entities form the filter for the relation rows.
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
            // The first keyfields value found wins when several config items share a number.
            entityKeyFieldsMap.putAll(confItemDynList.stream().collect(Collectors.toMap(dyn -> dyn.getString("number")
                    , dyn -> dyn.getString("keyfields"), (key1, key2) -> key1)));
        }
        // The parent set is filled whenever there are related entities, so this query runs only
        // for packages with related data.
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
                // Relation key fields are put after the config item ones and override them for the
                // same entity.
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
            // Only the ids of rows that passed are used for history events; the pk of a history
            // row is its boid here.
            Set<Long> confItemBoIdSet = new HashSet<>(16);
            entityRowDataBoList.stream().filter(rowDataBo -> !checErrPkIdSet.contains(rowDataBo.getPkId()))
                    .forEach(rowDataBo -> confItemBoIdSet.add(idToLong(rowDataBo.getPkId())));
            // History events are written before the rows themselves.
            syncHisEventData(entityHisEventBoList, entityNumber, confItemBoIdSet);
        }
        // Control data is written when the entity has base data control.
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

        // Looks up existing database rows for the package rows by pk or key-field values. Matches
        // get their package ids replaced by database ids, and the matching history event or
        // control data is updated. When nothing matches, only the org ids and item-class F7 ids in
        // the rows are remapped.
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        String entityNumber = rowDataUpParamBo.getEntityNumber();
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        // Nothing to map for an entity with no rows.
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        // 主键值集合
        Set<Object> pkIdSet = new HashSet<>(16);
        // key字段值集合
        Map<String, Set<Object>> keyFieldMap = new HashMap<>(16);
        // Gathers the package pks and the values of each key field across all rows.
        getKeyFieldValue(entityRowDataBoList, keyFieldSet, pkIdSet, keyFieldMap);
        // Builds the lookup filter from the package pks and the key-field values.
        QFilter[] filterArr = getUpEntityFilter(rowDataUpParamBo, pkIdSet, keyFieldMap);
        // For keys {number, name} the columns are "id,number,name", or just the keys when id is
        // one of them.
        String selectFields = "id" + "," + String.join(",", keyFieldSet);
        if (keyFieldSet.contains("id")) {
            selectFields = String.join(",", keyFieldSet);
        }
        // History rows also need boid and iscurrentversion to be matched.
        if (rowDataUpParamBo.getHisMod()) {
            selectFields += "," + "boid" + "," + "iscurrentversion";
        }
        LOG.info("updateEntityData,entityNumber={},selectFields={}", entityNumber, selectFields);
        // Every database row that matches by pk or by key.
        List<DynamicObject> dbEntityDynList = getEntityDynListFromDb(entityNumber, selectFields, filterArr);

        // 1.更新并校验原有数据ID到数据包里面去
        // 如果目标实体原有的数据为空，则不用修改id，直接赋值后导入
        if (CollectionUtils.isEmpty(dbEntityDynList)) {
            // Org F7 ids from validation are applied to control rules even when no database rows
            // exist.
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
            // Runs for history entities without full history; the branch below runs for control
            // entities otherwise.
            upHisEventData(rowDataUpParamBo);
        } else if (rowDataUpParamBo.getControlMod()) {
            // 处理控制数据
            upCtrRelTableData(rowDataUpParamBo);
            // Control rules then get the org id replacements too.
            upCtrRelF7OrgIdData(rowDataUpParamBo, confItemValidBo);
        }
    }

    /**
     * 修改参数项目F7下人员F7关联主键
     *
     * @param rowDataUpParamBo 参数
     */
    private void updateEntityRelItemClassF7Id(RowDataUpParamBo rowDataUpParamBo) {
        // 当前任务就是参数项目，直接退出
        if (rowDataUpParamBo.getRelEntity()) {
            // Only the main entity remaps F7 values to related rows.
            return;
        }
        // 项目F7字段属性绑定的F7实体
        Map<String, String> confItemF7ProVsF7EntityNumMap = rowDataUpParamBo.getRelF7ProVsF7EntityNumMap();
        // 参数项目数据 ---- 实体编码 -> 行数据列表
        Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap = new HashMap<>(16);
        // Related rows by entity number, the candidates that F7 values are matched against.
        List<RelEntityBo> relEntityBoList = rowDataUpParamBo.getRelEntityBoList();
        relEntityBoList.forEach(relEntityBo -> relEntityNumVsRowDataListMap.put(relEntityBo.getEntityNumber(), relEntityBo.getRowDataBoList()));
        // 当前实体行数据
        List<RowDataBo> rowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        // Each F7 property of the main entity is checked against the rows of the entity it points
        // to.
        for (Map.Entry<String, String> f7Entry : confItemF7ProVsF7EntityNumMap.entrySet()) {
            String f7ProName = f7Entry.getKey();
            String f7EntityNumber = f7Entry.getValue();
            // 当前字段如果是F7则需要和参数项目比较
            List<RowDataBo> relEntityRowDataBoList = relEntityNumVsRowDataListMap.get(f7EntityNumber);
            // 当前字段是引用F7实体
            boolean isF7ItemClass = MetadataUtils.isF7ItemClass(rowDataUpParamBo.getEntityNumber(), f7ProName);
            // 如果既不是引用F7也没有F7实体数据，退出
            if (!isF7ItemClass && (CollectionUtils.isEmpty(relEntityRowDataBoList) || rowDataUpParamBo.getRelEntity())) {
                // 当前字段不是引用F7，不是F7属性，不需要比较，下一个字段
                continue;
            }
            // 更新F7字段值
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(rowDataUpParamBo.getEntityNumber());
            // Runs when the field is item-class or the referenced entity has related rows in the
            // package.
            compareItemClassF7Up(relEntityNumVsRowDataListMap, rowDataBoList, f7ProName, relEntityRowDataBoList, mainEntityType);
        }
    }

    private void compareItemClassF7Up(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap,
                                      List<RowDataBo> rowDataBoList, String f7ProName,
                                      List<RowDataBo> relEntityRowDataBoList, MainEntityType mainEntityType) {
        // For item-class fields the target rows are chosen per row by its type value.
        boolean f7ItemClass = MetadataUtils.isF7ItemClass(mainEntityType.getName(), f7ProName);
        // Runs through the rows and, through entries and sub-entries, every nested row.
        for (RowDataBo rowDataBo : rowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                String mainFieldName = fieldBo.getFieldName();
                // Only a base data field named f7ProName is changed.
                if (StringUtils.equals(f7ProName, mainFieldName)
                        && StringUtils.equals(EntityPropertyTypeEnum.BASE_DATA_PROP.getType(), fieldBo.getFieldType())) {
                    if (f7ItemClass) {
                        // Picks the related rows of the entity that this row's type field names.
                        relEntityRowDataBoList = getItemClassRowDataList(relEntityNumVsRowDataListMap, f7ProName, mainEntityType, rowDataBo);
                        // 没有F7字段指向实体或F7新增，直接跳过
                        if (relEntityRowDataBoList == null) {
                            continue;
                        }
                    }
                    // 实体F7字段
                    Map<String, Object> mainRelF7Map = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                    // Id and number of the referenced record as held in the package.
                    Object mainPkId = mainRelF7Map.get("id");
                    Object mainNumber = mainRelF7Map.get("number");
                    // Matching is by number, so an F7 value without a number is left unchanged.
                    if (mainNumber == null) {
                        continue;
                    }
                    // 查找相同编码F7的ID
                    compareFromRelEntityAndUpRelF7Val(relEntityRowDataBoList, fieldBo,
                            mainPkId, mainNumber);
                } else if (StringUtils.equals(EntityPropertyTypeEnum.ENTRY_PROP.getType(), fieldBo.getFieldType())
                        || StringUtils.equals(EntityPropertyTypeEnum.SUB_ENTRY_PROP.getType(), fieldBo.getFieldType())) {
                    // Entry and sub-entry rows are searched with the same property and candidates.
                    compareItemClassF7Up(relEntityNumVsRowDataListMap, ConfItemUtils.getRowDataBoList(fieldBo.getFieldValue()),
                            f7ProName, relEntityRowDataBoList, mainEntityType);
                }
            }
        }
    }

    private List<RowDataBo> getItemClassRowDataList(Map<String, List<RowDataBo>> relEntityNumVsRowDataListMap, String f7ProName,
                                                    MainEntityType mainEntityType, RowDataBo rowDataBo) {
        // The item-class property names the property holding the target entity number.
        String typePropName = ((ItemClassProp) MetadataUtils.getFieldEntityPropertyByFieldNum(mainEntityType, f7ProName))
                .getTypePropName();
        // Values of the type property in this row, e.g. an entity number such as the referenced
        // entity's identifier.
        List<Object> itemClassEntityNumList = ConfItemUtils.getFieldIdValueByPropName(rowDataBo.getFieldBoList(), typePropName);
        // No type value means the F7 has no target, so null tells the caller to skip it.
        if (CollectionUtils.isEmpty(itemClassEntityNumList)) {
            return null;
        }
        //取第一个,其实无需做多循环
        String itemClassEntityNumber = (String) itemClassEntityNumList.get(0);
        // Null as well when that entity has no related rows.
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
        // Scans the related rows in order: a row with the F7's own id ends the scan. A row with
        // the same number but another id writes that id into the F7 value. For example F7 {id 11,
        // number "A"} and a related row with pk 22 and number "A" leave the F7 with id 22.
        for (RowDataBo relRowDataBo : relEntityRowDataBoList) {
            // The related row's pk, already replaced by its database id when one was found.
            Object pkId = relRowDataBo.getPkId();
            // ID相同则无需替换
            if (mainPkId.equals(pkId)) {
                // Same id means nothing to change.
                break;
            }
            // F7字段取编码，根据编码比较
            Object relEntityNumVal = ConfItemUtils.getFieldValueByPropName(relRowDataBo.getFieldBoList(), "number");
            // Related rows without a number, or with another number, are not candidates.
            if (relEntityNumVal == null || !mainNumber.equals(relEntityNumVal)) {
                continue;
            }
            // 编码相同，主键不同，更新主键值
            List<FieldBo> fieldBoList = ConfItemUtils.getFieldBoList(fieldBo.getFieldValue());
            // 找到ID字段替换
            for (FieldBo mainF7FieldBo : fieldBoList) {
                // Only the nested id field is changed, and the updated list is written back below.
                if (StringUtils.equals(mainF7FieldBo.getFieldName(), "id")) {
                    mainF7FieldBo.setFieldValue(pkId);
                }
            }
            // The nested list and the cached F7 id are both updated so later steps see the new id.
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
        // Replaces the previous contents, so the set holds only the database ids of the entity
        // just looked up.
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
        // Applies the org F7 old-to-new id map from validation to the control rules of the entity.
        // It does nothing when the entity is not control-managed or there are no control rows or
        // no mappings.
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        Map<Object, Object> relOrgF7OldIdVsNewIdMap = confItemValidBo.getRelOrgF7OldIdVsNewIdMap();
        if (CollectionUtils.isEmpty(entityCtrlRelTableBoList)
                || ObjectUtils.isEmpty(relOrgF7OldIdVsNewIdMap)
                || !rowDataUpParamBo.getControlMod()) {
            return;
        }
        // Uses validation's org mapping, whereas upCtrRelTableData uses the row id mapping.
        replaceAllCtrlId(rowDataUpParamBo, entityCtrlRelTableBoList, relOrgF7OldIdVsNewIdMap);
    }

    /**
     * Rewrites every control row's ksql for each old-to-new id pair, skipping pairs with a null
     * side and ids that failed the checks. Pairs are applied one after another, so each rewrite
     * sees the result of the earlier ones.
     */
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
                // Control rows without ksql have nothing to rewrite.
                if (StringUtils.isEmpty(ctrlRelTableBo.getKsql())) {
                    continue;
                }
                // The four patterns below only touch exact occurrences of the id in those
                // contexts.
                String ksql = ctrlRelTableBo.getKsql();
                // Each replacement looks at the character that follows the id without taking it,
                // so an id only matches as a whole token. For example, with 100 mapped to 200, "x =
                // 100;" becomes "x = 200;", but "x = 1000;" is left alone. Only these contexts are
                // rewritten: "= id" before ";", a space, ")" or the end, and "(id" or ",id" before
                // "," or ")", so the last or only element of a list is rewritten too.
                ksql = ksql.replaceAll("= " + dataId.toString() + "(?=;|$)", "= " + dbId.toString());
                ksql = ksql.replaceAll("= " + dataId.toString() + "(?=[ )])", "= " + dbId.toString());
                ksql = ksql.replaceAll("\\(" + dataId.toString() + "(?=[,)])", "(" + dbId.toString());
                ksql = ksql.replaceAll("," + dataId.toString() + "(?=[,)])", "," + dbId.toString());
                // The rewritten text is stored back for syncCtrData to execute.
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
        // Applies the package-id to database-id map from updateEntityDataId to the entity's
        // control rules.
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        List<CtrlRelTableBo> entityCtrlRelTableBoList = rowDataUpParamBo.getEntityCtrlRelTableBoList();
        // No control rows means nothing to rewrite.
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
        // Without any remapped row id there is nothing to change in the events.
        if (rowDataUpParamBo.getDataIdVsDbIdMap().size() == 0) {
            return;
        }
        // The version event rows are updated first, and their busievent ids select the business
        // event rows updated after them.
        List<HisEventBo> entityHisEventBoList = rowDataUpParamBo.getEntityHisEventBoList();
        // 需要更新业务事件值的ID值
        Set<Long> needUpBizEventIdSet = new HashSet<>(16);
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        // 先修改版本事件的值
        updateVerEventRowData(entityHisEventBoList, needUpBizEventIdSet, dataIdVsDbIdMap);
        // 再修改业务事件的值
        updateBizEventRowData(entityHisEventBoList, needUpBizEventIdSet, dataIdVsDbIdMap);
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
        // For version event rows, a vid found in the id map is replaced by the database id. Rows
        // whose vid is not in the map are not used for the next step, while rows without a vid
        // field stay in it. The busievent ids of the rows kept are collected. For example vid 100
        // mapped to 200 becomes 200 and its busievent 7 is collected.
        for (HisEventBo hisEventBo : entityHisEventBoList) {
            String hisEventType = hisEventBo.getHisEventType();
            // Only version event lists are processed here.
            if (HisEventEntityTypeEnum.VER_EVENT_TYPE.getType().equals(hisEventType)) {
                // 获取版本事件所有数据进行处理
                List<RowDataBo> versionHisEventRowDataBoList = hisEventBo.getRowDataBoList();
                // Rows kept for the business-event step; the event list itself is not changed.
                List<RowDataBo> newVersionHisEventRowDataBoList = new ArrayList<>(10);
                for (RowDataBo rowDataBo : versionHisEventRowDataBoList) {
                    List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                    // Stays true for rows that have no vid field.
                    boolean isNeedUpVId = true;
                    for (FieldBo fieldBo : fieldBoList) {
                        // 剔除版本ID不在ID映射中的版本事件，这条版本事件不需要更新
                        if ("vid".equals(fieldBo.getFieldName()) && !dataIdVsDbIdMap.containsKey(fieldBo.getFieldValue())) {
                            isNeedUpVId = false;
                            break;
                        }
                        // 替换成新的版本ID
                        if ("vid".equals(fieldBo.getFieldName()) && dataIdVsDbIdMap.containsKey(fieldBo.getFieldValue())) {
                            // The break after replacing stops the scan at the first vid field.
                            fieldBo.setFieldValue(dataIdVsDbIdMap.get(fieldBo.getFieldValue()));
                            break;
                        }
                    }
                    // Rows whose vid was not mapped are left out here.
                    if (isNeedUpVId) {
                        newVersionHisEventRowDataBoList.add(rowDataBo);
                    }
                }
                for (RowDataBo verRowDataBo : newVersionHisEventRowDataBoList) {
                    List<FieldBo> verFieldBoList = verRowDataBo.getFieldBoList();
                    for (FieldBo verFieldBo : verFieldBoList) {
                        // Business events tied to kept versions need their boid updated.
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
     * @param needUpBizEventIdSet  业务事件的ID值
     * @param packetPkIdVsDbPkIdMap 包数据主键和数据库主键的映射
     */
    private void updateBizEventRowData(List<HisEventBo> entityHisEventBoList, Set<Long> needUpBizEventIdSet, Map<Object, Object> packetPkIdVsDbPkIdMap) {
        // For business event rows whose pk was collected from the versions, replaces boid with the
        // database id when it is in the map.
        if (CollectionUtils.isEmpty(needUpBizEventIdSet)) {
            return;
        }
        for (HisEventBo hisEventBo : entityHisEventBoList) {
            String hisEventType = hisEventBo.getHisEventType();
            if (HisEventEntityTypeEnum.BIZ_EVENT_TYPE.getType().equals(hisEventType)) {
                List<RowDataBo> bizHisEventRowDataBoList = hisEventBo.getRowDataBoList();
                for (RowDataBo rowDataBo : bizHisEventRowDataBoList) {
                    List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                    // Business events not linked to a kept version are left as they are.
                    if (!needUpBizEventIdSet.contains(idToLong(rowDataBo.getPkId()))) {
                        continue;
                    }
                    for (FieldBo fieldBo : fieldBoList) {
                        // Only boid values that were remapped are replaced.
                        if ("boid".equals(fieldBo.getFieldName())
                                && packetPkIdVsDbPkIdMap.containsKey(fieldBo.getFieldValue())) {
                            fieldBo.setFieldValue(packetPkIdVsDbPkIdMap.get(fieldBo.getFieldValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects every row pk into pkIdSet and, per key field, the set of values found. An F7 key is
     * stored under "field.number" with the F7's number, so "org" with number "O1" gives
     * "org.number" → {"O1"}. An F7 without a number adds nothing.
     */
    private void getKeyFieldValue(List<RowDataBo> entityRowDataBoList, Set<String> keyFieldSet, Set<Object> pkIdSet, Map<String, Set<Object>> keyFieldMap) {
        entityRowDataBoList.forEach(bo -> {
            // Every row's pk is used, whether or not it has key values.
            pkIdSet.add(bo.getPkId());
            // 获取符合筛选条件的字段
            bo.getFieldBoList().stream()
                    .filter(fieldBo -> keyFieldSet.contains(fieldBo.getFieldName()))
                    .forEach(fieldBo -> {
                        // Base data keys are compared by number because ids differ between
                        // systems.
                        if (EntityPropertyTypeEnum.BASE_DATA_PROP.getType().equals(fieldBo.getFieldType())) {
                            Map<String, Object> f7FieldMap = ConfItemUtils.getSingleF7Map(fieldBo.getFieldValue());
                            String numberVal = (String) f7FieldMap.get("number");
                            if (StringUtils.isNotEmpty(numberVal)) {
                                String f7RelProKey = fieldBo.getFieldName() + "." + "number";
                                keyFieldMap.putIfAbsent(f7RelProKey, new HashSet<>(10));
                                keyFieldMap.get(f7RelProKey).add(numberVal);
                            }
                        } else {
                            // Other fields are compared by their raw package value.
                            keyFieldMap.putIfAbsent(fieldBo.getFieldName(), new HashSet<>(10));
                            keyFieldMap.get(fieldBo.getFieldName()).add(fieldBo.getFieldValue());
                        }
                    });
        });
    }

    private QFilter[] getUpEntityFilter(RowDataUpParamBo rowDataUpParamBo,
                                        Set<Object> pkIdSet,
                                        Map<String, Set<Object>> keyFieldMap) {
        // Rows match by pk (id, or boid for history entities) or by key values. For pks {1, 2} and
        // key number in {"A", "B"} the filter reads id in (1,2) OR number in (A,B).
        QFilter filter = new QFilter("id", "in", pkIdSet);
        if (rowDataUpParamBo.getHisMod()) {
            filter = new QFilter("boid", "in", pkIdSet);
        }
        QFilter keyFieldFilter = null;
        // 添加根据关键字查询的条件
        if (!ObjectUtils.isEmpty(keyFieldMap)) {
            // Several key fields are joined with AND, so a row must match all of them to be found
            // by key.
            for (Map.Entry<String, Set<Object>> keyFieldEntry : keyFieldMap.entrySet()) {
                if (keyFieldFilter == null) {
                    keyFieldFilter = new QFilter(keyFieldEntry.getKey(), "in", keyFieldEntry.getValue());
                } else {
                    keyFieldFilter.and(new QFilter(keyFieldEntry.getKey(), "in", keyFieldEntry.getValue()));
                }
            }
        }
        QFilter verDataStatusFilter = null;
        // History entities without full history only match rows with datastatus "1".
        if (rowDataUpParamBo.getHisMod() && !rowDataUpParamBo.getNeedAllHis()) {
            verDataStatusFilter = new QFilter("datastatus", "=", "1");
        }
        if (keyFieldFilter != null) {
            // Key matches are added with OR to the pk match.
            filter.or(keyFieldFilter);
        }
        // The status filter is null for other entities and goes into the array as is.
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
        // Maps package ids onto database ids by pk and key values, or, for history entities that
        // need full history, hands the check to ConfItemValidBo instead. Item-class F7 ids are
        // then updated and duplicate package ids are checked.
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        Set<Object> dbPkIdSet = new HashSet<>(16);
        Map<Object, Object> dbKeyFieldsProValVsIdMap = new HashMap<>(16);
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        Boolean needAllHis = rowDataUpParamBo.getNeedAllHis();
        // History entities without full history are mapped the same way as plain entities.
        if (hisMod && !needAllHis) {
            getDbKeyFieldsValVsIdMap(rowDataUpParamBo, dbEntityDynList, dbPkIdSet, dbKeyFieldsProValVsIdMap);
            updateEntityDataId(rowDataUpParamBo, dbPkIdSet, dbKeyFieldsProValVsIdMap);
        } else if (hisMod) {
            // Full-history entities are validated against the database rows instead of having
            // their ids replaced here.
            confItemValidBo.validNeedAllHisData(rowDataUpParamBo, dbEntityDynList, entityRowDataBoList);
        } else {
            // Plain entities build the key map and replace ids.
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
        // Replaces the package ids of rows that match a database row by key values. It records old
        // → new in dataIdVsDbIdMap, updates the long id path and, for history rows, moves boids to
        // the database values.
        List<RowDataBo> entityRowDataBoList = rowDataUpParamBo.getEntityRowDataBoList();
        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Boolean hisMod = rowDataUpParamBo.getHisMod();
        // The shared map that buildMainEntityHisErrMsg and the control and event updates read
        // later.
        Map<Object, Object> dataIdVsDbIdMap = rowDataUpParamBo.getDataIdVsDbIdMap();
        // Old boid to database boid for current-version rows, used after the loop.
        Map<Long, Long> oldBoVsDbBoIdMap = new HashMap<>(16);
        // Rows whose pk already exists in the database keep their id.
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            Object dataPkId = rowDataBo.getPkId();
            // 如果数据存在跳过判断
            if (dbPkIdSet.contains(dataPkId)) {
                continue;
            }
            // The key values of the row are read from its fields.
            List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
            StringBuilder dataKeyFieldsValue = new StringBuilder();
            // The key string must be built the same way as the keys in dbKeyFieldsProValVsIdMap.
            // It follows keyFieldSet's iteration order, each value followed by "|", and a null
            // value appends "null". In history mode "iscurrentversion" follows the values once, as
            // on the database side, e.g. code "C1", name "A1" and current version true give
            // "C1|A1|true".
            for (String keyFieldProName : keyFieldSet) {
                // Values come in keyFieldSet's iteration order, the same order
                // getDbKeyFieldsValVsIdMap uses.
                Object keyFieldProValue = ConfItemUtils.getFieldValueByPropName(fieldBoList, keyFieldProName);
                dataKeyFieldsValue.append(keyFieldProValue).append('|');
            }
            if (hisMod) {
                dataKeyFieldsValue.append(ConfItemUtils.getFieldValueByPropName(fieldBoList, "iscurrentversion"));
            }
            // A key without a database match leaves the row with its package id, so it is inserted
            // as new.
            Object dbPkId = dbKeyFieldsProValVsIdMap.get(dataKeyFieldsValue.toString());
            if (dbPkId == null) {
                continue;
            }
            // The old → new pair is what control rules, events and failure handling use later.
            dataIdVsDbIdMap.put(dataPkId, dbPkId);
            rowDataBo.setPkId(dbPkId);
            // Both the row's pk and its id field carry the new id.
            for (FieldBo fieldBo : fieldBoList) {
                Object fieldValue = fieldBo.getFieldValue();
                if ("id".equals(fieldBo.getFieldName())) {
                    fieldBo.setFieldValue(dbPkId);
                    rowDataBo.setPkId(dbPkId);
                }
                // Only the current version's pk serves as the boid that the other versions point
                // to.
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
        // The main entity's long id becomes the database id alone. Related rows replace "!old"
        // with "!new" in their chain, e.g. "1!5!9" with 5 → 50 becomes "1!50!9".
        if (!rowDataUpParamBo.getRelEntity()) {
            rowDataBo.setStructLongId(dbPkId.toString());
        } else {
            // Related long ids are chains of ids joined by "!", as built when the relations were
            // exported.
            String oldStructLongId = rowDataBo.getStructLongId();
            rowDataBo.setStructLongId(oldStructLongId.replaceAll("!" + dataPkId, "!" + dbPkId));
        }
    }

    private void upEntityBoId(List<RowDataBo> entityRowDataBoList, boolean isHis,
                              Map<Long, Long> oldBoVsDbBoIdMap) {
        // Only history entities with at least one remapped current version change.
        if (!isHis || CollectionUtils.isEmpty(oldBoVsDbBoIdMap)) {
            return;
        }
        // Every row of the entity is checked, including other versions that share the boid.
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            for (FieldBo fieldBo : rowDataBo.getFieldBoList()) {
                // The boid field name is compared without case.
                if ("boid".equalsIgnoreCase(fieldBo.getFieldName())) {
                    // Boids that were not remapped stay as they are.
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

    /**
     * Records every database pk and maps each database row's key string to its pk, in the same
     * format updateEntityDataId uses. When two rows give the same key the later one wins.
     */
    private void getDbKeyFieldsValVsIdMap(RowDataUpParamBo rowDataUpParamBo, List<DynamicObject> dbEntityDynList, Set<Object> dbPkIdSet, Map<Object, Object> dbKeyFieldsProValVsIdMap) {

        Set<String> keyFieldSet = rowDataUpParamBo.getKeyFieldSet();
        Boolean hisMod = rowDataUpParamBo.getHisMod();

        for (DynamicObject dbEntityDyn : dbEntityDynList) {
            Object dbPkId = dbEntityDyn.get("id");
            dbPkIdSet.add(dbPkId);

            // Values follow keyFieldSet's iteration order, each followed by "|", e.g. number "C1"
            // and name "A1" give "C1|A1|".
            StringBuilder dbKeyFieldsValue = new StringBuilder();
            for (String proName : keyFieldSet) {
                dbKeyFieldsValue.append(dbEntityDyn.get(proName)).append('|');
            }
            // History rows add their iscurrentversion as text, e.g. "C1|A1|true".
            if (hisMod) {
                dbKeyFieldsValue.append(dbEntityDyn.getString("iscurrentversion"));
            }
            dbKeyFieldsProValVsIdMap.put(dbKeyFieldsValue.toString(), dbPkId);
        }
    }

    private List<DynamicObject> getEntityDynListFromDb(String entityNumber, String selectFields, QFilter[] filterArr) {
        // Reads through queryOriginalList of the entity's service.
        return CommonEntityServiceFactory.getEntityService(entityNumber).queryOriginalList(selectFields, filterArr);
    }

    private void syncEntityItselfData(String entityNumber, List<RowDataBo> confItemRowDataBoList, Set<Object> allValidFailRowDataPkIdSet) {
        // Writes the rows that passed: the existing database rows matching their keys are backed
        // up to a file, then deleted, and the package rows are saved in batches.
        if (CollectionUtils.isEmpty(confItemRowDataBoList)) {
            return;
        }
        // Rows whose pk is in the failure set are not written.
        List<RowDataBo> entityRowBoList = confItemRowDataBoList.stream()
                .filter(rowDataBo -> !allValidFailRowDataPkIdSet.contains(rowDataBo.getPkId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entityRowBoList)) {
            return;
        }
        List<DynamicObject> entityDynList = new ArrayList<>(10);
        List<Object> pkIdList = new ArrayList<>(10);
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        // Builds one dynamic object per row to be saved.
        getEntityData(entityRowBoList, entityDynList, pkIdList, entityService);

        // Key fields come from initConfItemKeyField; an entity without an entry gives an empty key
        // set.
        String keyFields = confItemKeyFieldMap.get(entityNumber);
        boolean isHisModEntity = MetadataUtils.hisEntity(entityNumber);
        Set<String> keyFieldSet = new HashSet<>(16);
        // Stored comma-wrapped, so empty parts are dropped.
        if (HRStringUtils.isNotEmpty(keyFields)) {
            String[] keyFieldArr = keyFields.split(",");
            if (!ObjectUtils.isEmpty(keyFieldArr)) {
                Arrays.stream(keyFieldArr).filter(HRStringUtils::isNotEmpty).forEach(keyFieldSet::add);
            }
        }
        // Filter for the database rows the package rows replace, built from their key values.
        QFilter delFilter = new EntityBo().getEntityKeyFieldFilter(entityRowBoList, keyFieldSet, isHisModEntity, true);
        // The backup has to be written before the same filter deletes the rows.
        bakEntityItselfData(entityNumber, entityService, delFilter);

        LOG.info("ConfigItemDomainServiceImpl.handleData,entityNumber={},delFilter={}", entityNumber, delFilter);
        entityDelAndSave(entityNumber, entityService, delFilter, entityDynList);
    }

    private void bakEntityItselfData(String entityNumber, IBaseEntityService entityService, QFilter delFilter) {
        // The rows the delete filter will remove.
        List<DynamicObject> dbEntityDataDynList = entityService.queryOriginalList("id", delFilter.toArray());
        // Nothing to back up when no row matches.
        if (CollectionUtils.isNotEmpty(dbEntityDataDynList)) {
            List<Object> bakPkIdList = dbEntityDataDynList.stream().map(dyn -> dyn.get("id")).collect(Collectors.toList());
            LOG.info("bakEntityItselfData,bakPkIdList={}", bakPkIdList);
            writeBakEntityDataIntoFile(entityNumber, bakPkIdList);
        }
    }

    private void getEntityData(List<RowDataBo> entityRowBoList, List<DynamicObject> entityDynList, List<Object> pkIdList, IBaseEntityService entityService) {
        // One converter is reused for all rows.
        EntityBo entityBo = new EntityBo();
        for (RowDataBo rowDataBo : entityRowBoList) {
            Object pkId = rowDataBo.getPkId();
            DynamicObject entityDyn = entityService.generateEmptyDynamicObject();
            // Copies the row's field values into the new object.
            entityBo.boToDynamicObject(entityDyn, rowDataBo);
            entityDynList.add(entityDyn);
            pkIdList.add(pkId);
        }
    }


    private void syncCtrData(List<CtrlRelTableBo> confItemCtrlRelTableBoList) {
        // Writes the control-table data. The SQL of every control row with ksql is collected. For
        // each table, the rows whose control field is in ctrEntityPkIdSet are dumped as insert
        // statements to a backup file and then deleted. The collected SQL is then run in one call.
        if (CollectionUtils.isEmpty(confItemCtrlRelTableBoList)) {
            return;
        }
        StringBuilder saveSqlSb = new StringBuilder();
        // Ends up as the route of the last control row and is used for the backup delete and the
        // final execute.
        DBRoute dbRoute = null;

        PreInsDataScriptBuilder preInsDataScriptBuilder = new PreInsDataScriptBuilder();

        StringBuilder ctrTableKsqlSb = new StringBuilder();

        String entityNumber = null;

        // Table name to control field to the ids whose old rows get deleted.
        Map<String, Map<String, List<Object>>> ctrlTableVsDataIdMap = new HashMap<>(16);
        for (CtrlRelTableBo ctrlRelTableBo : confItemCtrlRelTableBoList) {
            String dbRouteKey = ctrlRelTableBo.getDbRouteKey();
            // Each control row sets the route, so the last one processed decides where the SQL
            // runs.
            dbRoute = DBRoute.of(dbRouteKey);
            entityNumber = ctrlRelTableBo.getEntityNumber();

            // 没有ksql的控制表跳过
            String dataSql = ctrlRelTableBo.getKsql();
            // Rows without ksql add nothing and are not used for backup.
            if (HRStringUtils.isEmpty(dataSql)) {
                continue;
            }
            // Statements are separated by line breaks and executed together below.
            saveSqlSb.append(dataSql).append("\r\n");

            String tableName = ctrlRelTableBo.getTableName();
            String filterField = ctrlRelTableBo.getCtrEntityField();
            // The database ids from the latest key lookup; an empty set means no backup and no
            // delete for this table.
            List<Object> filterIdValList = new ArrayList<>();
            filterIdValList.addAll(ctrEntityPkIdSet);
            // Existing rows of the table for these ids, as insert statements.
            Map<String, Object> tableKsqlMap = getControlEntityTableKsql(dbRoute, preInsDataScriptBuilder, tableName, filterField, new ArrayList<>(ctrEntityPkIdSet));
            // No backup script means the table is neither backed up nor cleared.
            if (ObjectUtils.isEmpty(tableKsqlMap)) {
                continue;
            }
            String tableKsql = tableKsqlMap.get("sql").toString();
            if (HRStringUtils.isEmpty(tableKsql)) {
                continue;
            }
            ctrlTableVsDataIdMap.putIfAbsent(tableName, new HashMap<>(16));
            ctrlTableVsDataIdMap.get(tableName).put(filterField, filterIdValList);

            // Header line "-- entity,table" before each table's backup script.
            String tableAnnotationSql = "-- " + entityNumber + "," + tableName + "\r\n";
            ctrTableKsqlSb.append(tableAnnotationSql).append(tableKsql);
        }

        // 执行sql前将控制表备份数据写入文件
        if (StringUtils.isNotEmpty(ctrTableKsqlSb.toString()) && StringUtils.isNotEmpty(entityNumber)) {
            // The backup is written before the old rows are deleted.
            FileUtils.writeStr2File(null, getBakDataSqlFileName(entityNumber), ctrTableKsqlSb.toString());
            delOldCtrData(dbRoute, ctrlTableVsDataIdMap);
        }
        if (HRStringUtils.isNotEmpty(saveSqlSb.toString())) {
            // New control data is inserted after the deletes.
            executeSql(dbRoute, saveSqlSb);
        }
    }

    public void delOldCtrData(DBRoute dbRoute, Map<String, Map<String, List<Object>>> ctrlTableVsDataIdMap) {
        // Builds one DELETE per table and field, e.g. "DELETE FROM T_TABLE WHERE fid in (1,2);",
        // and runs each table's statements in one call.
        for (Map.Entry<String, Map<String, List<Object>>> ctrEntry : ctrlTableVsDataIdMap.entrySet()) {
            String tableName = ctrEntry.getKey();
            StringBuilder tableDelSqlSb = new StringBuilder();
            Map<String, List<Object>> fieldVsIdListMap = ctrEntry.getValue();
            for (Map.Entry<String, List<Object>> fieldVsIdEntry : fieldVsIdListMap.entrySet()) {
                // The table name is upper-cased and ids are joined with commas without quoting.
                tableDelSqlSb.append("DELETE FROM ").append(tableName.toUpperCase(Locale.ROOT)).append(" WHERE ").append(fieldVsIdEntry.getKey()).append(" in (").append(Joiner.on(',').join(fieldVsIdEntry.getValue())).append(");\r\n");
            }
            executeSql(dbRoute, tableDelSqlSb);
        }
    }

    private void executeSql(DBRoute dbRoute, StringBuilder sqlSb) {
        // Runs the whole text as one statement batch on the route.
        SqlBuilder sqlBuilder = new SqlBuilder().append(sqlSb.toString());
        DB.execute(dbRoute, sqlBuilder);
    }

    private void syncHisEventData(List<HisEventBo> confItemHisEventBoList, String entityNumber, Set<Long> confItemBoIdSet) {
        // Nothing to do for non-history entities or when no row passed.
        if (!MetadataUtils.hisEntity(entityNumber) || StringUtils.isBlank(entityNumber) || CollectionUtils.isEmpty(confItemBoIdSet)) {
            return;
        }
        // The event group gives the numbers of the event, business event and version event
        // entities of this entity.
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
            // One service per event entity.
            CommonServiceImpl eventServiceHelper = new CommonServiceImpl(eventEntityNumber);
            HRBaseServiceHelper bussEventServiceHelper = new HRBaseServiceHelper(bussEventEntityNumber);
            CommonServiceImpl versionEventServiceHelper = new CommonServiceImpl(versionEventEntityNumber);

            List<RowDataBo> allBussEventBoList = null;
            List<RowDataBo> allVersionEventBoList = null;
            List<RowDataBo> allEventBoList = null;
            // Package event lists are sorted by entity number; a list of any other entity counts
            // as the event list.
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
                // No business events means the history data stays unchanged.
                return;
            }

            List<DynamicObject> bussEventDynList = new ArrayList<>(10);
            List<DynamicObject> versionEventDynList = new ArrayList<>(10);
            List<DynamicObject> eventDynList = new ArrayList<>(10);
            Set<Long> bussEventIdSet = new HashSet<>(16);
            List<Long> versionEventIdList = new ArrayList<>(10);
            List<Long> eventIdList = new ArrayList<>(10);
            Set<Long> eventIdSet = new HashSet<>(16);

            // Business events of the passed boids, with their ids and the ids of their events.
            assemblyBussEventData(confItemBoIdSet, bussEventServiceHelper, allBussEventBoList, bussEventDynList, bussEventIdSet, eventIdSet);

            // Version events linked through busievent to those business events.
            assemblyVerAndEventData(versionEventServiceHelper, allVersionEventBoList, versionEventDynList, bussEventIdSet, versionEventIdList, "busievent");

            // Removes the event ids returned by queryBussEventByEventIds for these boids and event
            // ids, so those events are not rewritten.
            hisFilterOtherBoEvent(confItemBoIdSet, bussEventServiceHelper, eventIdSet);
            // Events matched by their own id against what is left.
            assemblyVerAndEventData(eventServiceHelper, allEventBoList, eventDynList, eventIdSet, eventIdList, "id");

            // 删除之前需写入文件
            writeBakEntityDataIntoFile(bussEventEntityNumber, new ArrayList<>(bussEventIdSet));
            // Backups are written before the delete below removes the rows.
            writeBakEntityDataIntoFile(versionEventEntityNumber, new ArrayList<>(versionEventIdList));
            writeBakEntityDataIntoFile(eventEntityNumber, new ArrayList<>(eventIdList));

            // 删除当前实体的旧数据
            delHisModData(entityNumber, new ArrayList<>(confItemBoIdSet));

            // 新增数据在下面
            bussEventServiceHelper.save(bussEventDynList.toArray(new DynamicObject[0]));
            // The saves run after the delete, so they insert the package versions.
            versionEventServiceHelper.save(versionEventDynList.toArray(new DynamicObject[0]));
            // Events are saved only when any remain after the filter.
            if (CollectionUtils.isNotEmpty(eventDynList)) {
                eventServiceHelper.save(eventDynList.toArray(new DynamicObject[0]));
            }
        }
    }


    private void hisFilterOtherBoEvent(Set<Long> entityBoIdSet, HRBaseServiceHelper bussEventServiceHelper, Set<Long> eventIdSet) {
        // Nothing is filtered when the boid set is null.
        if (entityBoIdSet != null) {
            DynamicObject[] dyRestEvent = HisEventEntityRepository.queryBussEventByEventIds(bussEventServiceHelper, entityBoIdSet.toArray(new Long[0]), eventIdSet.toArray(new Long[0]));
            // Event ids of the business events returned by the query.
            Set<Long> restEventId = Arrays.stream(dyRestEvent).map(dy -> dy.getLong("event")).collect(Collectors.toSet());
            eventIdSet.removeAll(restEventId);
        }
    }

    /**
     * Keeps the business event rows whose boid is among entityBoIdSet, converts them, and records
     * their ids and the ids of their events.
     */
    private void assemblyBussEventData(Set<Long> entityBoIdSet, HRBaseServiceHelper bussEventServiceHelper,
                                       List<RowDataBo> allBussEventBoList, List<DynamicObject> bussEventDynList,
                                       Set<Long> bussEventIdSet, Set<Long> eventIdSet) {
        // 过滤业务事件数据
        if (ObjectUtils.isEmpty(allBussEventBoList)) {
            return;
        }
        // One converter for all rows.
        EntityBo entityBo = new EntityBo();
        for (RowDataBo bussEventRowDataBo : allBussEventBoList) {
            List<FieldBo> fieldBoList = bussEventRowDataBo.getFieldBoList();
            // Rows without a boid field get 0, which matches none of the boids used here.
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
                // The event reference of the business event, gathered to select the events.
                eventIdSet.add(idToLong(bussEventDyn.getLong("event")));
            }
        }
    }


    public void initBeforeHandleConfItemData(Map<String, Object> retMap) {
        // Resets the key-field map for a new import; handleImportData relies on it.
        confItemKeyFieldMap = new HashMap<>(16);
        // The result starts at code 0 with empty messages, which is what an unreadable package
        // leaves.
        retMap.put("code", 0);
        retMap.put("msg", "");
        retMap.put("dev_msg", "");
    }

    private MainEntityBo getConfItemImportDataByUrl(String exportUrl) {
        // Returns null when the temp content is missing or cannot be parsed as a MainEntityBo.
        MainEntityBo mainEntityBo = null;
        TempFileCacheDownloadable.Content cacheContentFromTempContent = FileUtils.getCacheContentFromTempUrl(exportUrl);
        if (null == cacheContentFromTempContent) {
            return mainEntityBo;
        }
        InputStream inputStream = null;
        try {
            inputStream = cacheContentFromTempContent.getInputStream();
            String dataStr = FileUtils.inputStreamToString(inputStream);
            // The whole file is read as text and parsed with fastjson.
            mainEntityBo = JSON.parseObject(dataStr, MainEntityBo.class);
        } catch (Exception exception) {
            // Parse failures are logged and give null, which the caller treats as nothing to
            // import.
            LOG.error(exception.getMessage(), exception);
        } finally {
            try {
                // The stream is closed in any case; a close failure is only logged.
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LOG.info("inputStream.close is exception,handleConfItemImportData,exportUrl={}", exportUrl);
            }
        }

        return mainEntityBo;
    }

    private void initConfItemKeyField(String confItemNumber) {
        // Fills confItemKeyFieldMap with the key fields of the enabled config item and of each of
        // its relation rows by related entity number. Nothing is added when the item is not found.
        CommonServiceImpl confItemService = new CommonServiceImpl("hrcc_configitems");
        DynamicObject confItemDyn = confItemService.queryOne("id, number,keyfields", new QFilter[]{new QFilter("number", "=", confItemNumber), ENABLE_FILTER});
        if (confItemDyn == null) {
            return;
        }

        long confItemPkId = confItemDyn.getLong("id");
        // The config item's own entity is keyed by its number.
        confItemKeyFieldMap.put(confItemDyn.getString("number"), confItemDyn.getString("keyfields"));

        CommonServiceImpl confItemRelEntityService = new CommonServiceImpl("hrcc_relentityconf");
        List<DynamicObject> configItemRelEntityDynList = confItemRelEntityService.queryOriginalList("id,relentity.number,keyfields", new QFilter[]{new QFilter("configitem", "=", confItemPkId)});
        if (!ObjectUtils.isEmpty(configItemRelEntityDynList)) {
            // Relation rows for the same related entity overwrite each other, so the last one read
            // wins.
            configItemRelEntityDynList.forEach(relDyn -> confItemKeyFieldMap.put(relDyn.getString("relentity.number"), relDyn.getString("keyfields")));
        }
        LOG.info("initConfItemKeyField,confItemKeyFieldMap={}", SerializationUtils.toJsonString(confItemKeyFieldMap));
    }

    private void entityDelAndSave(String entityNumber, IBaseEntityService entityService, QFilter delFilter, List<DynamicObject> newDataDynList) {
        // Deletes the rows matched by delFilter, then saves the new rows in batches.
        LOG.info("ConfigItemDomainServiceImpl.entityDelAndSave,entityNumber={},delFilter={}", entityNumber, delFilter);
        long startTime = System.currentTimeMillis();
        // The delete runs only when there is a filter.
        if (!ObjectUtils.isEmpty(delFilter)) {
            entityService.deleteByFilter(new QFilter[]{delFilter});
        }
        // Empty lists are not saved.
        if (!ObjectUtils.isEmpty(newDataDynList)) {
            batchSaveEntityData(entityService, newDataDynList);
        }
        LOG.info("ConfigItemDomainServiceImpl.entityDelAndSave,entityNumber={},newDataDynList.size={},cost={}ms", entityNumber, newDataDynList.size(), (System.currentTimeMillis() - startTime));
    }

    private void batchSaveEntityData(IBaseEntityService entityService, List<DynamicObject> newDataDynList) {
        // Ceiling division: 450 rows give 3 saves of 200, 200 and 50.
        int totalPages = (newDataDynList.size() + batchSize - 1) / batchSize;
        LOG.info("newDataDynList.size={},totalPages={}", newDataDynList.size(), totalPages);
        // Each batch is saved in its own call.
        for (int i = 0; i < totalPages; i++) {
            int fromIndex = i * batchSize;
            int toIndex = Math.min(fromIndex + batchSize, newDataDynList.size());
            List<DynamicObject> subList = newDataDynList.subList(fromIndex, toIndex);
            entityService.save(subList.toArray(new DynamicObject[0]));
        }
    }

    public Map<String, Object> getControlEntityTableKsql(DBRoute dbRoute, PreInsDataScriptBuilder preInsDataScriptBuilder, String tableName, String filterField, List<Object> filterIdValList) {
        // An empty id list returns an empty map, which tells syncCtrData to skip the table.
        if (ObjectUtils.isEmpty(filterIdValList)) {
            return new HashMap<>(16);
        }
        // All columns are included so the script restores full rows.
        List<String> columnNames = DB.getColumnNames(dbRoute, tableName);
        // Selects rows where filterField is in the joined ids; callers read the script from the
        // "sql" key.
        return preInsDataScriptBuilder.genInsertSQLScript(dbRoute, tableName, String.join(",", columnNames), filterField + " in (" + Joiner.on(',').join(filterIdValList) + ") ", null, null);
    }


    private void assemblyVerAndEventData(CommonServiceImpl eventServiceHelper, List<RowDataBo> allEventBoList, List<DynamicObject> eventDynList, Set<Long> bussEventIdSet, List<Long> versionEventIdList,
            String eventIdField) {
        // Adds the rows whose eventIdField value, as a long, is in bussEventIdSet, and appends
        // their ids to versionEventIdList. It is used for version events by busievent and for
        // events by id.
        if (!ObjectUtils.isEmpty(allEventBoList)) {
            for (RowDataBo rowDataBo : allEventBoList) {
                List<FieldBo> fieldBoList = rowDataBo.getFieldBoList();
                // Throws NoSuchElementException when a row has no field named by eventIdField.
                FieldBo eventFieldBo = fieldBoList.stream().filter(fieldBo -> eventIdField.equals(fieldBo.getFieldName())).findAny().get();
                // Converted with idToLong so Integer, String and Long ids compare alike.
                Object eventIdVal = eventFieldBo.getFieldValue();
                // Only rows linked to a kept id are added.
                if (bussEventIdSet.contains(idToLong(eventIdVal))) {
                    EntityBo entityBo = new EntityBo();
                    DynamicObject verEventDyn = eventServiceHelper.generateEmptyDynamicObject();
                    entityBo.boToDynamicObject(verEventDyn, rowDataBo);
                    eventDynList.add(verEventDyn);
                    versionEventIdList.add(verEventDyn.getLong("id"));
                }
            }
        }
    }

    private void delHisModData(String entityNumber, List<Long> boIdList) {
        // Deletes the event data of the given boids of the history entity.
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(entityNumber);
        hisBaseBo.setBoIdList(boIdList);
        HisDeleteService.getInstance().deleteBoEventData(hisBaseBo);
    }

    private void writeBakEntityDataIntoFile(String entityNumber, List<Object> idList) {
        // Dumps the rows with the given ids as preset-data SQL into a file named after the entity,
        // 100 ids per query. Anything written is zipped, uploaded and logged; an empty or null
        // list writes nothing.
        String bakDataSqlFileName = getBakDataSqlFileName(entityNumber);
        boolean isEmptyFile = true;
        if (!CollectionUtils.isEmpty(idList)) {
            int ksqlBatchSize = 100;
            // Ceiling division: 250 ids give batches of 100, 100 and 50.
            int totalPages = (idList.size() + ksqlBatchSize - 1) / ksqlBatchSize;
            LOG.info("batchSaveEntitySynLogData,newDataDynList.size={},totalPages={}", idList.size(), totalPages);
            // Header written before the first batch's SQL.
            String entityAnnotationSql = "-- " + entityNumber + "\r\n";
            for (int i = 0; i < totalPages; i++) {
                int fromIndex = i * ksqlBatchSize;
                int toIndex = Math.min(fromIndex + ksqlBatchSize, idList.size());
                List<Object> subList = idList.subList(fromIndex, toIndex);
                String batchIdStrJoin = Joiner.on(',').join(subList);
                // Each batch is filtered as "fid in (1,2,3)".
                String ksql = this.metaDatePresetDataDomainService.getPresetDataString(entityNumber, Q_FILTER_STRING + batchIdStrJoin + ')');
                if (!StringUtils.isEmpty(ksql)) {
                    isEmptyFile = false;
                    // The header is added only when the first batch produced SQL.
                    if (i == 0) {
                        ksql = entityAnnotationSql + ksql;
                    }
                    ksql = ksql + "\r\n";
                    // Each batch is written to the same file name.
                    FileUtils.writeStr2File(null, bakDataSqlFileName, ksql);
                }
            }
        }
        // Upload and logging happen only when some SQL was written.
        if (!isEmptyFile) {
            handleBakDataFile(synConfItemEntityNum, entityNumber, bakDataSqlFileName);
        }
    }

    private String getBakDataSqlFileName(String entityNumber) {
        // Entity number, "_", the instance timestamp and ".sql".
        String dateStr = DateTimeUtils.format(this.nowDate, yyyyMmDdHhMmSsPure);
        return entityNumber + "_" + dateStr + ".sql";
    }

    private Long idToLong(Object obj) {
        // Null gives 0, Integer is widened, String is parsed and any other value is cast to Long.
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


    @Override
    public DynamicObjectCollection getChildrenDynamicObject(Object[] ids, BasedataEntityType entityType) {
        // 得到ORM对象
        ORM orm = ORM.create();
        // 得到属性
        String number = entityType.getNumberProperty();
        // An entity without a longnumber property gives null.
        String longnumber = entityType.getProperty("longnumber") == null ? null : "longnumber";
        if (longnumber == null) {
            return null;
        }
        String entityName = entityType.getName();
        String selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        String orderBy = "longnumber desc";
        // Ids are converted to the pk's database type in the caller's array.
        int dbType = entityType.getPrimaryKey().getDbType();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = DbTypeConverter.safeConvert(dbType, ids[i]);
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        // The rows of the given ids, ordered by longnumber descending.
        DynamicObjectCollection collection = orm.query(entityName, selectFields, new QFilter[]{idFilter}, orderBy);
        List<String> longNumberList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : collection) {
            // Rows with a blank longnumber add no descendant filter.
            if (dynamicObject.getString("longnumber") == null || "".equals(dynamicObject.getString("longnumber").trim())) {
                continue;
            }
            longNumberList.add(dynamicObject.getString("longnumber"));
        }
        selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        ParentBasedataProp parentProp = null;
        DataEntityPropertyCollection props = entityType.getProperties();
        Iterator propIterator = props.iterator();
        while (propIterator.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) propIterator.next();
            // The first parent property on the main entity supplies the separator.
            if ((prop.getParent() instanceof MainEntityType) && (prop instanceof ParentBasedataProp)) {
                parentProp = (ParentBasedataProp) prop;
                break;
            }
        }
        // "." unless the parent property defines another separator.
        String longNumberDLM = ".";
        if (parentProp != null) {
            longNumberDLM = parentProp.getLongNumberDLM();
        }
        QFilter baseQfilter = new QFilter("id", "in", ids);
        // With more than 1000 ids only the given rows are returned.
        if (ids.length > 1000) {
            return collection;
        }
        // For each longnumber, rows starting with it plus the separator are added, e.g. "01"
        // matches "01.%".
        for (int i = 0; i < longNumberList.size(); i++) {
            baseQfilter.or(new QFilter("longnumber", "like", longNumberList.get(i) + longNumberDLM + "%"));
        }
        // Without longnumbers the first result is returned.
        if (longNumberList.isEmpty()) {
            return collection;
        }
        // The given rows plus all their descendants.
        return orm.query(entityName, selectFields, new QFilter[]{baseQfilter}, orderBy);
    }

    @Override
    public JSONObject delSysConfigTrees(List<Long> idList) {
        // Asks ricc to delete the groups and returns its answer.
        JSONObject result = new JSONObject();
        try {
            LOG.info("delSysConfigTrees,idList={}", idList);
            // A null answer makes the next lines throw, so the catch below builds a new result.
            result = (JSONObject) HRMServiceHelper.invokeBizService("imsc", "ricc", "configItemService", "delConfigTrees",
                    new Object[]{idList});
            LOG.info("delSysConfigTrees,result={}", SerializationUtils.toJsonString(result));
            return !HRStringUtils.equals(result.getString("success"), "true") ? result : result;
        } catch (Exception e) {
            // On exception, only "msg" is added, to a new result when the service gave none. No
            // "success" key is written here.
            LOG.error("delSysConfigTrees error:", e);
            // The answer is kept when the failure happened after it arrived.
            result = result == null ? new JSONObject() : result;
            result.put("msg", e.getMessage());
            return result;
        }
    }

    @Override
    public FormShowParameter getDelConfGroupFormShowParameter(Map<Long, Object> delDataMap, OperationResult curOperationResult, String operateName,
            Map<Long, Object> syncDelSysGroupFailMap) {
        // Builds the modal result form for a group delete: failure messages, a title and success
        // and failure counts. Both the operation's own validation errors and ricc sync failures
        // are counted.
        List<Object> successPkIds = curOperationResult.getSuccessPkIds();
        int totalBillCount = curOperationResult.getBillCount();
        // Pk to the operation's validation error.
        Map<Long, OperateErrorInfo> curResultFailMap = new HashMap<>(16);
        if (curOperationResult.getValidateResult() != null && curOperationResult.getValidateResult().getValidateErrors() != null) {
            for (ValidateResult res : curOperationResult.getValidateResult().getValidateErrors()) {
                List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
                if (CollectionUtils.isNotEmpty(errorInfos)) {
                    for (OperateErrorInfo info : errorInfos) {
                        // The pk is parsed as a long, so it has to be numeric.
                        curResultFailMap.put(Long.parseLong(info.getPkValue().toString()), info);
                    }
                }
            }
        }
        // Each synchronisation failure other than notExistRecords counts as an extra record in the
        // total, on top of the operation's bill count, unless the operation already failed that key.
        Iterator<Map.Entry<Long, Object>> syncDelSysGroupIterator = syncDelSysGroupFailMap.entrySet().iterator();
        while (syncDelSysGroupIterator.hasNext()) {
            Map.Entry<Long, Object> sysGroupFailEntry = syncDelSysGroupIterator.next();
            Map<String, String> errMsgInfoMap = (Map<String, String>) sysGroupFailEntry.getValue();
            String errorCode = errMsgInfoMap.get("errorCode");
            // notExistRecords is not counted as a failure.
            if ("notExistRecords".equals(errorCode) || curResultFailMap.containsKey(sysGroupFailEntry.getKey())) {
                continue;
            }
            totalBillCount++;
        }
        // For example total 5, success 3 and one extra sync failure give total 6 and 3 failures.
        StringBuilder failMsgSb = new StringBuilder();
        // Each deleted group adds at most one message: the sync error when only sync failed,
        // otherwise the operation's error.
        for (Map.Entry<Long, Object> dataEntry : delDataMap.entrySet()) {
            Long pkId = dataEntry.getKey();
            Object syncDelFailObj = syncDelSysGroupFailMap.get(pkId);
            OperateErrorInfo curOperateErrorInfo = curResultFailMap.get(pkId);
            if (syncDelFailObj != null && curOperateErrorInfo == null) {
                Map<String, String> sysSyncFailMsgMap = (Map<String, String>) syncDelFailObj;
                String errorCode = sysSyncFailMsgMap.get("errorCode");
                // A missing remote record is not reported.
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
        // Failures are the total minus successes, so extra sync failures raise the failure count.
        int failCount = totalBillCount - successCount;
        String title;
        // The short title without failures is used when nothing failed.
        if (failCount > 0) {
            title = String.format(ResManager.loadKDString("共%1$s条分组，%2$s成功%3$s条，失败%4$s条", "ConfigItemDomainServiceImpl_4", "hdtc-hrcc-business", new Object[0]),
                    totalBillCount, StringUtils.isBlank(operateName) ? "" : operateName, successCount, failCount);
        } else {
            title = String.format(ResManager.loadKDString("共%1$s条分组，%2$s成功%3$s条", "ConfigItemDomainServiceImpl_5", "hdtc-hrcc-business", new Object[0]), totalBillCount,
                    StringUtils.isBlank(operateName) ? "" : operateName, successCount);
        }
        parameters.setCustomParam("title", title);
        return parameters;
    }

    @Override
    public int queryExtendConfigNumber() {
        // Counts enabled, non-preset config items in enabled groups by loading their rows.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter groupEnableFilter = new QFilter("group.enable", "=", "1");
        QFilter sysPresetsFilter = new QFilter("issyspreset", "=", Character.valueOf('0'));
        DynamicObject[] configItemDynArr = this.configItemEntityService.query("id,number", new QFilter[]{enableFilter, sysPresetsFilter, groupEnableFilter});
        return configItemDynArr.length;
    }

    @Override
    public int queryPresetConfigNumber() {
        // Counts enabled, preset config items in enabled groups by loading their rows.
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
        // Builds one pack scheme per parameter object and sends them to ricc's savePackScheme.
        // Each entry gets an export filter row on its field when its entity has an issyspreset
        // column. On failure the result gets msg and success "false".
        JSONObject result = new JSONObject();
        if (CollectionUtils.isEmpty(packSchemePresetParamBoList)) {
            return result;
        }
        // One map per scheme, with its entries under packschemeentry.
        List<Map<String, Object>> presetMapList = new ArrayList<>(10);
        for (PackSchemePresetParamBo packSchemePresetParamBo : packSchemePresetParamBoList) {
            Map<String, Object> schemeMap = new HashMap<>(16);
            schemeMap.put("id", packSchemePresetParamBo.getSchemeId());
            schemeMap.put("name", packSchemePresetParamBo.getSchemeName());
            schemeMap.put("number", packSchemePresetParamBo.getSchemeNumber());
            schemeMap.put("enable", "1");
            schemeMap.put(ISPRESET, true);
            schemeMap.put("remarks", packSchemePresetParamBo.getRemarks());
            List<Map<String, Object>> entryList = new ArrayList<>(10);
            List<PackSchemeEntryParamBo> schemeEntryParamBoList = packSchemePresetParamBo.getSchemeEntryParamBoList();
            for (PackSchemeEntryParamBo packSchemeEntryParamBo : schemeEntryParamBoList) {
                // 装载entryMap
                Map<String, Object> entryMap = new HashMap<>(16);
                // Entries are top level, with parent entry 0 and data selection "A".
                entryMap.put("entryid", packSchemeEntryParamBo.getSchemeEntryId());
                entryMap.put("parententryid", 0L);
                entryMap.put("itemid", packSchemeEntryParamBo.getSchemeItemId());
                entryMap.put("dataselection", "A");
                // One filter row: the field is compared to the value "0" with the given comparison
                // type.
                FilterCondition filterCondition = new FilterCondition();
                filterCondition.setForList(false);
                List<FilterValue> value = new ArrayList<>(10);
                FilterValue sysPreValue = new FilterValue();
                sysPreValue.setValue("0");
                value.add(sysPreValue);
                SimpleFilterRow simpleFilterRow = new SimpleFilterRow("(",
                        packSchemeEntryParamBo.getCompareType(),
                        packSchemeEntryParamBo.getFieldName(), ")", LogicOperate.AND.name(),
                        value);
                filterCondition.addFilterRow(simpleFilterRow);
                CRCondition crCondition = new CRCondition();
                String entityNumber = packSchemeEntryParamBo.getItemNumber();
                // The entity's issyspreset property decides whether the filter applies.
                DataEntityPropertyCollection properties = MetadataUtils.getMainEntityType(entityNumber).getProperties();
                IDataEntityProperty sysPresetProp = properties.get("issyspreset");
                // Only entities whose issyspreset has a database alias get exportfilters.
                if (Objects.nonNull(sysPresetProp) && HRStringUtils.isNotEmpty(sysPresetProp.getAlias())) {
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

            // On success ricc's answer replaces the empty result.
            result = (JSONObject) HRMServiceHelper.invokeBizService("imsc", "ricc", "packSchemeService", "savePackScheme",
                    new Object[]{presetMapList});
        } catch (Exception exception) {
            LOG.error("sync ricc error(getPackSchemePresetMap):", exception);
            if (exception instanceof NullPointerException) {
                result.put("msg", BizModeMsgEnum.UNKNOWN_ERROR.get());
            } else {
                result.put("msg", exception.getMessage());
            }
            // Failure sets success to "false" in addition to msg.
            result.put("success", "false");
        }
        return result;
    }

    /**
     * 获取关联基础实体黑名单
     */
    public Set<String> getEntityBlackList() {
        // Loaded once and cached; getConfItemData and initConfItemTransferDataParamBo share the
        // same set.
        if (this.entityBlackList == null) {
            this.entityBlackList = this.hrccBaseConfigEntityService.getRelBaseEntityBlackList();
        }
        return this.entityBlackList;
    }

    /**
     * 获取业务主键字段过滤值Map
     */
    @Override
    @Deprecated
    public Map<String, List<Object>> getKeyFieldFilterValueMap(List<RowDataBo> entityRowBoList, Set<String> keyFieldSet) {
        // Delegates to EntityBo.
        return new EntityBo().getKeyFieldFilterValueMap(entityRowBoList, keyFieldSet);
    }

}
