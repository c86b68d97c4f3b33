// Stand-in for the host platform (kd.bos): the one in-memory store of entity rows in this JVM that
// every entity service reads and writes. It keeps its own copies: a reference is kept as its id and
// read back from the store; every read hands out a new copy of the full row. seed(json) loads
// { "<entity>": [ {row}, ... ] }. snapshot()/restore(...) take and put back the rows of every entity
// (for transactions).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private DataStore() {
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : copy(row);
    }

    /** Copies of the rows that meet every filter, sorted by orderBy ("a desc, b"), at most top (top <= 0: all). */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            if (QFilter.testAll(filters, row)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> QFilter.order(QFilter.sortValue(a, words[0]), QFilter.sortValue(b, words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** Gives new rows (and new entry rows) their ids, then stores a copy of each. */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj));
        }
        return objs;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        Iterator<DynamicObject> it = table(entity).values().iterator();
        while (it.hasNext()) {
            if (QFilter.testAll(filters, copy(it.next()))) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    public static synchronized void deleteByPks(String entity, Object[] pks) {
        for (Object pk : pks) {
            table(entity).remove(key(pk));
        }
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Loads the rows of a seed file: { "<entity>": [ {row}, ... ] }. */
    public static void seed(String json) {
        JSONObject all = JSON.parseObject(json);
        for (String entity : all.keySet()) {
            JSONArray rows = all.getJSONArray(entity);
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                fill(obj, rows.getJSONObject(i));
                objs.add(obj);
            }
            save(objs.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (String name : json.keySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(name);
            Object v = json.get(name);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object item : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) item);
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object id : (JSONArray) v) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(name, v);
            }
        }
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)) {
            obj.set(obj.getDataEntityType().getPrimaryKey().getName(), ID.genLongId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of the row; references are kept as their ids. */
    private static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject to = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof BasedataProp) {
                to.set(name, src.getRefId(name));
            } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) src.get(name)) {
                    target.add(copy(row));
                }
            } else if (src.get(name) instanceof ILocaleString) {
                OrmLocaleValue locale = new OrmLocaleValue();
                locale.putAll((ILocaleString) src.get(name));
                to.set(name, locale);
            } else {
                to.set(name, src.get(name));
            }
        }
        return to;
    }

    /** Ids are compared as longs where they are numbers. */
    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    /** The rows of every entity as they are now, for restore(). */
    public static synchronized Snapshot snapshot() {
        Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
        TABLES.forEach((entity, rows) -> {
            Map<Object, DynamicObject> copies = new LinkedHashMap<>();
            rows.forEach((pk, row) -> copies.put(pk, copy(row)));
            tables.put(entity, copies);
        });
        return new Snapshot(tables);
    }

    /** Puts the store back to the rows of the snapshot; the snapshot stays usable. */
    public static synchronized void restore(Snapshot snapshot) {
        TABLES.clear();
        snapshot.tables.forEach((entity, rows) -> {
            Map<Object, DynamicObject> copies = new LinkedHashMap<>();
            rows.forEach((pk, row) -> copies.put(pk, copy(row)));
            TABLES.put(entity, copies);
        });
    }

    /** The rows of the store at one moment. */
    public static final class Snapshot {
        private final Map<String, Map<Object, DynamicObject>> tables;

        private Snapshot(Map<String, Map<Object, DynamicObject>> tables) {
            this.tables = tables;
        }
    }

    public static synchronized Collection<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }
}
