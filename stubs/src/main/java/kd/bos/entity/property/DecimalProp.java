// Stand-in for the host platform (kd.bos): a decimal field; a new object holds 0.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty implements IFieldHandle {

    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }

    @Override
    public int getDbType() {
        return Types.DECIMAL;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
