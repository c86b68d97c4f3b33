// Stand-in for app "ricc": the config-item centre that HRMServiceHelper.invokeBizService("imsc", "ricc",
// service, method, args) reaches. It keeps its config groups, config items and pack schemes as rows of
// ricc_configtree, ricc_configitems and ricc_packscheme in the host's in-memory store. Each method takes
// one argument, a list:
//   configItemService.saveConfigTree(List<Map>)  rows keyed "id", "number", "name", "parent.id" (0: root),
//                                                "ispreset", "enable", "orderfield"
//   configItemService.saveConfigItem(List<Map>)  "id", "number", "name", "page.number" (an entity number: its
//                                                bos_entityobject row, registered from its metadata when the
//                                                store has none), "group.id" (else "group.number"),
//                                                "configtype", "ispreset", "enable", "supportaddtopacket",
//                                                "importtype", "microParam", "canexportall", "keyfields",
//                                                "orderfield", "relyitementry" [{"relyitem.id": id}]
//   configItemService.delConfigItems(List<id>)
//   configItemService.delConfigTrees(List<id>)   a group that keeps items or child groups is kept
//   packSchemeService.savePackScheme(List<Map>)  "id", "number", "name", "enable", "ispreset", "remarks",
//                                                "packschemeentry" [{"entryid", "parententryid", "itemid",
//                                                "dataselection", "exportfilters"}]; a scheme of the same
//                                                number under another id is replaced
// A "name" is a text or a JSON object of language -> text; an id 0 gets a new id. Every reply is a
// JSONObject: {"success": true|false, "msg": the errors, one a line ("" on success), "data": the saved ids,
// or for a delete the ids not deleted -> {"errorCode", "errorMsg"} with errorCode notExistRecords (does not
// fail the call), hasConfigItems or hasChildren}.
// For tests: RiccAppService.failNext("text") makes the next call answer {"success": false, "msg": "text"}
// and change nothing; RiccAppService.throwNext(exception) makes the next call throw it; reset() clears both.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public final class RiccAppService {

    private static final String TREE = "ricc_configtree";
    private static final String ITEM = "ricc_configitems";
    private static final String SCHEME = "ricc_packscheme";
    private static final String PAGE = "bos_entityobject";

    private static String failNextMessage;
    private static RuntimeException throwNext;

    private RiccAppService() {
    }

    /** The next call answers success=false with this msg and changes nothing. */
    public static synchronized void failNext(String message) {
        failNextMessage = message;
    }

    /** The next call throws this exception. */
    public static synchronized void throwNext(RuntimeException exception) {
        throwNext = exception;
    }

    public static synchronized void reset() {
        failNextMessage = null;
        throwNext = null;
    }

    public static JSONObject invoke(String service, String method, Object[] args) {
        String failure;
        RuntimeException exception;
        synchronized (RiccAppService.class) {
            failure = failNextMessage;
            exception = throwNext;
            failNextMessage = null;
            throwNext = null;
        }
        if (exception != null) {
            throw exception;
        }
        if (failure != null) {
            return reply(false, failure, null);
        }
        List<?> rows = (List<?>) args[0];
        switch (service + "." + method) {
            case "configItemService.saveConfigTree":
                return saveConfigTree(rows);
            case "configItemService.saveConfigItem":
                return saveConfigItem(rows);
            case "configItemService.delConfigItems":
                return delConfigItems(rows);
            case "configItemService.delConfigTrees":
                return delConfigTrees(rows);
            case "packSchemeService.savePackScheme":
                return savePackScheme(rows);
            default:
                throw new KDBizException("app ricc has no service method " + service + "." + method);
        }
    }

    // ---- config groups

    private static JSONObject saveConfigTree(List<?> rows) {
        IBaseEntityService trees = service(TREE);
        List<DynamicObject> batch = new ArrayList<>();
        for (Object o : rows) {
            Map<?, ?> m = (Map<?, ?>) o;
            DynamicObject row = rowToSave(trees, m.get("id"));
            row.set("number", text(m.get("number")));
            row.set("name", name(m.get("name")));
            long parentId = id(m.get("parent.id"));
            row.set("parent", parentId == 0L ? null : parentId);
            row.set("ispreset", bool(m.get("ispreset")));
            row.set("enable", text(m.get("enable")));
            row.set("orderfield", text(m.get("orderfield")));
            batch.add(row);
        }
        return saved(trees, batch);
    }

    private static JSONObject delConfigTrees(List<?> ids) {
        IBaseEntityService trees = service(TREE);
        IBaseEntityService items = service(ITEM);
        JSONObject failed = new JSONObject(true);
        Map<Long, String> deleted = existing(trees, ids, "config tree", failed);
        // a group that keeps items, or a child group that stays, stays itself; repeated until nothing changes
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Long id : new ArrayList<>(deleted.keySet())) {
                String kept = items.count(new QFilter[]{new QFilter("group", "=", id)}) > 0 ? "hasConfigItems" : null;
                for (DynamicObject child : trees.query("id", new QFilter[]{new QFilter("parent", "=", id)})) {
                    kept = kept == null && !deleted.containsKey(id(child.getPkValue())) ? "hasChildren" : kept;
                }
                if (kept != null) {
                    failed.put(String.valueOf(id), error(kept, "config tree " + deleted.remove(id)
                            + ("hasChildren".equals(kept) ? " has child config trees" : " has config items")));
                    changed = true;
                }
            }
        }
        trees.delete(deleted.keySet().toArray());
        return deleteReply(failed);
    }

    // ---- config items

    private static JSONObject saveConfigItem(List<?> rows) {
        IBaseEntityService items = service(ITEM);
        List<DynamicObject> batch = new ArrayList<>();
        for (Object o : rows) {
            Map<?, ?> m = (Map<?, ?>) o;
            DynamicObject row = rowToSave(items, m.get("id"));
            row.set("number", text(m.get("number")));
            row.set("name", name(m.get("name")));
            row.set("page", page(text(m.get("page.number"))));
            row.set("group", group(m.get("group.id"), text(m.get("group.number"))));
            row.set("configtype", text(m.get("configtype")));
            row.set("ispreset", bool(m.get("ispreset")));
            row.set("enable", text(m.get("enable")));
            row.set("supportaddtopacket", bool(m.get("supportaddtopacket")));
            row.set("importtype", text(m.get("importtype")));
            Object microParam = m.get("microParam");
            row.set("microparam", microParam == null ? null : JSON.toJSONString(microParam));
            row.set("canexportall", bool(m.get("canexportall")));
            row.set("keyfields", text(m.get("keyfields")));
            row.set("orderfield", text(m.get("orderfield")));
            DynamicObjectCollection rely = row.getDynamicObjectCollection("relyitementry");
            rely.clear();
            Object relyRows = m.get("relyitementry");
            for (Object r : relyRows == null ? List.of() : (Collection<?>) relyRows) {
                rely.addNew().set("relyitem", id(((Map<?, ?>) r).get("relyitem.id")));
            }
            batch.add(row);
        }
        return saved(items, batch);
    }

    /** The id of the bos_entityobject row of an entity number, registered when the store has none; null when no entity has that number. */
    private static Object page(String number) {
        IBaseEntityService pages = service(PAGE);
        DynamicObject page = pages.queryOne("id", new QFilter[]{new QFilter("number", "=", number)});
        if (page == null && EntityMetadataCache.exists(number)) {
            page = pages.generateEmptyDynamicObject();
            page.set("id", ID.genLongId());
            page.set("number", number);
            page.set("name", EntityMetadataCache.getDataEntityType(number).getDisplayName());
            pages.save(page);
        }
        return page == null ? null : page.getPkValue();
    }

    private static Object group(Object groupId, String groupNumber) {
        IBaseEntityService trees = service(TREE);
        DynamicObject group = trees.queryOne("id", id(groupId));
        if (group == null) {
            group = trees.queryOne("id", new QFilter[]{new QFilter("number", "=", groupNumber)});
        }
        return group == null ? null : group.getPkValue();
    }

    private static JSONObject delConfigItems(List<?> ids) {
        IBaseEntityService items = service(ITEM);
        JSONObject failed = new JSONObject(true);
        items.delete(existing(items, ids, "config item", failed).keySet().toArray());
        return deleteReply(failed);
    }

    // ---- pack schemes

    private static JSONObject savePackScheme(List<?> rows) {
        IBaseEntityService schemes = service(SCHEME);
        List<DynamicObject> batch = new ArrayList<>();
        List<Object> replaced = new ArrayList<>();
        for (Object o : rows) {
            Map<?, ?> m = (Map<?, ?>) o;
            DynamicObject row = rowToSave(schemes, m.get("id"));
            String number = text(m.get("number"));
            for (DynamicObject same : schemes.query("id", new QFilter[]{new QFilter("number", "=", number)})) {
                if (id(same.getPkValue()) != id(row.getPkValue())) {
                    replaced.add(same.getPkValue());
                }
            }
            row.set("number", number);
            row.set("name", name(m.get("name")));
            row.set("enable", text(m.get("enable")));
            row.set("ispreset", bool(m.get("ispreset")));
            row.set("remarks", text(m.get("remarks")));
            DynamicObjectCollection entries = row.getDynamicObjectCollection("packschemeentry");
            entries.clear();
            for (Object e : (Collection<?>) m.get("packschemeentry")) {
                Map<?, ?> em = (Map<?, ?>) e;
                DynamicObject entry = entries.addNew();
                long entryId = id(em.get("entryid"));
                entry.set("id", entryId == 0L ? ID.genLongId() : entryId);
                entry.set("item", id(em.get("itemid")));
                entry.set("parententryid", id(em.get("parententryid")));
                entry.set("dataselection", text(em.get("dataselection")));
                entry.set("exportfilters", em.get("exportfilters"));
            }
            batch.add(row);
        }
        schemes.delete(replaced.toArray());
        return saved(schemes, batch);
    }

    // ---- helpers

    private static IBaseEntityService service(String entity) {
        return CommonEntityServiceFactory.getEntityService(entity);
    }

    /** The stored row of that id to update, or a new row holding the id (a new id when 0). */
    private static DynamicObject rowToSave(IBaseEntityService service, Object idValue) {
        long id = id(idValue);
        DynamicObject row = id == 0L ? null : service.queryOne("", id);
        if (row == null) {
            row = service.generateEmptyDynamicObject();
            row.set("id", id == 0L ? ID.genLongId() : id);
        }
        return row;
    }

    private static JSONObject saved(IBaseEntityService service, List<DynamicObject> batch) {
        service.save(batch.toArray(new DynamicObject[0]));
        List<Object> ids = new ArrayList<>();
        batch.forEach(row -> ids.add(row.getPkValue()));
        return reply(true, "", ids);
    }

    /** The stored ones of the ids (id -> number); each other id goes into failed as notExistRecords. */
    private static Map<Long, String> existing(IBaseEntityService service, List<?> ids, String what, JSONObject failed) {
        Map<Long, String> found = new LinkedHashMap<>();
        for (Object o : ids) {
            long id = id(o);
            DynamicObject row = service.queryOne("number", id);
            if (row == null) {
                failed.put(String.valueOf(id), error("notExistRecords", what + " " + id + " does not exist"));
            } else {
                found.put(id, row.getString("number"));
            }
        }
        return found;
    }

    private static JSONObject deleteReply(JSONObject failed) {
        List<String> errors = new ArrayList<>();
        for (Object v : failed.values()) {
            Map<?, ?> e = (Map<?, ?>) v;
            if (!"notExistRecords".equals(e.get("errorCode"))) {
                errors.add(String.valueOf(e.get("errorMsg")));
            }
        }
        return reply(errors.isEmpty(), String.join("\r\n", errors), failed);
    }

    private static JSONObject error(String code, String message) {
        JSONObject e = new JSONObject(true);
        e.put("errorCode", code);
        e.put("errorMsg", message);
        return e;
    }

    private static JSONObject reply(boolean success, String msg, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("success", success);
        reply.put("msg", msg);
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    /** An id as a long: a number or a numeric text; null or "" is 0. */
    private static long id(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    private static String text(Object v) {
        return v == null ? "" : v.toString().trim();
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(text(v)) || "true".equalsIgnoreCase(text(v));
    }

    /** A name: a JSON object of language -> text as a map, else the text. */
    private static Object name(Object v) {
        String s = text(v);
        return s.startsWith("{") ? JSON.parseObject(s) : s;
    }
}
