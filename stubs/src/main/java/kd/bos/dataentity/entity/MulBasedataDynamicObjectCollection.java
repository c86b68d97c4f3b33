// Stand-in for the host platform (kd.bos): the rows of a multi-select reference.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    /** Rows gathered from elsewhere (add them; addNew needs an item type). */
    public MulBasedataDynamicObjectCollection() {
        super(null, null);
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType, parent);
    }
}
