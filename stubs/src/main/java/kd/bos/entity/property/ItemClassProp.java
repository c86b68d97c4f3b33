// Stand-in for the host platform (kd.bos): a reference whose target entity differs per row: the row's
// type field (typePropName) holds the number of the entity referred to. It holds the row, or its bare
// id until read; DynamicObject resolves it from the store through the type field.
package kd.bos.entity.property;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty implements IBasedataField, IFieldHandle {

    private String typePropName;

    /** The field of the same row that names the entity referred to. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** No single entity: the target is named per row by the type field. */
    @Override
    public String getBaseEntityId() {
        return null;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    /** Keeps a row or an id; a map or a list of name/value fields (id, number) gives its "id". */
    @Override
    public Object convert(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get("id");
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Object json = JSON.toJSON(item);
                if (json instanceof JSONObject && "id".equals(((JSONObject) json).getString("fieldName"))) {
                    return ((JSONObject) json).get("fieldValue");
                }
            }
            return null;
        }
        return value;
    }
}
