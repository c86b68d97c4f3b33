// Stand-in for the host platform (kd.bos): removal of attachments bound to attachment fields: their
// bos_svc_attachment rows, their links in the data rows' fields, and (unless kept) their files.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public class AttachmentFieldServiceHelper {

    private static final Log LOG = LogFactory.getLog(AttachmentFieldServiceHelper.class);

    private static final String ATTACHMENT_ENTITY = "bos_svc_attachment";

    /**
     * Deletes the attachment rows attPkIds, takes them out of every attachment field (head, entry or
     * sub-entry) of the data rows bizPkIds of formId and saves those rows, and deletes the files no
     * remaining row uses unless keepFiles. tableAlias and source only name where the field sits.
     */
    public static void batchRemoveAtt(String formId, String tableAlias, Object[] attPkIds, Object[] bizPkIds,
                                      AttachmentRemoveSource source, boolean keepFiles) {
        if (attPkIds == null || attPkIds.length == 0) {
            return;
        }
        LOG.info("batchRemoveAtt formId={}, table={}, source={}, attachments={}", formId, tableAlias, source, attPkIds.length);
        Set<String> attIds = new HashSet<>();
        for (Object id : attPkIds) {
            attIds.add(String.valueOf(id));
        }
        IBaseEntityService store = CommonEntityServiceFactory.getEntityService(ATTACHMENT_ENTITY);
        DynamicObject[] attRows = store.query("", new QFilter[]{new QFilter("id", "in", new ArrayList<>(attIds))});
        store.delete(attPkIds);

        if (bizPkIds != null && bizPkIds.length > 0) {
            IBaseEntityService bizService = CommonEntityServiceFactory.getEntityService(formId);
            List<DynamicObject> changed = new ArrayList<>();
            for (Object bizPk : bizPkIds) {
                DynamicObject bizRow = bizService.queryOne("", bizPk);
                if (bizRow != null && unlink(bizRow, attIds)) {
                    changed.add(bizRow);
                }
            }
            if (!changed.isEmpty()) {
                bizService.save(changed.toArray(new DynamicObject[0]));
            }
        }

        if (!keepFiles) {
            for (DynamicObject att : attRows) {
                String url = att.getString("url");
                if (url != null && !url.isEmpty() && store.count(new QFilter[]{new QFilter("url", "=", url)}) == 0) {
                    FileServiceFactory.getAttachmentFileService().delete(url);
                }
            }
        }
    }

    /** Takes the attachments out of the row's attachment fields and its entries'; whether any was there. */
    private static boolean unlink(DynamicObject row, Set<String> attIds) {
        boolean changed = false;
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof AttachmentProp || p instanceof MulBasedataProp && ATTACHMENT_ENTITY.equals(((MulBasedataProp) p).getBaseEntityId())) {
                Iterator<DynamicObject> it = row.getDynamicObjectCollection(p.getName()).iterator();
                while (it.hasNext()) {
                    if (attIds.contains(String.valueOf(it.next().getRefId("fbasedataid")))) {
                        it.remove();
                        changed = true;
                    }
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection entryRows = row.getDynamicObjectCollection(p.getName());
                for (DynamicObject entryRow : entryRows) {
                    changed |= unlink(entryRow, attIds);
                }
            }
        }
        return changed;
    }
}
