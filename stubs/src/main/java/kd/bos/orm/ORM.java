// Stand-in for the host platform (kd.bos): the object-relational access to entity rows, here plain
// queries on the in-memory store (rows answer to the select strings, as QueryServiceHelper gives them).
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** The rows of the entity that meet every filter, sorted by orderBy, with the selected fields. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }
}
