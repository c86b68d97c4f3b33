// Stand-in for the host platform (kd.bos): the runtime form metadata of an entity, built from its
// metadata file: its name and the controls listed under "controls" ({key, name, type}; type
// "AttachmentPanel" with maxAtmCount, maxAtmSize, extendName, checkDuplicateFileName).
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataDao {

    /** The form id of an entity is its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("form metadata not found: " + id);
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        FormMetadata form = new FormMetadata(new LocaleString(json.getString("displayName")));
        JSONArray controls = json.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject c = controls.getJSONObject(i);
            ControlAp<?> ap;
            if ("AttachmentPanel".equals(c.getString("type"))) {
                AttachmentPanelAp panel = new AttachmentPanelAp();
                panel.setMaxAtmCount(c.getIntValue("maxAtmCount"));
                panel.setMaxAtmSize(c.getIntValue("maxAtmSize"));
                panel.setExtendName(c.getString("extendName"));
                panel.setCheckDuplicateFileName(c.getBooleanValue("checkDuplicateFileName"));
                ap = panel;
            } else {
                ap = new ControlAp<>();
            }
            ap.setKey(c.getString("key"));
            ap.setName(new LocaleString(c.getString("name")));
            form.getItems().add(ap);
        }
        return form;
    }
}
