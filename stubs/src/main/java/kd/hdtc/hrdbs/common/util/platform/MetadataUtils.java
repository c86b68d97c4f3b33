// Stand-in for the base library (kd.hdtc.hrdbs): entity metadata helpers over the host's metadata.
package kd.hdtc.hrdbs.common.util.platform;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class MetadataUtils {

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** Whether the entity keeps history (a time-sequence history-model template). */
    public static boolean hisEntity(String entityNumber) {
        String template = HisCommonService.getInstance().entityInhRelation(entityNumber);
        return EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(template)
                || EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(template);
    }

    /** Whether the entity is basedata under org control (its metadata names a control view). */
    public static boolean checkBaseDataCtrl(String entityNumber) {
        if (entityNumber == null || !EntityMetadataCache.exists(entityNumber)) {
            return false;
        }
        MainEntityType type = getMainEntityType(entityNumber);
        return type instanceof BasedataEntityType && type.getCtrlView() != null && !type.getCtrlView().isEmpty();
    }

    /**
     * Every field of the entity (header, entries, sub-entries) that refers to other entities' rows:
     * basedata, multi-select basedata and item-class fields, by name. Attachment fields are not F7s.
     */
    public static Map<String, IDataEntityProperty> getAllRefF7EntityProperty(String entityNumber) {
        Map<String, IDataEntityProperty> refs = new LinkedHashMap<>();
        for (Map.Entry<String, IDataEntityProperty> field : getMainEntityType(entityNumber).getAllFields().entrySet()) {
            if (field.getValue() instanceof IBasedataField && !(field.getValue() instanceof AttachmentProp)) {
                refs.put(field.getKey(), field.getValue());
            }
        }
        return refs;
    }

    /** The referring fields of getAllRefF7EntityProperty with the entity each refers to (null for item-class fields). */
    public static Map<String, String> getEntityRefF7ProMap(String entityNumber) {
        Map<String, String> refs = new LinkedHashMap<>();
        getAllRefF7EntityProperty(entityNumber).forEach((name, p) -> refs.put(name, ((IBasedataField) p).getBaseEntityId()));
        return refs;
    }

    /** The property of that name: a header property, else one in an entry or sub-entry (entries themselves too); null when none. */
    public static IDataEntityProperty getItemFromProps(MainEntityType mainEntityType, String propName) {
        return findProperty(mainEntityType, propName);
    }

    private static IDataEntityProperty findProperty(IDataEntityType type, String propName) {
        IDataEntityProperty found = type.getProperties().get(propName);
        if (found != null) {
            return found;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                found = findProperty(((EntryProp) p).getItemType(), propName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The field (header, entry or sub-entry) of that name; null when none. */
    public static IDataEntityProperty getFieldEntityPropertyByFieldNum(MainEntityType mainEntityType, String fieldNum) {
        return mainEntityType.getAllFields().get(fieldNum);
    }

    /** For an item-class field, the name of its type field (which names the entity referred to); else null. */
    public static String getItemClassTypeProName(MainEntityType mainEntityType, String propName) {
        IDataEntityProperty p = getItemFromProps(mainEntityType, propName);
        return p instanceof ItemClassProp ? ((ItemClassProp) p).getTypePropName() : null;
    }

    /** Whether the entity's field of that name is an item-class field. */
    public static boolean isF7ItemClass(String entityNumber, String propName) {
        return getItemFromProps(getMainEntityType(entityNumber), propName) instanceof ItemClassProp;
    }
}
