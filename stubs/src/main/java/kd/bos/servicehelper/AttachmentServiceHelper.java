// Stand-in for the host platform (kd.bos): attachments of a data row, kept as bos_svc_attachment rows
// (entitynum, billpkid, attachkey name the owner: entity, data pk, attachment panel or field key) whose
// url is the file's path in the attachment file service. A row the file service recorded on upload has
// no owner yet; upload and bindingAttachment give it one (or record a new row).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public class AttachmentServiceHelper {

    private static final String ATTACHMENT_ENTITY = "bos_svc_attachment";

    private static IBaseEntityService store() {
        return CommonEntityServiceFactory.getEntityService(ATTACHMENT_ENTITY);
    }

    /** The attachments of one data row under the panel (or field) key, in the order they were recorded. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : store().query("", ownerFilters(formId, pkId, attachKey))) {
            list.add(toMap(row));
        }
        return list;
    }

    /**
     * The attachments of several data rows, by the data pk as text; a row without attachments has no
     * key. Its caller asks for no download urls (withDownloadUrl false).
     */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean withDownloadUrl) {
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>();
        List<String> pks = new ArrayList<>(pkIds.length);
        for (Object pk : pkIds) {
            pks.add(String.valueOf(pk));
        }
        QFilter[] filters = {new QFilter("entitynum", "=", formId), new QFilter("billpkid", "in", pks), new QFilter("attachkey", "=", attachKey)};
        for (DynamicObject row : store().query("", filters)) {
            map.computeIfAbsent(row.getString("billpkid"), k -> new ArrayList<>()).add(toMap(row));
        }
        return map;
    }

    /**
     * Records the attachments of a data row under the panel key. Each map holds the file's "name", "url"
     * (its path in the attachment file service), "size", "status", "uid" and "lastModified".
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            String name = (String) attachment.get("name");
            DynamicObject row = unboundOrNewRow((String) attachment.get("url"), name);
            row.set("entitynum", formId);
            row.set("billpkid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            row.set("name", name);
            row.set("size", attachment.get("size"));
            row.set("status", attachment.get("status"));
            row.set("uid", attachment.get("uid"));
            row.set("lastmodified", attachment.get("lastModified"));
            rows.add(row);
        }
        store().save(rows.toArray(new DynamicObject[0]));
    }

    /** Removes the attachment with this uid from the data row, and its file when no other row uses it. */
    public static void remove(String formId, Object pkId, Object uid) {
        QFilter[] filters = {new QFilter("entitynum", "=", formId), new QFilter("billpkid", "=", String.valueOf(pkId)),
                new QFilter("uid", "=", String.valueOf(uid))};
        DynamicObject[] rows = store().query("", filters);
        if (rows.length == 0) {
            return;
        }
        List<Object> pks = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            pks.add(row.getPkValue());
        }
        store().delete(pks.toArray());
        for (DynamicObject row : rows) {
            String url = row.getString("url");
            if (url != null && !url.isEmpty() && store().count(new QFilter[]{new QFilter("url", "=", url)}) == 0) {
                FileServiceFactory.getAttachmentFileService().delete(url);
            }
        }
    }

    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The parameter of bindingAttachment: the data row (entity, pk) and the files to bind to its fields. */
    public static Map<String, Object> genBindingParam(String formId, String pkId, List<AttDto> attDtos) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("entityNum", formId);
        param.put("billPkId", pkId);
        param.put("attachments", new ArrayList<>(attDtos));
        return param;
    }

    /**
     * Binds each file to its attachment field: records (or takes over) the file's bos_svc_attachment
     * row and adds it to the head field (a multi-basedata field, fbasedataid) of the data row (its caller
     * gives the data row's pk as entryPkId), then saves the data row.
     */
    @SuppressWarnings("unchecked")
    public static void bindingAttachment(Map<String, Object> param) {
        String formId = (String) param.get("entityNum");
        Object pkId = param.get("billPkId");
        List<AttDto> attDtos = (List<AttDto>) param.get("attachments");
        if (attDtos == null || attDtos.isEmpty()) {
            return;
        }
        IBaseEntityService bizService = CommonEntityServiceFactory.getEntityService(formId);
        DynamicObject bizRow = bizService.queryOne("", pkId);
        if (bizRow == null) {
            throw new KDBizException("bindingAttachment: no row " + pkId + " of " + formId);
        }
        for (AttDto attDto : attDtos) {
            if (!(bizRow.getDataEntityType().getProperty(attDto.getAttKey()) instanceof MulBasedataProp)) {
                throw new KDBizException("bindingAttachment: " + formId + " has no attachment field " + attDto.getAttKey());
            }
            DynamicObjectCollection field = bizRow.getDynamicObjectCollection(attDto.getAttKey());
            String path = attDto.getPath();
            DynamicObject att = unboundOrNewRow(path, path.substring(path.replace('\\', '/').lastIndexOf('/') + 1));
            att.set("entitynum", formId);
            att.set("billpkid", String.valueOf(pkId));
            att.set("attachkey", attDto.getAttKey());
            if (attDto.getSize() != null) {
                att.set("size", attDto.getSize());
            }
            if (att.getString("uid") == null || att.getString("uid").isEmpty()) {
                att.set("uid", generateUid());
            }
            att.set("status", "success");
            store().save(att);
            Object attId = att.getPkValue();
            boolean bound = false;
            for (DynamicObject item : field) {
                bound |= String.valueOf(attId).equals(String.valueOf(item.getRefId("fbasedataid")));
            }
            if (!bound) {
                field.addNew().set("fbasedataid", attId);
            }
        }
        bizService.save(bizRow);
    }

    /** The row the file service recorded for this path and nobody owns yet, or a new row for it. */
    private static DynamicObject unboundOrNewRow(String path, String name) {
        String url = "/" + path.trim().replace('\\', '/').replaceAll("^/+", "");
        for (DynamicObject row : store().query("", new QFilter[]{new QFilter("url", "=", url)})) {
            String owner = row.getString("billpkid");
            if (owner == null || owner.isEmpty()) {
                return row;
            }
        }
        DynamicObject row = store().generateEmptyDynamicObject();
        row.set("number", UUID.randomUUID().toString().replace("-", ""));
        row.set("name", name);
        row.set("url", url);
        row.set("lastmodified", System.currentTimeMillis());
        return row;
    }

    private static QFilter[] ownerFilters(String formId, Object pkId, String attachKey) {
        return new QFilter[]{new QFilter("entitynum", "=", formId), new QFilter("billpkid", "=", String.valueOf(pkId)),
                new QFilter("attachkey", "=", attachKey)};
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("id", row.getPkValue());
        map.put("number", row.getString("number"));
        map.put("uid", row.getString("uid"));
        map.put("name", row.getString("name"));
        map.put("url", row.getString("url"));
        map.put("size", row.getLong("size"));
        map.put("status", row.getString("status"));
        map.put("lastModified", row.getLong("lastmodified"));
        map.put("entityNum", row.getString("entitynum"));
        map.put("billPkId", row.getString("billpkid"));
        return map;
    }
}
