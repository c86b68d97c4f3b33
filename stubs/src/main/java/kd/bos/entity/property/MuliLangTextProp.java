// Stand-in for the host platform (kd.bos): a multi-language text field; it holds an OrmLocaleValue.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty implements IFieldHandle {

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    @Override
    public Object convert(Object value) {
        OrmLocaleValue locale = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> locale.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        } else if (value != null) {
            locale.setLocaleValue(String.valueOf(value));
        }
        return locale;
    }
}
