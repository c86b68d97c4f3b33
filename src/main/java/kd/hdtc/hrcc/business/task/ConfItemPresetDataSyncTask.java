/*
 * Scheduled job that resets and reseeds preset configuration data, then builds packaging schemes
 * for system-preset configuration items. execute first deletes fixed records by id from
 * ricc_configtree and ricc_configitems, then writes a fixed two-node tree and its three items
 * through the domain service. It then calls syncConfigTree and syncConfigItem with a null argument
 * and true, and finally hands the domain service the scheme list built by
 * getPackSchemePresetParamBoList. Each domain call returns a JSONObject that handleResult or an
 * inline check turns into a KDBizException on failure, so a failing step stops every later one.
 * Only when all steps pass can the job disable its own schedule.
 */
package kd.hdtc.hrcc.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.serviceImpl.ScheduleManagerImpl;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.domain.common.entity.impl.CommonServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.impl.ConfigItemDomainServiceImpl;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfItemPresetDataSyncTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ConfigItemDomainServiceImpl.class);
    /**
     * Domain service that performs every sync and packaging call below; the two entity services
     * are used only for the reads that build pack schemes.
     */
    private IConfigItemDomainService configItemDomainService =
        ServiceFactory.createInstance(IConfigItemDomainService.class);
    private IConfigItemEntityService configItemEntityService = ServiceFactory.getService(IConfigItemEntityService.class);
    private IConfigGroupEntityService configGroupEntityService =
        ServiceFactory.getService(IConfigGroupEntityService.class);
    /**
     * Key read from each result JSON; its value must be the string "true" for a step to count as
     * successful.
     */
    private static final String SUCCESS = "success";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("ConfItemPresetDataSyncTask start,map={},getLang={}", map, requestContext.getLang());
        LOG.info("ConfItemPresetDataSyncTask,curUserId={},userName={}", requestContext.getCurrUserId(),
            requestContext.getUserName());
        // A missing parameter means true, so the schedule stays enabled unless the parameter is
        // exactly "false".
        Object isRepeatExecutionObj = map.get("isRepeatExecution");
        boolean isRepeatExecution;
        if (Objects.isNull(isRepeatExecutionObj)) {
            isRepeatExecution = true;
        } else {
            // Only the exact strings "true" and "false" are parsed; anything else, for example
            // "False" or "no", falls back to true.
            isRepeatExecution = isRepeatExecutionObj.toString().equals("false")
                || isRepeatExecutionObj.toString().equals("true") ? Boolean
                    .parseBoolean(isRepeatExecutionObj.toString()) : true;
        }
        try {

            // The deletions come first so that the preset and sync steps below start from tables
            // without these fixed records.
            offTheSysConfTree();
            offTheSysConfItem();
            presetTreeAndConfItemData();
            // 手动触发一次，初始化所有预置配置项数据
            JSONObject configTreeResult = configItemDomainService.syncConfigTree(null, true);
            JSONObject configItemResult = configItemDomainService.syncConfigItem(null, true);
            // Throws if either sync result is non-empty without success "true", which stops the
            // packaging step from running.
            handleResult(configTreeResult, configItemResult,
                "ConfItemPresetDataSyncTask end,configTreeResult={},configItemResult={}");
            // 批量打包预置配置项数据信息
            JSONObject presetRiccConfItemResult =
                configItemDomainService.presetRiccConfItemPackScheme(this.getPackSchemePresetParamBoList());
            // An empty result is taken as success; a non-empty one must report success "true" or
            // the job fails with its msg.
            if (presetRiccConfItemResult.size() > 0
                && !HRStringUtils.equals(presetRiccConfItemResult.getString(SUCCESS), "true")) {
                String packSchemeMsg = presetRiccConfItemResult.getString("msg");

                throw new KDBizException(
                    new ErrorCode("presetRiccConfItemPackScheme", packSchemeMsg + "\r\n" + packSchemeMsg));
            }
            handleResult(configTreeResult, configItemResult,
                    "ConfItemPresetDataSyncTask end,configTreeResult={},configItemResult={}");
        } catch (KDBizException exception) {
            // 如果同步异常，则抛出异常
            throw exception;
        }
        // 执行成功且不需要重复执行时，禁用本任务
        disableTask(isRepeatExecution);
    }

    /**
     * 下架系统配置树
     */
    private void offTheSysConfTree() {
        // Deletes the four fixed tree records by id through a generic service bound to
        // ricc_configtree.
        CommonServiceImpl commonService = new CommonServiceImpl("ricc_configtree");
        List<Long> delSysTreeIdList = ImmutableList.of(1830015531491702784L, 1830015532439615488L, 1830015532565443584L,
            1830015533387527168L);
        commonService.delete(delSysTreeIdList.toArray(new Long[] {}));
    }

    /**
     * 下架系统配置项
     */
    private void offTheSysConfItem() {
        // Deletes a fixed set of configuration item records by id from ricc_configitems;
        // ImmutableSet drops any repeated id before the array is built.
        CommonServiceImpl commonService = new CommonServiceImpl("ricc_configitems");
        Set<Long> delSysConfItemIdSet = ImmutableSet.of(1830499931887113222L, 1909373946516604928L, 1909374936993105920L,
            1909375847517786112L, 1909376368207071232L, 1909377161333182464L, 1909376826854213632L, 1830499931887113224L,
            1834274254129110016L, 1830499931887115269L, 1830499931895501824L, 1830499931895503886L, 1830499931895503887L,
            1830499931895503872L, 1961673128144808965L, 1961673129688312837L, 1966684414742233088L);
        commonService.delete(delSysConfItemIdSet.toArray(new Long[] {}));
    }

    /**
     * 禁用本任务
     * 
     * @param isRepeatExecution 是否重复执行
     */
    private void disableTask(boolean isRepeatExecution) {
        // Only an explicit false disables the job; the default true leaves the schedule running
        // for later runs.
        if (!isRepeatExecution) {
            ScheduleManager scheduleManager = new ScheduleManagerImpl();
            // Disables the schedule with this fixed id; this is reached only after all sync steps
            // have returned without throwing.
            scheduleManager.disableSchedule("3V2XOO4D5QB9");
        }
    }

    /**
     * 获取批量打包预置配置项数据信息列表
     * 
     * @return 批量打包预置配置项数据信息列表
     */
    public List<PackSchemePresetParamBo> getPackSchemePresetParamBoList() {
        //批量打包预置配置项数据信息列表
        List<PackSchemePresetParamBo> packSchemePresetParamBoList = new ArrayList<>(10);
        // Candidates are enabled items whose group level is at least 2; the query adds issyspreset
        // = 1 and sorts by group long number so items of one cloud arrive together.
        QFilter filter = new QFilter("group.level", ">=", 2);
        filter.and(new QFilter("enable", "=", "1"));
        // 1.首先是查询出所有符合的系统预置配置信息
        List<DynamicObject> sysPreConfItemDynList = configItemEntityService.queryOriginalList(
                "group.id,group.longnumber,group.level,group.name,group.number,group.parent,confignumber,id,number",
                new QFilter[] {new QFilter("issyspreset", "=", "1"), filter}, "group.longnumber");
        // With no preset items the list comes back empty, and execute passes that empty list on to
        // the domain service.
        if (CollectionUtils.isEmpty(sysPreConfItemDynList)) {
            return packSchemePresetParamBoList;
        }
        // 2.按云、云+应用两种规则分组（比如：00 和 00_010 各构成一组）
        Map<String, List<DynamicObject>> confItemDynGroupMap = new LinkedHashMap(16);
        Map<String, String> groupInfoMap = this.getConfigGroupInfo();
        for (DynamicObject dyn : sysPreConfItemDynList) {
            String groupLongNumber = dyn.getString("group.longnumber");
            // Reading index 1 needs at least two dot-separated parts; for "00.010.003" the item is
            // added under both "00" and "00_010".
            String[] longNumberArr = groupLongNumber.split("\\.");
            String cloud = longNumberArr[0];
            confItemDynGroupMap.putIfAbsent(cloud, new ArrayList(10));
            confItemDynGroupMap.get(cloud).add(dyn);
            String groupKey = longNumberArr[0] + "_" + longNumberArr[1];
            confItemDynGroupMap.putIfAbsent(groupKey, new ArrayList(10));
            confItemDynGroupMap.get(groupKey).add(dyn);
        }
        // 3.预先批量生成所需的ID
        long[] entryIdArr = DB.genLongIds("hrcc_configitems", sysPreConfItemDynList.size() * 2); // 每个配置项会出现在两个分组中
        // One scheme id per group key, consumed by i in map order.
        long[] pkIdArr = DB.genLongIds("hrcc_configitems", confItemDynGroupMap.size());
        // 4.根据分组依次填充生成方案
        String schemeNameSuffix = ResManager.loadKDString("批量打包方案", "ConfItemPresetDataSyncTask_0", "hdtc-hrcc-business");
        // Localized condition text stored on every entry, matching the issyspreset field name and
        // compare type "105" set below.
        String exprTran = ResManager.loadKDString("是否系统预置 等于 否", "ConfItemPresetDataSyncTask_1", "hdtc-hrcc-business");
        int i = 0;
        int j = 0;
        for (Map.Entry<String, List<DynamicObject>> confItemEntry : confItemDynGroupMap.entrySet()) {
            // 具有相同子系统应用的配置项
            List<DynamicObject> confItemDynList = confItemEntry.getValue();
            String cloudAndApp = confItemEntry.getKey();
            PackSchemePresetParamBo packSchemePresetParamBo = new PackSchemePresetParamBo();
            // 填充主表
            packSchemePresetParamBo.setSchemeId(pkIdArr[i++]);// 生成方案id
            packSchemePresetParamBo.setSchemeNumber(cloudAndApp);
            // The name looks up the key format built by getConfigGroupInfo; a missing key makes
            // get return null, so the name reads "null" followed by the suffix.
            packSchemePresetParamBo.setSchemeName(groupInfoMap.get(cloudAndApp) + schemeNameSuffix);
            // 填充分录表
            List<PackSchemeEntryParamBo> schemeEntryParamBoList = packSchemePresetParamBo.getSchemeEntryParamBoList();
            for (DynamicObject confItemDyn : confItemDynList) {
                PackSchemeEntryParamBo packSchemeEntryParamBo = new PackSchemeEntryParamBo();
                // j keeps counting across groups, so an item that appears in two groups gets two
                // distinct entry ids.
                packSchemeEntryParamBo.setSchemeEntryId(entryIdArr[j++]);
                packSchemeEntryParamBo.setSchemeItemId(confItemDyn.getLong("id"));
                packSchemeEntryParamBo.setItemNumber(confItemDyn.getString("number"));
                packSchemeEntryParamBo.setExprTran(exprTran);
                packSchemeEntryParamBo.setCompareType("105");
                packSchemeEntryParamBo.setFieldName("issyspreset");
                schemeEntryParamBoList.add(packSchemeEntryParamBo);
            }
            // 增加到整体里面
            packSchemePresetParamBoList.add(packSchemePresetParamBo);
        }

        return packSchemePresetParamBoList;
    }

    /**
     * 获取系统预置配置项分组信息
     * 
     * @return 系统预置配置项分组信息
     */
    private Map<String, String> getConfigGroupInfo() {
        // Reads groups that match the shared enable and preset filters, keyed like the grouping
        // above: group "010" under parent "00" gives "00_010", and a root group keeps its bare
        // number.
        DynamicObject[] groups = configGroupEntityService.query("number,name,parent",
                new QFilter[] {QFilterConstants.Q_ENABLE, QFilterConstants.Q_PRESET});
        Map<String, String> groupInfoMap = new HashMap(16);
        for (DynamicObject group : groups) {
            DynamicObject parent = group.getDynamicObject("parent");
            String groupKey = group.getString("number");
            if (parent != null) {
                groupKey = parent.getString("number") + "_" + groupKey;
            }
            // On a duplicate key, the later group's name overwrites the earlier one.
            groupInfoMap.put(groupKey, group.getString("name"));
        }
        return groupInfoMap;
    }

    /**
     * 预置系统配置树和系统保护的配置项数据
     */
    public void presetTreeAndConfItemData() {
        // Two tree nodes: the second names the first's id as its parent, and its number extends
        // the first's, "99" then "99.01".
        List<PresetConfTreeParamBo> presetConfTreeParamBoList = new ArrayList<>(10);
        presetConfTreeParamBoList.add(
            new PresetConfTreeParamBo(1830015537464390656L, ResManager.loadKDString("HR交付工具云", "ConfItemPresetDataSyncTask_2", "hdtc-hrcc-business"), "HDTC", "99", 0L));
        presetConfTreeParamBoList
            .add(new PresetConfTreeParamBo(1866074162905400320L, ResManager.loadKDString("HR配置中心", "ConfItemPresetDataSyncTask_3", "hdtc-hrcc-business"), "hrcc", "99.01", 1830015537464390656L));
        // ===以上为分组树本身
        // ==============配置项内容
        List<PresetConfItemParamBo> presetConfItemParamBoList = new ArrayList<>(10);
        // Three items, each attached to the second tree node by its id and numbered 99.01.001 to
        // 99.01.003 under it; each names the entity it covers and a field name.
        presetConfItemParamBoList.add(new PresetConfItemParamBo(1863124934734127104L, ResManager.loadKDString("基础配置项左树", "ConfItemPresetDataSyncTask_4", "hdtc-hrcc-business"),
            "hrcc_configtree", "99.01.001", "number", 1866074162905400320L, "hrcc"));
        presetConfItemParamBoList.add(new PresetConfItemParamBo(1863126238726475776L, ResManager.loadKDString("基础配置项", "ConfItemPresetDataSyncTask_5", "hdtc-hrcc-business"), "hrcc_configitems",
            "99.01.002", "confignumber", 1866074162905400320L, "hrcc"));
        presetConfItemParamBoList.add(new PresetConfItemParamBo(1863125442597232640L, ResManager.loadKDString("关联实体配置", "ConfItemPresetDataSyncTask_6", "hdtc-hrcc-business"),
            "hrcc_relentityconf", "99.01.003", "id", 1866074162905400320L, "hrcc"));
        // 数据同步
        JSONObject syncPresetConfigTreeResult =
            configItemDomainService.syncPresetConfigTree(presetConfTreeParamBoList);
        JSONObject syncPresetConfigItemResult = configItemDomainService.syncPresetConfigItem(presetConfItemParamBoList);
        // A non-empty result without success "true" fails the whole job here, before the sync
        // calls in execute run.
        this.handleResult(syncPresetConfigTreeResult, syncPresetConfigItemResult,
            "syncPresetConfigTreeResult={},syncPresetConfigItemResult={}");
    }

    /**
     * 处理同步结果
     * 
     * @param syncPresetConfigTreeResult 分组树同步结果
     * @param syncPresetConfigItemResult 配置项同步结果
     * @param logInfo log信息
     */
    private void handleResult(JSONObject syncPresetConfigTreeResult, JSONObject syncPresetConfigItemResult,
        String logInfo) {
        // If both results are empty, the whole sync is treated as finished. An empty result alone
        // counts as a success, and the other result is still checked.
        if (syncPresetConfigTreeResult.size() == 0 && syncPresetConfigItemResult.size() == 0) {
            // When both results are empty, the method returns before the detailed log line, so
            // only this message is written.
            LOG.info("ConfItemPresetDataSyncTask.handleResult,all data sync finish!");
            return;
        }

        LOG.info(logInfo, syncPresetConfigTreeResult.toJSONString(), syncPresetConfigItemResult.toJSONString());
        // Success requires each non-empty result's "success" value to equal the string "true"; a
        // missing or other value throws with both "msg" values joined by CRLF.
        if ((syncPresetConfigTreeResult.size() == 0 || HRStringUtils.equals(syncPresetConfigTreeResult.getString(SUCCESS), "true"))
            && (syncPresetConfigItemResult.size() == 0 || HRStringUtils.equals(syncPresetConfigItemResult.getString(SUCCESS), "true"))) {
            return;
        }

        // An empty result has no msg, so its part reads "null": a tree result {} with an item
        // result {success:"false", msg:"x"} throws "null\r\nx".
        String treeMsg = syncPresetConfigTreeResult.getString("msg");
        String confItemResultMsg = syncPresetConfigItemResult.getString("msg");

        throw new KDBizException(
            new ErrorCode("ConfItemPresetDataSyncTaskSyncFail", treeMsg + "\r\n" + confItemResultMsg));
    }
}
