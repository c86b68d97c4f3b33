// Stand-in for app "ricc": the config-item centre that HRMServiceHelper.invokeBizService("imsc", "ricc",
// service, method, args) reaches. It keeps its config groups, config items and pack schemes as rows of
// ricc_configtree, ricc_configitems and ricc_packscheme in the host's in-memory store.
//   configItemService.saveConfigTree(List<Map>)  rows keyed "id", "number", "name", "parent.id" (0: root),
//                                                "ispreset", "enable" ("1"/"0"), "orderfield"
//   configItemService.saveConfigItem(List<Map>)  "id", "number", "name", "page.number" (an entity number: a
//                                                bos_entityobject row, registered from its metadata when the
//                                                store has none), "group.id" / "group.number" (a saved group),
//                                                "configtype", "ispreset", "enable", "supportaddtopacket",
//                                                "importtype", "microParam", "canexportall", "keyfields",
//                                                "orderfield", "relyitementry" [{"relyitem.id": id}] (kept by id)
//   configItemService.delConfigItems(List<id>)   an item that a pack scheme holds is kept
//   configItemService.delConfigTrees(List<id>)   a group that keeps items or child groups is kept
//   packSchemeService.savePackScheme(List<Map>)  "id", "number", "name", "enable", "ispreset", "remarks",
//                                                "packschemeentry" [{"entryid", "parententryid", "itemid",
//                                                "dataselection", "exportfilters"}]; the items must be saved;
//                                                a scheme of the same number under another id is replaced
// A "name" is a text or a JSON object of language -> text. A save writes all its rows or, when any row is
// wrong, none. Every reply is a JSONObject: {"success": true|false, "msg": the errors, one a line ("" on
// success), "data": the saved ids, or for a delete the ids not deleted -> {"errorCode", "errorMsg"} with
// errorCode notExistRecords (does not fail the call), referenced, hasConfigItems or hasChildren}.
// A missing or bad argument answers success=false with a msg.
// For tests: RiccAppService.failNext("text") makes the next call answer {"success": false, "msg": "text"}
// and change nothing; RiccAppService.throwNext(exception) makes the next call throw it; reset() clears both.
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    public static final String TREE = "ricc_configtree";
    public static final String ITEM = "ricc_configitems";
    public static final String SCHEME = "ricc_packscheme";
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
        String name = service + "." + method;
        try {
            switch (name) {
                case "configItemService.saveConfigTree":
                    return saveConfigTree(listArg(args, method));
                case "configItemService.saveConfigItem":
                    return saveConfigItem(listArg(args, method));
                case "configItemService.delConfigItems":
                    return delConfigItems(listArg(args, method));
                case "configItemService.delConfigTrees":
                    return delConfigTrees(listArg(args, method));
                case "packSchemeService.savePackScheme":
                    return savePackScheme(listArg(args, method));
                default:
                    throw new KDBizException("app ricc has no service method " + name);
            }
        } catch (BadArgument e) {
            return reply(false, e.getMessage(), null);
        }
    }

    // ---- config groups

    private static JSONObject saveConfigTree(List<?> rows) {
        IBaseEntityService trees = service(TREE);
        List<String> errors = new ArrayList<>();
        Map<Long, DynamicObject> batch = new LinkedHashMap<>();
        Set<String> numbers = new HashSet<>();
        for (Object o : rows) {
            Map<?, ?> m = map(o, "config tree");
            long id = id(m.get("id"), "config tree id");
            String number = text(m.get("number"));
            String what = "config tree " + (number.isEmpty() ? String.valueOf(id) : number);
            if (number.isEmpty()) {
                errors.add(what + ": number is missing");
                continue;
            }
            if (!numbers.add(number) || numberTaken(trees, number, id)) {
                errors.add(what + ": number is used by another config tree");
                continue;
            }
            Object name = name(m.get("name"));
            if (name == null) {
                errors.add(what + ": name is missing");
                continue;
            }
            String enable = enable(m.get("enable"));
            if (enable == null) {
                errors.add(what + ": enable must be \"1\" or \"0\"");
                continue;
            }
            long parentId = id(m.get("parent.id"), what + " parent.id");
            if (parentId != 0L && (parentId == id || !batch.containsKey(parentId) && trees.queryOne("id", parentId) == null)) {
                errors.add(what + ": parent config tree " + parentId + " not found");
                continue;
            }
            DynamicObject row = rowToSave(trees, id);
            row.set("number", number);
            row.set("name", name);
            row.set("parent", parentId == 0L ? null : parentId);
            row.set("ispreset", bool(m.get("ispreset")));
            row.set("enable", enable);
            row.set("orderfield", text(m.get("orderfield")));
            batch.put(((Number) row.getPkValue()).longValue(), row);
        }
        return saved(trees, batch, errors);
    }

    // ---- config items

    private static JSONObject saveConfigItem(List<?> rows) {
        IBaseEntityService items = service(ITEM);
        IBaseEntityService trees = service(TREE);
        List<String> errors = new ArrayList<>();
        Map<Long, DynamicObject> batch = new LinkedHashMap<>();
        Map<String, DynamicObject> newPages = new LinkedHashMap<>();
        Set<String> numbers = new HashSet<>();
        for (Object o : rows) {
            Map<?, ?> m = map(o, "config item");
            long id = id(m.get("id"), "config item id");
            String number = text(m.get("number"));
            String what = "config item " + (number.isEmpty() ? String.valueOf(id) : number);
            if (number.isEmpty()) {
                errors.add(what + ": number is missing");
                continue;
            }
            if (!numbers.add(number) || numberTaken(items, number, id)) {
                errors.add(what + ": number is used by another config item");
                continue;
            }
            Object name = name(m.get("name"));
            String enable = enable(m.get("enable"));
            if (name == null || enable == null) {
                errors.add(what + (name == null ? ": name is missing" : ": enable must be \"1\" or \"0\""));
                continue;
            }
            Object page = page(text(m.get("page.number")), newPages);
            if (page == null) {
                errors.add(what + ": page " + text(m.get("page.number")) + " is not an entity");
                continue;
            }
            Object group = group(trees, m.get("group.id"), text(m.get("group.number")));
            if (group == null) {
                errors.add(what + ": config tree " + text(m.get("group.id")) + " " + text(m.get("group.number")) + " not found");
                continue;
            }
            DynamicObject row = rowToSave(items, id);
            row.set("number", number);
            row.set("name", name);
            row.set("page", page);
            row.set("group", group);
            row.set("configtype", text(m.get("configtype")));
            row.set("ispreset", bool(m.get("ispreset")));
            row.set("enable", enable);
            row.set("supportaddtopacket", bool(m.get("supportaddtopacket")));
            row.set("importtype", text(m.get("importtype")));
            Object microParam = m.get("microParam");
            row.set("microparam", microParam == null || microParam instanceof String ? microParam : JSON.toJSONString(microParam));
            row.set("canexportall", bool(m.get("canexportall")));
            row.set("keyfields", text(m.get("keyfields")));
            row.set("orderfield", text(m.get("orderfield")));
            DynamicObjectCollection rely = row.getDynamicObjectCollection("relyitementry");
            rely.clear();
            Object relyRows = m.get("relyitementry");
            if (relyRows != null && !(relyRows instanceof Collection)) {
                throw new BadArgument(what + ": relyitementry must be a list");
            }
            for (Object r : relyRows == null ? List.of() : (Collection<?>) relyRows) {
                long relyId = id(map(r, what + " relyitementry row").get("relyitem.id"), what + " relyitem.id");
                if (relyId != 0L) {
                    rely.addNew().set("relyitem", relyId);
                }
            }
            batch.put(((Number) row.getPkValue()).longValue(), row);
        }
        if (errors.isEmpty() && !newPages.isEmpty()) {
            service(PAGE).save(newPages.values().toArray(new DynamicObject[0]));
        }
        return saved(items, batch, errors);
    }

    /** The bos_entityobject row of an entity number (its id, or a new row to save); null when no entity has that number. */
    private static Object page(String number, Map<String, DynamicObject> newPages) {
        if (number.isEmpty()) {
            return null;
        }
        DynamicObject stored = service(PAGE).queryOne("id", new QFilter[]{new QFilter("number", "=", number)});
        if (stored != null) {
            return stored.getPkValue();
        }
        if (newPages.containsKey(number)) {
            return newPages.get(number).getPkValue();
        }
        if (!EntityMetadataCache.exists(number)) {
            return null;
        }
        DynamicObject page = service(PAGE).generateEmptyDynamicObject();
        page.set("id", ID.genLongId());
        page.set("number", number);
        page.set("name", EntityMetadataCache.getDataEntityType(number).getDisplayName());
        newPages.put(number, page);
        return page.getPkValue();
    }

    private static Object group(IBaseEntityService trees, Object groupId, String groupNumber) {
        long id = id(groupId, "group.id");
        if (id != 0L && trees.queryOne("id", id) != null) {
            return id;
        }
        if (!groupNumber.isEmpty()) {
            DynamicObject byNumber = trees.queryOne("id", new QFilter[]{new QFilter("number", "=", groupNumber)});
            return byNumber == null ? null : byNumber.getPkValue();
        }
        return null;
    }

    private static JSONObject delConfigItems(List<?> ids) {
        IBaseEntityService items = service(ITEM);
        JSONObject failed = new JSONObject(true);
        List<Object> deleted = new ArrayList<>();
        for (Object o : ids) {
            long id = id(o, "config item id");
            DynamicObject item = items.queryOne("id", id);
            if (item == null) {
                failed.put(String.valueOf(id), error("notExistRecords", "config item " + id + " does not exist"));
                continue;
            }
            DynamicObject scheme = service(SCHEME).queryOne("number", new QFilter[]{new QFilter("packschemeentry.item", "=", id)});
            if (scheme != null) {
                failed.put(String.valueOf(id), error("referenced", "config item " + item.getString("number")
                        + " is in pack scheme " + scheme.getString("number")));
                continue;
            }
            deleted.add(id);
        }
        items.delete(deleted.toArray());
        return deleteReply(failed);
    }

    // ---- config groups: delete

    private static JSONObject delConfigTrees(List<?> ids) {
        IBaseEntityService trees = service(TREE);
        IBaseEntityService items = service(ITEM);
        JSONObject failed = new JSONObject(true);
        Map<Long, DynamicObject> asked = new LinkedHashMap<>();
        for (Object o : ids) {
            long id = id(o, "config tree id");
            DynamicObject tree = trees.queryOne("id", id);
            if (tree == null) {
                failed.put(String.valueOf(id), error("notExistRecords", "config tree " + id + " does not exist"));
            } else {
                asked.put(id, tree);
            }
        }
        // a group that keeps items, or a child group that stays, stays itself; repeated until nothing changes
        Set<Long> kept = new HashSet<>();
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Map.Entry<Long, DynamicObject> e : asked.entrySet()) {
                long id = e.getKey();
                if (kept.contains(id)) {
                    continue;
                }
                String number = e.getValue().getString("number");
                if (items.count(new QFilter[]{new QFilter("group", "=", id)}) > 0) {
                    failed.put(String.valueOf(id), error("hasConfigItems", "config tree " + number + " has config items"));
                    kept.add(id);
                    changed = true;
                    continue;
                }
                for (DynamicObject child : trees.query("id", new QFilter[]{new QFilter("parent", "=", id)})) {
                    Long childId = ((Number) child.getPkValue()).longValue();
                    if (!asked.containsKey(childId) || kept.contains(childId)) {
                        failed.put(String.valueOf(id), error("hasChildren", "config tree " + number + " has child config trees"));
                        kept.add(id);
                        changed = true;
                        break;
                    }
                }
            }
        }
        List<Object> deleted = new ArrayList<>(asked.keySet());
        deleted.removeAll(kept);
        trees.delete(deleted.toArray());
        return deleteReply(failed);
    }

    // ---- pack schemes

    private static JSONObject savePackScheme(List<?> rows) {
        IBaseEntityService schemes = service(SCHEME);
        IBaseEntityService items = service(ITEM);
        List<String> errors = new ArrayList<>();
        Map<Long, DynamicObject> batch = new LinkedHashMap<>();
        List<Object> replaced = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        for (Object o : rows) {
            Map<?, ?> m = map(o, "pack scheme");
            long id = id(m.get("id"), "pack scheme id");
            String number = text(m.get("number"));
            String what = "pack scheme " + (number.isEmpty() ? String.valueOf(id) : number);
            if (number.isEmpty() || !numbers.add(number)) {
                errors.add(what + (number.isEmpty() ? ": number is missing" : ": number is given twice"));
                continue;
            }
            Object name = name(m.get("name"));
            String enable = enable(m.get("enable"));
            if (name == null || enable == null) {
                errors.add(what + (name == null ? ": name is missing" : ": enable must be \"1\" or \"0\""));
                continue;
            }
            for (DynamicObject same : schemes.query("id", new QFilter[]{new QFilter("number", "=", number)})) {
                if (((Number) same.getPkValue()).longValue() != id) {
                    replaced.add(same.getPkValue());
                }
            }
            DynamicObject row = rowToSave(schemes, id);
            row.set("number", number);
            row.set("name", name);
            row.set("enable", enable);
            row.set("ispreset", bool(m.get("ispreset")));
            row.set("remarks", text(m.get("remarks")));
            DynamicObjectCollection entries = row.getDynamicObjectCollection("packschemeentry");
            entries.clear();
            Object entryRows = m.get("packschemeentry");
            if (entryRows != null && !(entryRows instanceof Collection)) {
                throw new BadArgument(what + ": packschemeentry must be a list");
            }
            Set<Long> entryIds = new HashSet<>();
            List<Long> parentIds = new ArrayList<>();
            for (Object e : entryRows == null ? List.of() : (Collection<?>) entryRows) {
                Map<?, ?> em = map(e, what + " entry");
                long itemId = id(em.get("itemid"), what + " itemid");
                if (itemId == 0L || items.queryOne("id", itemId) == null) {
                    errors.add(what + ": config item " + itemId + " not found");
                    continue;
                }
                long entryId = id(em.get("entryid"), what + " entryid");
                DynamicObject entry = entries.addNew();
                entry.set("id", entryId == 0L ? ID.genLongId() : entryId);
                entry.set("item", itemId);
                long parentEntryId = id(em.get("parententryid"), what + " parententryid");
                entry.set("parententryid", parentEntryId);
                entry.set("dataselection", text(em.get("dataselection")));
                Object filters = em.get("exportfilters");
                entry.set("exportfilters", filters == null || filters instanceof String ? filters : JSON.toJSONString(filters));
                entryIds.add(((Number) entry.getPkValue()).longValue());
                parentIds.add(parentEntryId);
            }
            for (Long parentId : parentIds) {
                if (parentId != 0L && !entryIds.contains(parentId)) {
                    errors.add(what + ": parent entry " + parentId + " not found");
                }
            }
            batch.put(((Number) row.getPkValue()).longValue(), row);
        }
        if (errors.isEmpty()) {
            schemes.delete(replaced.toArray());
        }
        return saved(schemes, batch, errors);
    }

    // ---- helpers

    private static IBaseEntityService service(String entity) {
        return CommonEntityServiceFactory.getEntityService(entity);
    }

    /** The stored row of that id to update, or a new row holding the id (a new id when 0). */
    private static DynamicObject rowToSave(IBaseEntityService service, long id) {
        DynamicObject row = id == 0L ? null : service.queryOne("", id);
        if (row == null) {
            row = service.generateEmptyDynamicObject();
            row.set("id", id == 0L ? ID.genLongId() : id);
        }
        return row;
    }

    private static boolean numberTaken(IBaseEntityService service, String number, long id) {
        for (DynamicObject row : service.query("id", new QFilter[]{new QFilter("number", "=", number)})) {
            if (((Number) row.getPkValue()).longValue() != id) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject saved(IBaseEntityService service, Map<Long, DynamicObject> batch, List<String> errors) {
        if (!errors.isEmpty()) {
            return reply(false, String.join("\r\n", errors), null);
        }
        service.save(batch.values().toArray(new DynamicObject[0]));
        return reply(true, "", new ArrayList<>(batch.keySet()));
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

    private static List<?> listArg(Object[] args, String method) {
        if (args == null || args.length != 1 || !(args[0] instanceof List)) {
            throw new BadArgument(method + " expects one argument, a list");
        }
        return (List<?>) args[0];
    }

    private static Map<?, ?> map(Object o, String what) {
        if (!(o instanceof Map)) {
            throw new BadArgument(what + " must be a map, not " + o);
        }
        return (Map<?, ?>) o;
    }

    /** An id as a long: a number or a numeric text; null or "" is 0. */
    private static long id(Object v, String what) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number && !(v instanceof Double || v instanceof Float || v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        try {
            return new BigDecimal(v.toString().trim()).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new BadArgument(what + " is not an id: " + v);
        }
    }

    private static String text(Object v) {
        return v == null ? "" : v.toString().trim();
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(text(v)) || "true".equalsIgnoreCase(text(v));
    }

    private static String enable(Object v) {
        String s = text(v);
        return "1".equals(s) || "0".equals(s) ? s : null;
    }

    /** A name: a map of language -> text, a JSON object of that, or a plain text; null when empty. */
    private static Object name(Object v) {
        Map<?, ?> map = null;
        if (v instanceof Map) {
            map = (Map<?, ?>) v;
        } else if (text(v).startsWith("{")) {
            try {
                map = JSON.parseObject(text(v));
            } catch (RuntimeException e) {
                map = null;
            }
        }
        if (map != null) {
            boolean any = map.values().stream().anyMatch(t -> t != null && !t.toString().trim().isEmpty());
            return any ? map : null;
        }
        return text(v).isEmpty() ? null : text(v);
    }

    private static final class BadArgument extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadArgument(String message) {
            super(message);
        }
    }
}
