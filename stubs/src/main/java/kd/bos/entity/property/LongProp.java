// Stand-in for the host platform (kd.bos): a whole-number field; a new object holds 0.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements IFieldHandle {

    private boolean refId;

    /** Whether the field holds the id of a reference. */
    public boolean isRefId() {
        return refId;
    }

    public void setRefId(boolean refId) {
        this.refId = refId;
    }

    @Override
    public Class<?> getPropertyType() {
        return long.class;
    }

    @Override
    public int getDbType() {
        return Types.BIGINT;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() ? 0L : Long.valueOf(s);
        }
        return value;
    }
}
