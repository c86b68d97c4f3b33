// Stand-in for the host platform (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /** The column; empty when the property is not stored. */
    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    int getDbType();

    /** Whether the property is not stored: it has no column. */
    default boolean isDbIgnore() {
        String alias = getAlias();
        return alias == null || alias.isEmpty();
    }

    /** The group of a field kept in a split table (alias + "_" + group); empty for the entity's own table. */
    String getTableGroup();
}
