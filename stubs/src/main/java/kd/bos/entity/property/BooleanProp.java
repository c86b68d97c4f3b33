// Stand-in for the host platform (kd.bos): a checkbox; "1", "true" and 1 are true.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty implements IFieldHandle {

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }

    @Override
    public int getDbType() {
        return Types.CHAR;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
