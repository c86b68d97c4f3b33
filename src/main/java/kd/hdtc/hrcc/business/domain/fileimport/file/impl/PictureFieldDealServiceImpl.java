/*
 * Imports pictures into one business record's field, deletes them, and lists the file names stored
 * for records. uploadFileList loads the target records and uploads each file of the given data pk
 * id to the image file service. It then hands the items and returned paths to
 * analysisUploadResult, writes the paths into the configured field and saves the records.
 * fileItemMap and dealBizData are created empty by uploadFileList, filled during the upload and
 * read by the later steps. deleteFileList removes each stored picture and blanks the field, and
 * queryFileList reads the file name back out of each stored path.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo.FileInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;

/**
 * Picture upload processing
 *
 */
public class PictureFieldDealServiceImpl extends FileImportBaseService implements IFileFieldDealService {

    /**
     * Logger.
     */
    private static Log LOG = LogFactory.getLog(PictureFieldDealServiceImpl.class);

    /**
     * Steps run in a fixed order: the upload fills fileItemMap and dealBizData, and both are read
     * afterwards by the result analysis and the save.
     */
    @Override
    public FileImportSubTaskResultBean uploadFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject subTask, FileImportConfigBo fileImportConfigBo) {
        // The result bean carries the entity number and data pk id, so any failure recorded below
        // is tied to this record.
        FileImportSubTaskResultBean fileImportSubTaskResultBean = new FileImportSubTaskResultBean(fileImportFileFieldInfoBo.getEntityNumber());
        fileImportSubTaskResultBean.setDataPkId(fileImportFileFieldInfoBo.getDataPkId());

        // With no file infos there is nothing to upload, so the task fails before any records are
        // loaded.
        if (CollectionUtils.isEmpty(fileImportFileFieldInfoBo.getFileInfoList())) {
            LOG.info("PictureFieldDealServiceImpl deal data is null");
            fileImportSubTaskResultBean.fail("PictureFieldDealServiceImpl deal data is null");
            return fileImportSubTaskResultBean;
        }
        List<FileInfo> fileInfoList = fileImportFileFieldInfoBo.getFileInfoList();

        // If no business record is found, the bean is marked failed and nothing is uploaded or
        // saved.
        DynamicObject[] bizDynArr = getBizDataDynArr(fileImportFileFieldInfoBo);
        if (HDTCArrayUtils.isEmpty(bizDynArr)) {
            LOG.info("PictureFieldDealServiceImpl select data is null dataPkId=:{}",fileImportFileFieldInfoBo.getDataPkId());
            fileImportSubTaskResultBean.fail("PictureFieldDealServiceImpl select data is null");
            return fileImportSubTaskResultBean;
        }

        // Each FileItem built during the upload is mapped back to the FileInfo it came from, and
        // the map is passed on together with the returned paths.
        Map<FileItem, FileInfo> fileItemMap = new HashMap<>(fileInfoList.size());
        List<DynamicObject> dealBizData = new ArrayList<>(bizDynArr.length);

        List<String> pathList = uploadPicToRemote(fileImportFileFieldInfoBo, bizDynArr, fileItemMap, dealBizData);
        analysisUploadResult(fileImportFileFieldInfoBo, fileImportSubTaskResultBean, fileItemMap, pathList, true);
        doSaveBindingBizEntityData(fileImportFileFieldInfoBo, dealBizData, pathList, fileImportSubTaskResultBean);
        return fileImportSubTaskResultBean;
    }

    /**
     * Binds the uploaded picture paths to the business data and saves it
     */
    private void doSaveBindingBizEntityData(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, List<DynamicObject> dealBizData, List<String> pathList, FileImportSubTaskResultBean fileImportSubTaskResultBean) {
        // When no path comes back, the whole task is marked failed, every file name is listed
        // as failed and nothing is saved.
        if (CollectionUtils.isEmpty(pathList)) {
            LOG.info("PictureFieldDealServiceImpl imageFileService.upload success size is zero");
            fileImportSubTaskResultBean.fail("PictureFieldDealServiceImpl imageFileService.upload success size is zero");
            fileImportFileFieldInfoBo.getFileInfoList().forEach(fileInfo -> fileImportSubTaskResultBean.getFailFileNameList().add(fileInfo.getFileName()));
            return;
        }
        // Setting the field value

        for (int index = 0; index < pathList.size(); index++) {
            // Position i of pathList is paired with position i of dealBizData, which holds the
            // record once per uploaded file item, in item order. When one record gets several
            // files, later paths overwrite earlier ones on the same object.
            DynamicObject bizDyn = dealBizData.get(index);
            bizDyn.set(fileImportFileFieldInfoBo.getFiledNumber(), pathList.get(index));
        }

        // Save the service data
        CommonEntityServiceFactory.getEntityService(fileImportFileFieldInfoBo.getEntityNumber()).save(dealBizData.toArray(new DynamicObject[0]));
    }

    /**
     * Upload pictures to remote servers
     */
    private List<String> uploadPicToRemote(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, DynamicObject[] bizDynArr, Map<FileItem, FileInfo> fileItemMap, List<DynamicObject> dealBizData) {
        Object dataPkId = fileImportFileFieldInfoBo.getDataPkId();

        // The map has the single key dataPkId, so only loaded records whose "id" equals that key
        // get files; every other record is skipped by the empty check below.
        Map<Object, List<FileInfo>> fileInfoListMap = ImmutableMap.of(dataPkId, fileImportFileFieldInfoBo.getFileInfoList());
        FileService imageFileService = FileServiceFactory.getImageFileService();
        // The request context is read once so that every file's relative path uses the same tenant
        // and account.
        RequestContext requestContext = RequestContext.get();
        List<FileItem> fileItemList = Lists.newArrayListWithExpectedSize(bizDynArr.length);

        Arrays.stream(bizDynArr).forEach(data -> {
            Object pkId = data.get("id");
            List<FileInfo> fileInfoList = fileInfoListMap.get(pkId);
            BasedataEntityType dataEntityType = (BasedataEntityType)data.getDataEntityType();
            if (CollectionUtils.isEmpty(fileInfoList)) {
                return;
            }
            fileInfoList.forEach(fileInfo -> {
                // The storage path is built from tenant, account, app id, entity number, record pk
                // id and file name. Two files with the same name for the same record therefore get
                // the same path.
                String relativePath = FileNameUtils.getImageFileName(requestContext.getTenantId(), requestContext.getAccountId(), dataEntityType.getAppId(),
                        fileImportFileFieldInfoBo.getEntityNumber(), pkId, fileInfo.getFileName());
                // The picture bytes come from the temp file cache behind the file info's temp URL,
                // and the stream is handed to the FileItem for the upload.
                TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(fileInfo.getTemUrl());
                FileItem fileItem = new FileItem(fileInfo.getFileName(), relativePath, content.getInputStream());
                fileItemList.add(fileItem);
                // The record is added once per file, in the same order as fileItemList. That order
                // is what the positional pairing in doSaveBindingBizEntityData relies on.
                dealBizData.add(data);
                fileItemMap.put(fileItem, fileInfo);
            });
        });

        // All items go to the image file service in a single call, and the returned path list is
        // used both for result analysis and for binding.
        return imageFileService.upload(fileItemList.toArray(new FileItem[0]));
    }

    /**
     * For each loaded record, the picture at the stored path is deleted and the field is blanked.
     * All records are then saved together, and the returned bean is a fresh one with no failure
     * set.
     */
    @Override
    public FileImportSubTaskResultBean deleteFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo) {
        DynamicObject[] bizDataDynArr = getBizDataDynArr(fileImportFileFieldInfoBo);
        FileService imageFileService = FileServiceFactory.getImageFileService();
        for (DynamicObject bizDyn : bizDataDynArr) {
            imageFileService.delete(bizDyn.getString(fileImportFileFieldInfoBo.getFiledNumber()));
            bizDyn.set(fileImportFileFieldInfoBo.getFiledNumber(), "");
        }
        saveBizDataDyn(fileImportFileFieldInfoBo.getEntityNumber(), bizDataDynArr);
        return new FileImportSubTaskResultBean();
    }

    @Override
    public Map<Long, List<String>> queryFileList(FileImportFileFieldInfoBo fileImportFileFieldInfoBo, Set<Long> dataPkIdSet) {
        Map<Long, List<String>> idVsFileNameListMap = new HashMap<>(16);
        // A null field info yields an empty map, not an exception.
        if (fileImportFileFieldInfoBo == null) {
            return idVsFileNameListMap;
        }
        DynamicObject[] bizDataDynArr = getBizDataDynArr(fileImportFileFieldInfoBo, dataPkIdSet);
        for (DynamicObject bizDyn : bizDataDynArr) {
            long dataPkId = bizDyn.getLong("id");
            // putIfAbsent gives every loaded record an entry, so records without a picture still
            // appear with an empty list.
            idVsFileNameListMap.putIfAbsent(dataPkId, new ArrayList<>(10));
            String fileRelativePath = bizDyn.getString(fileImportFileFieldInfoBo.getFiledNumber());
            // Records without a stored picture path have no file name
            if (fileRelativePath == null || fileRelativePath.lastIndexOf("/") < 0) {
                continue;
            }
            // Resolve and fetch file names based on relative path
            idVsFileNameListMap.get(dataPkId).add(fileRelativePath.substring(fileRelativePath.lastIndexOf("/") + 1));

        }
        return idVsFileNameListMap;
    }
}
