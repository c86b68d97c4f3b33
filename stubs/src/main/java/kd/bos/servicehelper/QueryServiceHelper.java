// Stand-in for the host platform (kd.bos): plain queries on the in-memory store. A row answers to the
// select strings as written ("id", "parent.id", "name"; "x as y" answers to y); a reference gives its
// id and a multi-language text its text.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        String[] items = selectFields.split(",");
        String[] exprs = new String[items.length];
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (int i = 0; i < items.length; i++) {
            String[] words = items[i].trim().split("\\s+(?i:as)\\s+");
            exprs[i] = words[0].trim();
            rowType.addProperty(new DynamicProperty(words[words.length - 1].trim()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject full : DataStore.query(entityName, filters, orderBy, 0)) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < exprs.length; i++) {
                Object v = full.get(exprs[i]);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof ILocaleString) {
                    v = ((ILocaleString) v).getLocaleValue();
                } else if (v instanceof DynamicObjectCollection) {
                    v = null;
                }
                row.set(rowType.getProperties().get(i).getName(), v);
            }
        }
        return rows;
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.load(entityName, pk) != null;
    }
}
