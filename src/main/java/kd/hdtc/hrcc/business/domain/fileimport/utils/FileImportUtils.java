/*
 * Unpacks an uploaded archive into a local directory for each scene and serves its child files
 * from there. The directory is <local path>/fileimport/<scene>/<archive name up to its first dot>,
 * which getUnzipFilePath builds and checkChildPath keeps inside its base. The unzip, listing,
 * deleting and lookup methods all rebuild that same directory from the same scene and archive
 * name, so those two values tie the calls together. getTempFileFieldInfo reuses an existing
 * directory when the temp URL still has cached content, and otherwise calls unzipFileToLocal
 * first. In both cases the chosen children go through uploadTempFile, which stores them in the
 * temp file cache and returns FileInfo records that carry their temp URLs.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo.FileInfo;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class FileImportUtils {

    private static final Log LOG = LogFactory.getLog(FileImportUtils.class);

    /**
     * Directory name under the local path that holds the unpack directories of every scene.
     */
    private static final String FILE_PATH = "fileimport";

    /**
     * Downloads the archive, unpacks it into the scene directory and returns a map whose single
     * key is fileName, mapped to the directory's top-level entries. If the directory does not
     * exist after unzipping, or cannot be listed, the map is empty. An IOException is logged and
     * rethrown as HDTCBizException.
     */
    public static Map<String, List<File>> unzipFileToLocal ( String zipFileUrl, String scene, String fileName ) {
        String localTempFilePath = FileUtils.downloadTempFile(zipFileUrl);
        if (StringUtils.isEmpty(localTempFilePath)) {
            // An empty path from the temp-file download falls back to a plain download, which is
            // given the extension from the last dot of fileName, e.g. ".zip" for "data.zip".
            localTempFilePath = FileUtils.downloadFile(zipFileUrl, fileName.substring(fileName.lastIndexOf(".")));
        }
        //文件输出流
        FileOutputStream out = null;
        Map<String, List<File>> dirChildFileListMap = new HashMap<>(10);
        String unzipFilePath = getUnzipFilePath(fileName, scene);
        // The archive's own name inside the unpack directory; checkChildPath rejects names such as
        // "../x" that would leave that directory.
        String zipFilePath = checkChildPath(unzipFilePath, unzipFilePath + File.separator + fileName);
        try {
            FileUtils.checkAndCreateDir(unzipFilePath);
            // Creates an empty file named after the archive in the unpack directory; the filter
            // below keeps it out of the result and the finally block deletes it on success and
            // failure alike.
            out = new FileOutputStream(zipFilePath);
            FileUtils.unzip(localTempFilePath, unzipFilePath);
            File dirFile = new File(unzipFilePath);
            if (dirFile.exists()){
                File[] files = dirFile.listFiles();
                if (files != null) {
                    dirChildFileListMap.putIfAbsent(fileName, new ArrayList<>(10));
                    List<File> unzipChildList = dirChildFileListMap.get(fileName);
                    // Only direct entries are collected, not nested ones.
                    unzipChildList.addAll(Arrays.stream(files).filter(file -> !StringUtils.equals(fileName, file.getName())).collect(Collectors.toList()));
                }
            }
        } catch (IOException ioException) {
            LOG.error("unzipFile is exception.dataPkId={},zipFileUrl={},ioException={}", scene, zipFileUrl, ioException);
            throw new HDTCBizException("unzipFileToLocal is exception.errMsg=" + ioException.getMessage());
        } finally {
            // 关闭输出流并删除本地zip文件
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioException) {
                    LOG.error("unzipFile close outInput is exception.dataPkId={},zipFileUrl={},ioException={}", scene, zipFileUrl, ioException);
                }
            }
            FileUtils.deleteLocalFile(new File(zipFilePath));
        }
        return dirChildFileListMap;
    }

    /**
     * 删除场景下指定的文件
     *
     * @param scene           场景dataPkId
     * @param zipFileName     文件名称
     * @param childFileNameSet 文件列表
     */
    public static void deleteLocalTempFile(String scene, String zipFileName, Set<String> childFileNameSet) {
        String sceneChildDir = getUnzipFilePath(zipFileName, scene);
        File dirFile = new File(sceneChildDir);
        if (dirFile.exists()) {
            File[] childFileArr = dirFile.listFiles();
            if (childFileArr == null) {
                return;
            }
            for (File childFile : childFileArr) {
                // Only direct children whose names are in the set are removed; the directory
                // itself and all other entries remain.
                if (childFileNameSet.contains(childFile.getName())) {
                    FileUtils.deleteLocalFile(childFile);
                }
            }
        }
    }

    /**
     * 删除场景下的所有文件
     * @param scene 场景dataPkId
     * @param zipFileName 文件名称
     */
    public static void deleteLocalDirFile(String scene, String zipFileName) {
        String sceneChildDir = getUnzipFilePath(zipFileName, scene);
        File dirFile = new File(sceneChildDir);
        // A missing directory makes this call do nothing.
        if (dirFile.exists()) {
            FileUtils.deleteLocalFile(dirFile);
        }
    }

    /**
     * Names of the direct entries in the unpack directory; the list is empty when the directory is
     * missing or cannot be listed.
     */
    public static List<String> getChildFileNameList(String scene, String zipFileName) {
        String sceneChildDir = getUnzipFilePath(zipFileName, scene);
        File dirFile = new File(sceneChildDir);
        List<String> childFileNameList = new ArrayList<>(10);
        if (dirFile.exists()) {
            File[] childFileArr = dirFile.listFiles();
            if (childFileArr == null) {
                return childFileNameList;
            }
            childFileNameList.addAll(Arrays.stream(childFileArr).map(File::getName).collect(Collectors.toList()));
        }
        return childFileNameList;
    }

    /**
     * Works like getChildFileNameList, but wraps each entry in a FileInfo holding the archive
     * name, the entry name and the File.length size; no temp URL is set here.
     */
    public static List<FileInfo> getChildFileInfoList(String scene, String zipFileName) {
        String sceneChildDir = getUnzipFilePath(zipFileName, scene);
        File dirFile = new File(sceneChildDir);
        List<FileInfo> fileInfoList = new ArrayList<>(10);
        if (dirFile.exists()) {
            File[] childFileArr = dirFile.listFiles();
            if (childFileArr == null) {
                return fileInfoList;
            }
            for (File file : childFileArr) {
                FileInfo fileInfo = new FileInfo(zipFileName, file.getName());
                fileInfo.setSize(file.length());
                fileInfoList.add(fileInfo);
            }
        }
        return fileInfoList;
    }

    /**
     * When the temp URL still resolves to readable cached content and the local unzip folder
     * exists, that folder is reused. Otherwise the archive is unzipped again, every child is
     * uploaded and the one named fileName is returned.
     */
    public static FileInfo getTempFileFieldInfo(String zipUrl, String zipFileName, String tmpFileUrl, String scene, String fileName) {
        // Reuse needs both a cache entry for tmpFileUrl that yields a stream and an existing
        // unpack directory; if either is missing, the archive is downloaded and unzipped again.
        TempFileCacheDownloadable.Content cacheContentFromTempUrl = FileUtils.getCacheContentFromTempUrl(tmpFileUrl);
        if (cacheContentFromTempUrl != null && cacheContentFromTempUrl.getInputStream() != null
                && new File(getUnzipFilePath(zipFileName, scene)).exists()) {
            // 判断本地是否已经解压，如果已经解压了直接获取子文件列表，不需要再去下载或解压
            return getUploadRemoteFileFieldInfo(zipUrl, zipFileName, scene, fileName);
        }
        // The map has at most the one key zipFileName, so flattening it yields the unpacked
        // entries.
        Map<String, List<File>> zipFileListMap = FileImportUtils.unzipFileToLocal(zipUrl, scene, zipFileName);
        List<File> fileList = new ArrayList<>(10);
        for (Map.Entry<String, List<File>> zipFileEntry : zipFileListMap.entrySet()) {
            fileList.addAll(zipFileEntry.getValue());
        }
        // Every unpacked entry is uploaded, not only fileName, before the match is picked out.
        List<FileInfo> fileInfoList = FileImportUtils.uploadTempFile(fileList);
        for (FileInfo fileInfo : fileInfoList) {
            if (StringUtils.equals(fileInfo.getFileName(), fileName)) {
                return fileInfo;
            }
        }
        throw new HDTCBizException("not find fileName:" + fileName + " in dir:" + getUnzipFilePath(zipFileName, scene));
    }

    /**
     * Looks up fileName in the existing unpack directory and uploads only that file. If the
     * directory cannot be listed, the archive is unpacked again and all of its entries are
     * uploaded before matching. A missing directory or no match ends in HDTCBizException.
     */
    private static FileInfo getUploadRemoteFileFieldInfo(String zipUrl, String zipFileName, String scene, String fileName) {
        String childFileDir = getUnzipFilePath(zipFileName, scene);
        File dirFile = new File(childFileDir);
        if (dirFile.exists()) {
            File[] fileArr = dirFile.listFiles();
            if (fileArr == null) {
                Map<String, List<File>> fileListMap = unzipFileToLocal(zipUrl, scene, zipFileName);
                List<FileInfo> fileInfoList = uploadTempFile(fileListMap.get(zipFileName));
                for (FileInfo fileInfo : fileInfoList) {
                    if (StringUtils.equals(fileInfo.getFileName(), fileName)) {
                        return fileInfo;
                    }
                }
            } else {
                for (File file : fileArr) {
                    if (StringUtils.equals(fileName, file.getName())) {
                        List<FileInfo> fileInfoList = uploadTempFile(Collections.singletonList(file));
                        // uploadTempFile returns one record per input file or throws, so the
                        // singleton list yields exactly one record.
                        return CollectionUtils.isEmpty(fileInfoList) ? null : fileInfoList.get(0);
                    }
                }
            }
        }
        String errMsg = "not find fileName:" + fileName + " in dir:" + childFileDir;
        throw new HDTCBizException(errMsg);
    }

    /**
     * Builds <local path>/fileimport/<scene>/<name>, where name is the part of zipFileName before
     * its first dot: "data.v2.zip" gives "data", and "archive" stays "archive". An empty
     * zipFileName or scene throws.
     */
    public static String getUnzipFilePath(String zipFileName, String scene) {
        if (StringUtils.isEmpty(zipFileName) || StringUtils.isEmpty(scene)) {
            throw new HDTCBizException("getUnzipFilePath zipFileName or scene not can empty.");
        }
        String[] fileNameArr = zipFileName.split("\\.");
        String baseDir = FileUtils.generateLocalPath() + File.separator + FILE_PATH;
        if (fileNameArr.length > 1) {
            return checkChildPath(baseDir, baseDir + File.separator + scene + File.separator + fileNameArr[0]);
        }
        return checkChildPath(baseDir, baseDir + File.separator + scene + File.separator + zipFileName);
    }

    /**
     * Normalizes both paths to absolute form and requires the child to lie strictly inside the
     * base, comparing whole path components. For example, base /a/fileimport with child
     * /a/fileimport/s/../../x normalizes to /a/x and is rejected, and a child equal to the base is
     * rejected too. The un-normalized childPath is what gets returned.
     */
    private static String checkChildPath(String baseDir, String childPath) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path child = Paths.get(childPath).toAbsolutePath().normalize();
        if (!child.startsWith(base) || child.equals(base)) {
            throw new HDTCBizException("path is out of dir:" + baseDir);
        }
        return childPath;
    }

    /**
     * Returns the unpacked entry named fileName, or null when it does not exist. An empty fileName
     * resolves to the unpack directory itself and is rejected by checkChildPath.
     */
    public static File getFileInfo(String zipFileName, String scene, String fileName) {
        String unzipFilePath = getUnzipFilePath(zipFileName, scene);
        File file = new File(checkChildPath(unzipFilePath, unzipFilePath + File.separator + fileName));
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Saves each file's content in the common temp file cache under its own name and returns one
     * FileInfo per file, in input order, with name, size and a temp URL prefixed by the domain
     * context URL. The first I/O error or empty cache URL aborts the whole call with
     * HDTCBizException, even if earlier files were already saved.
     */
    public static List<FileInfo> uploadTempFile(List<File> fileList) {
        List<FileInfo> tmpFileImportFieldInfoList = new ArrayList<>(10);
        String domainContextUrl = UrlService.getDomainContextUrl();
        for (File file : fileList) {
            InputStream subFileInput = null;
            String tempFileUrl;
            try {
                subFileInput = Files.newInputStream(Paths.get(file.getAbsolutePath()));
                //缓存文件
                tempFileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), subFileInput, 8 * 60 * 60);
            } catch (IOException ioException) {
                LOG.error(ioException);
                throw new HDTCBizException(file.getName() + " uploadTempFile io exception.");
            } finally {
                // The stream is closed before the URL check, whether or not saving succeeded.
                safeClose(subFileInput);
            }
            if (StringUtils.isEmpty(tempFileUrl)) {
                throw new HDTCBizException(file.getName() + " of temp url is empty.");
            }
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFileName(file.getName());
            fileInfo.setSize(file.length());
            fileInfo.setTemUrl(domainContextUrl + "/" + tempFileUrl);
            tmpFileImportFieldInfoList.add(fileInfo);
        }
        return tmpFileImportFieldInfoList;
    }

    /**
     * A null stream is ignored. A failing close is logged and rethrown as HDTCBizException rather
     * than swallowed, so a caller closing in a finally block can still fail.
     */
    public static void safeClose(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.error(e);
                throw new HDTCBizException("safeClose is ioexception.");
            }
        }
    }

}
