/*
 * Tests the config item domain service against a cleared, seeded DataStore. The cases cover
 * deleting items along with their relation rows, deleting ricc items through RiccAppService,
 * saving and reloading a relation tree, batch saving, per-group order numbers, item counts and the
 * tree helper methods. Before each test a request context is created, RiccAppService is reset and
 * the store is cleared. The store is then seeded with four entity objects and three groups, of
 * which G3 is disabled. The helper builders produce JSON rows for groups, items and relations, and
 * append tree nodes to an entry collection.
 */
package kd.hdtc.hrcc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hr.hbp.business.servicehelper.RiccAppService;

class ConfigItemSaveTest {

    /**
     * Ids of the four seeded entity objects, which tree nodes use as source and target.
     */
    static final long EMP = 3300000001L, USER = 3300000002L, NONTS = 3300000003L, CFG = 3300000004L;
    static final long G1 = 3300000011L, G2 = 3300000012L, G3 = 3300000013L;
    /**
     * ABSENT is never seeded as an item; a relation points at it to test that deletion skips it.
     */
    static final long I1 = 3300000021L, I2 = 3300000022L, I3 = 3300000023L, ABSENT = 3300000029L;
    static final long R1 = 3300000031L, R2 = 3300000032L, R3 = 3300000033L, R4 = 3300000034L, R5 = 3300000035L;

    private IConfigItemDomainService service;

    @BeforeEach
    void seed() {
        // The service needs a current user in the request context.
        RequestContext.create(3300000099L, "tester");
        RiccAppService.reset();
        // Clearing first keeps rows from earlier tests out of the queries that count ids.
        DataStore.clear();
        DataStore.seed("{\"bos_entityobject\": [{\"id\": 3300000001, \"number\": \"test_employee\", \"name\": \"员工档案\"},"
                + "{\"id\": 3300000002, \"number\": \"bos_user\", \"name\": \"用户\"},"
                + "{\"id\": 3300000003, \"number\": \"hrpi_pernontsprop\", \"name\": \"人员非时序\"},"
                + "{\"id\": 3300000004, \"number\": \"hrcc_configitems\", \"name\": \"配置项\"}],"
                + "\"hrcc_configtree\": [" + group(G1, "01", "1") + "," + group(G2, "02", "1") + "," + group(G3, "03", "0") + "]}");
        // Fetched only after seeding, once per test.
        service = ServiceFactory.getService(IConfigItemDomainService.class);
    }

    private static String group(long id, String order, String enable) {
        // Group number is "g" plus the order, and masterid equals the id.
        return String.format("{\"id\": %d, \"number\": \"g%s\", \"orderfield\": \"%s\", \"masterid\": %d, \"enable\": \"%s\"}", id, order, order, id, enable);
    }

    private static String item(long id, String number, long group, String order, String enable, boolean preset) {
        // Each item's confignumber is "c_" plus its number, the value that saveConfigItemNotOp
        // matches on.
        return String.format("{\"id\": %d, \"number\": \"%s\", \"confignumber\": \"c_%s\", \"group\": %d, \"orderfield\": \"%s\","
                + " \"enable\": \"%s\", \"issyspreset\": %b}", id, number, number, group, order, enable, preset);
    }

    private static String rel(long id, long item) {
        return "{\"id\": " + id + ", \"configitem\": " + item + "}";
    }

    /**
     * A null target leaves targetentity empty, so tests can build incomplete nodes. The logical
     * relation is always "=".
     */
    private static void node(DynamicObjectCollection tree, long id, long pid, long source, String sourceField, Long target, String targetField) {
        DynamicObject n = tree.addNew();
        n.set("id", id);
        n.set("pid", pid);
        n.set("sourceentity", DataStore.load("bos_entityobject", source));
        n.set("sourcerelfield", sourceField);
        n.set("targetentity", target == null ? null : DataStore.load("bos_entityobject", target));
        n.set("targetrelfield", targetField);
        n.set("logicalrel", "=");
    }

    /** A saved relation as "parent|longnumber|keyfields|order|configitem". */
    private static String savedRel(long id) {
        DynamicObject r = DataStore.load("hrcc_relentityconf", id);
        // Missing parent and config item read as 0 through getLong.
        return r.getLong("parent_id") + "|" + r.getString("longnumber") + "|" + r.getString("keyfields") + "|" + r.getLong("order")
                + "|" + r.getLong("configitem_id");
    }

    private static Set<Long> ids(String entity) {
        return DataStore.query(entity, null, null, 0).stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void deleteItemsWithTheirRelations() {
        DataStore.seed("{\"hrcc_configitems\": [" + item(I1, "a", G1, "01.001", "1", false) + "," + item(I2, "b", G1, "01.002", "1", false) + ","
                + item(I3, "c", G2, "02.001", "1", false) + "], \"hrcc_relentityconf\": [" + rel(R1, I1) + "," + rel(R2, I1) + ","
                + rel(R3, I2) + "," + rel(R4, I3) + "," + rel(R5, ABSENT) + "]}");

        // Removes I1 and its relations R1 and R2.
        service.batchDelConfigItem(Set.of(I1));
        assertEquals(Set.of(I2, I3), ids("hrcc_configitems"));
        assertEquals(Set.of(R3, R4, R5), ids("hrcc_relentityconf"));

        // Only I2 exists among the ids, so only R3 goes, and R5 stays though its item is also
        // listed.
        service.delConfItemAndRelCof(List.of(I2, ABSENT));
        assertEquals(Set.of(I3), ids("hrcc_configitems"));
        assertEquals(Set.of(R4, R5), ids("hrcc_relentityconf"), "only relations of existing items go");
    }

    @Test
    void deleteInRicc() {
        DataStore.seed("{\"ricc_configitems\": [{\"id\": 3300000041, \"number\": \"k1\", \"name\": \"K1\", \"enable\": \"1\"},"
                + "{\"id\": 3300000042, \"number\": \"k2\", \"name\": \"K2\", \"enable\": \"1\"},"
                + "{\"id\": 3300000043, \"number\": \"k3\", \"name\": \"K3\", \"enable\": \"1\"}]}");
        // The reply is a JSON object whose success flag is checked.
        JSONObject reply = service.batchDelRiccConfigItem(Set.of(3300000041L, 3300000042L));
        assertTrue(reply.getBooleanValue("success"), reply.toJSONString());
        assertEquals(Set.of(3300000043L), ids("ricc_configitems"));

        // The next call throws. The service reports it as a KDBizException with the delete-failed
        // tip and deletes nothing.
        RiccAppService.throwNext(new IllegalStateException("ricc down"));
        KDBizException e = assertThrows(KDBizException.class, () -> service.batchDelRiccConfigItem(Set.of(3300000043L)));
        assertEquals(BizModeMsgEnum.DEL_RICC_CONFIG_ITEM_FAIL_TIP.get(), e.getMessage());
        assertEquals(Set.of(3300000043L), ids("ricc_configitems"));
    }

    @Test
    void saveRelationTreeAndLoadItBack() {
        // R5 is an old relation of I1, to be replaced. R4 belongs to I2 and must survive.
        DataStore.seed("{\"hrcc_configitems\": [" + item(I1, "test_employee", G1, "01.001", "1", false) + "],"
                + "\"hrcc_relentityconf\": [" + rel(R5, I1) + "," + rel(R4, I2) + "]}");
        DynamicObject confItem = DataStore.load("hrcc_configitems", I1);
        confItem.set("keyfields", ",number,birthday,");
        DynamicObjectCollection tree = confItem.getDynamicObjectCollection("treeentryentity");
        node(tree, R1, 0L, EMP, "dept", USER, "id");
        // R3 is added before its parent R2, so saved order follows entry position, not tree depth.
        node(tree, R3, R2, NONTS, "person", EMP, "id");
        node(tree, R2, R1, USER, "number", NONTS, "person");

        // Saving moves the tree rows into relation rows and empties the entry.
        service.saveConfigItem(confItem);

        assertTrue(confItem.getDynamicObjectCollection("treeentryentity").isEmpty());
        assertEquals(Set.of(R1, R2, R3, R4), ids("hrcc_relentityconf"), "old relations of the item replaced, others kept");
        // The root has parent 0 and a long number of its own id. Order counts entry position from
        // 0: R1 is 0, R3 is 1 and R2 is 2.
        assertEquals("0|" + R1 + "|,number,|0|" + I1, savedRel(R1));
        // The long number joins ancestor ids with "!", here R1!R2!R3. R3 targets the item's own
        // entity and gets the item's key fields.
        assertEquals(R2 + "|" + R1 + "!" + R2 + "!" + R3 + "|,number,birthday,|1|" + I1, savedRel(R3));
        assertEquals(R1 + "|" + R1 + "!" + R2 + "|,id,|2|" + I1, savedRel(R2));

        DynamicObjectCollection loaded = DataStore.load("hrcc_configitems", I1).getDynamicObjectCollection("treeentryentity");
        // A blank row is added first; the reload leaves only the three saved nodes.
        loaded.addNew();
        // Nodes come back sorted by saved order, with source and target rebuilt from entity
        // objects.
        service.loadRelEntityEntry(loaded, I1);
        assertEquals(List.of(R1 + "/0/test_employee.dept=bos_user.id", R3 + "/" + R2 + "/hrpi_pernontsprop.person=test_employee.id",
                R2 + "/" + R1 + "/bos_user.number=hrpi_pernontsprop.person"), loaded.stream()
                .map(n -> n.getLong("id") + "/" + n.getLong("pid") + "/" + n.getDynamicObject("sourceentity").getString("number") + "."
                        + n.getString("sourcerelfield") + n.getString("logicalrel") + n.getDynamicObject("targetentity").getString("number")
                        + "." + n.getString("targetrelfield"))
                .collect(Collectors.toList()));
    }

    @Test
    void batchSaveGivesIdsGroupOrderAndRelations() {
        DataStore.seed("{\"hrcc_configitems\": [" + item(I1, "old", G1, "01.099", "1", false) + "]}");
        // A batch form row, where each entry becomes one new item in the batch's group.
        DynamicObject batch = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcc_batchconfitem"));
        batch.set("group", G1);
        DynamicObjectCollection entries = batch.getDynamicObjectCollection("entryentity");
        for (long entity : new long[]{EMP, USER}) {
            DynamicObject row = entries.addNew();
            row.set("bizentity", DataStore.load("bos_entityobject", entity));
            row.set("confignumber", "c" + entity);
            row.set("keyfields", ",number,birthday,");
        }
        // I1's tree is borrowed only to build nodes; I1 itself is not saved.
        DynamicObjectCollection tree = DataStore.load("hrcc_configitems", I1).getDynamicObjectCollection("treeentryentity");
        node(tree, R1, 0L, EMP, "dept", USER, "id");
        node(tree, R2, R1, USER, "number", NONTS, "person");
        HashMap<String, List<Map<String, Object>>> relInfo = new HashMap<>();
        relInfo.put("test_employee", new ArrayList<>(service.assembleReturnInfo(tree)));
        // Relations reach the batch as base64-serialized maps keyed by entity number.
        batch.set("relentityinfo", SerializationUtils.serializeToBase64(relInfo));

        List<Long> saved = service.batchSaveConfigItem(batch);

        assertEquals(2, saved.size());
        DynamicObject emp = DataStore.load("hrcc_configitems", saved.get(0));
        // Number and name come from the entity object, and enable is "1" with status "C". The
        // order takes the next number after G1's highest, 099, giving 01.100.
        assertEquals(List.of("test_employee", "c" + EMP, "员工档案", "1", "C", "01.100", G1),
                List.of(emp.getString("number"), emp.getString("confignumber"), emp.getString("name"), emp.getString("enable"),
                        emp.getString("status"), emp.getString("orderfield"), emp.getLong("group_id")));
        assertEquals("01.101", DataStore.load("hrcc_configitems", saved.get(1)).getString("orderfield"));
        // The relations are attached to the first saved item, the test_employee one.
        assertEquals("0|" + R1 + "|,number,|0|" + saved.get(0), savedRel(R1));
        assertEquals(R1 + "|" + R1 + "!" + R2 + "|,id,|1|" + saved.get(0), savedRel(R2));
    }

    @Test
    void saveNotOpReplacesSameConfigNumberAndRelatedEntitiesAreAdded() {
        DataStore.seed("{\"hrcc_configitems\": [" + item(I1, "test_employee", G1, "01.001", "1", false) + ","
                + item(I3, "bos_user", G1, "01.002", "1", false) + "], \"hrcc_relentityconf\": [" + rel(R1, I1) + "," + rel(R3, I3) + "]}");
        // Copies I1 under a new id, with the same confignumber.
        DynamicObject copy = DataStore.load("hrcc_configitems", I1);
        copy.set("id", I2);
        copy.set("orderfield", "01.005");
        // Saving deletes the stored item with that confignumber and its relation R1, while I3 and
        // R3 are kept.
        service.saveConfigItemNotOp(new DynamicObject[]{copy});
        assertEquals(Set.of(I2, I3), ids("hrcc_configitems"));
        assertEquals(Set.of(R3), ids("hrcc_relentityconf"));
        DynamicObject item = DataStore.load("hrcc_configitems", I2);
        assertEquals("c_test_employee/01.005", item.getString("confignumber") + "/" + item.getString("orderfield"));

        // test_employee.dept refers to bos_user: added to the item itself (1) or to the first entry row (0)
        DynamicObjectCollection added = service.handleRelConfigItem("test_employee", item, 1);
        assertEquals(List.of("bos_user"), added.stream().map(d -> d.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList()));
        assertEquals(1, item.getDynamicObjectCollection("relconfigitem").size());
        DynamicObject batch = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcc_batchconfitem"));
        batch.getDynamicObjectCollection("entryentity").addNew();
        // Mode 0 adds to the first entry row of the batch form.
        service.handleRelConfigItem("test_employee", batch, 0);
        assertEquals(USER, batch.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("relconfigitem")
                .get(0).getDynamicObject("fbasedataid").getLong("id"));
        // Null when the entity refers to no config entity.
        assertNull(service.handleRelConfigItem("hrpi_pernontsprop", item, 1), "no referenced entity found");
    }

    @Test
    void orderNumbersStayThreeDigitsAndSorted() {
        DataStore.seed("{\"hrcc_configitems\": [" + item(I1, "test_employee", G1, "01.099", "1", false) + ","
                + item(I3, "bos_user", G2, "02.004", "1", false) + "]}");
        DynamicObject probe = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcc_configitems"));
        probe.set("group", G1);
        // G1's highest suffix is 099, so this returns 100.
        assertEquals(100, service.queryMaxConfigItemOrderField(probe));
        probe.set("number", "hrpi_person");
        String next = service.queryNewConfigItemOrderField(probe);
        // The group's order, a dot and the number padded to three digits.
        assertEquals("01.100", next);
        DataStore.seed("{\"hrcc_configitems\": [" + item(I2, "hrpi_person", G1, next, "1", false) + "]}");
        probe.set("number", "bos_user");
        // bos_user is an item of G2, so in G1 it gets the next number, 101, after 01.100 was
        // taken.
        assertEquals("01.101", service.queryNewConfigItemOrderField(probe), "an item of another group gets a new number");
        probe.set("number", "test_employee");
        assertEquals("01.099", service.queryNewConfigItemOrderField(probe), "an item already in the group keeps its number");
        probe.set("group", G3);
        // With no items in G3 the count starts at 1, giving 03.001.
        assertEquals(1, service.queryMaxConfigItemOrderField(probe));
        assertEquals("03.001", service.queryNewConfigItemOrderField(probe));
        probe.set("group", null);
        // No group, no order number.
        assertNull(service.queryNewConfigItemOrderField(probe));
    }

    @Test
    void extendAndPresetCountsTakeEnabledItemsOfEnabledGroups() {
        DataStore.seed("{\"hrcc_configitems\": [" + item(I1, "a", G1, "01.001", "1", false) + "," + item(I2, "b", G1, "01.002", "1", true) + ","
                + item(I3, "c", G1, "01.003", "0", false) + "," + item(3300000024L, "d", G3, "03.001", "1", false) + ","
                + item(3300000025L, "e", G3, "03.002", "1", true) + "," + item(3300000026L, "f", G2, "02.001", "1", true) + "]}");
        // Only I1 counts: I3 is disabled and d lies in the disabled group G3.
        assertEquals(1, service.queryExtendConfigNumber());
        // I2 and f count, while e is preset but in G3.
        assertEquals(2, service.queryPresetConfigNumber());
    }

    @Test
    void relationTreeHelpers() {
        DynamicObjectCollection tree = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcc_configitems"))
                .getDynamicObjectCollection("treeentryentity");
        node(tree, R1, 0L, EMP, "dept", USER, "number");
        // R2 has empty field names and no target, which makes it incomplete.
        node(tree, R2, R1, USER, "", null, "");
        // R3's source field is a path through an entry, and its target field exists on no entity.
        node(tree, R3, R2, CFG, "treeentryentity.logicalrel", EMP, "nosuchfield");

        List<Map<String, Object>> info = service.assembleReturnInfo(tree);
        assertEquals(List.of(R1, R2, R3), info.stream().map(m -> m.get("id")).collect(Collectors.toList()));
        // Empty strings stay as they are, and the target is kept as a DynamicObject.
        assertEquals(List.of(R1, "", USER), List.of(info.get(1).get("pid"), info.get(1).get("sourcerelfield"),
                ((DynamicObject) info.get(0).get("targetentity")).getLong("id")));
        // One line per node, using entity names: R2 has no target and gives no line, and R3's
        // unknown target field leaves nothing after the dot.
        assertEquals("员工档案.dept=用户.number\n配置项.treeentryentity.logicalrel=员工档案.\n",
                service.getWriteBackRelEntity(info).getLocaleValue());

        // Counting from 1, R2 is two levels below a root-level pid, giving 3. A pid of 0 stays at
        // 1.
        assertEquals(3, service.getCurrentLayer(R2, tree, 1));
        assertEquals(1, service.getCurrentLayer(0L, tree, 1));

        // The tip names the incomplete node's source entity and lists the three required items it
        // lacks.
        assertEquals(BizModeMsgEnum.ENTITY_NAME_TIP.get() + "用户" + BizModeMsgEnum.CORRESPOND_TIP.get() + "\"" + BizModeMsgEnum.ENTITY_FIELD_TIP.get()
                + "、" + BizModeMsgEnum.REL_ENTITY_NAME_TIP.get() + "、" + BizModeMsgEnum.REL_ENTITY_FIELD_TIP.get() + "\""
                + BizModeMsgEnum.IS_EMPTY_TIP.get(), service.getRelEntityRequireMsgTip(tree));
        tree.remove(1);
        // Once the incomplete node is removed, the tip is empty.
        assertEquals("", service.getRelEntityRequireMsgTip(tree));
    }
}
