// Stand-in for the base library (kd.hdtc.hrdbs): calls a microservice of an app by cloud, app, service and
// method, here in this JVM. A handler registered for that service answers; without one, the post-sync
// service answers: it takes (entity number, Map<row id, number>), the rows a config-item sync has just
// written, and checks each against the store: the row must exist and, when the entity has a number, hold
// that number. It answers HRMServiceResult success, or fail with returnData = row id -> error text (the
// caller's own keys). Arguments of another shape answer fail with a message and no data.
// For tests: register(cloud, app, service, method, handler) (cloud in any case; null handler: unregister); failNext("text")
// makes the next call answer fail("text") with no data (the caller then throws); failNext("text", errors)
// answers fail with those id -> error texts; reset() clears handlers and failures.
package kd.hdtc.hrdbs.business.servicehelper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public class MSServiceHelper {

    /** A service of an app: answers the arguments of one call. */
    @FunctionalInterface
    public interface Handler {
        Object invoke(Object[] args);
    }

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static HRMServiceResult failNext;

    public static void register(String cloud, String app, String service, String method, Handler handler) {
        if (handler == null) {
            HANDLERS.remove(key(cloud, app, service, method));
        } else {
            HANDLERS.put(key(cloud, app, service, method), handler);
        }
    }

    public static synchronized void failNext(String message) {
        failNext = HRMServiceResult.fail(message, null);
    }

    public static synchronized void failNext(String message, Map<Object, String> errors) {
        failNext = HRMServiceResult.fail(message, errors);
    }

    public static synchronized void reset() {
        failNext = null;
        HANDLERS.clear();
    }

    public static Object invokeCommonService(String cloud, String app, String service, String method, Object... args) {
        HRMServiceResult failure;
        synchronized (MSServiceHelper.class) {
            failure = failNext;
            failNext = null;
        }
        if (failure != null) {
            return failure;
        }
        Handler handler = HANDLERS.get(key(cloud, app, service, method));
        return handler != null ? handler.invoke(args) : checkSyncedRows(key(cloud, app, service, method), args);
    }

    private static HRMServiceResult checkSyncedRows(String service, Object[] args) {
        if (args == null || args.length != 2 || !(args[0] instanceof String) || !(args[1] instanceof Map)
                || !EntityMetadataCache.exists((String) args[0])) {
            return HRMServiceResult.fail(service + " expects (entity number, Map<id, number>)", null);
        }
        String entity = (String) args[0];
        boolean hasNumber = EntityMetadataCache.getDataEntityType(entity).getProperty("number") != null;
        Map<Object, String> errors = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) args[1]).entrySet()) {
            DynamicObject row = e.getKey() == null ? null : DataStore.load(entity, e.getKey());
            if (row == null) {
                errors.put(e.getKey(), "row " + e.getKey() + " of " + entity + " not found");
            } else if (hasNumber && e.getValue() != null && !Objects.equals(e.getValue().toString(), row.getString("number"))) {
                errors.put(e.getKey(), "row " + e.getKey() + " of " + entity + " has number " + row.getString("number")
                        + ", not " + e.getValue());
            }
        }
        return errors.isEmpty() ? HRMServiceResult.success(null)
                : HRMServiceResult.fail(errors.size() + " rows of " + entity + " failed in " + service, errors);
    }

    private static String key(String cloud, String app, String service, String method) {
        return (cloud == null ? null : cloud.toLowerCase(Locale.ROOT)) + "/" + app + "/" + service + "/" + method;
    }
}
