// Stand-in for the host platform (kd.bos): the type of a bill or basedata entity, read from metadata/<number>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String appId;
    private String dbRouteKey;
    private String hisTemplate;
    private String ctrlView;
    private Map<String, String> hisEventGroup;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The history-model template the entity follows; null or "" when it keeps no history. */
    public String getHisTemplate() {
        return hisTemplate;
    }

    public void setHisTemplate(String hisTemplate) {
        this.hisTemplate = hisTemplate;
    }

    /** The number of the org view that controls this basedata; null or "" when it is not controlled. */
    public String getCtrlView() {
        return ctrlView;
    }

    public void setCtrlView(String ctrlView) {
        this.ctrlView = ctrlView;
    }

    /** The event entities of a history-model entity: evententity, busevententity, hisevententity to entity numbers. */
    public Map<String, String> getHisEventGroup() {
        return hisEventGroup;
    }

    public void setHisEventGroup(Map<String, String> hisEventGroup) {
        this.hisEventGroup = hisEventGroup;
    }

    /** The name of the entity's number field: "number" when it has one, otherwise null. */
    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }

    /**
     * Every field of the entity and of its entries and sub-entries, by name (a header field before an
     * entry field of the same name); not the entries themselves and not the primary keys.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields);
        return fields;
    }

    private static void addFields(IDataEntityType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey()) {
                continue;
            }
            if (p instanceof EntryProp) {
                addFields(((EntryProp) p).getItemType(), fields);
            } else {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }
}
