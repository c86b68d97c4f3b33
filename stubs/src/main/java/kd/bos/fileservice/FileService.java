// Stand-in for the host platform (kd.bos): a file service that stores files by their path.
package kd.bos.fileservice;

import java.io.InputStream;
import java.util.List;

public interface FileService {

    /**
     * Stores the item's content at its path (setting the item's path to where it went) and answers
     * the image service: the path; the attachment service: the number of the attachment row it records.
     */
    String upload(FileItem item);

    /** Stores every item; the answers of the items stored, in order. An item that fails is left out. */
    List<String> upload(FileItem[] items);

    /** Deletes the file at the path, if there is one. */
    void delete(String path);

    /** The content of the file at the path, or null if there is none. */
    InputStream getInputStream(String path);
}
