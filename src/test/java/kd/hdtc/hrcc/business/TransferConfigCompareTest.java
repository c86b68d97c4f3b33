/*
 * Tests the config compare between this environment and another one. Each test starts an
 * OtherEnvironmentServer, reseeds the local store and puts edited copies of the rows on that
 * server, then compares through the application service. For each request bo the compare writes a
 * result list: one entry for the row itself and one for its related rows, found through
 * hrcc_relentityconf. Each entry holds a tree of detail nodes, typed SAME, MODIFY, ADD or DELETE,
 * with the current and target values as displayed. The compare returns null on success and an
 * error text when the other side fails.
 */
package kd.hdtc.hrcc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.hdtc.hrcc.business.application.service.transferconf.ITransferConfigCompareDataApplication;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareDataDetailBo;
import kd.hdtc.hrcc.business.common.model.confitem.compare.TransferConfigCompareResultDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.FieldBo;
import kd.hdtc.hrcc.common.enums.CompareDetailTypeEnum;
import kd.hdtc.hrdbs.common.util.OtherEnvironmentServer;

class TransferConfigCompareTest {

    /**
     * Id of the destination account whose url points at the running server.
     */
    private static final long DEST = 3300000200L;
    /**
     * C1, the same on both sides.
     */
    private static final long SAME_ROW = 3300000011L;
    /**
     * C2, edited on the other side.
     */
    private static final long CHANGED_ROW = 3300000012L;

    static {
        // read once per thread by the compare: set before its first call
        System.setProperty("hrcc.langs", "zh_CN,en_US");
    }

    private final ITransferConfigCompareDataApplication service = ServiceFactory.getService(ITransferConfigCompareDataApplication.class);

    /**
     * Recreated before each test and closed after it, so no requests or rows carry over between
     * tests.
     */
    private OtherEnvironmentServer other;

    @BeforeEach
    void seed() throws Exception {
        // The account matches the ricc_destaccount row and the user set on each request bo.
        other = OtherEnvironmentServer.start(0).account("dc01", "secret", "13800000000");
        // Cleared before seeding so every test starts from the same rows.
        DataStore.clear();
        // The relation row links test_cmp_item.id to test_cmp_sub.item, so S1, whose item is C2,
        // is compared as C2's related data.
        DataStore.seed("{\"bos_user\": [{\"id\": 3300000001, \"number\": \"u1\"}, {\"id\": 3300000002, \"number\": \"u2\"}],"
                + "\"hrcc_configitems\": [{\"id\": 3300000100, \"number\": \"test_cmp_item\", \"enable\": \"1\"}],"
                + "\"bos_entityobject\": [{\"id\": 3300000101, \"number\": \"test_cmp_item\"}, {\"id\": 3300000102, \"number\": \"test_cmp_sub\"}],"
                + "\"hrcc_relentityconf\": [{\"id\": 3300000103, \"longnumber\": \"01\", \"configitem\": 3300000100,"
                + " \"configitemnumber\": \"test_cmp_item\", \"sourceentity\": 3300000101, \"sourcefieldnumber\": \"id\","
                + " \"relcomparator\": \"=\", \"relentity\": 3300000102, \"relfieldnumber\": \"item\"}],"
                + "\"test_cmp_sub\": [{\"id\": 3300000031, \"number\": \"S1\", \"item\": " + CHANGED_ROW + ", \"content\": \"new\"}],"
                + "\"ricc_destaccount\": [{\"id\": " + DEST + ", \"number\": \"dc01\", \"appsecuret\": \"secret\", \"evntype\": \"test\","
                + " \"evnurl\": \"" + other.getUrl() + "\"}],"
                + "\"test_cmp_item\": [{\"id\": " + SAME_ROW + ", \"number\": \"C1\", \"name\": {\"zh_CN\": \"一\", \"en_US\": null},"
                + " \"startdate\": \"2024-01-02\", \"isvalid\": true, \"level\": \"A\", \"owner\": 3300000001,"
                + " \"members\": [3300000001, 3300000002], \"remark\": \"r\", \"entryentity\": [{\"id\": 3300000021, \"content\": \"x\"}]},"
                + "{\"id\": " + CHANGED_ROW + ", \"number\": \"C2\", \"name\": {\"zh_CN\": \"二\", \"en_US\": \"two\"}, \"isvalid\": true,"
                + " \"level\": \"A\", \"owner\": 3300000001, \"members\": [3300000002], \"remark\": \"only here\","
                + " \"entryentity\": [{\"id\": 3300000022, \"content\": \"kept\"}, {\"id\": 3300000023, \"content\": \"gone there\"}]}]}");
        // the other environment holds the same row C1 and a changed C2
        DynamicObject changed = DataStore.load("test_cmp_item", CHANGED_ROW);
        // Level B shows under a different caption than A; the empty remark counts as missing on
        // the other side.
        changed.set("level", "B");
        changed.set("remark", "");
        // A start date that only the other side has.
        changed.set("startdate", new Date(1704153600000L));
        ((LocaleString) changed.get("name")).put("en_US", "two (old)");
        DynamicObjectCollection entry = changed.getDynamicObjectCollection("entryentity");
        // Drops the "gone there" row; after addNew, index 1 is the new row 3300000024.
        entry.remove(1);
        entry.addNew().set("id", 3300000024L);
        entry.get(1).set("content", "new there");
        // S1's content differs too, which gives the related entity a MODIFY.
        DynamicObject sub = DataStore.load("test_cmp_sub", 3300000031L);
        sub.set("content", "old");
        // Only the server gets these edited rows; the local store keeps the seeded values, as the
        // asserts show.
        other.putRows(DataStore.load("test_cmp_item", SAME_ROW), changed, sub);
    }

    @AfterEach
    void stop() {
        other.close();
    }

    /**
     * One request per row: the config, its entity, the row's key, the destination and the remote
     * user, plus the columns to leave out.
     */
    private static TransferConfigCompareDataBo bo(long pk, String excludeCol) {
        TransferConfigCompareDataBo bo = new TransferConfigCompareDataBo();
        bo.setConfigId(3300000100L);
        bo.setConfigName("比较项");
        bo.setEntityNumber("test_cmp_item");
        bo.setUniqueKeyValue(pk);
        bo.setTargetDataCenter(DataStore.load("ricc_destaccount", DEST));
        bo.setTargetDatacenterUser("13800000000");
        bo.setExcludeCol(excludeCol);
        return bo;
    }

    /**
     * Gives null when no node has that number, which the exclude checks rely on.
     */
    private static TransferConfigCompareDataDetailBo find(List<TransferConfigCompareDataDetailBo> details, String number) {
        return details.stream().filter(d -> number.equals(d.getNumber())).findFirst().orElse(null);
    }

    /**
     * Renders a node as "TYPE current | target"; a missing side prints as "-".
     */
    private static String row(TransferConfigCompareDataDetailBo d) {
        return d.getType() + " " + d.getCurrentDisplayData() + " | " + d.getTargetDisplayData();
    }

    private static int count(List<TransferConfigCompareDataDetailBo> details, CompareDetailTypeEnum type) {
        return (int) details.stream().filter(d -> d.getType() == type).count();
    }

    @Test
    void compareWithTheOtherEnvironment() {
        List<TransferConfigCompareDataBo> bos = List.of(bo(SAME_ROW, null), bo(CHANGED_ROW, null));

        // Null means the compare succeeded, and the results are written back onto each bo.
        assertNull(service.getConfigCompareDataByConfigInfo(bos));

        // A single data request reaches the server, covering both item rows plus the sub row found
        // through the relation.
        assertEquals(List.of(Map.of("test_cmp_item", List.of(SAME_ROW, CHANGED_ROW), "test_cmp_sub", List.of(3300000031L))),
                other.dataRequests());
        TransferConfigCompareResultDataBo same = bos.get(0).getResult().get(0);
        assertTrue(same.getDetails().stream().allMatch(d -> d.getType() == CompareDetailTypeEnum.SAME));
        // Booleans are shown by their caption.
        assertEquals("SAME 是 | 是", row(find(same.getDetails(), "isvalid")));
        List<TransferConfigCompareResultDataBo> result = bos.get(1).getResult();
        // One result for C2 itself and one for its related test_cmp_sub row.
        assertEquals(2, result.size());
        List<TransferConfigCompareDataDetailBo> details = result.get(0).getDetails();
        assertEquals("SAME 二 | 二", row(find(details, "name.zh_CN")));
        // A multi-language field splits into one node per language in hrcc.langs.
        assertEquals("MODIFY two | two (old)", row(find(details, "name.en_US")));
        // Combo values are shown by caption rather than by the stored letter.
        assertEquals("MODIFY 高 | 低", row(find(details, "level")));
        // DELETE marks a value present here and absent there, and ADD the reverse; the empty
        // remark counts as absent.
        assertEquals("DELETE only here | -", row(find(details, "remark")));
        assertEquals("ADD - | 2024-01-02 00:00:00", row(find(details, "startdate")));
        // Multi-select base data has one child per selected row, compared by fbasedataid.
        assertEquals("SAME 3300000002 | 3300000002", row(find(find(details, "members").getChildren().get(0).getChildren(), "fbasedataid")));
        List<TransferConfigCompareDataDetailBo> entry = find(details, "entryentity").getChildren();
        // Entry rows pair up by id: a shared id is compared field by field, and an id on one side
        // only gives DELETE or ADD.
        assertEquals("SAME kept | kept", row(find(find(entry, "3300000022").getChildren(), "content")));
        assertEquals("DELETE gone there | -", row(find(find(entry, "3300000023").getChildren(), "content")));
        assertEquals("ADD - | new there", row(find(find(entry, "3300000024").getChildren(), "content")));
        // One differing child makes the entry node MODIFY.
        assertEquals("MODIFY", find(details, "entryentity").getType().name());
        assertEquals("MODIFY new | old", row(find(result.get(1).getDetails(), "content")));
        assertEquals("relSubData", result.get(1).getSubTypeNumber());
        for (TransferConfigCompareResultDataBo r : result) {
            assertEquals(List.of(count(r.getDetails(), CompareDetailTypeEnum.ADD), count(r.getDetails(), CompareDetailTypeEnum.MODIFY),
                    count(r.getDetails(), CompareDetailTypeEnum.DELETE)), List.of(r.getAddNum(), r.getModifyNum(), r.getDeleteNum()));
        }
        // Only top-level nodes are counted: ADD startdate; MODIFY name.en_US, level and
        // entryentity; DELETE remark. That gives 1, 3, 1.
        assertEquals(List.of(1, 3, 1), List.of(result.get(0).getAddNum(), result.get(0).getModifyNum(), result.get(0).getDeleteNum()));

        // Flattens the results into one summary row per entity, without the detail trees, with the
        // display name built from the config name and the entity number.
        List<TransferConfigCompareResultDataBo> page = TransferConfigCompareResultDataBo.buildPageRenderData(result);
        assertEquals(List.of("test_cmp_item", "test_cmp_sub"), page.stream().map(TransferConfigCompareResultDataBo::getSubEntityNumber).collect(Collectors.toList()));
        assertEquals(CHANGED_ROW, page.get(0).getSubEntityUniqueKeyValue());
        assertEquals("比较项(test_cmp_item)", page.get(1).getEntityDisplayName());
        assertEquals(List.of(0, 1, 0), List.of(page.get(1).getAddNum(), page.get(1).getModifyNum(), page.get(1).getDeleteNum()));
        assertNull(page.get(0).getDetails());
        // Null input gives an empty list.
        assertTrue(TransferConfigCompareResultDataBo.buildPageRenderData(null).isEmpty());
    }

    @Test
    void excludeColLeavesOutTheFieldsItNames() {
        // "displayname" holds "name", which is still compared
        List<TransferConfigCompareDataBo> bos = List.of(bo(CHANGED_ROW, "remark,level,displayname"));

        assertNull(service.getConfigCompareDataByConfigInfo(bos));

        TransferConfigCompareResultDataBo data = bos.get(0).getResult().get(0);
        assertNull(find(data.getDetails(), "remark"));
        assertNull(find(data.getDetails(), "level"));
        // With remark and level left out: ADD startdate, MODIFY name.en_US and entryentity, and no
        // DELETE.
        assertEquals(List.of(1, 2, 0), List.of(data.getAddNum(), data.getModifyNum(), data.getDeleteNum()));
    }

    @Test
    void failedAnswerGivesItsMessageBack() {
        // Makes the server answer data requests with an error.
        other.failData("no rights on test_cmp_item");

        // The fixed failure text, a newline, then the server's own message.
        assertEquals("目标环境数据获取失败\nno rights on test_cmp_item", service.getConfigCompareDataByConfigInfo(List.of(bo(SAME_ROW, null))));
    }

    @Test
    void diffOfTwoMaps() throws Exception {
        // The source map gives the localized name as a list of FieldBo, the target is parsed JSON,
        // and startdate is the excluded column.
        Map<String, Object> src = Map.of("number", "C9", "isvalid", "1", "level", "B",
                "name", List.of(new FieldBo().setFieldName("zh_CN").setFieldValue("九")));
        Map<String, Object> target = JSON.parseObject("{\"number\": \"C9\", \"isvalid\": false, \"level\": \"A\", \"name\": {\"zh_CN\": \"九\"},"
                + " \"remark\": \"there\", \"entryentity\": [{\"id\": 3300000025, \"content\": \"t\"}]}");
        MainEntityType type = EntityMetadataCache.getDataEntityType("test_cmp_item");

        List<TransferConfigCompareDataDetailBo> details = service.getDiffCompareData(src, target, type, "startdate");

        assertEquals("SAME C9 | C9", row(find(details, "number")));
        // "1" and false are shown by their yes and no captions.
        assertEquals("MODIFY 是 | 否", row(find(details, "isvalid")));
        assertEquals("MODIFY 低 | 高", row(find(details, "level")));
        assertEquals("SAME 九 | 九", row(find(details, "name.zh_CN")));
        // en_US is absent on both sides yet still gets a SAME node, since every configured
        // language is listed.
        assertEquals("SAME - | -", row(find(details, "name.en_US")));
        // remark exists only in the target, so it is ADD.
        assertEquals("ADD - | there", row(find(details, "remark")));
        assertNull(find(details, "startdate"));
        TransferConfigCompareDataDetailBo entryRow = find(details, "entryentity").getChildren().get(0);
        assertEquals("MODIFY", entryRow.getType().name());
        // An entry row that exists only in the target yields ADD children under a MODIFY row.
        assertEquals(List.of("ADD - | 3300000025", "ADD - | t"), entryRow.getChildren().stream().map(TransferConfigCompareTest::row).collect(Collectors.toList()));
        // A null source map gives null.
        assertNull(service.getDiffCompareData(null, Map.of(), type, null));
    }
}
