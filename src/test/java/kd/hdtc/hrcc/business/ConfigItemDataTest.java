/*
 * Tests export and import of config item data end to end against the in-memory DataStore. Each
 * test starts from a seeded source environment and exports packets with the fixture. Most tests
 * then save the packets to a file URL, seed the target environment with seedTarget and import
 * through the service. The export and the save always happen before seedTarget, so the packet
 * holds source rows. The tests then read rows back, or the import result map and its message text,
 * to check how ids and references were remapped, what was replaced and backed up, and which rows
 * failed.
 */
package kd.hdtc.hrcc.business;

import static kd.hdtc.hrcc.business.ConfigItemDataFixture.CC;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.CC2;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.CC3;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.D1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.D2;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.G1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.G2;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.JOB;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.L1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.O1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.P1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.P2;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.P3;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.S1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.T_CC;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.T_D1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.T_G2;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.T_JOB;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.T_L2;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.T_O1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.T_P1;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.T_S2;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.export;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.ids;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.rows;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.save;
import static kd.hdtc.hrcc.business.ConfigItemDataFixture.seedTarget;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.EntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HisEventBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.HrConfItemDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RelEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.SysConfItemBo;
import kd.hdtc.hrcc.business.common.utils.ConfItemDyObjectUtils;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

class ConfigItemDataTest {

    /**
     * JUnit gives each test a fresh directory, and seedSource is given it for that test's source
     * data.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // Runs before every test, so each test begins from the same source rows however earlier
        // imports changed the store.
        ConfigItemDataFixture.seedSource(dir);
    }

    @AfterEach
    void resetServices() {
        // Tests register microservice handlers and queue failures on MSServiceHelper, so it is
        // reset after each test.
        MSServiceHelper.reset();
    }

    /**
     * The returned map carries code, msg, dev_msg, successCount and failedCount. Code is 1 once
     * any row fails.
     */
    private static Map<String, Object> importInto(String url) {
        return ConfigItemDataFixture.service().handleConfItemImportData(url);
    }

    /**
     * Gives null for an id with no row; assertNull relies on this to show a row was replaced under
     * another id or never saved.
     */
    private static DynamicObject row(String entity, long id) {
        return DataStore.load(entity, id);
    }

    /**
     * Maps each entry row to the primary key of the object in its reference field. The list keeps
     * entry order, so tests can assert the order in which references were resolved.
     */
    private static List<Object> refIds(DynamicObject row, String entry, String field) {
        return row.getDynamicObjectCollection(entry).stream().map(r -> r.getDynamicObject(field).getPkValue()).collect(Collectors.toList());
    }

    @Test
    void exportGathersTheItemItsRelatedRowsAndWhatItRefersTo() {
        // Exporting two positions also yields a packet for the grade entity they refer to, placed
        // after the main packet.
        List<MainEntityBo> packets = export("test_position", P1, P2);

        // test_location is an enabled config item too, but black-listed; test_skill is a system config item.
        assertEquals(List.of("test_position", "test_grade"), packets.stream().map(EntityBo::getEntityNumber).collect(Collectors.toList()));
        MainEntityBo position = packets.get(0);
        // Main rows keep the order of the ids asked for.
        assertEquals(List.of(P1, P2), ids(position.getRowDataBoList()));
        // duties refer to the position; titles carry its multi-language name
        assertEquals(List.of("test_posduty", "test_postitle"), position.getRelEntityBoList().stream().map(EntityBo::getEntityNumber).collect(Collectors.toList()));
        RelEntityBo duties = position.getRelEntityBoList().get(0);
        // A related row's struct long id joins the main row id and the related row id with "!", so
        // D1 sits under P1 and D2 under P2.
        assertEquals(List.of(P1 + "!" + D1, P2 + "!" + D2), duties.getRowDataBoList().stream().map(RowDataBo::getStructLongId).collect(Collectors.toList()));
        // Related rows are numbered from 1 in export order.
        assertEquals(List.of(1, 2), duties.getRowDataBoList().stream().map(RowDataBo::getIndex).collect(Collectors.toList()));
        // Only P1 gets a title row, linked through its multi-language name.
        assertEquals(P1 + "!3300000311", position.getRelEntityBoList().get(1).getRowDataBoList().get(0).getStructLongId());
        SysConfItemBo skills = position.getSysConfItemBoList().get(0);
        assertEquals("test_skill", skills.getConfItemEntityNumber());
        assertEquals(Set.of(S1), skills.getIdValSet(), "the preset skill is left out");
        // The microservice parameters are JSON text naming the post-sync service that import
        // calls.
        assertTrue(position.getConfItemMicroserviceParams().contains("\"serviceNumber\":\"ConfSyncService\""));
        MainEntityBo grades = packets.get(1);
        assertTrue(grades.getTreeEntity());
        // Set.copyOf is used because the order of the grade rows is not asserted.
        assertEquals(Set.of(G1, G2), Set.copyOf(ids(grades.getRowDataBoList())), "the referred grade and its parent");
    }

    @Test
    void aRelationFromRowlessDutiesLeavesTheLaterRelations() {
        // Adds relation 015 on top of the seeded ones, plus a second title row that a relation can
        // reach.
        DataStore.seed("{\"hrcc_relentityconf\": [{\"id\": 3300000044, \"longnumber\": \"015\", \"configitem\": 3300000031, \"configitemnumber\": \"test_position\","
                + " \"sourceentity\": 3300000005, \"sourcefieldnumber\": \"id\", \"relentity\": 3300000004, \"relfieldnumber\": \"number\"}],"
                + "\"test_postitle\": [{\"id\": 3300000312, \"number\": \"T02\", \"posname\": \"运营专员\"}]}");

        // PM03 has no duties, so the relation 015 from the duties finds no source rows
        MainEntityBo position = export("test_position", P3).get(0);

        // Only the title relation yields a row: relation 015 finds no source rows, and the
        // relations after it must still be exported.
        assertEquals(List.of(P3 + "!3300000312"), position.getRelEntityBoList().stream().flatMap(r -> r.getRowDataBoList().stream())
                .map(RowDataBo::getStructLongId).collect(Collectors.toList()));
    }

    @Test
    void exportCarriesTheHistoryEventsAndTheControlTableScripts() {
        MainEntityBo job = export("test_hisjob", JOB).get(0);

        // Older versions of the job are not exported unless the item needs all history.
        assertEquals(List.of(JOB), ids(job.getRowDataBoList()), "the current version only");
        // History events are grouped by type, each with its own row list.
        assertEquals(Map.of("verEvent", List.of(3300000431L), "bizEvent", List.of(3300000421L), "event", List.of(3300000411L)),
                job.getHisEventBoList().stream().collect(Collectors.toMap(HisEventBo::getHisEventType, e -> ids(e.getRowDataBoList()))));

        // The cost center packet carries one script per control table, in this order.
        List<CtrlRelTableBo> tables = export("test_costcenter", CC).get(0).getCtrlRelTableBoList();
        assertEquals(List.of("t_test_costcenterusereg", "t_test_costcenter_u"), tables.stream().map(CtrlRelTableBo::getTableName).collect(Collectors.toList()));
        // Each script deletes the control row by id and re-inserts it, with the two statements
        // joined by CRLF.
        assertEquals("DELETE FROM T_TEST_COSTCENTERUSEREG WHERE FID = 3300000551;\r\n"
                + "INSERT INTO T_TEST_COSTCENTERUSEREG (FID,FSTATUS,FDATAID,FORGID) VALUES (3300000551,'A'," + CC + "," + O1 + ");", tables.get(0).getKsql());
    }

    @Test
    void itselfDataGivesTheTreeItemAndRelationIds() {
        // Returns, per config entity, the ids of the tree groups, items and relations that
        // describe the two items themselves.
        List<HrConfItemDataBo> data = ConfigItemDataFixture.service().getHrConfItemItselfData(List.of("test_position", "test_grade"));

        assertEquals(Map.of("hrcc_configtree", Set.of(3300000011L, 3300000012L), "hrcc_configitems", Set.of(3300000031L, 3300000032L),
                "hrcc_relentityconf", Set.of(3300000041L, 3300000042L)),
                data.stream().collect(Collectors.toMap(HrConfItemDataBo::getEntityNumber, d -> Set.copyOf(d.getIdList()))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void dynamicObjectToMapGivesEachKindOfField() {
        DynamicObject row = DataStore.load("test_position", P1);
        // Converts each kind of field to a plain value: multi-language text stays an
        // ILocaleString, a single reference becomes a map of id and number, and a date becomes
        // epoch milliseconds. Decimals and booleans pass through unchanged. Multi-reference fields
        // and entries become lists of maps.
        Map<String, Object> map = ConfItemDyObjectUtils.convertDynamicObjectToMap(row);

        assertEquals("产品经理", ((ILocaleString) map.get("name")).getLocaleValue());
        assertEquals(Map.of("id", G2, "number", "G02"), map.get("grade"));
        assertEquals(row.getDate("opendate").getTime(), map.get("opendate"));
        assertEquals(new BigDecimal("12000.50"), map.get("salary"));
        assertEquals(Boolean.TRUE, map.get("isleader"));
        List<Map<String, Object>> skills = (List<Map<String, Object>>) map.get("skills");
        assertEquals(Map.of("id", S1, "number", "S01"), skills.get(0).get("fbasedataid"));
        List<Map<String, Object>> places = (List<Map<String, Object>>) map.get("entryentity");
        assertEquals(Map.of("id", 3300000211L, "location", Map.of("id", L1, "number", "L01")), places.get(0));
    }

    @Test
    void importRemapsReferencesTakesTheTargetIdsOfKeyRowsAndBacksUpWhatItReplaces() throws Exception {
        // All three positions go into one packet, which is saved before seedTarget replaces the
        // store contents.
        String url = save(export("test_position", P1, P2, P3).get(0));
        seedTarget();
        // The lambda cannot assign a local variable, so the captured arguments go into an array
        // slot.
        Object[][] posted = new Object[1][];
        // Answers the post-sync call with success and records what the import passed.
        MSServiceHelper.register("HR", "hrcc", "ConfSyncService", "afterSync", args -> {
            posted[0] = args;
            return HRMServiceResult.success(null);
        });

        Map<String, Object> result = importInto(url);

        // All three rows succeed, with empty messages and code 0.
        assertEquals(Map.of("code", 0, "msg", "", "dev_msg", "", "successCount", 3, "failedCount", 0), result);
        DynamicObject p1 = row("test_position", T_P1);
        assertEquals("产品经理", p1.getString("name"));
        // The grade reference is remapped to the target's row for that grade.
        assertEquals(T_G2, p1.getDynamicObject("grade").getPkValue());
        // The first skill exists in the target under the same id. The second is found by number
        // and takes the target's id.
        assertEquals(List.of(S1, T_S2), refIds(p1, "skills", "fbasedataid"), "by id, then by number");
        assertEquals(List.of(L1), refIds(p1, "entryentity", "location"));
        assertEquals(List.of(S1), refIds(p1.getDynamicObjectCollection("certentry").get(0), "certs", "fbasedataid"));
        // P1 matched a target row by its key fields, so it was saved under T_P1 and no row exists
        // under P1.
        assertNull(row("test_position", P1));
        // P2 had no target match and keeps its own id, while its location reference is still
        // remapped.
        assertEquals(List.of(T_L2), refIds(row("test_position", P2), "entryentity", "location"));
        // Duties follow their position: D1 is saved under the target's id and points at T_P1, and
        // D2 keeps P2.
        assertEquals(T_P1, row("test_posduty", T_D1).getDynamicObject("position").getPkValue());
        assertEquals(P2, row("test_posduty", D2).getDynamicObject("position").getPkValue());
        assertEquals("产品经理", row("test_postitle", 3300000311L).getString("posname"));
        assertEquals("test_position", posted[0][0]);
        // The second argument maps each saved id to its number, so the matched row appears under
        // the target id.
        assertEquals(Map.of(T_P1, "PM01", P2, "PM02", P3, "PM03"), posted[0][1]);
        // Replacing target rows writes a backup log whose serverurl points at a zip in the
        // attachment file service.
        DynamicObject bak = DataStore.query("hrcc_confbaklog", new QFilter[]{new QFilter("entitynumber", "=", "test_position")}, null, 0).get(0);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(bak.getString("serverurl"));
             ZipInputStream zip = new ZipInputStream(in)) {
            assertTrue(zip.getNextEntry().getName().endsWith(".sql"));
            String sql = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            // The backup SQL holds the target row as it was before the import, with its old name.
            assertTrue(sql.contains("INSERT INTO T_TEST_POSITION (FID,FNUMBER,FNAME") && sql.contains("(" + T_P1 + ",'PM01','旧产品经理'"), sql);
        }
    }

    @Test
    void missingReferencesFailTheirRowsWithCuesAndTheOtherRowsAreSaved() {
        // The packet is saved before the target is seeded with these arguments. In the target,
        // grade G02, skill S02 and location L02 are then not found, as the messages show.
        String url = save(export("test_position", P1, P2, P3).get(0));
        seedTarget("G02", "S02", "L02");

        Map<String, Object> result = importInto(url);

        // One failed row is enough to make the code 1, while the other rows are still counted and
        // saved.
        assertEquals(1, result.get("code"));
        assertEquals(1, result.get("successCount"));
        assertEquals(2, result.get("failedCount"));
        // Each failure adds one CRLF-ended line, so P1 contributes two lines (skill, then grade)
        // and P2 one line for its entry's location.
        assertEquals("配置项实体为test_position，数据id为3300000201，数据标识为产品经理，引用多选基础资料“skills(技能);”的数据标识为S02不存在，请检查。\r\n"
                + "配置项实体为test_position，数据id为3300000201，数据标识为产品经理，引用基础资料“grade(职级);”不存在，请检查。\r\n"
                + "配置项实体为test_position，数据id为3300000202，数据标识为项目经理，分录“工作地点分录”的数据标识为3300000212，"
                + "引用基础资料location(地点);不存在，请检查。\r\n", result.get("msg"));
        // The target row that P1 matched keeps its old name.
        assertEquals("旧产品经理", row("test_position", T_P1).getString("name"), "the failed row is not saved under the target's id");
        assertNull(row("test_position", P2));
        assertEquals("运营专员", row("test_position", P3).getString("name"));
    }

    @Test
    void aKeyFieldReferenceWithoutANumberIsFoundByItsId() {
        // A source grade with a null number, which P3 is then pointed at and exported.
        DataStore.seed("{\"test_grade\": [{\"id\": 3300000104, \"number\": null, \"name\": \"无编码\"}]}");
        DynamicObject p3 = row("test_position", P3);
        p3.set("grade", 3300000104L);
        DataStore.save(new DynamicObject[]{p3});
        String url = save(export("test_position", P3).get(0));
        seedTarget();
        // The target holds the same grade id, also without a number.
        DataStore.seed("{\"test_grade\": [{\"id\": 3300000104, \"name\": \"无编码\"}]}");
        DynamicObject item = row("hrcc_configitems", 3300000031L);
        // Making grade a key field means P3 is matched by a reference that has no number, so the
        // id has to be used.
        item.set("keyfields", "number,grade");
        DataStore.save(new DynamicObject[]{item});

        Map<String, Object> result = importInto(url);

        assertEquals(List.of(1, 0, ""), List.of(result.get("successCount"), result.get("failedCount"), result.get("msg")));
        assertEquals(3300000104L, row("test_position", P3).getDynamicObject("grade").getPkValue());
    }

    @Test
    void failingPostSyncReplyTurnsItsRowsIntoFailures() {
        String url = save(export("test_position", P1, P2, P3).get(0));
        seedTarget();
        // Queues a failed reply for the next post-sync call, with an error text keyed by the
        // target id of P1.
        MSServiceHelper.failNext("rejected", Map.of(T_P1, "岗位已停用"));

        Map<String, Object> result = importInto(url);

        // The reply turns that one row into a failure after it was saved, and its text goes into
        // msg under the post-sync service's name.
        assertEquals(Map.of("code", 1, "dev_msg", "", "successCount", 2, "failedCount", 1,
                "msg", "配置项实体为test_position，数据id为3300001201，数据标识为产品经理的后置服务“岗位同步”处理错误信息：岗位已停用，请检查。\r\n"), result);
    }

    @Test
    void aRowWhoseOrgIsOutsideTheControlledRangeFails() {
        String url = save(export("test_costcenter", CC2, CC3).get(0));
        seedTarget();

        // Organization range is checked per row, so only CC03 fails.
        Map<String, Object> result = importInto(url);

        // CC02's org O02 has the same id in the target and lies in the range; CC03's org O03 is found by number but lies outside.
        assertEquals(1, result.get("successCount"));
        assertEquals(1, result.get("failedCount"));
        // The message names the row by its exported id and its name.
        assertEquals("配置项实体为test_costcenter，数据id为3300000503，数据标识为海外中心，创建组织、使用组织在所属管理视图不存在，请检查。\r\n", result.get("msg"));
        assertEquals("销售中心", row("test_costcenter", CC2).getString("name"));
        assertNull(row("test_costcenter", CC3));
    }

    /** Config item (31 to 35) needs all history. */
    private static void needAllHistory(long item) {
        // Sets needallhis on the stored item row and saves it again.
        DynamicObject row = row("hrcc_configitems", item);
        row.set("needallhis", true);
        DataStore.save(new DynamicObject[]{row});
    }

    @Test
    void aReferencedOldVersionMissingFromThePacketFailsItsCurrentVersion() {
        // Drops the old version 3300000402 from the source, so the exported packet lacks it.
        DataStore.deleteByPks("test_hisjob", new Object[]{3300000402L});
        // With all history required, the whole version set is replaced on import.
        needAllHistory(3300000034L);
        String url = save(export("test_hisjob", JOB).get(0));
        // the environment imported into keeps an old version of J01 that another row refers to
        DataStore.seed("{\"test_hisjob\": [{\"id\": 3300000403, \"boid\": " + JOB + ", \"number\": \"J01\", \"area\": \"HQ\", \"datastatus\": \"2\"}],"
                + "\"test_jobref\": [{\"id\": 3300000451, \"job\": 3300000403}]}");

        Map<String, Object> result = importInto(url);

        // Replacing the set would delete the target's old version that a job reference points at,
        // so the current version fails.
        assertEquals(0, result.get("successCount"));
        // The message is wrapped in empty CRLF lines and names the referring entity and field.
        assertEquals("\r\n配置项实体为test_hisjob，数据id为3300000401，数据标识为研发岗，“职位引用”的字段“职位”引用此数据，请检查。\r\n\r\n\r\n", result.get("msg"));
        // The referenced old version stays in the target.
        assertEquals("J01", row("test_hisjob", 3300000403L).getString("number"));
    }

    @Test
    void aReferencedOldVersionOfARelatedRowIsReportedUnderItsConfigItemId() {
        // Relates a location's number to the job's area field, so exporting the location brings
        // the job rows along as related data.
        DataStore.seed("{\"bos_entityobject\": [{\"id\": 3300000003, \"number\": \"test_location\"}, {\"id\": 3300000007, \"number\": \"test_hisjob\"}],"
                + "\"hrcc_relentityconf\": [{\"id\": 3300000043, \"longnumber\": \"03\", \"configitem\": 3300000033, \"configitemnumber\": \"test_location\","
                + " \"sourceentity\": 3300000003, \"sourcefieldnumber\": \"number\", \"relentity\": 3300000007, \"relfieldnumber\": \"area\", \"keyfields\": \"number,area\"}],"
                + "\"test_location\": [{\"id\": 3300000123, \"number\": \"HQ\"}]}");
        needAllHistory(3300000033L);
        String url = save(export("test_location", 3300000123L).get(0));
        DataStore.seed("{\"test_hisjob\": [{\"id\": 3300000403, \"boid\": " + JOB + ", \"number\": \"J01\", \"area\": \"HQ\", \"datastatus\": \"2\"}],"
                + "\"test_jobref\": [{\"id\": 3300000451, \"job\": 3300000403}]}");

        Map<String, Object> result = importInto(url);

        // The failure is reported under the location's id, naming the related entity and the old
        // version row missing from the packet.
        assertEquals("\r\n配置项实体为test_location，数据id为3300000123，数据标识为的关联的实体为test_hisjob，的数据标识3300000402，"
                + "“职位引用”的字段“职位”引用此数据，请检查。\r\n\r\n\r\n", result.get("msg"));
    }

    @Test
    void historyEventsAndControlTablesAreReplacedUnderTheTargetIds() {
        String jobUrl = save(export("test_hisjob", JOB).get(0));
        String costCenterUrl = save(export("test_costcenter", CC).get(0));
        seedTarget();

        // Each packet is imported on its own, and each saves one row.
        assertEquals(1, importInto(jobUrl).get("successCount"));
        assertEquals(1, importInto(costCenterUrl).get("successCount"));

        // J01 is matched by its key fields (number, area; a HashSet gives area first) and keeps the target's BO id.
        DynamicObject job = row("test_hisjob", T_JOB);
        assertEquals("研发岗", job.getString("name"));
        // The BO id is rewritten to the target's id, not kept from the source.
        assertEquals(T_JOB, job.getLong("boid"));
        assertNull(row("test_hisjob", JOB));
        // Business and version event rows are re-keyed to the target's BO id.
        assertEquals(T_JOB, row("test_hisbizevent", 3300000421L).getLong("boid"));
        assertEquals(T_JOB, row("test_hisverevent", 3300000431L).getLong("vid"));
        // the target's old business, version and event rows of the BO are deleted
        assertEquals(List.of(1, 1, 1), Stream.of("test_hisbizevent", "test_hisverevent", "test_hisevent")
                .map(e -> DataStore.query(e, null, null, 0).size()).collect(Collectors.toList()));
        // CC01 keeps the target's id; its org O01 is found by number; the target's old control row is gone.
        assertEquals(T_O1, row("test_costcenter", T_CC).getDynamicObject("createorg").getPkValue());
        // The control row is inserted again with the target's data id and organization.
        assertArrayEquals(new Object[]{3300000551L, T_CC, T_O1, "A"}, rows("t_test_costcenterusereg").get(0));
        // A single row shows that the target's earlier control row was deleted before the insert.
        assertEquals(1, rows("t_test_costcenterusereg").size());
        assertArrayEquals(new Object[]{3300000561L, T_CC, T_O1, "A"}, rows("t_test_costcenter_u").get(0));
    }
}
