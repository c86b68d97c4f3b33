// Stand-in for the base library (kd.hdtc.hrdbs): local files under <base folder>/local (see
// FileServiceFactory.getLocalBase), downloads from local paths, temp-cache urls and attachment download
// urls (no network), zip with java.util.zip, upload to the attachment file service.
package kd.hdtc.hrdbs.common.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class FileUtils {

    private static final Log LOG = LogFactory.getLog(FileUtils.class);

    private static final String ATTACHMENT_DOWNLOAD = "attachment/download.do?";

    /** The local working folder, <base folder>/local, created if missing. */
    public static String generateLocalPath() {
        Path local = FileServiceFactory.getLocalBase().resolve("local");
        checkAndCreateDir(local.toString());
        return local.toString();
    }

    public static void checkAndCreateDir(String dir) {
        try {
            Files.createDirectories(Paths.get(dir));
        } catch (IOException e) {
            throw new HDTCBizException("checkAndCreateDir " + dir + " failed: " + e.getMessage());
        }
    }

    /** Extracts the zip file into destDir. */
    public static void unzip(String zipFilePath, String destDir) throws IOException {
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(new File(zipFilePath), StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = dest.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Deletes a file, or a folder with everything in it (links are deleted, not followed). */
    public static boolean deleteLocalFile(File file) {
        Path path = file.toPath();
        try {
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                    for (Path child : children) {
                        deleteLocalFile(child.toFile());
                    }
                }
            }
            Files.deleteIfExists(path);
            return true;
        } catch (IOException e) {
            LOG.error("deleteLocalFile " + file + " failed", e);
            return false;
        }
    }

    /**
     * Copies what the url points at (an attachment download url, a local path or a path in the attachment
     * file service) to a new local file ending with suffix; its path.
     */
    public static String downloadFile(String url, String suffix) {
        byte[] data = read(url);
        if (data == null) {
            throw new HDTCBizException("downloadFile: nothing found at " + url);
        }
        return write(UUID.randomUUID() + suffix, data);
    }

    /** Copies the temp-cache file behind the url to a new local file with its name; its path, or "" if there is none. */
    public static String downloadTempFile(String url) {
        TempFileCacheDownloadable.Content content = getCacheContentFromTempUrl(url);
        if (content == null) {
            return "";
        }
        try (InputStream in = content.getInputStream()) {
            return write(UUID.randomUUID() + File.separator + content.getFilename(), in.readAllBytes());
        } catch (IOException e) {
            throw new HDTCBizException("downloadTempFile " + url + " failed: " + e.getMessage());
        }
    }

    /** The temp-cache content behind the url, or null when the url is none or the content is gone. */
    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String url) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getContentByUrl(url);
    }

    /** The text after the last dot of the name ("zip" for "a.b.zip"), or "" when there is none. */
    public static String getFileSuffix(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The file fileName in dir (null: the local working folder), created empty if missing. */
    public static File createFile(String dir, String fileName) {
        Path file = resolve(dir, fileName);
        try {
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                Files.createFile(file);
            }
        } catch (IOException e) {
            throw new HDTCBizException("createFile " + fileName + " failed: " + e.getMessage());
        }
        return file.toFile();
    }

    /** Appends the text (UTF-8) to the file fileName in dir (null: the local working folder). */
    public static void writeStr2File(String dir, String fileName, String content) {
        Path file = resolve(dir, fileName);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, (content == null ? "" : content).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new HDTCBizException("writeStr2File " + fileName + " failed: " + e.getMessage());
        }
    }

    /** Zips the file srcFileName into zipFileName, both in the local working folder. */
    public static void toZip(String srcFileName, String zipFileName) {
        Path src = resolve(null, srcFileName);
        Path zip = resolve(null, zipFileName);
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zip)), StandardCharsets.UTF_8)) {
            out.putNextEntry(new ZipEntry(src.getFileName().toString()));
            Files.copy(src, out);
            out.closeEntry();
        } catch (IOException e) {
            throw new HDTCBizException("toZip " + srcFileName + " failed: " + e.getMessage());
        }
    }

    /**
     * Stores the local file in the attachment file service under /tenant/account/hrcc/fileName (a free
     * name if taken). Answers uploadId (the attachment number), serverUrl (the path in the service) and
     * clientUrl (its download url); empty when the file cannot be read or stored.
     */
    public static Map<String, String> uploadFile(String fileName, String localFilePath) {
        Map<String, String> ret = new HashMap<>(4);
        RequestContext ctx = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(ctx.getTenantId(), ctx.getAccountId(), "hrcc", fileName);
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = Files.newInputStream(Paths.get(localFilePath))) {
            FileItem item = new FileItem(fileName, path, in);
            item.setCreateNewFileWhenExists(true);
            String number = service.upload(item);
            ret.put("uploadId", number);
            ret.put("serverUrl", item.getPath());
            ret.put("clientUrl", UrlService.getDomainContextUrl() + "/" + ATTACHMENT_DOWNLOAD + "path="
                    + URLEncoder.encode(item.getPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            LOG.error("uploadFile " + localFilePath + " failed", e);
            ret.clear();
        }
        return ret;
    }

    /** Reads the stream to its end as UTF-8 text; the stream stays open. */
    public static String inputStreamToString(InputStream inputStream) {
        try {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HDTCBizException("inputStreamToString failed: " + e.getMessage());
        }
    }

    /** dir (null or empty: the local working folder) / fileName. */
    private static Path resolve(String dir, String fileName) {
        return Paths.get(dir == null || dir.trim().isEmpty() ? generateLocalPath() : dir).resolve(fileName).toAbsolutePath().normalize();
    }

    /** Writes the bytes to <local working folder>/download/<relative>; the file's path. */
    private static String write(String relative, byte[] data) {
        Path file = resolve(generateLocalPath() + File.separator + "download", relative);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                out.write(data);
            }
        } catch (IOException e) {
            throw new HDTCBizException("write " + file + " failed: " + e.getMessage());
        }
        return file.toString();
    }

    /** The bytes behind a url or path, or null when it points at nothing. */
    private static byte[] read(String urlOrPath) {
        try {
            FileService attachments = FileServiceFactory.getAttachmentFileService();
            int at = urlOrPath.indexOf(ATTACHMENT_DOWNLOAD);
            if (at >= 0) {
                for (String param : urlOrPath.substring(at + ATTACHMENT_DOWNLOAD.length()).split("&")) {
                    if (param.startsWith("path=")) {
                        return readAll(attachments.getInputStream(URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8)));
                    }
                }
                return null;
            }
            Path file = Paths.get(urlOrPath);
            if (Files.isRegularFile(file)) {
                return Files.readAllBytes(file);
            }
            return readAll(attachments.getInputStream(urlOrPath));
        } catch (IOException | RuntimeException e) {
            LOG.error("read " + urlOrPath + " failed", e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
