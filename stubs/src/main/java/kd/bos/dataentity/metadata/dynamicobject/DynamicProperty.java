// Stand-in for the host platform (kd.bos): a property of a DynamicObjectType. Subclasses give the
// value's class, its default and how a value set on it is converted.
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias = "";
    private LocaleString displayName = new LocaleString();
    private IDataEntityType parent;
    private String tableGroup = "";

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup == null ? "" : tableGroup;
    }

    @Override
    public Class<?> getPropertyType() {
        return Object.class;
    }

    @Override
    public int getDbType() {
        return Types.VARCHAR;
    }

    /** The value a new object holds. */
    public Object createDefault(DynamicObject owner) {
        return null;
    }

    /** The value stored when {@code value} is set. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
