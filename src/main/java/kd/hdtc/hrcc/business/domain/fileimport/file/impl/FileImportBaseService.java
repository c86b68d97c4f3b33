/*
 * Shared steps for importing files into a business record's file fields, inherited by concrete
 * field handlers. uploadToRemote turns cached temp files into FileItems, records each one against
 * its source FileInfo in a caller-owned map, and uploads them in one batch. analysisUploadResult
 * then checks that map against the service's returned list and groups the matching items under the
 * record key, logging the rest as failures. bizHandleFile sets the single-delete flag from the
 * configured sub-scene, and the remaining helpers read or save record data and existing attachment
 * names.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 文件导入基础服务
 *
 */
public abstract class FileImportBaseService {

    /**
     * Used when the attachment lookup by number finds nothing.
     */
    private static Log LOG = LogFactory.getLog(FileImportBaseService.class);

    /**
     * Entity queried to turn the numbers returned by the upload into attachment names.
     */
    static final String ATTACHMENT_PAGE_KEY = "bos_svc_attachment";


    /**
     * 将所有的待处理的附件上传到文件服务器
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @param multiHandleFileList       多处理文件列表
     * @param fileItemMap               文件项Map
     * @return {@link List}<{@link String}>
     */
    protected List<String> uploadToRemote(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, List<FileImportFileFieldInfoBo.FileInfo> multiHandleFileList, Map<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemMap) {

        // The tenant and account from the current request make up part of every storage path.
        RequestContext requestContext = RequestContext.get();
        List<FileItem> fileItemList = Lists.newArrayListWithExpectedSize(multiHandleFileList.size());
        multiHandleFileList.forEach(data -> {
            // The temp URL resolves to cached upload content. An expired or missing entry is
            // skipped silently, so it is neither uploaded nor reported as failed.
            TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(data.getTemUrl());
            if (content == null) {
                return;
            }

            // The cached file name, not the FileInfo name, becomes the FileItem name that the
            // result matching compares later.
            String fileName = content.getFilename();

            //附件存储路径：租户id、账号id、数据id、文件名称
            String path = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                    fileImportFileFieldInfoBo.getDataPkId(), fileName);
            // The stream from the cache is handed to the file service as is; the path combines
            // tenant, account, record key and file name.
            FileItem item = new FileItem(fileName, path, content.getInputStream());
            // Asks the file service to store a new file when the path already exists, instead of
            // failing.
            item.setCreateNewFileWhenExists(true);
            // Keyed by the FileItem instance, so later lookups must use these same instances.
            fileItemMap.put(item, data);
            fileItemList.add(item);
        });

        //调用上传接口
        return FileServiceFactory.getAttachmentFileService().upload(fileItemList.toArray(new FileItem[0]));
    }

    /**
     * 解析上传结果
     *
     * @param fileImportFileFieldInfoBo    文件导入文件字段信息Bo
     * @param fileImportSubTaskResultBean  文件导入子任务结果Bean
     * @param fileItemMap                  文件项Map
     * @param successFileNameList          成功文件名称列表
     * @param currentFileFieldIsPicControl 当前文件字段是图片控件
     * @return {@link Map}<{@link Object}, {@link List}<{@link FileItem}>>
     */
    protected Map<Object, List<FileItem>> analysisUploadResult(FileImportFileFieldInfoBo fileImportFileFieldInfoBo,
                                                               FileImportSubTaskResultBean fileImportSubTaskResultBean,
                                                               Map<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemMap, List<String> successFileNameList,
                                                               boolean currentFileFieldIsPicControl) {
        // Nothing to match means the whole sub-task fails and an empty map is returned, so binding
        // then does nothing.
        if (ObjectUtils.isEmpty(fileItemMap)
                || CollectionUtils.isEmpty(successFileNameList)) {
            fileImportSubTaskResultBean.fail("fileItemMap is empty or successFileNameList is empty.");
            return new HashMap<>();
        }

        Map<Object, List<FileItem>> dataRowFileItemListMap;
        // For a picture control the returned strings are used as file names directly. Otherwise
        // they are treated as attachment numbers and converted to names first.
        if (currentFileFieldIsPicControl) {
            Set<String> successFileNameSet = new HashSet<>(successFileNameList);
            dataRowFileItemListMap = getFileImportSubTaskResultMap(fileImportFileFieldInfoBo, fileImportSubTaskResultBean, fileItemMap, successFileNameSet);
        } else {
            // An empty lookup gives an empty set, so every file is then reported as failed.
            Set<String> successFileNameSet = getAttachmentNameSetByNumberList(successFileNameList);
            dataRowFileItemListMap = getFileImportSubTaskResultMap(fileImportFileFieldInfoBo, fileImportSubTaskResultBean, fileItemMap, successFileNameSet);
        }
        return dataRowFileItemListMap;
    }

    /**
     * Matching is by file name only, so two uploaded items with the same name both pass or both
     * fail together.
     */
    private Map<Object, List<FileItem>> getFileImportSubTaskResultMap(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, FileImportSubTaskResultBean fileImportSubTaskResultBean, Map<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemMap, Set<String> successFileNameSet) {
        Map<Object, List<FileItem>> dataRowFileItemListMap = new HashMap<>(16);
        for (Map.Entry<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemFileInfoEntry : fileItemMap.entrySet()) {
            FileItem fileItem = fileItemFileInfoEntry.getKey();
            String fileName = fileItem.getFileName();
            // Every success lands under the one record key from the Bo, so the returned map has at
            // most one entry.
            if (successFileNameSet.contains(fileName)) {
                dataRowFileItemListMap.putIfAbsent(fileImportFileFieldInfoBo.getDataPkId(), new ArrayList<>(10));
                dataRowFileItemListMap.get(fileImportFileFieldInfoBo.getDataPkId()).add(fileItem);
            } else {
                // The failure list grows in place on the caller's result bean.
                fileImportSubTaskResultBean.getFailFileNameList().add(fileName);
                fileImportSubTaskResultBean.setDataPkId(fileImportFileFieldInfoBo.getDataPkId());
            }
        }
        return dataRowFileItemListMap;
    }

    private Set<String> getAttachmentNameSetByNumberList(List<String> successFileNameList) {
        IBaseEntityService attachmentService = CommonEntityServiceFactory.getEntityService(ATTACHMENT_PAGE_KEY);

        // The upload's returned strings are matched against the attachment entity's number field.
        QFilter fileNumberFilter = new QFilter("number", "in", successFileNameList);
        List<DynamicObject> attachmentDynList = attachmentService.queryOriginalList("id,number,name", new QFilter[]{fileNumberFilter});
        if (CollectionUtils.isEmpty(attachmentDynList)) {
            LOG.info("getAttachmentNameSetByNumberList attachmentDynList is empty,successFileNameList={}", successFileNameList);
            return new HashSet<>();
        }
        // Duplicate names collapse in the set.
        return attachmentDynList.stream().map(attachmentDyn -> attachmentDyn.getString("name")).collect(Collectors.toSet());
    }

    /**
     * 按配置的子场景判断是否单独删除已有附件
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @param subTaskDyn                子任务
     * @param fileImportConfigBo        文件导入配置Bo
     */
    protected void bizHandleFile(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject subTaskDyn, FileImportConfigBo fileImportConfigBo) {

        // A missing Bo or sub-task leaves the single-delete flag as it was.
        if (fileImportFileFieldInfoBo == null || subTaskDyn == null) {
            return;
        }

        // The sub-task's scene reference is matched by id against the configured sub-scenes.
        List<FileImportSubSceneBo> fileImportSubSceneList = fileImportConfigBo.getFileImportSubSceneList();
        DynamicObject subSceneDyn = subTaskDyn.getDynamicObject("scene");
        if (subSceneDyn == null || CollectionUtils.isEmpty(fileImportSubSceneList)) {
            return;
        }
        //业务处理。配置的子场景
        FileImportSubSceneBo fileImportSubSceneBo = fileImportSubSceneList.stream().filter(subScene -> subSceneDyn.getLong("id") == subScene.getSubSceneId()).findFirst().orElse(null);
        // A scene that is not configured (any more) has nothing to set either.
        if (fileImportSubSceneBo == null) {
            // A sub-scene that is not configured leaves the flag untouched as well.
            return;
        }

        //是否仅覆盖上传
        boolean isSingleUpdate = fileImportSubSceneBo.isSingleUpdate();

        //同一文件多文件处理
        if (fileImportSubSceneBo.getNum() == 1) {
            // The flag is set to TRUE only when the sub-scene count is 1 and single update is on,
            // and it is never reset to false here.
            if (isSingleUpdate) {
                //单独处理。覆盖导入的，只用待处理的替换当前记录的中的一份数据
                fileImportFileFieldInfoBo.setSingleDelFile(Boolean.TRUE);
            }
        }

    }


    /**
     * 绑定业务单据
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @param dataRowFileItemListMap    数据行文件项列表Map
     * @param fileItemMap               文件项Map
     */
    protected void doSaveBindingBizEntityData(FileImportFileFieldInfoBo fileImportFileFieldInfoBo,
                                              Map<Object, List<FileItem>> dataRowFileItemListMap,
                                              Map<FileItem, FileImportFileFieldInfoBo.FileInfo> fileItemMap) {
    }

    /**
     * 获取已上传附件列表-attachmentName
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @return {@link Set}<{@link String}>
     */
    protected Set<String> getAttachmentNameSet(FileImportFileFieldInfoBo fileImportFileFieldInfoBo) {
        // The field number doubles as the attachment panel key.
        String attachKey = fileImportFileFieldInfoBo.getFiledNumber();
        //已上传附件
        List<Map<String, Object>> attachmentMapList = AttachmentServiceHelper.getAttachments(fileImportFileFieldInfoBo.getEntityNumber()
                , fileImportFileFieldInfoBo.getDataPkId()
                , attachKey
        );
        Set<String> dbAttachmentFileNameSet = new HashSet<>(16);
        for (Map<String, Object> attachmentMap : attachmentMapList) {
            // Concatenating with an empty string turns a null name into the text null instead of
            // skipping it.
            dbAttachmentFileNameSet.add(attachmentMap.get("name") + "");
        }
        return dbAttachmentFileNameSet;
    }

    /**
     * 查询对应FormId的数据，只查询id和导入字段
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @return {@link DynamicObject[]}
     */
    protected DynamicObject[] getBizDataDynArr(FileImportFileFieldInfoBo fileImportFileFieldInfoBo) {
        // Passing null makes the filter fall back to the Bo's own record key.
        return getBizDataDynArr(fileImportFileFieldInfoBo, null);
    }

    /**
     * 查询对应FormId的数据，只查询id和导入字段
     *
     * @param fileImportFileFieldInfoBo 文件导入文件字段信息Bo
     * @param dataPkIdSet               数据pk id集
     * @return {@link DynamicObject[]}
     */
    protected DynamicObject[] getBizDataDynArr(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, Set<Long> dataPkIdSet) {
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(fileImportFileFieldInfoBo.getEntityNumber());
        // A non-empty key set wins. Otherwise only the single record key of the Bo is queried.
        QFilter qFilter = new QFilter("id", "in", CollectionUtils.isNotEmpty(dataPkIdSet) ? dataPkIdSet : fileImportFileFieldInfoBo.getDataPkId());

        String dealFieldNumber = fileImportFileFieldInfoBo.getFiledNumber();

        // Selects only the id and the import field, so saving these objects writes back a partial
        // record.
        return entityService.query("id," + dealFieldNumber, qFilter.toArray());
    }

    /**
     * 保存业务数据
     *
     * @param entityNumber 实体编号
     * @param dataArr      数据arr
     */
    protected void saveBizDataDyn(String entityNumber, DynamicObject[] dataArr) {
        // An empty entity number or empty array returns without any save call.
        if (StringUtils.isEmpty(entityNumber) || ObjectUtils.isEmpty(dataArr)) {
            return;
        }
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityNumber);
        entityService.save(dataArr);
    }

}
