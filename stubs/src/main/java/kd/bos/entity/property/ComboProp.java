// Stand-in for the host platform (kd.bos): a drop-down field; it holds the value of one item (text, ""
// for a new object). Its items come from the metadata key "items": [{"value": "A", "name": "草稿"}, ...].
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty implements IFieldHandle {

    private final List<ValueMapItem> items = new ArrayList<>();

    /** The items, each a map with "value" and "name". */
    public void setItems(List<?> list) {
        items.clear();
        for (Object item : list == null ? List.of() : list) {
            if (item instanceof Map) {
                Object value = ((Map<?, ?>) item).get("value");
                Object name = ((Map<?, ?>) item).get("name");
                items.add(new ValueMapItem(value == null ? null : value.toString(), name == null ? null : name.toString()));
            } else {
                throw new IllegalArgumentException(getName() + ": not a combo item: " + item);
            }
        }
    }

    /** The name of the item with the value; null when no item has it. */
    public String getItemByName(String value) {
        for (ValueMapItem item : items) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName();
            }
        }
        return null;
    }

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
