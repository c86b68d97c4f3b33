// Stand-in for the host platform (kd.bos): basedata services. The org view that controls a basedata is
// named in the entity's metadata (key "ctrlView", a view number) and read from the store's
// bos_org_viewschema rows.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private static final String VIEW_ENTITY = "bos_org_viewschema";

    /** The org view that controls the basedata entity; null when it names none or the view is not stored. */
    public static DynamicObject getCtrlview(String entityNumber) {
        if (entityNumber == null || !EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        String view = EntityMetadataCache.getDataEntityType(entityNumber).getCtrlView();
        if (view == null || view.isEmpty()) {
            return null;
        }
        List<DynamicObject> rows = DataStore.query(VIEW_ENTITY, new QFilter[]{new QFilter("number", "=", view)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
