// Stand-in for the host platform (kd.bos): what the temp file download serves: the content of a cached file.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public interface TempFileCacheDownloadable {

    /** The cached file with this id, or null when there is none or it has expired. */
    Content getContent(String configKey, String id);

    class Content {

        private final String filename;
        private final byte[] data;

        public Content(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        public String getFilename() {
            return filename;
        }

        /** A new stream over the content on every call. */
        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
