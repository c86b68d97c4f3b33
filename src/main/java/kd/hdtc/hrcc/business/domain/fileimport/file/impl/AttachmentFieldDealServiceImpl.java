/*
 * Imports files into an attachment field of a business entity and removes or lists the attachments
 * already there. uploadFileList drives the path: base-class hooks prepare the files, and
 * deleteFileList clears existing attachments. uploadToRemote and analysisUploadResult then yield
 * the uploaded FileItems grouped per data row, and doSaveBindingBizEntityData binds them to the
 * record named by the bean's dataPkId. Deletion and listing both walk the field's multi-valued
 * rows, whose fbasedataid points to an attachment carrying id and name. getFieldSourceType tells
 * whether the field sits in the head, an entry or a sub-entry, and deletion passes that on as the
 * remove source.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.fileservice.FileItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.common.enums.EntityFieldSource;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * Handler for attachment fields. Upload steps it inherits from FileImportBaseService run as hooks
 * around the attachment-specific delete, bind and query code below.
 */
public class AttachmentFieldDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {

    private static Log LOG = LogFactory.getLog(AttachmentFieldDealServiceImpl.class);


    /**
     * 上传附件字段的文件
     *
     * @param fileImportFileFieldInfoBo 文件字段信息
     * @param subTask                   子任务
     * @param fileImportConfigBo        导入配置
     */
    @Override
    public FileImportSubTaskResultBean uploadFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo,
                                                      DynamicObject subTask,
                                                      FileImportConfigBo fileImportConfigBo) {
        FileImportSubTaskResultBean fileImportSubTaskResultBean = new FileImportSubTaskResultBean(fileImportFileFieldInfoBo.getEntityNumber());
        // An empty file list fails at once, so no existing attachment is deleted and nothing is
        // uploaded.
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBo.getFileInfoList())) {
            fileImportSubTaskResultBean.fail("AttachmentFieldDealServiceImpl deal data is null");
            return fileImportSubTaskResultBean;
        }
        fileImportSubTaskResultBean.setDataPkId(fileImportFileFieldInfoBo.getDataPkId());
        List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileImportFileFieldInfoBo.getFileInfoList();
        // The steps must run in this order: old attachments go before the upload, and fileItemMap,
        // filled by uploadToRemote, is read by both later steps. Any exception, including the one
        // rethrown by the binding step, is caught and recorded as a failed result rather than
        // thrown.
        try {
            // Keyed by the uploaded FileItem so that each remote item can be traced back to its
            // source FileInfo for its size.
            Map<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemMap = new HashMap<>(fileInfoList.size());
            // 业务相关的文件特殊处理
            bizHandleFile(fileImportFileFieldInfoBo, subTask, fileImportConfigBo);
            // 需要删除原来的文件
            deleteFileList(fileImportFileFieldInfoBo);
            // 上传文件到远端
            List<String> successFileNameList = uploadToRemote(fileImportFileFieldInfoBo, fileInfoList, fileItemMap);
            // 分析远端上传的结果
            Map<Object, List<FileItem>> dataRowFileItemListMap = analysisUploadResult(fileImportFileFieldInfoBo, fileImportSubTaskResultBean, fileItemMap, successFileNameList, false);
            // 将上传的附件绑定到biz实体
            doSaveBindingBizEntityData(fileImportFileFieldInfoBo, dataRowFileItemListMap, fileItemMap);
        } catch (Exception ex) {
            LOG.error("AttachmentFieldDealServiceImpl ： " + ThrowableUtils.toString(ex));
            fileImportSubTaskResultBean.fail(ThrowableUtils.toString(ex));
        }
        return fileImportSubTaskResultBean;
    }

    /**
     * Builds one AttDto per uploaded FileItem and binds them all in a single call to the record
     * whose id is the bean's dataPkId. The map key of each row group is not used for the record
     * id. A FileItem with no entry in fileItemMap is skipped. Binding errors are logged and
     * rethrown as HDTCBizException, so uploadFileList marks the sub-task failed.
     */
    @Override
    public void doSaveBindingBizEntityData(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, Map<Object, List<FileItem>> dataRowFileItemListMap, Map<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemMap) {
        List<AttDto> attDtoList = new ArrayList<>(10);
        for (Map.Entry<Object, List<FileItem>> itemEntry : dataRowFileItemListMap.entrySet()) {
            List<FileItem> rowFileItemList = itemEntry.getValue();
            for (FileItem fileItem : rowFileItemList) {
                FileImportFileFieldInfoBo.FileInfo fieldInfo = fileItemMap.get(fileItem);
                if (fieldInfo == null) {
                    continue;
                }
                AttDto attDto = new AttDto();
                attDto.setPath(fileItem.getPath());
                // The attachment key is the field number, which ties each file to this attachment
                // field rather than to the record as a whole.
                attDto.setAttKey(fileImportFileFieldInfoBo.getFiledNumber());
                attDto.setSize(fieldInfo.getSize());
                // Every AttDto gets the same dataPkId as a string; for example, dataPkId 1001
                // gives entryPkId "1001".
                attDto.setEntryPkId(fileImportFileFieldInfoBo.getDataPkId() + "");
                attDtoList.add(attDto);
            }
        }
        try {
            // Binding is still attempted when attDtoList is empty, for instance when no file
            // uploaded successfully.
            Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam(fileImportFileFieldInfoBo.getEntityNumber(), fileImportFileFieldInfoBo.getDataPkId().toString(), attDtoList);
            AttachmentServiceHelper.bindingAttachment(bindingParam);
        } catch (Exception ex) {
            LOG.error("AttachmentFieldDealServiceImpl genBindingParam error  ", ex);
            throw new HDTCBizException(ThrowableUtils.toString(ex));
        }

    }

    /**
     * 删除附件字段的的文件
     */
    @Override
    public FileImportSubTaskResultBean deleteFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo) {
        // Removes attachments from the field on every business row the bean selects. The result
        // bean is always returned empty; no failure is recorded in it.
        FileImportSubTaskResultBean fileImportSubTaskResultBean = new FileImportSubTaskResultBean();
        DynamicObject[] bizDataDynArr = getBizDataDynArr(fileImportFileFieldInfoBo);
        // The entity type is taken from the first loaded row, and its alias is passed to
        // batchRemoveAtt; a basedata, bill or other main entity type.
        MainEntityType dataEntityType = null;
        List<Object> attPkIdList = new ArrayList<>(10);
        List<Object> bizPkIdList = new ArrayList<>(10);
        List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileImportFileFieldInfoBo.getFileInfoList();
        // File names are compared exactly, so an attachment named "a.pdf" is removed only if an
        // incoming file is also named "a.pdf".
        Set<String> fileNameSet = fileInfoList.stream().map(FileImportFileFieldInfoBo.FileInfo::getFileName).collect(Collectors.toSet());
        for (DynamicObject bizDyn : bizDataDynArr) {
            if (dataEntityType == null) {
                dataEntityType = (MainEntityType) bizDyn.getDataEntityType();
            }
            // Each element of the attachment field is a link row whose fbasedataid holds the
            // attachment record.
            DynamicObjectCollection fieldDynCol = bizDyn.getDynamicObjectCollection(fileImportFileFieldInfoBo.getFiledNumber());
            for (DynamicObject mulBaseDyn : fieldDynCol) {
                DynamicObject attachmentDyn = mulBaseDyn.getDynamicObject("fbasedataid");
                if (attachmentDyn == null) {
                    continue;
                }
                // In single-delete mode every attachment of the field is removed, whatever its
                // name.
                if (fileImportFileFieldInfoBo.getSingleDelFile()) {
                    // 单张删除不需要判断名字是否相同，直接全部删除
                    attPkIdList.add(attachmentDyn.get("id"));
                } else {
                    if (fileNameSet.contains(attachmentDyn.getString("name"))) {
                        attPkIdList.add(attachmentDyn.get("id"));
                    }
                }

            }
            // Every loaded row's id is passed to batchRemoveAtt, including rows on which no
            // attachment matched.
            bizPkIdList.add(bizDyn.getLong("id"));
            // Only the attachments being removed leave the field; the rows are saved only when at
            // least one attachment matched.
            fieldDynCol.removeIf(r -> r.getDynamicObject("fbasedataid") != null && attPkIdList.contains(r.getDynamicObject("fbasedataid").get("id")));
        }
        // With no loaded rows or no attachment to remove, nothing is removed and nothing is saved.
        if (dataEntityType == null || CollectionUtils.isEmpty(attPkIdList)) {
            return fileImportSubTaskResultBean;
        }
        // 清空biz单据附件
        AttachmentFieldServiceHelper.batchRemoveAtt(fileImportFileFieldInfoBo.getEntityNumber(), dataEntityType.getAlias(),
                attPkIdList.toArray(), bizPkIdList.toArray(), AttachmentRemoveSource.getAttachmentRemoveSource(getFieldSourceType(fileImportFileFieldInfoBo.getEntityNumber(), fileImportFileFieldInfoBo.getFiledNumber())), false);
        // The rows were already edited in memory by removeIf, so saving them stores the field
        // without the removed attachments. This runs after batchRemoveAtt, which got the field's
        // source type from getFieldSourceType.
        saveBizDataDyn(fileImportFileFieldInfoBo.getEntityNumber(), bizDataDynArr);
        return fileImportSubTaskResultBean;

    }

    /**
     * 获取字段的来源
     *
     * @param entityNumber 实体编码
     * @param filedNumber  字段编码
     * @return 字段来源，未找到时为空字符串
     */
    public String getFieldSourceType(String entityNumber, String filedNumber) {
        // Searches the entity's top-level properties in order, and the first match decides. For
        // example, a field held inside an entry returns ENTRY's value, and a field found nowhere
        // returns "".
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            // Entry properties are never skipped on name, because the field may be declared inside
            // them rather than at the head.
            if (!StringUtils.equals(filedNumber, propertyName) && !(property instanceof EntryProp)) {
                continue;
            }
            // 字段是表体字段
            if (property instanceof EntryProp) {
                // An entry that does not hold the field leaves the search to the later properties.
                String sourceType = getEntryAndSubEntryFieldSourceType(property, filedNumber);
                if (StringUtils.isNotEmpty(sourceType)) {
                    return sourceType;
                }
                continue;
            }
            // 表头字段
            if (StringUtils.equals(filedNumber, propertyName)) {
                // Reached only for a non-entry property whose name equals the field number.
                return EntityFieldSource.HEAD.getValue();
            }
        }
        return "";
    }

    /**
     * 获取 表体和子分录字段的来源
     *
     * @param property    分录属性
     * @param filedNumber 字段编码
     * @return 字段来源，未找到时为空字符串
     */
    private String getEntryAndSubEntryFieldSourceType(IDataEntityProperty property, String filedNumber) {
        // Looks one level into the entry's item type and, through each sub-entry, one more level.
        EntryProp entryProp = (EntryProp) property;
        IDataEntityType entryPropItemType = entryProp.getItemType();
        for (IDataEntityProperty entryPropItemTypeProperty : entryPropItemType.getProperties()) {
            // A sub-entry's own name is never compared; only the fields inside it are checked, and
            // a miss moves on to the next entry field.
            if (entryPropItemTypeProperty instanceof SubEntryProp) {
                SubEntryProp subEntryProp = (SubEntryProp) entryPropItemTypeProperty;
                IDataEntityType subEntryPropItemType = subEntryProp.getItemType();
                DataEntityPropertyCollection subEntryProperties = subEntryPropItemType.getProperties();
                for (IDataEntityProperty subEntryProperty : subEntryProperties) {
                    if (StringUtils.equals(filedNumber, subEntryProperty.getName())) {
                        // 在子分录找到字段直接返回
                        return EntityFieldSource.SUB_ENTRY.getValue();
                    }
                }
                continue;
            }
            // A field directly on the entry row, such as an entry column, gives ENTRY.
            if (StringUtils.equals(filedNumber, entryPropItemTypeProperty.getName())) {
                return EntityFieldSource.ENTRY.getValue();
            }
        }
        return "";
    }

    /**
     * 查询biz单据的附件列表，按数据id返回各行已有的文件名列表
     */
    @Override
    public Map<Long, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, Set<Long> dataPkIdSet) {
        // Returns every loaded row id mapped to its attachment names. A row with no attachments
        // maps to an empty list, and a null bean gives an empty map.
        Map<Long, List<String>> idVsFileNameListMap = new HashMap<>(16);
        if (fileImportFileFieldInfoBo == null) {
            return idVsFileNameListMap;
        }
        DynamicObject[] bizDataDynArr = getBizDataDynArr(fileImportFileFieldInfoBo, dataPkIdSet);
        for (DynamicObject bizDyn : bizDataDynArr) {
            long pkId = bizDyn.getLong("id");
            // putIfAbsent keeps one list per id, so a row loaded twice appends its names to the
            // same list.
            idVsFileNameListMap.putIfAbsent(pkId, new ArrayList<>(10));
            DynamicObjectCollection fieldDynCol = bizDyn.getDynamicObjectCollection(fileImportFileFieldInfoBo.getFiledNumber());
            for (DynamicObject mulBaseDyn : fieldDynCol) {
                // Link rows without an attachment record are skipped, so the list holds only real
                // attachment names.
                DynamicObject attachmentDyn = mulBaseDyn.getDynamicObject("fbasedataid");
                if (attachmentDyn == null) {
                    continue;
                }
                idVsFileNameListMap.get(pkId).add(attachmentDyn.getString("name"));
            }
        }
        return idVsFileNameListMap;

    }


}
