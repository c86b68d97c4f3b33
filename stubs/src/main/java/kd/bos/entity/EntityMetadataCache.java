// Stand-in for the host platform (kd.bos): entity types built from the JSON files metadata/<number>.json
// on the class path. A file holds name, displayName, alias (table), appId, dbRouteKey, kind (basedata or
// bill) and properties: {name, type, alias, displayName, target, properties}. The type names a class
// kd.bos.entity.property.<type>Prop; target is the entity a reference points at; an Entry or SubEntry
// nests its own properties; any other key sets the property's bean setter (maxImgSize, refId, ...).
// Every type gets its primary key "id" first. Optional top-level keys: hisTemplate (history-model
// template number), hisEventGroup ({evententity, busevententity, hisevententity: entity numbers}),
// ctrlView (number of the org view that controls the basedata).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Set<String> BASE_KEYS = Set.of("name", "type", "alias", "displayName", "target", "properties");

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = load(number);
            TYPES.putIfAbsent(number, type);
        }
        return TYPES.get(number);
    }

    public static boolean exists(String number) {
        return TYPES.containsKey(number) || Thread.currentThread().getContextClassLoader().getResource(path(number)) != null;
    }

    private static String path(String number) {
        return "metadata/" + number + ".json";
    }

    /** The metadata file of an entity (or form), as JSON. */
    public static JSONObject readJson(String number) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path(number))) {
            if (in == null) {
                throw new KDException(new ErrorCode("EntityNotFound", "entity metadata not found: " + number));
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("EntityNotFound", "entity metadata not readable: " + number));
        }
    }

    private static MainEntityType load(String number) {
        JSONObject json = readJson(number);
        MainEntityType type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setAppId(json.getString("appId"));
        type.setDBRouteKey(json.getString("dbRouteKey"));
        type.setHisTemplate(json.getString("hisTemplate"));
        type.setCtrlView(json.getString("ctrlView"));
        JSONObject events = json.getJSONObject("hisEventGroup");
        if (events != null) {
            Map<String, String> group = new LinkedHashMap<>();
            events.forEach((k, v) -> group.put(k, v == null ? null : v.toString()));
            type.setHisEventGroup(group);
        }
        fill(type, json, "fid");
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject json, String pkAlias) {
        type.setAlias(json.getString("alias"));
        type.setDisplayName(new LocaleString(json.getString("displayName")));
        LongProp pk = new LongProp();
        pk.setName("id");
        pk.setAlias(pkAlias);
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        JSONArray props = json.getJSONArray("properties");
        for (int i = 0; props != null && i < props.size(); i++) {
            type.addProperty(property(type.getName(), props.getJSONObject(i)));
        }
    }

    private static DynamicProperty property(String owner, JSONObject json) {
        String propType = json.getString("type");
        DynamicProperty p;
        try {
            p = (DynamicProperty) Class.forName("kd.bos.entity.property." + propType + "Prop").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(owner + ": unknown property type " + propType, e);
        }
        p.setName(json.getString("name"));
        p.setAlias(json.getString("alias"));
        p.setDisplayName(new LocaleString(json.getString("displayName")));
        for (String key : json.keySet()) {
            if (!BASE_KEYS.contains(key)) {
                setBean(p, key, json.get(key));
            }
        }
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(json.getString("target"));
        } else if (p instanceof MulBasedataProp) {
            MulBasedataProp mul = (MulBasedataProp) p;
            mul.setBaseEntityId(json.getString("target"));
            EntityType rowType = new EntityType(p.getName());
            rowType.setAlias(p.getAlias());
            LongProp pk = new LongProp();
            pk.setName("pkid");
            pk.setAlias("fpkid");
            rowType.addProperty(pk);
            rowType.setPrimaryKey(pk);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setAlias("fbasedataid");
            ref.setBaseEntityId(mul.getBaseEntityId());
            rowType.addProperty(ref);
            mul.setItemType(rowType);
        } else if (p instanceof EntryProp) {
            EntityType rowType = new EntityType(p.getName());
            fill(rowType, json, "fentryid");
            ((EntryProp) p).setItemType(rowType);
        }
        return p;
    }

    /** Sets the bean property named by key (setKey) to the value. */
    public static void setBean(Object bean, String key, Object value) {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                try {
                    m.invoke(bean, com.alibaba.fastjson.util.TypeUtils.castToJavaBean(value, m.getParameterTypes()[0]));
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot set " + key, e);
                }
            }
        }
        throw new IllegalArgumentException(bean.getClass().getSimpleName() + " has no setting " + key);
    }
}
