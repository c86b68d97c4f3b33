/*
 * Checks two helpers. The bos_entityobject service looks up rows by number, one at a time and in
 * bulk, and DfsCycleCheckServiceHelper reports directed cycles among the edges added to it.
 */
package kd.hdtc.hrcc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.DfsCycleCheckServiceHelper;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;

class EntityObjectAndCycleTest {

    @Test
    void entityObjectsByNumber() {
        // There is no per-test setup here, so the store is cleared before seeding; lookup by
        // number needs no row id.
        DataStore.clear();
        DataStore.seed("{\"bos_entityobject\": [{\"number\": \"hrpi_person\", \"name\": \"人员\"},"
                + "{\"number\": \"bos_org\", \"name\": \"组织\"}]}");
        IBosEntityObjectEntityService service = ServiceFactory.createInstance(IBosEntityObjectEntityService.class);
        assertEquals("人员", service.queryOneByNumber("hrpi_person").getString("name"));
        assertNull(service.queryOneByNumber("absent"));
        // Absent numbers are left out of the map instead of mapping to null.
        Map<String, DynamicObject> byNumber = service.queryOneByNumberList(List.of("hrpi_person", "bos_org", "absent"));
        assertEquals(2, byNumber.size());
        assertEquals("组织", byNumber.get("bos_org").getString("name"));
    }

    @Test
    void cycleCheck() {
        DfsCycleCheckServiceHelper<String> cyclic = new DfsCycleCheckServiceHelper<>();
        cyclic.addLine("a", "b");
        cyclic.addLine("b", "a");
        // A cycle is reported as its path with the start node repeated at the end, while an
        // acyclic chain gives an empty list.
        assertEquals(List.of(List.of("a", "b", "a")), cyclic.find());
        DfsCycleCheckServiceHelper<String> chain = new DfsCycleCheckServiceHelper<>();
        chain.addLine("a", "b");
        chain.addLine("b", "c");
        assertTrue(chain.find().isEmpty());
    }
}
