// Stand-in for the host platform (kd.bos): finds which basedata rows other rows of the in-memory store
// refer to, through basedata, multi-select basedata and item-class fields of any entity that has rows
// (header, entries and sub-entries). A row referring to itself does not count; rows in draft status
// ("A" in status or billstatus) count only when draft references are valid.
package kd.bos.basedataref;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public class BaseDataCheckRefrence {

    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** The ids of the given ones that are referred to, each with the first reference found. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseEntityType, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> found = new LinkedHashMap<>();
        if (ids == null || ids.length == 0) {
            return found;
        }
        Map<Object, Object> wanted = new HashMap<>();
        for (Object id : ids) {
            if (id != null) {
                wanted.putIfAbsent(key(id), id);
            }
        }
        Search search = new Search(baseEntityType.getName(), wanted, found);
        for (String entity : DataStore.entities()) {
            if (!EntityMetadataCache.exists(entity)) {
                continue;
            }
            search.entity = entity;
            for (DynamicObject row : DataStore.query(entity, null, null, 0)) {
                if (draftValidReference || !isDraft(row)) {
                    search.rowKey = key(row.getPkValue());
                    search.scan(row);
                }
            }
        }
        return found;
    }

    private static boolean isDraft(DynamicObject row) {
        for (String status : new String[]{"status", "billstatus"}) {
            if (row.getDataEntityType().getProperty(status) != null && "A".equals(row.getString(status))) {
                return true;
            }
        }
        return false;
    }

    /** Ids compare as longs where they are numbers. */
    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    private static final class Search {
        private final String target;
        private final Map<Object, Object> wanted;
        private final Map<Object, BaseDataCheckRefrenceResult> found;
        private String entity;
        private Object rowKey;

        Search(String target, Map<Object, Object> wanted, Map<Object, BaseDataCheckRefrenceResult> found) {
            this.target = target;
            this.wanted = wanted;
            this.found = found;
        }

        void scan(DynamicObject obj) {
            DynamicObjectType type = obj.getDataEntityType();
            for (IDataEntityProperty p : type.getProperties()) {
                String name = p.getName();
                if (p instanceof BasedataProp && target.equals(((BasedataProp) p).getBaseEntityId())) {
                    hit(obj.getRefId(name), table(type.getAlias(), p), p.getAlias());
                } else if (p instanceof ItemClassProp && refersToTarget(obj, (ItemClassProp) p)) {
                    hit(obj.getRefId(name), table(type.getAlias(), p), p.getAlias());
                } else if (p instanceof MulBasedataProp && target.equals(((MulBasedataProp) p).getBaseEntityId())) {
                    String table = ((MulBasedataProp) p).getItemType().getAlias();
                    for (DynamicObject item : (DynamicObjectCollection) obj.get(name)) {
                        hit(item.getRefId("fbasedataid"), table, "fbasedataid");
                    }
                } else if (p instanceof EntryProp) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) obj.get(name)) {
                        scan(entryRow);
                    }
                }
            }
        }

        private boolean refersToTarget(DynamicObject obj, ItemClassProp p) {
            String typeField = p.getTypePropName();
            return typeField != null && obj.getDataEntityType().getProperty(typeField) != null
                    && target.equals(obj.getString(typeField));
        }

        private static String table(String alias, IDataEntityProperty p) {
            String group = p.getTableGroup();
            return group == null || group.isEmpty() ? alias : alias + "_" + group;
        }

        private void hit(Object refId, String table, String column) {
            if (refId == null) {
                return;
            }
            Object k = key(refId);
            if (!wanted.containsKey(k) || entity.equals(target) && k.equals(rowKey)) {
                return;
            }
            found.putIfAbsent(wanted.get(k), new BaseDataCheckRefrenceResult(new BaseDataRefenceKey(entity, table, column)));
        }
    }
}
