/*
 * Checks ServiceFactory's two ways of getting a service for every interface in ASKED. getService
 * hands back one shared instance per interface, and createInstance builds a new object of the same
 * class on each call. An interface with no implementation fails with a message that names it.
 */
package kd.hdtc.hrcc.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.common.entity.IBosEntityObjectEntityService;
import kd.hdtc.hrcc.business.domain.config.entity.IHRCCBaseConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfBakLogEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;

class ServiceLookupTest {

    /** Every interface the tree asks ServiceFactory for. */
    static final List<Class<?>> ASKED = List.of(IBosEntityObjectEntityService.class, IHRCCBaseConfigEntityService.class,
            IConfBakLogEntityService.class, IConfigGroupEntityService.class, IConfigItemEntityService.class,
            IConfigItemRelEntityService.class, IFileImportConfigDomainService.class, IFileImportConfigEntityService.class,
            IFileImportSubTaskEntityService.class, IFileImportTaskDomainService.class, IFileImportTaskEntityService.class);

    /**
     * Four checks per interface: two getService calls give the same object, that object implements
     * the interface, two createInstance calls give distinct objects, and both ways give the same
     * class.
     */
    @Test
    void sharedInstanceByGetServiceAndNewOneByCreateInstance() {
        for (Class<?> itf : ASKED) {
            Object shared = ServiceFactory.getService(itf);
            assertSame(shared, ServiceFactory.getService(itf), itf.getSimpleName());
            assertTrue(itf.isInstance(shared));
            Object created = ServiceFactory.createInstance(itf);
            assertNotSame(created, ServiceFactory.createInstance(itf));
            assertEquals(shared.getClass(), created.getClass());
        }
    }

    @Test
    void unknownInterfaceFailsWithItsMessage() {
        // ServiceFactory finds no implementation for Runnable. The message is the interface's
        // simple name followed by the fixed not-found text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService(Runnable.class));
        assertEquals("Runnable对应的服务实现未找到", e.getMessage());
    }
}
