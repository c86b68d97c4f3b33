/*
 * Resolves a service interface to an implementation class name and gets an instance of it through
 * TypesContainer. On first use, the map from simple name to class name is filled once, under a
 * lock, by passing the packages listed in SCAN_PACKAGE_MAP to ServiceFactoryUtils.getServiceInfo.
 * Every later lookup reads that map. getService goes through TypesContainer's singleton lookup,
 * while createInstance calls TypesContainer.createInstance.
 */
package kd.hdtc.hrcc.business.common;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.ServiceFactoryUtils;

/**
 * 服务工厂
 */
public class ServiceFactory {

    private static final Log LOG = LogFactory.getLog(ServiceFactory.class);

    /**
     * Filled only inside initServiceMap. Lookups read it without locking and rely on the volatile
     * inited flag.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    /**
     * Set only after putAll finishes, so a thread that reads true through this volatile field also
     * sees the filled map.
     */
    private static volatile boolean inited = false;

    /**
     * Lists the packages whose services can be found. A service in a package not listed here fails
     * lookup with the not-found exception. Every value is an empty string.
     */
    private static final Map<String, String> SCAN_PACKAGE_MAP = ImmutableMap.<String, String>builder()
            // 配置项信息包
            .put("kd.hdtc.hrcc.business.domain.config", "")
            // 配置项域对象包
            .put("kd.hdtc.hrcc.business.domain.config.entity", "")
            // 系统迁移-主界面域模型
            .put("kd.hdtc.hrcc.business.domain.transfer.configgroup", "")
            // 系统迁移-配置项域模型
            .put("kd.hdtc.hrcc.business.domain.transfer.configitem", "")
            // 系统迁移-配置项步骤域模型
            .put("kd.hdtc.hrcc.business.domain.transfer.entity", "")
            // 系统迁移-配置项接口域模型
            .put("kd.hdtc.hrcc.business.domain.common.entity", "")
            // 配置项级API调用包
            .put("kd.hdtc.hrcc.business.application.service.transferconf", "")

            // 配置文件配置项数据
            .put("kd.hdtc.hrcc.business.application.fileimport", "")
            .put("kd.hdtc.hrcc.business.domain.fileimport","")
            .put("kd.hdtc.hrcc.business.domain.fileimport.file", "")
            .put("kd.hdtc.hrcc.business.domain.fileimport.entity", "")

            .build();

    private static void initServiceMap() {
        if (!inited) {
            synchronized (ServiceFactory.class) {
                if (!inited) {
                    SERVICE_MAP.putAll(ServiceFactoryUtils.getServiceInfo(SCAN_PACKAGE_MAP));
                    inited = true;
                    LOG.info("ServiceFactory inited, {} service inited", SERVICE_MAP.size());
                }
            }
        }
    }

    /**
     * Keys on the simple class name only, so classes that share a simple name in different
     * packages resolve to the same entry.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static <T> T createInstance(Class<T> clazz) {
        return (T) TypesContainer.createInstance(getServiceName(clazz.getSimpleName()));
    }

    public static Object getService(String serviceName) {
        return TypesContainer.getOrRegisterSingletonInstance(getServiceName(serviceName));
    }

    private static String getServiceName(String serviceName) {
        initServiceMap();
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name, or one the scan did not find, raises a RuntimeException whose localized
        // message includes the name.
        if (className == null) {
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "hdtc-hrcc-business", new Object[0]), serviceName));
        }
        return className;
    }
}
