// Stand-in for the HR base platform (kd.hr.hbp): copies the values of one data row to another of
// another type, property by property of the same name. The primary key is not copied; entries (and
// multi-select references) are copied row by row into new rows of the target; a reference is copied
// as the row (or, if its row is not in the store, as its id).
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject src, DynamicObject dest) {
        if (src == null || dest == null) {
            return;
        }
        DynamicObjectType srcType = src.getDataEntityType();
        DynamicObjectType destType = dest.getDataEntityType();
        for (IDataEntityProperty destProp : destType.getProperties()) {
            String name = destProp.getName();
            IDataEntityProperty srcProp = srcType.getProperty(name);
            if (srcProp == null || destProp == destType.getPrimaryKey() || srcProp == srcType.getPrimaryKey()) {
                continue;
            }
            boolean destRows = destProp instanceof EntryProp || destProp instanceof MulBasedataProp;
            boolean srcRows = srcProp instanceof EntryProp || srcProp instanceof MulBasedataProp;
            if (destRows || srcRows) {
                if (destRows && srcRows) {
                    DynamicObjectCollection target = dest.getDynamicObjectCollection(name);
                    target.clear();
                    for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                        copy(row, target.addNew());
                    }
                }
                continue;
            }
            Object value = src.get(name);
            if (value == null && srcProp instanceof BasedataProp) {
                value = src.getRefId(name);
            }
            dest.set(name, value);
        }
    }
}
