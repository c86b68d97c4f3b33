/*
 * Checks the config-tree group service on four seeded nodes: the next order code under a given
 * parent, and the system-preset flag.
 */
package kd.hdtc.hrcc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configgroup.IConfigGroupDomainService;

class ConfigGroupTest {

    private final IConfigGroupDomainService service = ServiceFactory.getService(IConfigGroupDomainService.class);

    @BeforeEach
    void seed() {
        DataStore.clear();
        // issyspreset is seeded as boolean true on root and as the string "0" on leaf, so reading
        // the flag must handle both forms.
        DataStore.seed("{\"hrcc_configtree\": ["
                + "{\"id\": 3000000001, \"number\": \"root\", \"orderfield\": \"01\", \"issyspreset\": true},"
                + "{\"id\": 3000000002, \"number\": \"a\", \"orderfield\": \"01.08\", \"parent\": 3000000001},"
                + "{\"id\": 3000000003, \"number\": \"b\", \"orderfield\": \"01.09\", \"parent\": 3000000001},"
                + "{\"id\": 3000000004, \"number\": \"leaf\", \"orderfield\": \"02\", \"issyspreset\": \"0\"}]}");
    }

    @Test
    void nextOrderNumberUnderParent() {
        // With no parent, the next root code follows the highest root, 02, and so is 03.
        assertEquals("03", service.queryMaxConfigGroupOrderField(null), "after the roots 01 and 02");
        // A parent with no children gets its own code plus .01.
        assertEquals("02.01", service.queryMaxConfigGroupOrderField(3000000004L));
        // Under root the highest child is 01.09, so the next code is 01.10; the segment is
        // incremented as a two-digit number, not as text.
        assertEquals("01.10", service.queryMaxConfigGroupOrderField(3000000001L));
    }

    @Test
    void systemPreset() {
        assertTrue(service.isSysPresetById(3000000001L));
        assertFalse(service.isSysPresetById(3000000004L));
    }
}
