// Stand-in for the host platform (kd.bos): a reference to one row of another entity. It holds the row, or its bare id until read.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty implements IBasedataField, IFieldHandle {

    private String baseEntityId;
    private String numberProp;
    private String displayProp;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    /** The number field of the entity referred to; "number" when it has one. */
    public String getNumberProp() {
        if (numberProp == null) {
            numberProp = getComplexType().getProperty("number") == null ? "" : "number";
        }
        return numberProp;
    }

    /** The name field of the entity referred to; "name" when it has one. */
    public String getDisplayProp() {
        if (displayProp == null) {
            displayProp = getComplexType().getProperty("name") == null ? "" : "name";
        }
        return displayProp;
    }

    public DynamicProperty getNumbProp() {
        return getComplexType().getProperty(getNumberProp());
    }

    public DynamicProperty getDispProp() {
        return getComplexType().getProperty(getDisplayProp());
    }

    private MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
