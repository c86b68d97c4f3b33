/*
 * Builds two in-memory environments for config-item transfer tests. Both share the CONFIG
 * definitions of entities, the config tree, the post service, config items, relation rules and
 * base config. seedSource fills the source store. seedTarget clears it and fills a target in which
 * many of the same numbers carry other ids; the id constants let tests name rows and compare them
 * across the two environments. Each seed clears DataStore, so only one environment exists at a
 * time, and source data must be exported before seedTarget runs. controlTables and rows work on
 * SQL tables through DB rather than on DataStore.
 */
package kd.hdtc.hrcc.business;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.DataStore;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.business.domain.transfer.configitem.model.TransferDataParamBo;

/** Config-item data in two environments: a source and a target that holds other ids for the same numbers. */
final class ConfigItemDataFixture {

    /**
     * Ids of the source rows, named by the seed table each one goes into: G grade, S skill, L
     * location, O org, P position, D duty, JOB history job and CC cost center.
     */
    static final long G1 = 3300000101L;
    static final long G2 = 3300000102L;
    static final long S1 = 3300000111L;
    static final long S2 = 3300000112L;
    static final long L1 = 3300000121L;
    static final long L2 = 3300000122L;
    static final long O1 = 3300000131L;
    static final long P1 = 3300000201L;
    static final long P2 = 3300000202L;
    static final long P3 = 3300000203L;
    static final long D1 = 3300000301L;
    static final long D2 = 3300000302L;
    static final long JOB = 3300000401L;
    static final long CC = 3300000501L;
    static final long CC2 = 3300000502L;
    static final long CC3 = 3300000503L;
    /** Target ids of the same numbers. */
    static final long T_G2 = 3300001102L;
    static final long T_S2 = 3300001112L;
    static final long T_L2 = 3300001122L;
    /**
     * O03 also changes id, from 3300000133 to 3300001133, but has no constant; O02 keeps
     * 3300000132 in both environments.
     */
    static final long T_O1 = 3300001131L;
    static final long T_P1 = 3300001201L;
    static final long T_D1 = 3300001301L;
    static final long T_JOB = 3300001401L;
    static final long T_CC = 3300001501L;

    private ConfigItemDataFixture() {
    }

    /**
     * Shared config JSON without outer braces, spliced into both seeds. test_position has the
     * possync post service and two relation rules: id to test_posduty.position, and name to
     * test_postitle.posname. test_hisjob is keyed on number and area. test_location is named in
     * the hrcc_configitems base-config value. ricc_configitems points at the test_skill page.
     */
    private static final String CONFIG = "\"bos_entityobject\": ["
            + "{\"id\": 3300000001, \"number\": \"test_position\"}, {\"id\": 3300000002, \"number\": \"test_grade\"},"
            + "{\"id\": 3300000004, \"number\": \"test_skill\"}, {\"id\": 3300000005, \"number\": \"test_posduty\"},"
            + "{\"id\": 3300000006, \"number\": \"test_postitle\"}],"
            + "\"hrcc_configtree\": [{\"id\": 3300000011, \"number\": \"hr\", \"longnumber\": \"hr\", \"enable\": \"1\"},"
            + "{\"id\": 3300000012, \"number\": \"org\", \"longnumber\": \"hr.org\", \"parent\": 3300000011, \"enable\": \"1\"}],"
            + "\"hrcc_postservice\": [{\"id\": 3300000021, \"number\": \"possync\", \"cloud\": \"HR\", \"app\": \"hrcc\","
            + " \"service\": \"ConfSyncService\", \"method\": \"afterSync\", \"batchcount\": 100, \"description\": \"岗位同步\", \"enable\": true}],"
            + "\"hrcc_configitems\": [" + item(31, "test_position", "number") + ", \"postservice\": [3300000021]},"
            + item(32, "test_grade", "number") + "}," + item(33, "test_location", "number") + "},"
            + item(34, "test_hisjob", "number,area") + "}," + item(35, "test_costcenter", "number") + "}],"
            + "\"hrcc_relentityconf\": ["
            + "{\"id\": 3300000041, \"longnumber\": \"01\", \"configitem\": 3300000031, \"configitemnumber\": \"test_position\","
            + " \"sourceentity\": 3300000001, \"sourcefieldnumber\": \"id\", \"relentity\": 3300000005, \"relfieldnumber\": \"position\", \"keyfields\": \"number\"},"
            + "{\"id\": 3300000042, \"longnumber\": \"02\", \"configitem\": 3300000031, \"configitemnumber\": \"test_position\","
            + " \"sourceentity\": 3300000001, \"sourcefieldnumber\": \"name\", \"relentity\": 3300000006, \"relfieldnumber\": \"posname\", \"keyfields\": \"number\"}],"
            + "\"hrcc_baseconfig\": [{\"id\": 3300000051, \"number\": \"hrcc_configitems\", \"value\": \"test_location\"}],"
            + "\"bos_org_viewschema\": [{\"id\": 3300000071, \"number\": \"15\"}],"
            + "\"ricc_configitems\": [{\"id\": 3300000061, \"number\": \"skill\", \"page\": 3300000004, \"enable\": \"1\"}]";

    /**
     * The id is appended to 33000000, so it must have two digits; for example, 31 gives
     * 3300000031. The object is left open so the caller can add fields such as postservice before
     * closing the brace.
     */
    private static String item(int id, String entity, String keyFields) {
        return "{\"id\": 33000000" + id + ", \"number\": \"" + entity + "\", \"group\": 3300000012, \"enable\": \"1\", \"keyfields\": \"" + keyFields + "\"";
    }

    /** The source environment. */
    static void seedSource(Path base) {
        // A JVM-wide system property, so the file base stays set for any later test in the same
        // JVM.
        System.setProperty("hrcc.file.base", base.toString());
        RequestContext.create(3000000099L, "tester");
        DataStore.clear();
        // In the source, PM01 refers to G02 and to both skills, has one entry row pointing at L01
        // and a cert row holding S01; J01 has two versions sharing boid JOB, only the first
        // current; the history event rows link to JOB.
        DataStore.seed("{" + CONFIG + ","
                + "\"test_grade\": [{\"id\": " + G1 + ", \"number\": \"G01\", \"name\": \"经理级\"},"
                + "{\"id\": " + G2 + ", \"number\": \"G02\", \"name\": \"主管级\", \"parent\": " + G1 + "},"
                + "{\"id\": 3300000103, \"number\": \"G03\", \"name\": \"专员级\"}],"
                + "\"test_skill\": [{\"id\": " + S1 + ", \"number\": \"S01\", \"issyspreset\": false},"
                + "{\"id\": " + S2 + ", \"number\": \"S02\", \"issyspreset\": true}],"
                + "\"test_location\": [{\"id\": " + L1 + ", \"number\": \"L01\"}, {\"id\": " + L2 + ", \"number\": \"L02\"}],"
                + "\"test_position\": [{\"id\": " + P1 + ", \"number\": \"PM01\", \"name\": \"产品经理\", \"grade\": " + G2
                + ", \"skills\": [" + S1 + ", " + S2 + "], \"opendate\": \"2026-01-05\", \"salary\": \"12000.50\", \"isleader\": true,"
                + " \"entryentity\": [{\"id\": 3300000211, \"location\": " + L1 + "}],"
                + " \"certentry\": [{\"id\": 3300000221, \"certs\": [" + S1 + "]}]},"
                + "{\"id\": " + P2 + ", \"number\": \"PM02\", \"name\": \"项目经理\","
                + " \"entryentity\": [{\"id\": 3300000212, \"location\": " + L2 + "}]},"
                + "{\"id\": " + P3 + ", \"number\": \"PM03\", \"name\": \"运营专员\"}],"
                + "\"test_posduty\": [{\"id\": " + D1 + ", \"number\": \"D01\", \"name\": \"规划\", \"position\": " + P1 + "},"
                + "{\"id\": " + D2 + ", \"number\": \"D02\", \"name\": \"交付\", \"position\": " + P2 + "}],"
                + "\"test_postitle\": [{\"id\": 3300000311, \"number\": \"T01\", \"posname\": \"产品经理\"}],"
                + "\"test_hisjob\": [{\"id\": " + JOB + ", \"boid\": " + JOB + ", \"number\": \"J01\", \"area\": \"HQ\", \"name\": \"研发岗\","
                + " \"iscurrentversion\": true, \"datastatus\": \"1\"},"
                + "{\"id\": 3300000402, \"boid\": " + JOB + ", \"number\": \"J01\", \"area\": \"HQ\", \"name\": \"研发岗\", \"datastatus\": \"2\"}],"
                + "\"test_hisevent\": [{\"id\": 3300000411, \"number\": \"EV01\"}],"
                + "\"test_hisbizevent\": [{\"id\": 3300000421, \"boid\": " + JOB + ", \"event\": 3300000411}],"
                + "\"test_hisverevent\": [{\"id\": 3300000431, \"vid\": " + JOB + ", \"busievent\": 3300000421}],"
                + "\"bos_org\": [{\"id\": " + O1 + ", \"number\": \"O01\"}, {\"id\": 3300000132, \"number\": \"O02\"},"
                + "{\"id\": 3300000133, \"number\": \"O03\"}],"
                + "\"test_costcenter\": [{\"id\": " + CC + ", \"number\": \"CC01\", \"name\": \"研发中心\", \"createorg\": " + O1 + "},"
                + "{\"id\": " + CC2 + ", \"number\": \"CC02\", \"name\": \"销售中心\", \"createorg\": 3300000132},"
                + "{\"id\": " + CC3 + ", \"number\": \"CC03\", \"name\": \"海外中心\", \"createorg\": 3300000133}]}");
        // Both control tables get a row for CC01 under O01 with status A.
        controlTables(new Object[]{3300000551L, CC, O1, "A"}, new Object[]{3300000561L, CC, O1, "A"});
    }

    /** The target: the same config; G02, S02, L02 (unless left out), PM01, D01, J01, CC01, O01 and O03 under other ids. */
    static void seedTarget(String... leaveOut) {
        // Only G02, S02 and L02 are checked against leaveOut; any other number passed in has no
        // effect.
        List<String> out = List.of(leaveOut);
        DataStore.clear();
        // S01 and L01 keep their source ids here, while G01, PM01, D01, J01, CC01 and O01 get new
        // ids. Several names differ from the source, and only CC01 exists among the cost centers.
        DataStore.seed("{" + CONFIG + ","
                + "\"test_grade\": [{\"id\": 3300001101, \"number\": \"G01\", \"name\": \"经理级\"}"
                + (out.contains("G02") ? "" : ", {\"id\": " + T_G2 + ", \"number\": \"G02\", \"name\": \"主管级\", \"parent\": 3300001101}") + "],"
                + "\"test_skill\": [{\"id\": " + S1 + ", \"number\": \"S01\"}"
                + (out.contains("S02") ? "" : ", {\"id\": " + T_S2 + ", \"number\": \"S02\", \"issyspreset\": true}") + "],"
                + "\"test_location\": [{\"id\": " + L1 + ", \"number\": \"L01\"}"
                + (out.contains("L02") ? "" : ", {\"id\": " + T_L2 + ", \"number\": \"L02\"}") + "],"
                + "\"test_position\": [{\"id\": " + T_P1 + ", \"number\": \"PM01\", \"name\": \"旧产品经理\", \"grade\": 3300001101}],"
                + "\"test_posduty\": [{\"id\": " + T_D1 + ", \"number\": \"D01\", \"name\": \"旧规划\", \"position\": " + T_P1 + "}],"
                + "\"test_hisjob\": [{\"id\": " + T_JOB + ", \"boid\": " + T_JOB + ", \"number\": \"J01\", \"area\": \"HQ\", \"name\": \"旧研发岗\","
                + " \"iscurrentversion\": true, \"datastatus\": \"1\"}],"
                + "\"test_hisevent\": [{\"id\": 3300001411, \"number\": \"EV00\"}],"
                + "\"test_hisbizevent\": [{\"id\": 3300001421, \"boid\": " + T_JOB + ", \"event\": 3300001411}],"
                + "\"test_hisverevent\": [{\"id\": 3300001431, \"vid\": " + T_JOB + ", \"busievent\": 3300001421}],"
                + "\"bos_org\": [{\"id\": " + T_O1 + ", \"number\": \"O01\"}, {\"id\": 3300000132, \"number\": \"O02\"},"
                + "{\"id\": 3300001133, \"number\": \"O03\"}],"
                + "\"test_costcenter\": [{\"id\": " + T_CC + ", \"number\": \"CC01\", \"name\": \"旧研发中心\", \"createorg\": " + T_O1 + "}]}");
        // The target's use-register row has status B and points at target ids; the user table is
        // created empty.
        controlTables(new Object[]{3300001551L, T_CC, T_O1, "B"}, null);
        // the cost centers' org view (15) controls O01 and O02 (the same id in both environments), not O03
        DB.execute(DBRoute.of("basedata"), new SqlBuilder().append("DELETE FROM t_org_structure;"
                + " INSERT INTO t_org_structure VALUES (?, ?, '1'), (?, ?, '1')", 3300000071L, T_O1, 3300000071L, 3300000132L));
    }

    /** The cost center's use-register and user control tables (no exception table), each with its row (or none); the org id comes last. */
    private static void controlTables(Object[] useRegRow, Object[] userRow) {
        // Each call drops and recreates both tables, so no row from an earlier seed survives.
        for (String table : new String[]{"t_test_costcenterusereg", "t_test_costcenter_u"}) {
            // The use-register table is recognized by its suffix; the other table gets userRow.
            Object[] row = table.endsWith("usereg") ? useRegRow : userRow;
            DB.execute(DBRoute.of("hr"), new SqlBuilder().append("DROP TABLE IF EXISTS " + table + "; CREATE TABLE " + table
                    + " (FID BIGINT PRIMARY KEY, FSTATUS CHAR(1), FDATAID BIGINT, FORGID BIGINT);"));
            // A null row leaves the table empty.
            if (row != null) {
                // The column order is FID, FDATAID, FORGID, FSTATUS, so each row array reads id,
                // data id, org id, status.
                DB.execute(DBRoute.of("hr"), new SqlBuilder().append("INSERT INTO " + table + " (FID, FDATAID, FORGID, FSTATUS) VALUES (?, ?, ?, ?)", row));
            }
        }
    }

    /**
     * Reads a control table back in FID order as arrays of id, data id, org id and status, the
     * same shape that controlTables writes.
     */
    static List<Object[]> rows(String table) {
        return DB.query(DBRoute.of("hr"), new SqlBuilder().append("SELECT FID, FDATAID, FORGID, FSTATUS FROM " + table + " ORDER BY FID"), rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4)});
            }
            return list;
        });
    }

    /**
     * Collects each row's primary key, so tests can compare exported rows by id.
     */
    static List<Object> ids(List<RowDataBo> rows) {
        return rows.stream().map(RowDataBo::getPkId).collect(Collectors.toList());
    }

    /**
     * A service is obtained anew on each call instead of being held in a field.
     */
    static IConfigItemDomainService service() {
        return ServiceFactory.createInstance(IConfigItemDomainService.class);
    }

    /** The packets that the export of the config item's rows gives, the main entity's first. */
    static List<MainEntityBo> export(String entity, Object... ids) {
        // For example, export("test_position", P1) asks for PM01 only, filtering the id field with
        // cp set to in.
        TransferDataParamBo param = new TransferDataParamBo(entity, entity, "id", "");
        param.setCp("in");
        param.setFieldValueList(List.of(ids));
        // A fresh empty list is passed as the second argument on every call.
        return service().getConfItemData(param, new ArrayList<>());
    }

    /** The packet as the export writes it: JSON in the temp-file cache; its url. */
    static String save(MainEntityBo packet) {
        // The packet becomes fastjson text, then UTF-8 bytes.
        byte[] json = JSON.toJSONString(packet).getBytes(StandardCharsets.UTF_8);
        // The file name is the entity number plus .json, for example test_position.json, and 600
        // is the timeout argument given to the cache.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(packet.getEntityNumber() + ".json",
                new ByteArrayInputStream(json), 600);
    }
}
