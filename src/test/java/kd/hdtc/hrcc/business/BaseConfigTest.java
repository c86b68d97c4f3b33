/*
 * Checks the base-config services against an in-memory store that is cleared and seeded with
 * hrcc_baseconfig rows before each test. One test reads values by number, singly and in a batch,
 * then updates a value and reads it back. The other reads the black and white lists that are
 * parsed from comma-separated values.
 */
package kd.hdtc.hrcc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.config.IHRCCBaseConfigDomainService;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;

class BaseConfigTest {

    @BeforeEach
    void seed() {
        DataStore.clear();
        // The seed holds two rows with the same number f7whitelist#hrpi_person, a number with two
        // # signs, and a value with spaces and a trailing comma; the assertions below depend on
        // all of these.
        DataStore.seed("{\"hrcc_baseconfig\": ["
                + "{\"number\": \"timeout\", \"value\": \"30\"},"
                + "{\"number\": \"mode\", \"value\": \"full\"},"
                + "{\"number\": \"hrcc_configitems\", \"value\": \"bos_user, bos_org,\"},"
                + "{\"number\": \"f7whitelist#hrpi_person\", \"value\": \"org, dept\"},"
                + "{\"number\": \"f7whitelist#hrpi_person\", \"value\": \"job\"},"
                + "{\"number\": \"f7whitelist#a#b\", \"value\": \"x\"},"
                + "{\"number\": \"f7PersonFieldWhilteList\", \"value\": \"creator,modifier\"}]}");
    }

    @Test
    void valuesByNumberAndUpdate() {
        IHRCCBaseConfigDomainService service = ServiceFactory.getService(IHRCCBaseConfigDomainService.class);
        assertEquals("30", service.queryBaseConfigValueByNumber("timeout"));
        // An absent number yields an empty string, not null.
        assertEquals("", service.queryBaseConfigValueByNumber("absent"));
        // The batch lookup leaves the absent number out of the map instead of mapping it to an
        // empty string.
        assertEquals(Map.of("timeout", "30", "mode", "full"),
                service.queryBaseConfigValueByNumberList(List.of("timeout", "mode", "absent")));
        service.updateBaseConfigValue("timeout", "60");
        assertEquals("60", service.queryBaseConfigValueByNumber("timeout"));
    }

    @Test
    void blackAndWhiteLists() {
        IHRCCBaseConfigEntityService service = ServiceFactory.getService(IHRCCBaseConfigEntityService.class);
        // The entries are trimmed, and the empty piece after the trailing comma is dropped.
        assertEquals(Set.of("bos_user", "bos_org"), service.getRelBaseEntityBlackList());
        // The values of both hrpi_person rows merge into one set, and the key f7whitelist#a#b does
        // not appear in the result.
        assertEquals(Map.of("hrpi_person", Set.of("org", "dept", "job")), service.getEntityRelF7White());
        assertEquals(Set.of("creator", "modifier"), service.getEntityRelF7PersonFieldWhite());
    }
}
