/*
 * Picks the handler that uploads, deletes and lists files for a kind of file field. It maps the
 * three field types PICTURE, ATTACHMENT_FIELD and ATTACHMENT_PANEL to their handler classes.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file;

import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentFieldDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentPanelApDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.PictureFieldDealServiceImpl;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class FileImportFieldDealServiceFactory {


    /**
     * 根据字段类型获取字段处理类
     */
    public static IFileFieldDealService getServiceByType(FileFieldTypeEnum fileFieldTypeEnum) {
        if (fileFieldTypeEnum == FileFieldTypeEnum.PICTURE) {
            return new PictureFieldDealServiceImpl();
        }
        if (fileFieldTypeEnum == FileFieldTypeEnum.ATTACHMENT_FIELD) {
            return new AttachmentFieldDealServiceImpl();
        }
        if (fileFieldTypeEnum == FileFieldTypeEnum.ATTACHMENT_PANEL) {
            return new AttachmentPanelApDealServiceImpl();
        }
        // Any other enum value fails here, with its type code appended to the message, instead of
        // returning null.
        throw new HDTCBizException("can not find deal service class type" + fileFieldTypeEnum.getType());
    }
}
