// Stand-in for the host platform (kd.bos): the image and attachment file services, storing files under
// the local base folder (system property hrcc.file.base, default <java.io.tmpdir>/hrcc-files) in
// image/<path> and attachment/<path>. The attachment service also records a bos_svc_attachment row per file.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public class FileServiceFactory {

    private static final String BASE_PROPERTY = "hrcc.file.base";

    private static final Log LOG = LogFactory.getLog(FileServiceFactory.class);

    private static final FileService IMAGE = new LocalFileService("image", false);

    private static final FileService ATTACHMENT = new LocalFileService("attachment", true);

    public static FileService getImageFileService() {
        return IMAGE;
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** The local base folder every file stand-in works under, read from the setting on each call. */
    public static Path getLocalBase() {
        String base = System.getProperty(BASE_PROPERTY);
        Path path = base == null || base.trim().isEmpty()
                ? Paths.get(System.getProperty("java.io.tmpdir"), "hrcc-files")
                : Paths.get(base.trim());
        return path.toAbsolutePath().normalize();
    }

    private static final class LocalFileService implements FileService {

        private final String folder;
        private final boolean recordsAttachment;

        LocalFileService(String folder, boolean recordsAttachment) {
            this.folder = folder;
            this.recordsAttachment = recordsAttachment;
        }

        private Path root() {
            return getLocalBase().resolve(folder);
        }

        /** "/a/b.txt" for "a/b.txt", "\\a\\b.txt" or "/a/./b.txt". */
        private String canonical(String path) {
            Path root = root();
            Path file = root.resolve(path.trim().replace('\\', '/').replaceAll("^/+", "")).normalize();
            return "/" + root.relativize(file).toString().replace('\\', '/');
        }

        private Path local(String canonicalPath) {
            return root().resolve(canonicalPath.substring(1));
        }

        @Override
        public String upload(FileItem item) {
            String path = canonical(item.getPath());
            Path file = local(path);
            if (item.isCreateNewFileWhenExists() && Files.exists(file)) {
                path = freePath(path);
                file = local(path);
            }
            long size;
            try (InputStream in = item.getInStream() == null ? new ByteArrayInputStream(new byte[0]) : item.getInStream()) {
                Files.createDirectories(file.getParent());
                size = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new KDBizException("upload " + path + " failed: " + e.getMessage());
            }
            item.setPath(path);
            if (!recordsAttachment) {
                return path;
            }
            IBaseEntityService attachmentService = CommonEntityServiceFactory.getEntityService("bos_svc_attachment");
            DynamicObject row = attachmentService.generateEmptyDynamicObject();
            String number = UUID.randomUUID().toString().replace("-", "");
            row.set("number", number);
            row.set("name", item.getFileName());
            row.set("url", path);
            row.set("size", size);
            row.set("lastmodified", System.currentTimeMillis());
            attachmentService.save(row);
            return number;
        }

        /** "/a/b(1).txt", "/a/b(2).txt", ... the first that does not exist. */
        private String freePath(String path) {
            int slash = path.lastIndexOf('/');
            String name = path.substring(slash + 1);
            int dot = name.lastIndexOf('.');
            String stem = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            for (int i = 1; ; i++) {
                String candidate = path.substring(0, slash + 1) + stem + "(" + i + ")" + ext;
                if (!Files.exists(local(candidate))) {
                    return candidate;
                }
            }
        }

        @Override
        public List<String> upload(FileItem[] items) {
            List<String> answers = new ArrayList<>(items == null ? 0 : items.length);
            if (items == null) {
                return answers;
            }
            for (FileItem item : items) {
                try {
                    answers.add(upload(item));
                } catch (RuntimeException e) {
                    LOG.error("upload of " + item.getFileName() + " failed", e);
                }
            }
            return answers;
        }

        @Override
        public void delete(String path) {
            if (path == null || path.trim().isEmpty()) {
                return;
            }
            try {
                Files.deleteIfExists(local(canonical(path)));
            } catch (IOException e) {
                throw new KDBizException("delete " + path + " failed: " + e.getMessage());
            }
        }

        @Override
        public InputStream getInputStream(String path) {
            Path file = local(canonical(path));
            if (!Files.isRegularFile(file)) {
                return null;
            }
            try {
                return new ByteArrayInputStream(Files.readAllBytes(file));
            } catch (IOException e) {
                throw new KDBizException("read " + path + " failed: " + e.getMessage());
            }
        }
    }
}
