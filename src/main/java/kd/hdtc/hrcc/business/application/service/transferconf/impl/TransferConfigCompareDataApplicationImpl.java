/*
 * Compares configuration records in the current environment with the same records in a remote
 * target environment and builds a per-field difference tree for each record.
 * getConfigCompareDataByConfigInfo loads each requested record locally and flattens its main,
 * history and related rows into result entries. It then gathers their entity numbers and primary
 * keys and fetches the matching target rows in one open API call. The returned rows become the
 * entries' target values, and buildCompareDetail diffs each entry. getDiffCompareData picks a
 * compare routine by property type, dealAllCompareDetailResult classifies every detail, and
 * buildDiffCount totals the top-level results. Entity metadata and the enabled language list are
 * cached per thread, filled on first use and reused by later calls on that thread.
 */
package kd.hdtc.hrcc.business.application.service.transferconf.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hdtc.hrcc.business.application.service.transferconf.ITransferConfigCompareDataApplication;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.TransferDataTypeEnum;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataDetailBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareResultDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;
import kd.hdtc.hrcc.common.enums.CompareDetailTypeEnum;
import kd.hdtc.hrdbs.common.util.BosApiUtil;
import kd.hdtc.hrdbs.common.util.BosHttpClientUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * Description: 转换配置对比数据查看实现
 */
public class TransferConfigCompareDataApplicationImpl implements ITransferConfigCompareDataApplication {

    /**
     * Keys of the login parameter map built by destAccountLoginParams; EVN_URL, APP_SECURE and
     * EVN_TYPE are also the field names read from the destination account record.
     */
    private static final String EVN_URL = "evnurl";
    private static final String APP_SECURE = "appsecuret";
    private static final String ACCOUNT_ID = "accountId";
    private static final String TARGET_DATACENTER_USER = "targetdatacenteruser";
    private static final String EVN_TYPE = "evntype";
    private static final String APP_ID = "appId";
    /**
     * Fixed value stored under the appId key of every login parameter map.
     */
    private static final String APP_ID_RICC = "ricc";
    /**
     * Per-thread cache from entity number to its metadata, read and filled only through
     * getMainEntityType.
     */
    private static final ThreadLocal<Map<String, MainEntityType>> ENTITY_MAP = new ThreadLocal<>();
    /**
     * Per-thread enabled language list, fetched again whenever the cached list is null or empty.
     */
    private static final ThreadLocal<List<EnabledLang>> ENABLE_LANG_LIST_THREAD = new ThreadLocal<>();

    public TransferConfigCompareDataApplicationImpl() {
    }

    /**
     * Returns null for empty input and also on success, when the results are left in each
     * request's result list. Returns a localized failure text plus the remote message only when
     * the target answers with status false. If the target answer is empty or has no data object,
     * comparison still runs with no target values, so fields that have a current value are
     * classified DELETE.
     */
    @Override
    public String getConfigCompareDataByConfigInfo(List<TransferConfigCompareDataBo> boList) {
        if (CollectionUtils.isEmpty(boList)) {
            return null;
        }
        // Each request is read with its own entity number, matching id against its single unique
        // key value with the "in" comparison.
        for (TransferConfigCompareDataBo bo : boList) {
            // 查源环境
            IConfigItemDomainService configItemDomainService = ServiceFactory.createInstance(IConfigItemDomainService.class);
            List<MainEntityBo> mainEntityBoList = new ArrayList<>(10);
            TransferDataParamBo transferDataParamBo = new TransferDataParamBo(bo.getEntityNumber(), bo.getEntityNumber(), "id", "");
            transferDataParamBo.setCp("in");
            transferDataParamBo.setFieldValueList(ImmutableList.of(bo.getUniqueKeyValue()));
            List<MainEntityBo> confItemData = configItemDomainService.getConfItemData(transferDataParamBo, mainEntityBoList);
            // The request's result list is replaced by the flattened entries built from the local
            // data.
            List<TransferConfigCompareResultDataBo> currentData = buildCurrentData(bo, confItemData);
            bo.setResult(currentData);
        }
        // 查目标环境
        Map<String, List<Object>> queryParams = new HashMap<>(16);
        // Groups the primary keys of every entry under its sub entity number, so all target rows
        // are fetched in one request rather than one per entry.
        boList.stream().forEach(bo -> {
            List<TransferConfigCompareResultDataBo> compareList = bo.getResult();
            if (CollectionUtils.isEmpty(compareList)) {
                return;
            }
            for (TransferConfigCompareResultDataBo compareBo : compareList) {
                putDataToMap(queryParams, compareBo.getSubEntityNumber(), compareBo.getSubEntityUniqueKeyValue());
            }
        });

        // The target data centre and user come from the first request only, so every request is
        // compared against that one environment.
        TransferConfigCompareDataBo accountBo = boList.get(0);
        long accountId = accountBo.getTargetDataCenter().getLong("id");
        String targetUser = accountBo.getTargetDatacenterUser();
        // With no entries at all, login and the remote call are skipped.
        if (CollectionUtils.isNotEmpty(queryParams)) {
            Map<String, Object> loginParams = destAccountLoginParams(accountId, targetUser);
            JSONObject json = new JSONObject();
            // Request body shape: {"dynDataModelMap": {entityNumber: [primaryKey, ...]}}.
            json.put("dynDataModelMap", queryParams);
            String response = getDestAccountData(json, loginParams);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject responseJson = JSON.parseObject(response);
                if (!responseJson.getBooleanValue("status")) {
                    String message = ResManager.loadKDString("目标环境数据获取失败",
                            "TransferConfigCompareDataApplicationImpl_0", "hdtc-hrcc-business");
                    return message + "\n" + responseJson.getString("message");
                }
                // The data object is read by buildTargetData as entity number, then primary key,
                // then field map.
                JSONObject dataInfo = responseJson.getJSONObject("data");
                if (dataInfo != null) {
                    buildTargetData(dataInfo, boList);
                }
            }
        }

        // Runs even when no target data arrived, so missing targets surface as differences instead
        // of an error.
        buildCompareDetail(boList);

        return null;
    }

    /**
     * Appends the id to the entity's list, creating the list when absent; a null id still
     * registers the entity with an empty list, and duplicates are kept. Example: (A,1), (A,2),
     * (B,null) gives {A:[1,2], B:[]}.
     */
    private void putDataToMap(Map<String, List<Object>> queryParams, String entityNumber, Object id) {
        if (queryParams == null) {
            queryParams = new HashMap<>(4);
        }
        List<Object> dataList = queryParams.get(entityNumber);
        if (dataList == null) {
            dataList = new ArrayList<>(4);
        }
        if (id != null) {
            dataList.add(id);
        }
        queryParams.put(entityNumber, dataList);
    }

    /**
     * Each entry is diffed with the metadata of its sub entity, not the main entity, and with the
     * exclude list of the request that owns it. The counts are then stored on the entry.
     */
    private void buildCompareDetail(List<TransferConfigCompareDataBo> boList) {
        if (CollectionUtils.isEmpty(boList)) {
            return;
        }
        for (TransferConfigCompareDataBo bo : boList) {
            List<TransferConfigCompareResultDataBo> dataList = bo.getResult();
            if (CollectionUtils.isEmpty(dataList)) {
                continue;
            }
            dataList.stream().forEach(data -> {
                List<TransferConfigCompareDataDetailBo> details = getDiffCompareData(data.getCurrentValue(),
                        data.getTargetValue(), getMainEntityType(data.getSubEntityNumber()), bo.getExcludeCol());
                data.setDetails(details);
                buildDiffCount(data);
            });
        }
    }

    /**
     * Counts only the top-level details by type; SAME is not counted, and children are not counted
     * separately. A parent whose children differ has already become MODIFY, so it counts once.
     * Example: [ADD, SAME, MODIFY, MODIFY] gives add 1, modify 2, delete 0. Empty details leave
     * the counts unset.
     */
    private void buildDiffCount(TransferConfigCompareResultDataBo resultDataBo) {
        List<TransferConfigCompareDataDetailBo> details = resultDataBo.getDetails();
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        // Atomic counters are used because the lambda below cannot assign to plain local ints.
        AtomicInteger addCount = new AtomicInteger();
        AtomicInteger modifyCount = new AtomicInteger();
        AtomicInteger deleteCount = new AtomicInteger();
        details.forEach(data -> {
            CompareDetailTypeEnum type = data.getType();
            if (type == CompareDetailTypeEnum.ADD) {
                addCount.getAndIncrement();
            }
            else if (type == CompareDetailTypeEnum.MODIFY) {
                modifyCount.getAndIncrement();
            }
            else if (type == CompareDetailTypeEnum.DELETE) {
                deleteCount.getAndIncrement();
            }
        });
        resultDataBo.setAddNum(addCount.intValue());
        resultDataBo.setModifyNum(modifyCount.intValue());
        resultDataBo.setDeleteNum(deleteCount.intValue());
    }

    /**
     * For each loaded main entity, a copy of the request carries the loaded entity number. Its
     * main rows, history rows and related rows are appended in that order. All entries share the
     * request's unique key value, and each has its own sub entity key.
     */
    private List<TransferConfigCompareResultDataBo> buildCurrentData(TransferConfigCompareDataBo bo, List<MainEntityBo> confItemData) {
        List<TransferConfigCompareResultDataBo> entityDataList = new ArrayList<>(4);
        for (MainEntityBo info : confItemData) {
            TransferConfigCompareDataBo infoBo = new TransferConfigCompareDataBo();
            infoBo.setUniqueKeyValue(bo.getUniqueKeyValue());
            infoBo.setConfigId(bo.getConfigId());
            infoBo.setConfigName(bo.getConfigName());
            infoBo.setTargetDataCenter(bo.getTargetDataCenter());
            infoBo.setTargetDatacenterUser(bo.getTargetDatacenterUser());
            infoBo.setEntityNumber(info.getEntityNumber());
            // 获取主实体的取数
            buildMainData(entityDataList, infoBo, info);
            buildHisData(entityDataList, infoBo, info, TransferDataTypeEnum.HIS_MOD_REL_DATA);
            // 获取普遍关联实体取数
            buildRelData(entityDataList, infoBo, info, TransferDataTypeEnum.REL_SUB_DATA);
        }
        return entityDataList;
    }

    /**
     * Finds each entry's target row first by sub entity number and then by its primary key.
     * Entries whose entity or key is missing in the answer keep a null target value.
     */
    private void buildTargetData(JSONObject dataInfo, List<TransferConfigCompareDataBo> boList) {
        if (dataInfo == null || CollectionUtils.isEmpty(boList)) {
            return;
        }
        boList.stream().forEach(bo -> {
            List<TransferConfigCompareResultDataBo> compareList = bo.getResult();
            if (CollectionUtils.isEmpty(compareList)) {
                return;
            }
            for (TransferConfigCompareResultDataBo compareBo : compareList) {
                Map<String, Object> dataMap = dataInfo.getJSONObject(compareBo.getSubEntityNumber());
                if (CollectionUtils.isNotEmpty(dataMap)) {
                    // The cast expects each target row to be a JSON object mapping field names to
                    // values.
                    compareBo.setTargetValue((Map<String, Object>) dataMap.get(compareBo.getSubEntityUniqueKeyValue()));
                }
            }
        });
    }

    /**
     * Builds the common header of an entry from the request's entity metadata. Example: display
     * name "Dept" and number "dept_x" give the display text "Dept(dept_x)".
     */
    private TransferConfigCompareResultDataBo newMainEntity(TransferConfigCompareDataBo bo) {
        Object key = bo.getUniqueKeyValue();
        TransferConfigCompareResultDataBo resultDataBo = new TransferConfigCompareResultDataBo();
        resultDataBo.setEntityNumber(bo.getEntityNumber());
        MainEntityType mainType = getMainEntityType(bo.getEntityNumber());
        resultDataBo.setEntityName(mainType.getDisplayName().getLocaleValue());
        resultDataBo.setTableNumber(mainType.getAlias());
        resultDataBo.setEntityDisplayName(mainType.getDisplayName().getLocaleValue() + '(' + bo.getEntityNumber() + ')');
        resultDataBo.setUniqueKeyValue(key);
        resultDataBo.setConfigName(bo.getConfigName());
        return resultDataBo;
    }

    /**
     * Creates one DATA entry per row of the main entity, using the main entity itself as the sub
     * entity and the row's primary key as the key to fetch from the target.
     */
    private void buildMainData(List<TransferConfigCompareResultDataBo> entityDataList, TransferConfigCompareDataBo compareDataBo,
                               MainEntityBo info) {
        List<RowDataBo> dataList = info.getRowDataBoList();
        MainEntityType mainType = getMainEntityType(compareDataBo.getEntityNumber());
        if (CollectionUtils.isNotEmpty(dataList)) {
            dataList.stream().forEach(data -> {
                TransferConfigCompareResultDataBo resultDataBo = newMainEntity(compareDataBo);
                resultDataBo.setSubTypeNumber(TransferDataTypeEnum.DATA.getType());
                resultDataBo.setSubTypeName(TransferDataTypeEnum.DATA.getTypeName());
                resultDataBo.setSubEntityName(mainType.getName());
                resultDataBo.setSubEntityNumber(compareDataBo.getEntityNumber());
                resultDataBo.setSubEntityName(mainType.getDisplayName().getLocaleValue());
                resultDataBo.setSubEntityTableNumber(mainType.getAlias());
                resultDataBo.setSubEntityDisplayName(mainType.getDisplayName().getLocaleValue() + '(' + compareDataBo.getEntityNumber() + ')');
                resultDataBo.setSubEntityUniqueKeyValue(data.getPkId());
                resultDataBo.setCurrentValue(fieldListToMap(data.getFieldBoList()));
                entityDataList.add(resultDataBo);
            });
        }
    }


    /**
     * Duplicate field names keep the last value; a null value stays null. Returns null for a null or
     * empty list, which later reads as an empty side.
     */
    private Map<String, Object> fieldListToMap(List<FieldBo> fieldInfoList) {
        if (CollectionUtils.isEmpty(fieldInfoList)) {
            return null;
        }
        // Collects through HashMap.put because null field values are allowed here, while
        // Collectors.toMap would throw on a null value.
        return fieldInfoList.stream()
                .collect(HashMap::new, (map, field) -> map.put(field.getFieldName(), field.getFieldValue()), HashMap::putAll);
    }

    /**
     * Keeps row order, producing one field map per row; a row without fields becomes a null
     * element. Returns null for a null or empty list.
     */
    private List<Map<String, Object>> rowListToMap(List<RowDataBo> rowList) {
        if (CollectionUtils.isEmpty(rowList)) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>(10);
        rowList.stream().forEach(data -> result.add(fieldListToMap(data.getFieldBoList())));
        return result;
    }

    /**
     * Each history event contributes one entry per row, all under the event's entity number;
     * events without an entity number are skipped.
     */
    private void buildHisData(List<TransferConfigCompareResultDataBo> entityDataList, TransferConfigCompareDataBo compareDataBo,
                              MainEntityBo info, TransferDataTypeEnum type) {
        List<HisEventBo> dataList = info.getHisEventBoList();
        if (CollectionUtils.isNotEmpty(dataList)) {
            dataList.stream().forEach(data -> {
                String subEntityNumber = data.getHisEventEntityNum();
                if (StringUtils.isEmpty(subEntityNumber)) {
                    return;
                }
                MainEntityType mainType = getMainEntityType(subEntityNumber);
                List<RowDataBo> hisData = data.getRowDataBoList();
                if (CollectionUtils.isNotEmpty(hisData)) {
                    hisData.forEach(subData -> {
                        TransferConfigCompareResultDataBo resultDataBo = newMainEntity(compareDataBo);
                        resultDataBo.setSubTypeNumber(type.getType());
                        resultDataBo.setSubTypeName(type.getTypeName());
                        resultDataBo.setSubEntityName(mainType.getName());
                        resultDataBo.setSubEntityNumber(subEntityNumber);
                        resultDataBo.setSubEntityName(mainType.getDisplayName().getLocaleValue());
                        resultDataBo.setSubEntityTableNumber(mainType.getAlias());
                        resultDataBo.setSubEntityDisplayName(mainType.getDisplayName().getLocaleValue() + '(' + subEntityNumber + ')');
                        resultDataBo.setSubEntityUniqueKeyValue(subData.getPkId());
                        resultDataBo.setCurrentValue(fieldListToMap(subData.getFieldBoList()));
                        entityDataList.add(resultDataBo);
                    });
                }
            });
        }
    }

    /**
     * Same flattening as buildHisData, applied to the related entities of the loaded record, and
     * events without an entity number are skipped here too.
     */
    private void buildRelData(List<TransferConfigCompareResultDataBo> entityDataList, TransferConfigCompareDataBo compareDataBo,
                              MainEntityBo info, TransferDataTypeEnum type) {
        List<RelEntityBo> dataList = info.getRelEntityBoList();
        if (CollectionUtils.isNotEmpty(dataList)) {
            dataList.stream().forEach(data -> {
                String subEntityNumber = data.getEntityNumber();
                if (StringUtils.isEmpty(subEntityNumber)) {
                    return;
                }
                MainEntityType mainType = getMainEntityType(subEntityNumber);
                List<RowDataBo> subDataList = data.getRowDataBoList();
                if (CollectionUtils.isNotEmpty(subDataList)) {
                    subDataList.forEach(subData -> {
                        TransferConfigCompareResultDataBo resultDataBo = newMainEntity(compareDataBo);
                        resultDataBo.setSubTypeNumber(type.getType());
                        resultDataBo.setSubTypeName(type.getTypeName());
                        resultDataBo.setSubEntityName(mainType.getName());
                        resultDataBo.setSubEntityNumber(subEntityNumber);
                        resultDataBo.setSubEntityName(mainType.getDisplayName().getLocaleValue());
                        resultDataBo.setSubEntityTableNumber(mainType.getAlias());
                        resultDataBo.setSubEntityDisplayName(mainType.getDisplayName().getLocaleValue() + '(' + subEntityNumber + ')');
                        resultDataBo.setSubEntityUniqueKeyValue(subData.getPkId());
                        resultDataBo.setCurrentValue(fieldListToMap(subData.getFieldBoList()));
                        entityDataList.add(resultDataBo);
                    });
                }
            });
        }
    }

    /**
     * On the first lookup of a number on a thread, its metadata is loaded from EntityMetadataCache
     * and stored. Later lookups read the thread's map. A null result is stored but reloaded next
     * time, because null and a missing entry look the same. Setting the map on every call keeps
     * the map made on first use.
     */
    private MainEntityType getMainEntityType(String number) {
        Map<String, MainEntityType> map = ENTITY_MAP.get();
        if (map == null) {
            map = new HashMap<>(4);
        }
        MainEntityType mainType = map.get(number);
        if (mainType == null) {
            mainType = EntityMetadataCache.getDataEntityType(number);
            map.put(number, mainType);
        }
        ENTITY_MAP.set(map);
        return mainType;
    }


    /**
     * Logs in on every call to get a new access token, then posts the data, serialized with
     * fastjson, to the getDynamicData open API under the stored environment URL. Returns the raw
     * response body.
     */
    public static String getDestAccountData(Object data, Map<String, Object> loginParam) {
        String accessToken = BosApiUtil.doLoginByMobilePhone(loginParam);
        String url = loginParam.get(EVN_URL) + "/kapi/v2/hrcc/openapi/hrcc/getDynamicData?access_token="
                + accessToken;
        String jsonStr = JSON.toJSONString(data);
        return BosHttpClientUtils.doPostByHttpClient(url, jsonStr);
    }

    /**
     * Returns an empty map when no destination account has this id. Otherwise the map holds the
     * account's URL, secret and type, the given user, the account's number under the accountId
     * key, and the fixed app id.
     */
    public static Map<String, Object> destAccountLoginParams(long id, String targetDataCenterUser) {
        Map<String, Object> loginParams = new HashMap<>(5);
        boolean isExists = QueryServiceHelper.exists("ricc_destaccount", id);
        if (isExists) {
            DynamicObject destAccount = BusinessDataServiceHelper.loadSingle(id, "ricc_destaccount");
            loginParams.put(EVN_URL, destAccount.getString(EVN_URL));
            loginParams.put(APP_SECURE, destAccount.getString(APP_SECURE));
            loginParams.put(TARGET_DATACENTER_USER, targetDataCenterUser);
            loginParams.put(ACCOUNT_ID, destAccount.getString("number"));
            loginParams.put(EVN_TYPE, destAccount.getString(EVN_TYPE));
            loginParams.put(APP_ID, APP_ID_RICC);
        }
        return loginParams;
    }

    /**
     * Returns null when there is no entity type or both sides are empty; either side alone may
     * still be null. Otherwise it gives details in property order. Most properties give one
     * detail, multilingual text gives one per enabled language, and base data gives one per key.
     * Classification is done at the end by dealAllCompareDetailResult. The method recurses through
     * compareAndAddEntryCol for entry rows.
     */
    @Override
    public List<TransferConfigCompareDataDetailBo> getDiffCompareData(Map<String, Object> srcData, Map<String, Object> targetData,
                                                                      IDataEntityType entity, String excludeCol) {
        if (entity == null || (CollectionUtils.isEmpty(srcData) && CollectionUtils.isEmpty(targetData))) {
            return null;
        }

        // 定义一个结果
        DataEntityPropertyCollection props = entity.getProperties();
        List<IDataEntityProperty> comparePropList = filterCompareProp(props);
        // A property is left out when its lower-cased name is one of the comma-separated names.
        if (StringUtils.isNotEmpty(excludeCol)) {
            // Names are trimmed but not lower-cased, while property names are lower-cased.
            // Example: "name, status" gives ["name","status"], so a property named "Status" is
            // dropped, but an exclude of "Status" would match nothing.
            List<String> excludeNames = Arrays.stream(excludeCol.split(",")).map(String::trim).collect(Collectors.toList());
            comparePropList = comparePropList.stream().filter(data -> !excludeNames.contains(data.getName().toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        // Sized to all properties, since expanded properties can add more than one detail each.
        List<TransferConfigCompareDataDetailBo> resultList = new ArrayList<>(props.size());

        // 遍历实体上面的所有属性进行对比
        for (IDataEntityProperty prop : comparePropList) {
            String number = prop.getName();
            LocaleString localeString = prop.getDisplayName();
            // Falls back to the property name when no display name exists.
            String displayName = localeString != null ? localeString.getLocaleValue() : number;

            TransferConfigCompareDataDetailBo bo = new TransferConfigCompareDataDetailBo();
            bo.setNumber(number);
            bo.setDisplayName(displayName);

            // 获取原环境值
            Object srcDataDetail = null;
            if (srcData != null) {
                srcDataDetail = srcData.get(number);
            }

            // 获取目标环境值
            Object targetDataDetail = null;
            if (targetData != null) {
                targetDataDetail = targetData.get(number);
            }

            // 多语属性
            if (prop instanceof MuliLangTextProp) {
                List<TransferConfigCompareDataDetailBo> subBos = compareAndAddMulLangTextCol(number, displayName,
                        fieldListToMap((List<FieldBo>) srcDataDetail), targetDataDetail);
                if (CollectionUtils.isNotEmpty(subBos)) {
                    resultList.addAll(subBos);
                }
                // 分录
            }
            else if (prop instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) prop;
                DynamicObjectType type = entryProp.getDynamicCollectionItemPropertyType();
                compareAndAddEntryCol(type, (List<RowDataBo>) srcDataDetail, (List<Map<String, Object>>) targetDataDetail, bo, excludeCol);
                resultList.add(bo);
                // 日期
            }
            else if (prop instanceof DateTimeProp || prop instanceof DateProp) {
                compareAndAddDateCol(srcDataDetail, targetDataDetail, bo);
                resultList.add(bo);
                // 是否类型
            }
            else if (prop instanceof BooleanProp) {
                compareAndAddBooleanCol(srcDataDetail, targetDataDetail, bo);
                resultList.add(bo);
                // 多选
            }
            else if (prop instanceof MulComboProp || prop instanceof ComboProp) {
                compareAndAddComboCol((ComboProp) prop, srcDataDetail, targetDataDetail, bo);
                resultList.add(bo);
                // 基础资料属性
            }
            else if (prop instanceof BasedataProp) {
                List<TransferConfigCompareDataDetailBo> subBos = compareAndAddBaseDataCol(fieldListToMap((List<FieldBo>) srcDataDetail),
                        targetDataDetail, bo);
                if (CollectionUtils.isNotEmpty(subBos)) {
                    resultList.addAll(subBos);
                }
            }
            else if (prop instanceof MulBasedataProp) {
                compareAndAddMulBaseDataCol((List<RowDataBo>) srcDataDetail, (List<Map<String, Object>>) targetDataDetail, bo);
                resultList.add(bo);
            }
            else {
                // 默认直接转字符进行比较
                bo.setCurrentData(ConvertUtils.toString(srcDataDetail));
                bo.setCurrentDisplayData(ConvertUtils.toString(srcDataDetail));
                bo.setTargetData(ConvertUtils.toString(targetDataDetail));
                bo.setTargetDisplayData(ConvertUtils.toString(targetDataDetail));
                resultList.add(bo);
            }
        }
        // 处理比较明细结果
        dealAllCompareDetailResult(resultList);
        return resultList;
    }

    /**
     * Details that already have a type are skipped. The rules are: both sides empty gives SAME
     * with "-" on both sides; only the target set gives ADD; only the current set gives DELETE;
     * unequal strings give MODIFY, and equal strings give SAME. Example: current "a" and target ""
     * gives DELETE, with the target shown as "-". Parents are typed before their children are
     * classified.
     */
    private void dealAllCompareDetailResult(List<TransferConfigCompareDataDetailBo> result) {
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        for (TransferConfigCompareDataDetailBo bo : result) {
            if (bo.getType() != null) {
                continue;
            }
            String currentData = bo.getCurrentData();
            String targetData = bo.getTargetData();

            if (isEmptyString(currentData) && isEmptyString(targetData)) {
                bo.setType(CompareDetailTypeEnum.SAME);
                bo.setCurrentData("-");
                bo.setCurrentDisplayData("-");
                bo.setTargetData("-");
                bo.setTargetDisplayData("-");
            }
            else if (isEmptyString(currentData) && !isEmptyString(targetData)) {
                bo.setType(CompareDetailTypeEnum.ADD);
                bo.setCurrentData("-");
                bo.setCurrentDisplayData("-");
            }
            else if (!isEmptyString(currentData) && isEmptyString(targetData)) {
                bo.setType(CompareDetailTypeEnum.DELETE);
                bo.setTargetData("-");
                bo.setTargetDisplayData("-");
            }
            else if (!StringUtils.equals(currentData, targetData)) {
                bo.setType(CompareDetailTypeEnum.MODIFY);
            }
            else {
                bo.setType(CompareDetailTypeEnum.SAME);
            }

            // Entry and multi base data parents carry no raw data, so they first become SAME with
            // "-" shown, and then become MODIFY only if some child is not SAME.
            List<TransferConfigCompareDataDetailBo> children = bo.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                dealAllCompareDetailResult(children);

                if (children.stream().anyMatch(data -> data.getType() != CompareDetailTypeEnum.SAME)) {
                    bo.setType(CompareDetailTypeEnum.MODIFY);
                }
            }
        }
    }

    /**
     * The literal "null" counts as empty because String.valueOf on a null value yields it, so a
     * missing value and an empty value compare as equal.
     */
    private boolean isEmptyString(String data) {
        if (StringUtils.isEmpty(data) || StringUtils.equals("null", data)) {
            return true;
        }
        return false;
    }

    /**
     * Gives one detail per enabled language, named number.language, such as "name.zh_CN". A
     * language missing on one side shows as "null", which classification treats as empty. With no
     * enabled languages, an empty list comes back and the property produces no details.
     */
    private List<TransferConfigCompareDataDetailBo> compareAndAddMulLangTextCol(String number, String displayName,
                                                                                Object srcDataDetail, Object targetDataDetail) {
        ILocaleString srcLocale = buildLangInfo(srcDataDetail);
        ILocaleString targetLocale = buildLangInfo(targetDataDetail);
        List<TransferConfigCompareDataDetailBo> bos = new ArrayList<>(8);
        List<EnabledLang> enableLangList = getEnableLang();
        if (CollectionUtils.isEmpty(enableLangList)) {
            return bos;
        }
        for (EnabledLang lang : enableLangList) {
            TransferConfigCompareDataDetailBo bo = new TransferConfigCompareDataDetailBo();
            String lanNumber = lang.getNumber();
            bo.setNumber(number + '.' + lanNumber);
            bo.setDisplayName(displayName + '.' + lang.getName());
            bo.setCurrentData(String.valueOf(srcLocale.get(lanNumber)));
            bo.setCurrentDisplayData(String.valueOf(srcLocale.get(lanNumber)));
            bo.setTargetData(String.valueOf(targetLocale.get(lanNumber)));
            bo.setTargetDisplayData(String.valueOf(targetLocale.get(lanNumber)));
            bos.add(bo);
        }
        return bos;
    }

    /**
     * Copies a map or JSON object into a new locale string or uses a given locale string directly;
     * any other value, including null, gives an empty locale string.
     */
    private ILocaleString buildLangInfo(Object dataDetail) {
        ILocaleString locale = new LocaleString();
        if (dataDetail instanceof JSONObject || dataDetail instanceof Map) {
            Map<String, String> langMap = (Map<String, String>) dataDetail;
            if (CollectionUtils.isNotEmpty(langMap)) {
                locale.putAll(langMap);
            }
        }
        else if (dataDetail instanceof ILocaleString) {
            locale = (ILocaleString) dataDetail;
        }
        return locale;
    }

    /**
     * The platform is queried only when this thread has no cached list or an empty one.
     */
    private List<EnabledLang> getEnableLang() {
        List<EnabledLang> enableLangList = ENABLE_LANG_LIST_THREAD.get();
        if (CollectionUtils.isEmpty(enableLangList)) {
            enableLangList = InteServiceHelper.getEnabledLang();
            ENABLE_LANG_LIST_THREAD.set(enableLangList);
        }
        return enableLangList;
    }

    /**
     * Pairs source and target rows by id and diffs each pair against the entry's row type, so
     * changes are shown per row. Source rows whose field map has no id are skipped. Target rows
     * are keyed by the string form of their id, and a later duplicate replaces an earlier one.
     * When both sides are empty, the parent detail is left unchanged.
     */
    private void compareAndAddEntryCol(DynamicObjectType type, List<RowDataBo> srcEntry, List<Map<String, Object>> targetEntry,
                                       TransferConfigCompareDataDetailBo entryBo, String excludeCol) {
        if (CollectionUtils.isEmpty(srcEntry) && CollectionUtils.isEmpty(targetEntry)) {
            return;
        }
        List<TransferConfigCompareDataDetailBo> children = new ArrayList<>(16);
        Set<String> ids = new HashSet<>(16);
        Map<String, Map<String, Object>> srcMap = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(srcEntry)) {
            for (RowDataBo info : srcEntry) {
                List<FieldBo> fieldBoList = info.getFieldBoList();
                if (CollectionUtils.isNotEmpty(fieldBoList)) {
                    Map<String, Object> singleBoData = fieldListToMap(fieldBoList);
                    if (singleBoData != null && singleBoData.get("id") != null) {
                        Object id = singleBoData.get("id");
                        if (id != null) {
                            srcMap.put(String.valueOf(id), singleBoData);
                        }
                    }
                }
            }
        }
        ids.addAll(srcMap.keySet());
        Map<String, Map<String, Object>> targetMap = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(targetEntry)) {
            targetMap = targetEntry.stream()
                    .collect(Collectors.toMap(data -> String.valueOf(data.get("id")), da -> da, (v1, v2) -> v2));
        }
        ids.addAll(targetMap.keySet());
        // Children follow HashSet order over the union of ids, not the original row order.
        for (String id : ids) {
            TransferConfigCompareDataDetailBo bo = new TransferConfigCompareDataDetailBo();
            bo.setNumber(id);
            bo.setDisplayName(id);
            bo.setCurrentDisplayData(ResManager.loadKDString("分录，点击查看", "TransferConfigCompareDataApplicationImpl_4",
                    "hdtc-hrcc-business"));
            bo.setTargetDisplayData(ResManager.loadKDString("分录，点击查看", "TransferConfigCompareDataApplicationImpl_4",
                    "hdtc-hrcc-business"));
            Map<String, Object> src = srcMap.get(id);
            Map<String, Object> target = targetMap.get(id);
            if (CollectionUtils.isEmpty(src) && CollectionUtils.isEmpty(target)) {
                continue;
            }
            // The recursion applies the same property filter and exclude list to the entry's own
            // fields.
            List<TransferConfigCompareDataDetailBo> entryChildren = getDiffCompareData(src, target, type, excludeCol);
            bo.setChildren(entryChildren);
            children.add(bo);
        }
        entryBo.setCurrentDisplayData(ResManager.loadKDString("分录，点击查看", "TransferConfigCompareDataApplicationImpl_4",
                "hdtc-hrcc-business"));
        entryBo.setTargetDisplayData(ResManager.loadKDString("分录，点击查看", "TransferConfigCompareDataApplicationImpl_4",
                "hdtc-hrcc-business"));
        entryBo.setChildren(children);
    }

    /**
     * Values are epoch milliseconds; the raw number is compared, and the formatted date is only
     * displayed. A null side stays unset and so reads as empty. A value that is not a whole number
     * makes Long.parseLong throw NumberFormatException.
     */
    private void compareAndAddDateCol(Object srcDataDetail, Object targetDataDetail, TransferConfigCompareDataDetailBo bo) {
        String srcDateStr = String.valueOf(srcDataDetail);
        if (!isEmptyString(srcDateStr)) {
            bo.setCurrentData(srcDateStr);
            Date srcDate = new Date(Long.parseLong(srcDateStr));
            bo.setCurrentDisplayData(DateTimeUtils.format(srcDate));
        }
        String targetDateStr = String.valueOf(targetDataDetail);
        if (!isEmptyString(targetDateStr)) {
            bo.setTargetData(targetDateStr);
            Date targetDate = new Date(Long.parseLong(targetDateStr));
            bo.setTargetDisplayData(DateTimeUtils.format(targetDate));
        }
    }

    /**
     * "1" and "true" (any case) are shown as yes; any other value, including null, is shown as no.
     * The raw strings are still compared, so "0" against a missing value is ADD or DELETE, not
     * SAME.
     */
    private void compareAndAddBooleanCol(Object srcDataDetail, Object targetDataDetail, TransferConfigCompareDataDetailBo bo) {
        String srcInfo = ResManager.loadKDString("否", "TransferConfigCompareDataApplicationImpl_5",
                "hdtc-hrcc-business");
        if (StringUtils.equals(String.valueOf(srcDataDetail), "1") || "true".equalsIgnoreCase(String.valueOf(srcDataDetail))) {
            srcInfo = ResManager.loadKDString("是", "TransferConfigCompareDataApplicationImpl_6",
                    "hdtc-hrcc-business");
        }
        // The raw string, not the yes/no label, is what gets classified. Example: "true" against
        // "1" shows yes on both sides but is MODIFY.
        bo.setCurrentData(String.valueOf(srcDataDetail));
        bo.setCurrentDisplayData(srcInfo);

        String targetInfo = ResManager.loadKDString("否", "TransferConfigCompareDataApplicationImpl_5",
                "hdtc-hrcc-business");
        if (StringUtils.equals(String.valueOf(targetDataDetail), "1") || "true".equalsIgnoreCase(String.valueOf(targetDataDetail))) {
            targetInfo = ResManager.loadKDString("是", "TransferConfigCompareDataApplicationImpl_6",
                    "hdtc-hrcc-business");
        }
        bo.setTargetData(String.valueOf(targetDataDetail));
        bo.setTargetDisplayData(targetInfo);
    }

    /**
     * The stored value is compared, while the display shows the item found by getItemByName for
     * the whole value string. A null side stays unset and reads as empty.
     */
    private void compareAndAddComboCol(ComboProp comboProp, Object srcDataDetail, Object targetDataDetail,
                                       TransferConfigCompareDataDetailBo bo) {
        String srcValueStr = String.valueOf(srcDataDetail);
        if (!isEmptyString(srcValueStr)) {
            bo.setCurrentData(srcValueStr);
            bo.setCurrentDisplayData(comboProp.getItemByName(srcValueStr));
        }
        String targetValueStr = String.valueOf(targetDataDetail);
        if (!isEmptyString(targetValueStr)) {
            bo.setTargetData(targetValueStr);
            bo.setTargetDisplayData(comboProp.getItemByName(targetValueStr));
        }
    }

    /**
     * Expands a base data value into one detail per key found on either side. Each detail keeps
     * the property number and is displayed as property.key. Example: source {id:1, number:A} and
     * target {id:1, number:B} give ".id" SAME and ".number" MODIFY. A key missing on one side
     * shows as "null", which reads as empty.
     */
    private List<TransferConfigCompareDataDetailBo> compareAndAddBaseDataCol(Object srcDataDetail, Object targetDataDetail,
                                                                             TransferConfigCompareDataDetailBo bo) {
        List<TransferConfigCompareDataDetailBo> bos = new ArrayList<>(8);
        Set<String> baseDataKeys = new HashSet<>(4);
        Map<String, Object> srcDataMap = new HashMap<>(4);
        Map<String, Object> targetDataMap = new HashMap<>(4);
        if (srcDataDetail != null) {
            srcDataMap = (Map<String, Object>) srcDataDetail;
            baseDataKeys.addAll(srcDataMap.keySet());
        }

        if (targetDataDetail != null) {
            targetDataMap = (Map<String, Object>) targetDataDetail;
            baseDataKeys.addAll(targetDataMap.keySet());
        }

        if (CollectionUtils.isEmpty(baseDataKeys)) {
            bos.add(bo);
        }
        else {
            for (String baseDataKey : baseDataKeys) {
                TransferConfigCompareDataDetailBo subBo = new TransferConfigCompareDataDetailBo();
                subBo.setNumber(bo.getNumber());
                subBo.setDisplayName(bo.getDisplayName() + '.' + baseDataKey);
                subBo.setCurrentData(String.valueOf(srcDataMap.get(baseDataKey)));
                subBo.setCurrentDisplayData(String.valueOf(srcDataMap.get(baseDataKey)));
                subBo.setTargetData(String.valueOf(targetDataMap.get(baseDataKey)));
                subBo.setTargetDisplayData(String.valueOf(targetDataMap.get(baseDataKey)));
                bos.add(subBo);
            }
        }
        return bos;
    }

    /**
     * Pairs selected values by their "pkid" field, with a later duplicate replacing an earlier
     * one. Each pair gets children for pkid and fbasedataid only, whose values are the nested id.
     * When both sides are empty, the parent detail is left unchanged.
     */
    private void compareAndAddMulBaseDataCol(List<RowDataBo> srcMulBaseData, List<Map<String, Object>> targetMulBaseData,
                                             TransferConfigCompareDataDetailBo entryBo) {
        if (CollectionUtils.isEmpty(srcMulBaseData) && CollectionUtils.isEmpty(targetMulBaseData)) {
            return;
        }
        List<TransferConfigCompareDataDetailBo> children = new ArrayList<>(16);
        Set<String> ids = new HashSet<>(16);
        Map<String, Map<String, Object>> srcMap = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(srcMulBaseData)) {
            List<Map<String, Object>> srcList = rowListToMap(srcMulBaseData);
            srcMap = srcList.stream()
                    .collect(Collectors.toMap(data -> String.valueOf(data.get("pkid")), v1 -> v1, (v1, v2) -> v2));
        }
        ids.addAll(srcMap.keySet());
        Map<String, Map<String, Object>> targetMap = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(targetMulBaseData)) {
            targetMap = targetMulBaseData.stream()
                    .collect(Collectors.toMap(data -> String.valueOf(data.get("pkid")), da -> da,
                            (v1, v2) -> v2));
        }
        ids.addAll(targetMap.keySet());
        // ImmutableSet keeps insertion order, so pkid is always listed before fbasedataid.
        Set<String> showCols = ImmutableSet.of("pkid", "fbasedataid");
        for (String id : ids) {
            TransferConfigCompareDataDetailBo bo = new TransferConfigCompareDataDetailBo();
            bo.setNumber(id);
            bo.setDisplayName(id);
            bo.setCurrentDisplayData(ResManager.loadKDString("多选基础资料，点击查看",
                    "TransferConfigCompareDataApplicationImpl_7", "hdtc-hrcc-business"));
            bo.setTargetDisplayData(ResManager.loadKDString("多选基础资料，点击查看",
                    "TransferConfigCompareDataApplicationImpl_7", "hdtc-hrcc-business"));
            Map<String, Object> src = srcMap.get(id);
            Map<String, Object> target = targetMap.get(id);
            if (CollectionUtils.isEmpty(src) && CollectionUtils.isEmpty(target)) {
                continue;
            }
            List<TransferConfigCompareDataDetailBo> entryChildren = new ArrayList<>(showCols.size());
            for (String showCol : showCols) {
                TransferConfigCompareDataDetailBo showBo = new TransferConfigCompareDataDetailBo();
                showBo.setNumber(showCol);
                showBo.setDisplayName(showCol);
                if (src != null) {
                    Object srcData = src.get(showCol);
                    // Source values are nested field lists, and their "id" field is shown; any
                    // other shape leaves the current side unset.
                    if (srcData instanceof List) {
                        Map<String, Object> srcMapData = fieldListToMap((List<FieldBo>) srcData);
                        if (srcMapData != null) {
                            Object srcId = srcMapData.get("id");
                            if (srcId != null) {
                                showBo.setCurrentData(String.valueOf(srcId));
                                showBo.setCurrentDisplayData(String.valueOf(srcId));
                            }
                        }
                    }
                }
                if (target != null) {
                    Object targetData = target.get(showCol);
                    // Only a JSON object target value is read; a missing id becomes "null", which
                    // classification treats as empty.
                    if (targetData instanceof JSONObject) {
                        JSONObject targetJsonData = (JSONObject) targetData;
                        showBo.setTargetData(String.valueOf(targetJsonData.get("id")));
                        showBo.setTargetDisplayData(String.valueOf(targetJsonData.get("id")));
                    }
                }
                entryChildren.add(showBo);
            }
            bo.setChildren(entryChildren);
            children.add(bo);
        }
        entryBo.setCurrentDisplayData(ResManager.loadKDString("多选基础资料，点击查看",
                "TransferConfigCompareDataApplicationImpl_7", "hdtc-hrcc-business"));
        entryBo.setTargetDisplayData(ResManager.loadKDString("多选基础资料，点击查看",
                "TransferConfigCompareDataApplicationImpl_7", "hdtc-hrcc-business"));
        entryBo.setChildren(children);
    }

    /**
     * Base data and multi base data properties are always compared. Every other property is
     * dropped when it is not stored in the database, when it is a long or varchar reference-id
     * property, or when it is named "multilanguagetext".
     */
    private List<IDataEntityProperty> filterCompareProp(DataEntityPropertyCollection props) {
        return props.stream()
                .filter(data -> data instanceof BasedataProp || data instanceof MulBasedataProp || (!data.isDbIgnore()
                        && !(data instanceof LongProp && ((LongProp) data).isRefId())
                        && !(data instanceof VarcharProp && ((VarcharProp) data).isRefId())
                        && !"multilanguagetext".equals(data.getName())))
                .collect(Collectors.toList());
    }
}
