// Stand-in for the host platform (kd.bos): the temp file cache. A file is kept under the local base
// folder as tempfile/<id>/<name>, with its expiry time in tempfile/<id>.expire, and reached by the url
// "tempfile/download.do?configKey=hrcc.tempfile&id=<id>" (relative to the domain context url).
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache implements TempFileCacheDownloadable {

    private static final String CONFIG_KEY = "hrcc.tempfile";

    private static final String DOWNLOAD_PATH = "tempfile/download.do";

    private static Path root() {
        return FileServiceFactory.getLocalBase().resolve("tempfile");
    }

    /** Keeps the content for timeoutSeconds (0 or less: no expiry) and answers its relative url. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        Path dir = root().resolve(id);
        try {
            Files.createDirectories(dir);
            Files.copy(in, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            long expire = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
            Files.write(root().resolve(id + ".expire"), String.valueOf(expire).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("saveAsUrl " + name + " failed: " + e.getMessage());
        }
        return DOWNLOAD_PATH + "?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    /** The content behind a url from saveAsUrl, with or without the domain in front; null if none. */
    public Content getContentByUrl(String url) {
        int at = url == null ? -1 : url.indexOf(DOWNLOAD_PATH + "?");
        return at < 0 ? null : getContent(CONFIG_KEY, url.substring(url.lastIndexOf("id=") + 3));
    }

    @Override
    public Content getContent(String configKey, String id) {
        Path dir = root().resolve(id);
        Path expireFile = root().resolve(id + ".expire");
        try {
            if (!Files.isDirectory(dir)) {
                return null;
            }
            long expire = Files.exists(expireFile) ? Long.parseLong(new String(Files.readAllBytes(expireFile), StandardCharsets.UTF_8).trim()) : 0L;
            if (expire > 0 && expire < System.currentTimeMillis()) {
                remove(dir, expireFile);
                return null;
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                for (Path file : files) {
                    return new Content(file.getFileName().toString(), Files.readAllBytes(file));
                }
            }
            return null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static void remove(Path dir, Path expireFile) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
        }
        Files.deleteIfExists(dir);
        Files.deleteIfExists(expireFile);
    }
}
