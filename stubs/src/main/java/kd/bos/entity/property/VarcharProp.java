// Stand-in for the host platform (kd.bos): a text field; a new object holds "".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty implements IFieldHandle {

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : String.valueOf(value);
    }
}
