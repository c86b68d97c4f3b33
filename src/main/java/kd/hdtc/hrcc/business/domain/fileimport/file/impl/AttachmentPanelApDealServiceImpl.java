/*
 * Imports one batch of uploaded files into the attachment panel field of one business record.
 * uploadFileList drives a fixed sequence. The inherited bizHandleFile may switch the record to
 * delete-all mode, deleteFileList removes the old attachments, uploadToRemote sends the temp files
 * to the attachment file service, analysisUploadResult sorts the uploaded files into successes and
 * failures, and doSaveBindingBizEntityData registers the successes on the record. The
 * FileItem-to-FileInfo map is filled during upload and read back by the result and binding steps,
 * so it must stay the same instance across those calls.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;

/**
 * 附件控件的处理
 */
public class AttachmentPanelApDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {

    private static Log LOG = LogFactory.getLog(AttachmentPanelApDealServiceImpl.class);

    /**
     * 附件上传/更新
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @param subTask                   子任务
     * @param fileImportConfigBo        文件导入配置Bo
     * @return 子任务结果
     */
    @Override
    public FileImportSubTaskResultBean uploadFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject subTask, FileImportConfigBo fileImportConfigBo) {
        // The result carries the entity number and record key up front, so every early failure
        // still identifies which record it belongs to.
        FileImportSubTaskResultBean fileImportSubTaskResultBean = new FileImportSubTaskResultBean(fileImportFileFieldInfoBo.getEntityNumber());
        fileImportSubTaskResultBean.setDataPkId(fileImportFileFieldInfoBo.getDataPkId());
        // With no incoming files, nothing is deleted or uploaded; the sub-task simply fails.
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBo.getFileInfoList())) {
            fileImportSubTaskResultBean.fail("AttachmentPanelApDealServiceImpl deal data is null");
            return fileImportSubTaskResultBean;
        }
        List<FileImportFileFieldInfoBo.FileInfo> fileInfoList = fileImportFileFieldInfoBo.getFileInfoList();
        //业务处理
        this.bizHandleFile(fileImportFileFieldInfoBo, subTask, fileImportConfigBo);
        //删除
        this.deleteFileList(fileImportFileFieldInfoBo);
        //上传
        Map<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemMap = Maps.newHashMapWithExpectedSize(fileInfoList.size());
        // fileItemMap starts empty and is filled here as a side effect; temp files whose cached
        // content is gone never enter it.
        List<String> successFileNameList = uploadToRemote(fileImportFileFieldInfoBo, fileInfoList, fileItemMap);
        //结果解析
        Map<Object, List<FileItem>> dataRowFileItemListMap = analysisUploadResult(fileImportFileFieldInfoBo, fileImportSubTaskResultBean, fileItemMap, successFileNameList, false);
        //绑定数据
        this.doSaveBindingBizEntityData(fileImportFileFieldInfoBo, dataRowFileItemListMap, fileItemMap);
        // Per-file failures are recorded inside the result without marking the whole sub-task
        // failed; only an empty upload or empty success list does that.
        return fileImportSubTaskResultBean;
    }

    /**
     * 绑定业务单据-附件
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @param dataRowFileItemListMap    数据行文件项列表Map
     * @param fileItemMap               文件项Map
     */
    @Override
    public void doSaveBindingBizEntityData(FileImportFileFieldInfoBo fileImportFileFieldInfoBo,
                                           Map<Object, List<FileItem>> dataRowFileItemListMap,
                                           Map<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemMap) {

        //获取最后修改时间
        long lastModifiedTime = DateTimeUtils.getNowDateTime().getTime();
        //遍历
        for (Map.Entry<Object, List<FileItem>> itemEntry : dataRowFileItemListMap.entrySet()) {
            // Each key is a record key from analysisUploadResult, which groups every success under
            // the single record key of the Bo.
            Object dataPkId = itemEntry.getKey();
            List<FileItem> rowFileItemList = itemEntry.getValue();
            // Each map below is one attachment entry in the shape AttachmentServiceHelper.upload
            // expects for the panel field.
            List<Map<String, Object>> attachments = new ArrayList<>(10);
            for (FileItem fileItem : rowFileItemList) {
                FileImportFileFieldInfoBo.FileInfo fieldInfo = fileItemMap.get(fileItem);
                // A FileItem not found in fileItemMap has no size information and is left out of
                // the entry list.
                if (fieldInfo == null) {
                    continue;
                }
                Map<String, Object> uploadFileMap = new HashMap<>(16);
                //对应的业务单据FormId
                uploadFileMap.put("entityNum", fileImportFileFieldInfoBo.getEntityNumber());
                //对应的业务单据Id,
                uploadFileMap.put("billPkId", fileImportFileFieldInfoBo.getDataPkId());
                // All entries in one call share the same timestamp, taken once before the loop.
                uploadFileMap.put("lastModified", lastModifiedTime);
                //源文件件名：必填
                uploadFileMap.put("name", fileItem.getFileName());
                //文件在文件服务器上的存储地址:必填
                uploadFileMap.put("url", fileItem.getPath());
                //文件大小(单位：字节)
                uploadFileMap.put("size", fieldInfo.getSize());
                //最终上传状态success：代表成功，其他为失败
                uploadFileMap.put("status", "success");
                // A fresh uid per entry is what deleteFileList later passes to remove when this
                // attachment is replaced.
                uploadFileMap.put("uid", AttachmentServiceHelper.generateUid());
                attachments.add(uploadFileMap);
            }

            // Called once per record, even if every item was skipped and the list is empty.
            AttachmentServiceHelper.upload(fileImportFileFieldInfoBo.getEntityNumber(), dataPkId, fileImportFileFieldInfoBo.getFiledNumber(), attachments);
        }
    }


    /**
     * 附件删除
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @return 子任务结果
     */
    @Override
    public FileImportSubTaskResultBean deleteFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo) {
        // Incoming names as a set, so a name sent twice is checked once. Matching is by exact file
        // name.
        Set<String> fileNameSet = fileImportFileFieldInfoBo.getFileInfoList()
                .stream()
                .map(FileImportFileFieldInfoBo.FileInfo::getFileName)
                .collect(Collectors.toSet());

        //查询对应数据附件
        List<Map<String, Object>> attachmentMapList = AttachmentServiceHelper.getAttachments(fileImportFileFieldInfoBo.getEntityNumber()
                , fileImportFileFieldInfoBo.getDataPkId()
                , fileImportFileFieldInfoBo.getFiledNumber());

        for (Map<String, Object> attachmentMap : attachmentMapList) {
            // The stored attachment name is compared with the incoming names to decide
            // replacement.
            String oldFileName = (String) attachmentMap.get("name");
            //非单独删除，且新附件列表不包含，则不进行删除
            if (!fileImportFileFieldInfoBo.getSingleDelFile()
                    && !fileNameSet.contains(oldFileName)) {
                // Example: stored a.pdf and b.pdf, incoming a.pdf. In normal mode only a.pdf is
                // removed, but once bizHandleFile has set single-delete mode both are removed.
                continue;
            }
            // Removal is by the stored uid, not the name, so two stored attachments with the same
            // name are each removed in turn.
            AttachmentServiceHelper.remove(fileImportFileFieldInfoBo.getEntityNumber(),
                    fileImportFileFieldInfoBo.getDataPkId(),
                    attachmentMap.get("uid"));
        }

        // Returns an empty result; a failed removal is not reported here.
        return new FileImportSubTaskResultBean();
    }

    /**
     * 查询所有附件
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @param dataPkIdSet               数据pk id集
     * @return Map<Long, List<String> idVsFileNameListMap  key-数据主键id，value-文件名称列表
     */
    @Override
    public Map<Long, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, Set<Long> dataPkIdSet) {
        // A null Bo yields this empty map rather than an exception.
        Map<Long, List<String>> idVsFileNameListMap = new HashMap<>(16);

        if (fileImportFileFieldInfoBo == null) {
            return idVsFileNameListMap;
        }
        //查询对应数据附件
        Map<String, List<Map<String, Object>>> dataAttachmentListMap = AttachmentServiceHelper.getAttachments(fileImportFileFieldInfoBo.getEntityNumber()
                , dataPkIdSet.toArray()
                , fileImportFileFieldInfoBo.getFiledNumber()
                , false);
        //查询对应数据附件
        AttachmentServiceHelper.getAttachments(fileImportFileFieldInfoBo.getEntityNumber()
                , fileImportFileFieldInfoBo.getDataPkId()
                , fileImportFileFieldInfoBo.getFiledNumber());

        // Keys come back as strings. Every attachment of a record is listed under that record's
        // numeric key, with duplicate names kept.
        for (Map.Entry<String, List<Map<String, Object>>> entry : dataAttachmentListMap.entrySet()) {
            String dataIdStr = entry.getKey();
            List<Map<String, Object>> dataAttachmentMapList = entry.getValue();
            // Long.parseLong throws NumberFormatException if the service returns a non-numeric
            // key.
            long dataPkId = Long.parseLong(dataIdStr);
            // putIfAbsent followed by get keeps one list per record even if two string keys parse
            // to the same number.
            idVsFileNameListMap.putIfAbsent(dataPkId, new ArrayList<>(10));
            List<String> dataAttachmentList = idVsFileNameListMap.get(dataPkId);
            for (Map<String, Object> dataAttachmentMap : dataAttachmentMapList) {
                dataAttachmentList.add((String) dataAttachmentMap.get("name"));
            }
        }
        return idVsFileNameListMap;
    }
}
