// Stand-in for the host platform (kd.bos): a data row of an entity type. It reads dotted paths
// through references ("scene.config.number") and "<ref>_id"; a reference holds a row or a bare id,
// which is resolved from the store on first read (an item-class reference from the entity that its
// type field names).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

public class DynamicObject implements java.io.Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).createDefault(this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            if (p instanceof ItemClassProp) {
                return resolveItemClass((ItemClassProp) p);
            }
            return p instanceof BasedataProp ? resolve((BasedataProp) p) : values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if (type.getProperty(head) instanceof BasedataProp && "id".equals(rest)) {
                return getRefId(head);
            }
            Object first = get(head);
            return first instanceof DynamicObject ? ((DynamicObject) first).get(rest) : null;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return getRefId(name.substring(0, name.length() - 3));
        }
        throw notFound(name);
    }

    /** The id a reference holds, without reading the row. */
    public Object getRefId(String name) {
        Object v = values.get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private Object resolve(BasedataProp p) {
        Object v = values.get(p.getName());
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        if (v instanceof Number && ((Number) v).longValue() == 0L || "".equals(v) || "0".equals(v)) {
            return null;
        }
        DynamicObject row = DataStore.load(p.getBaseEntityId(), v);
        if (row != null) {
            values.put(p.getName(), row);
        }
        return row;
    }

    /** An item-class reference: read from the entity that the row's type field names. */
    private Object resolveItemClass(ItemClassProp p) {
        Object v = values.get(p.getName());
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        if (v instanceof Number && ((Number) v).longValue() == 0L || "".equals(v) || "0".equals(v)) {
            return null;
        }
        Object entity = p.getTypePropName() == null ? null : get(p.getTypePropName());
        if (entity instanceof DynamicObject) {
            entity = ((DynamicObject) entity).getString("number");
        }
        if (entity == null || "".equals(entity) || !EntityMetadataCache.exists(entity.toString())) {
            return null;
        }
        DynamicObject row = DataStore.load(entity.toString(), v);
        if (row != null) {
            values.put(p.getName(), row);
        }
        return row;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw notFound(name);
        }
        values.put(p.getName(), p.convert(value));
    }

    private KDException notFound(String name) {
        return new KDException(new ErrorCode("PropertyNotFound",
                String.format("entity %s has no property %s", type.getName(), name)));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return DateFormatUtils.format((Date) v, "yyyy-MM-dd HH:mm:ss");
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null || v instanceof Date ? (Date) v : (Date) new DateTimeProp().convert(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
