// Stand-in for the host platform (kd.bos): the runtime form metadata of an entity, built from its
// metadata file: its name and the controls listed under "controls" ({key, name, type}; type
// "AttachmentPanel" with maxAtmCount, maxAtmSize, extendName, checkDuplicateFileName).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataDao {

    /** The form id of an entity is its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json = EntityMetadataCache.readJson(id);
        FormMetadata form = new FormMetadata(new LocaleString(json.getString("displayName")));
        JSONArray controls = json.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject c = controls.getJSONObject(i);
            ControlAp<?> ap = "AttachmentPanel".equals(c.getString("type")) ? new AttachmentPanelAp() : new ControlAp<>();
            for (String key : c.keySet()) {
                if (!"type".equals(key) && !"name".equals(key)) {
                    EntityMetadataCache.setBean(ap, key, c.get(key));
                }
            }
            ap.setName(new LocaleString(c.getString("name")));
            form.getItems().add(ap);
        }
        return form;
    }
}
