/*
 * Drives the config-item domain service from ServiceFactory against an in-memory DataStore that is
 * seeded before every test, together with fake RiccAppService and scheduler state that each test
 * resets. The seed builds a preset cloud group with two preset app groups, a disabled non-preset
 * root and one more root, and spreads five config items over them. Tests read results back through
 * byNumber and values. They cover lookups, hrcc-to-ricc sync of groups, items and pack schemes,
 * group deletion and its result form, and the scheduled preset task. They also check how a failed
 * or throwing ricc reply is reported, arming RiccAppService.failNext or throwNext right before
 * each call meant to fail.
 */
package kd.hdtc.hrcc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.serviceImpl.ScheduleManagerImpl;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.metapackage.MetaDataPackageResult;
import kd.hdtc.hrcc.business.common.model.confitem.metapackage.MetaPackageParam;
import kd.hdtc.hrcc.business.common.model.confitem.metapackage.PresetDataPackageParam;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemeEntryParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PackSchemePresetParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfItemParamBo;
import kd.hdtc.hrcc.business.common.model.confitem.params.PresetConfTreeParamBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.task.ConfItemPresetDataSyncTask;
import kd.hr.hbp.business.servicehelper.RiccAppService;

class ConfigItemSyncTest {

    /**
     * Group ids: CLOUD is the preset root, APP and APP2 are its preset children, and OWN is a
     * disabled non-preset root. The ricc rows written by sync keep these ids, so tests compare
     * parent.id and group.id against them.
     */
    private static final long CLOUD = 3400000001L, APP = 3400000002L, APP2 = 3400000003L, OWN = 3400000004L;
    /**
     * Item ids: ITEM and ITEM2 are preset and enabled, and OWN_ITEM is enabled but not preset.
     * OFF_ITEM is disabled and carries the config number my_user, and NO_BIZ has no business
     * entity.
     */
    private static final long ITEM = 3400000011L, ITEM2 = 3400000012L, OWN_ITEM = 3400000013L, OFF_ITEM = 3400000014L, NO_BIZ = 3400000015L;
    private IConfigItemDomainService service;

    @BeforeEach
    void seed() {
        // runPresetTask later runs the job as this same user id.
        RequestContext.create(3400000099L, "tester");
        // These fakes hold state between calls, so they are reset before each seed. Otherwise an
        // armed failure, a disabled schedule or rows from another test would carry over.
        RiccAppService.reset();
        ScheduleManagerImpl.clear();
        DataStore.clear();
        // The clx root shares the cl prefix without the dot, which lets the children lookup in the
        // first test show that clx is not taken as a child of cl. NO_BIZ gets a null bizentity
        // through the Long parameter of item.
        DataStore.seed("{\"bos_entityobject\": [{\"id\": 3400000021, \"number\": \"hrcc_postservice\"},"
                + "{\"id\": 3400000022, \"number\": \"hrpi_person\", \"name\": \"人员\"}, {\"id\": 3400000023, \"number\": \"bos_user\"},"
                + "{\"id\": 3400000024, \"number\": \"hrcc_configtree\"}, {\"id\": 3400000025, \"number\": \"bos_entityobject\"}],"
                + "\"hrcc_configtree\": [" + group(CLOUD, "cl", "云", null, "cl", 1, true, "1") + ","
                + group(APP, "ap", "应用", CLOUD, "cl.ap", 2, true, "1") + "," + group(APP2, "ap2", "应用二", CLOUD, "cl.ap2", 2, true, "1") + ","
                + group(OWN, "own", "自建", null, "own", 1, false, "0") + "," + group(3400000005L, "clx", "另一", null, "clx", 1, false, "1") + "],"
                + "\"hrcc_configitems\": [" + item(ITEM, "hrcc_postservice", "", APP, 3400000021L, true, "1") + ","
                + item(ITEM2, "hrpi_person", "", APP2, 3400000022L, true, "1") + "," + item(OWN_ITEM, "hrcc_configtree", "", OWN, 3400000024L, false, "1") + ","
                + item(OFF_ITEM, "bos_user", "my_user", OWN, 3400000023L, false, "0") + "," + item(NO_BIZ, "bos_entityobject", "", OWN, null, false, "1") + "]}");
        service = ServiceFactory.createInstance(IConfigItemDomainService.class);
    }

    /**
     * Formats one hrcc_configtree row as JSON. A null parent prints as the JSON literal null, the
     * boolean prints unquoted, and the long number doubles as the order field.
     */
    private static String group(long id, String number, String name, Long parent, String longNumber, int level, boolean preset, String enable) {
        return String.format("{\"id\": %d, \"number\": \"%s\", \"name\": \"%s\", \"parent\": %s, \"longnumber\": \"%s\", \"level\": %d,"
                + " \"issyspreset\": %s, \"enable\": \"%s\", \"orderfield\": \"%s\"}", id, number, name, parent, longNumber, level, preset, enable, longNumber);
    }

    /**
     * Formats one hrcc_configitems row. The name repeats the number, a null bizEntity prints as
     * JSON null, and every item gets the same order field 001.
     */
    private static String item(long id, String number, String configNumber, long group, Long bizEntity, boolean preset, String enable) {
        return String.format("{\"id\": %d, \"number\": \"%s\", \"name\": \"%s\", \"confignumber\": \"%s\", \"group\": %d, \"bizentity\": %s,"
                + " \"issyspreset\": %s, \"enable\": \"%s\", \"orderfield\": \"001\"}", id, number, number, configNumber, group, bizEntity, preset, enable);
    }

    private static Map<String, DynamicObject> byNumber(String entity) {
        // Indexes every returned row by its number in a sorted map. When two rows share a number
        // the first is kept, so duplicates do not break the collect but are hidden from the
        // assertions.
        return DataStore.query(entity, null, null, 0).stream().collect(Collectors.toMap(r -> r.getString("number"), r -> r, (a, b) -> a, TreeMap::new));
    }

    private static List<Object> values(Collection<DynamicObject> rows, String field) {
        // Keeps row order and nulls, so assertions can compare ordered lists such as the
        // descending long numbers of children.
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void lookupsKeepPresetEnabledOrMatchingRowsAndChildrenByLongNumber() {
        // Only preset rows come back: asking for ITEM and OWN_ITEM returns just ITEM. Asking for
        // OWN_ITEM alone gives an empty array rather than null.
        assertEquals(List.of(ITEM), values(Arrays.asList(service.getSysPresetConfigItemInfo(Set.of(ITEM, OWN_ITEM))), "id"));
        assertEquals(0, service.getSysPresetConfigItemInfo(Set.of(OWN_ITEM)).length);
        // bos_user belongs to the disabled OFF_ITEM, so only the enabled number is returned. The
        // next line likewise lists the numbers of all enabled items and leaves out bos_user.
        assertEquals(List.of("hrcc_postservice"), values(Arrays.asList(service.getEnableConfigItemByNumbers(Set.of("hrcc_postservice", "bos_user"))), "number"));
        assertEquals(Set.of("hrcc_postservice", "hrpi_person", "hrcc_configtree", "bos_entityobject"), service.getConfigItemNumber());
        // The config-number lookup ignores enable, so OFF_ITEM is found through my_user although
        // it is disabled. An unknown number gives an empty array.
        assertEquals(List.of(OFF_ITEM), values(Arrays.asList(service.getConfigItemInfoByConfigItemNumbers(Set.of("my_user"))), "id"));
        assertEquals(0, service.getConfigItemInfoByConfigItemNumbers(Set.of("absent")).length);
        Set<String> numbers = Set.of("hrcc_configtree", "bos_user");
        // Both lookups take the same two entity numbers. The enabled variant drops OFF_ITEM, while
        // the all variant returns both rows in seed order.
        assertEquals(List.of(OWN_ITEM), values(service.getEnableConfItemInfoByEntityNumbers("id", numbers, "hrcc_configitems", "number"), "id"));
        assertEquals(List.of(OWN_ITEM, OFF_ITEM), values(service.getAllConfItemInfoByEntityNumbers("id", numbers, "hrcc_configitems", "number"), "id"));
        assertEquals("人员", service.getBosEntityObjectByNumber("hrpi_person").getString("name"));
        // An empty number yields null rather than an exception.
        assertNull(service.getBosEntityObjectByNumber(""));
        BasedataEntityType tree = (BasedataEntityType) EntityMetadataCache.getDataEntityType("hrcc_configtree");
        // Children are matched by long number and include the start group. CLOUD yields cl.ap2,
        // cl.ap and cl in descending order without clx, and APP, having no children, yields only
        // itself.
        assertEquals(List.of("cl.ap2", "cl.ap", "cl"), values(service.getChildrenDynamicObject(new Object[]{CLOUD}, tree), "longnumber"));
        assertEquals(List.of("cl.ap"), values(service.getChildrenDynamicObject(new Object[]{APP}, tree), "longnumber"));
        // An item id queried with the hrcc_postservice type gives null rather than an empty list.
        assertNull(service.getChildrenDynamicObject(new Object[]{ITEM}, (BasedataEntityType) EntityMetadataCache.getDataEntityType("hrcc_postservice")));
    }

    @Test
    void relatedItemsComeFromHrccBeforeRicc() {
        // Of the three ricc items, r_user and r_off point at the bos_user page and r_tree at the
        // hrcc_configtree page; r_off is disabled.
        DataStore.seed("{\"ricc_configitems\": [{\"id\": 3400000031, \"number\": \"r_user\", \"page\": 3400000023, \"enable\": \"1\"},"
                + "{\"id\": 3400000032, \"number\": \"r_tree\", \"page\": 3400000024, \"enable\": \"1\"},"
                + "{\"id\": 3400000033, \"number\": \"r_off\", \"page\": 3400000023, \"enable\": \"0\"}]}");
        // hrcc_configitems refers to hrcc_configtree, bos_entityobject, hrcc_postservice (enabled hrcc items) and bos_user (ricc only)
        Map<String, Set<Long>> related = service.getAllConfItemIdList(Set.of("hrcc_configitems", "hrcc_postservice"));
        // hrcc_configtree resolves to OWN_ITEM, not r_tree, because an enabled hrcc item takes
        // precedence. bos_user has only the disabled OFF_ITEM in hrcc, so the enabled r_user
        // (3400000031) is used and r_off is skipped. hrcc_postservice refers to nothing and maps
        // to an empty set.
        assertEquals(Map.of("hrcc_configitems", Set.of(ITEM, OWN_ITEM, NO_BIZ, 3400000031L), "hrcc_postservice", Set.of()), related);
        // An empty request returns an empty map.
        assertTrue(service.getAllConfItemIdList(Set.of()).isEmpty());
    }

    @Test
    void hrccGroupsAndItemsGoToRicc() {
        // With no id and preset true, only preset groups are synced: cl, ap and ap2, but not clx
        // or own. OWN is then synced by id as non-preset and lands as c_own.
        service.syncConfigTree(null, true);
        service.syncConfigTree(OWN, false);
        service.syncConfigItem(null, true);
        // Non-preset items take a c_ prefix unless they carry a config number, as OFF_ITEM does
        // with my_user. NO_BIZ, lacking a business entity, is left out, yet the reply still
        // reports success as the string true.
        assertEquals("true", service.syncConfigItem(List.of(OWN_ITEM, OFF_ITEM, NO_BIZ), false).getString("success"));
        Map<String, DynamicObject> trees = byNumber("ricc_configtree");
        assertEquals(Set.of("cl", "ap", "ap2", "c_own"), trees.keySet());
        // Parent links use the hrcc ids, and the disabled state of OWN is copied.
        assertEquals(List.of(CLOUD, "0"), List.of(trees.get("ap").getLong("parent.id"), trees.get("c_own").getString("enable")));
        Map<String, DynamicObject> items = byNumber("ricc_configitems");
        assertEquals(Set.of("hrcc_postservice", "hrpi_person", "c_hrcc_configtree", "my_user"), items.keySet());
        // page.number comes from the item's business entity, which is bos_user for my_user.
        assertEquals(List.of(APP, true, "bos_user", "0"), List.of(items.get("hrcc_postservice").getLong("group.id"),
                items.get("hrcc_postservice").getBoolean("ispreset"), items.get("my_user").getString("page.number"), items.get("my_user").getString("enable")));
        // The c_ item's first relyitem entry points at the id of the hrcc item it was built from.
        assertEquals(OWN_ITEM, items.get("c_hrcc_configtree").getDynamicObjectCollection("relyitementry").get(0).getLong("relyitem.id"));
    }

    @Test
    void presetGroupsItemsAndPackSchemeGoToRicc() {
        // Preset groups arrive as parameter objects rather than hrcc rows; the second names the
        // first as its parent by id.
        service.syncPresetConfigTree(List.of(new PresetConfTreeParamBo(3400000041L, "根", "proot", "98", 0L),
                new PresetConfTreeParamBo(3400000042L, "应用", "papp", "98.01", 3400000041L)));
        // The fifth argument becomes the item's keyfields, as the check on hrcc_configtree below
        // shows.
        service.syncPresetConfigItem(List.of(new PresetConfItemParamBo(3400000043L, "分组", "hrcc_configtree", "98.01.001", "number", 3400000042L, "papp"),
                new PresetConfItemParamBo(3400000044L, "后置服务", "hrcc_postservice", "98.01.002", "id", 3400000042L, "papp")));
        // One scheme, p1, holds entries for both items, and each entry asks for an issyspreset
        // filter.
        JSONObject scheme = service.presetRiccConfItemPackScheme(List.of(scheme("p1", 3400000043L, "hrcc_configtree", 3400000044L, "hrcc_postservice")));
        // A successful reply carries an empty msg.
        assertEquals(List.of(true, ""), List.of(scheme.getBoolean("success"), scheme.getString("msg")));
        assertEquals(3400000041L, byNumber("ricc_configtree").get("papp").getLong("parent.id"));
        DynamicObject item = byNumber("ricc_configitems").get("hrcc_configtree");
        // Preset items are written with import type json; here the page equals the item number.
        assertEquals(List.of("number", "json", "hrcc_configtree"), List.of(item.getString("keyfields"), item.getString("importtype"), item.getString("page.number")));
        List<Object> filters = values(byNumber("ricc_packscheme").get("p1").getDynamicObjectCollection("packschemeentry"), "exportfilters");
        assertTrue(filters.get(0).toString().contains("\"issyspreset\"") && filters.get(1) == null, filters.toString()); // hrcc_postservice has no issyspreset
        // Empty input lists return empty results.
        assertTrue(service.syncPresetConfigTree(List.of()).isEmpty() && service.presetRiccConfItemPackScheme(List.of()).isEmpty());
    }

    /**
     * Builds a scheme from alternating id and number arguments. An odd count or a wrong type fails
     * with an exception at the index or the cast, and no arguments give a scheme without entries.
     * Entry ids step by two with i, so two items get 3400000052 and 3400000054.
     */
    private static PackSchemePresetParamBo scheme(String number, Object... items) {
        PackSchemePresetParamBo scheme = new PackSchemePresetParamBo(3400000051L, "方案", number);
        for (int i = 0; i < items.length; i += 2) {
            PackSchemeEntryParamBo entry = new PackSchemeEntryParamBo();
            entry.setSchemeEntryId(3400000052L + i);
            entry.setSchemeItemId((Long) items[i]);
            entry.setItemNumber((String) items[i + 1]);
            entry.setCompareType("105");
            entry.setFieldName("issyspreset");
            scheme.getSchemeEntryParamBoList().add(entry);
        }
        return scheme;
    }

    @Test
    void failingRiccReplyComesBackWithItsMsg() {
        // Each failNext or throwNext is armed just before the single call meant to hit it.
        RiccAppService.failNext("tree down");
        assertEquals("tree down", service.syncConfigTree(null, true).getString("msg"));
        RiccAppService.failNext("item down");
        assertEquals("item down", service.syncConfigItem(null, true).getString("msg"));
        RiccAppService.failNext("scheme down");
        assertEquals("scheme down", service.presetRiccConfItemPackScheme(List.of(scheme("p1"))).getString("msg"));
        // A thrown KDBizException becomes success false with its own message.
        RiccAppService.throwNext(new KDBizException("scheme thrown"));
        JSONObject thrown = service.presetRiccConfItemPackScheme(List.of(scheme("p1")));
        assertEquals(List.of("false", "scheme thrown"), List.of(thrown.getString("success"), thrown.getString("msg")));
        RiccAppService.throwNext(new NullPointerException());
        // Other exceptions are reported with a fixed generic message instead of their own.
        assertEquals("未知错误，请查看日志。", service.syncConfigTree(null, true).getString("msg"));
    }

    @Test
    void deletingSystemGroupsKeepsThoseInUse() {
        // The group used holds item x and free holds nothing; 3400000069 is not seeded at all.
        DataStore.seed("{\"ricc_configtree\": [{\"id\": 3400000061, \"number\": \"used\", \"enable\": \"1\"}, {\"id\": 3400000062, \"number\": \"free\", \"enable\": \"1\"}],"
                + "\"ricc_configitems\": [{\"id\": 3400000063, \"number\": \"x\", \"group\": 3400000061, \"enable\": \"1\"}]}");
        // Errors come back per id under data, keyed by the id as a string, and success is false
        // here because two of the three ids fail.
        JSONObject result = service.delSysConfigTrees(List.of(3400000061L, 3400000062L, 3400000069L));
        assertEquals(List.of("false", "hasConfigItems", "notExistRecords"), List.of(result.getString("success"),
                result.getJSONObject("data").getJSONObject("3400000061").getString("errorCode"),
                result.getJSONObject("data").getJSONObject("3400000069").getString("errorCode")));
        // free is deleted and used is kept.
        assertEquals(Set.of("used"), byNumber("ricc_configtree").keySet());
        RiccAppService.throwNext(new KDBizException("ricc away"));
        // When the ricc call throws, the reply holds only the message.
        assertEquals(Map.of("msg", "ricc away"), service.delSysConfigTrees(List.of(3400000061L)));
    }

    @Test
    void deleteResultFormCountsSyncFailuresExceptMissingOnesAndEachGroupOnce() {
        // The operation result says three groups were attempted: 1 succeeds, and 2 and 3 fail
        // validation.
        OperationResult op = new OperationResult();
        op.setBillCount(3);
        op.setSuccessPkIds(List.of(1L));
        ValidateResult errors = new ValidateResult();
        List.of(2L, 3L).forEach(id -> errors.addErrorInfo(new OperateErrorInfo(id, id + " in use")));
        op.getValidateResult().addValidateError(errors);
        // Five groups were asked for, and sync failures exist for 3, 4 and 5.
        Map<Long, Object> asked = new TreeMap<>(Map.of(1L, 1L, 2L, 2L, 3L, 3L, 4L, 4L, 5L, 5L));
        Map<Long, Object> syncFailed = Map.of(3L, Map.of("errorCode", "hasChildren", "errorMsg", "3 has children"),
                4L, Map.of("errorCode", "hasConfigItems", "errorMsg", "4 has items"), 5L, Map.of("errorCode", "notExistRecords", "errorMsg", "gone"));
        FormShowParameter form = service.getDelConfGroupFormShowParameter(asked, op, "删除", syncFailed);
        assertEquals(List.of("bos_operationresult", ShowType.Modal), List.of(form.getFormId(), form.getOpenStyle().getShowType()));
        // Trace: the operation errors give lines for 2 and 3, and sync failure 3 is not added
        // again. 4 adds its message, while 5, being notExistRecords, is dropped from both the text
        // and the count. That leaves 4 groups, of which 1 succeeded and 3 failed, with each line
        // ending in CRLF.
        assertEquals(List.of("2 in use\r\n3 in use\r\n4 has items\r\n", "共4条分组，删除成功1条，失败3条"),
                List.of(form.getCustomParam("errorMsg").toString(), form.getCustomParam("title")));
        // With no validate result and no sync failures, the message is empty and the title omits
        // the failure count.
        op.setBillCount(1);
        op.setValidateResult(null);
        FormShowParameter done = service.getDelConfGroupFormShowParameter(Map.of(1L, 1L), op, "删除", Map.of());
        assertEquals(List.of("", "共1条分组，删除成功1条"), List.of(done.getCustomParam("errorMsg").toString(), done.getCustomParam("title")));
    }

    /**
     * Runs ConfItemPresetDataSyncTask through the scheduler as the seeded user and blocks on it
     * with a limit of 30. It returns the task info holding the status and failure reason.
     */
    private static TaskInfo runPresetTask(Map<String, Object> params) throws Exception {
        JobInfo job = new JobInfo();
        job.setRunByUserId(3400000099L);
        job.setTaskClassname(ConfItemPresetDataSyncTask.class.getName());
        job.setParams(params);
        return ScheduleServiceHelper.waitFor(ScheduleServiceHelper.dispatch(job), 30);
    }

    @Test
    void presetTaskSyncsAndPacksPerCloudAndApp() throws Exception {
        DataStore.seed("{\"ricc_configtree\": [{\"id\": 1830015531491702784, \"number\": \"old\", \"name\": \"旧\", \"enable\": \"1\"}],"
                + "\"ricc_configitems\": [{\"id\": 1830499931887113222, \"number\": \"old\", \"name\": \"旧\", \"enable\": \"1\"}]}");
        // Without isRepeatExecution, the schedule 3V2XOO4D5QB9 stays enabled after completing.
        // With it set to false, a completed run disables it. The failure reason is passed along as
        // the assertion message.
        TaskInfo repeatable = runPresetTask(Map.of());
        assertEquals(List.of("COMPLETED", false), List.of(repeatable.getStatus(), ScheduleManagerImpl.isDisabled("3V2XOO4D5QB9")), repeatable.getFailureReason());
        TaskInfo once = runPresetTask(Map.of("isRepeatExecution", "false"));
        assertEquals(List.of("COMPLETED", true), List.of(once.getStatus(), ScheduleManagerImpl.isDisabled("3V2XOO4D5QB9")), once.getFailureReason());
        // Besides the task's own HDTC and hrcc groups, only the preset groups reach ricc; clx and
        // own are not synced.
        assertEquals(Set.of("HDTC", "hrcc", "cl", "ap", "ap2"), byNumber("ricc_configtree").keySet()); // the fixed "old" rows are gone
        // Items are the task's three hrcc ones plus the two preset items; the non-preset seeded
        // items are absent.
        assertEquals(Set.of("hrcc_configtree", "hrcc_configitems", "hrcc_relentityconf", "hrcc_postservice", "hrpi_person"),
                byNumber("ricc_configitems").keySet());
        Map<String, String> schemes = new TreeMap<>();
        // Each scheme is summarised as its name plus its sorted item numbers, so the comparison
        // does not depend on entry order.
        byNumber("ricc_packscheme").forEach((number, s) -> schemes.put(number, s.getLocaleString("name").getLocaleValue() + " "
                + s.getDynamicObjectCollection("packschemeentry").stream().map(e -> e.getString("item.number")).sorted().collect(Collectors.toList())));
        // There is one scheme per preset cloud and app: cl gathers both items, while cl_ap and
        // cl_ap2 hold one each. Numbers join cloud and app with an underscore, and names are the
        // group name plus a fixed suffix. The task's own groups get no scheme.
        assertEquals(Map.of("cl", "云批量打包方案 [hrcc_postservice, hrpi_person]", "cl_ap", "应用批量打包方案 [hrcc_postservice]",
                "cl_ap2", "应用二批量打包方案 [hrpi_person]"), schemes);
    }

    @Test
    void failingRiccReplyFailsTheTaskAndKeepsItScheduled() throws Exception {
        RiccAppService.failNext("ricc down");
        TaskInfo task = runPresetTask(Map.of("isRepeatExecution", "false"));
        // A failed reply fails the task and leaves the schedule enabled even with
        // isRepeatExecution false.
        assertEquals(List.of("FAILED", false), List.of(task.getStatus(), ScheduleManagerImpl.isDisabled("3V2XOO4D5QB9")));
        // The failure reason starts with the ricc message and a CRLF, and no pack scheme is
        // written.
        assertTrue(task.getFailureReason().startsWith("ricc down\r\n"), task.getFailureReason());
        assertTrue(DataStore.query("ricc_packscheme", null, null, 0).isEmpty());
    }

    @Test
    void packageParamsReportEveryBadRowInOneResult() {
        MetaDataPackageResult result = new MetaDataPackageResult();
        // The second row, with an empty cloudId and nothing else, is still converted, so the list
        // has two entries, but the result turns unsuccessful.
        List<MetaPackageParam> metas = MetaPackageParam.validAndToBoList(List.of(Map.of("cloudId", "hr", "appId", "hrpi",
                "isPackageAppMataData", true, "pageIdList", List.of("hrpi_person")), Map.of("cloudId", "")), result);
        assertEquals(List.of("hr", "hrpi", true, List.of("hrpi_person"), 2, false), List.of(metas.get(0).getCloudId(), metas.get(0).getAppId(),
                metas.get(0).isPackageAppMataData(), metas.get(0).getPageIdList(), metas.size(), result.isSuccess()));
        MetaDataPackageResult fine = new MetaDataPackageResult();
        PresetDataPackageParam preset = PresetDataPackageParam.validAndToBoList(List.of(Map.of("appId", "hrpi",
                "entityNumber", "hrpi_person", "idList", List.of(1L))), fine).get(0);
        assertEquals(List.of("hrpi", "hrpi_person", List.of(1L), true), List.of(preset.getAppId(), preset.getEntityNumber(), preset.getIdList(), fine.isSuccess()));
        // The same result collects messages across calls, with rows numbered from 1 within each
        // call. Row 2 of the meta call reports appId and pageIdList but not the empty cloudId. Row
        // 1 of this call then reports entityNumber and idList, all concatenated without
        // separators.
        PresetDataPackageParam.validAndToBoList(List.of(Map.of("appId", "hrpi")), result);
        assertEquals("第2行appId不能为空第2行pageIdList不能为空第1行entityNumber不能为空第1行idList不能为空", result.getMsg());
        // Empty and null inputs both return null, not an empty list.
        assertTrue(MetaPackageParam.validAndToBoList(List.of(), result) == null && PresetDataPackageParam.validAndToBoList(null, result) == null);
    }
}
