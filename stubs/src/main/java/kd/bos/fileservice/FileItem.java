// Stand-in for the host platform (kd.bos): one file to store in a file service: its name, its path in
// the service and its content. Compared by identity, so it can key a map while the service renames it.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String fileName;
    private String path;
    private final InputStream inStream;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inStream) {
        this.fileName = fileName;
        this.path = path;
        this.inStream = inStream;
    }

    public String getFileName() {
        return fileName;
    }

    /** The path in the file service; after an upload, the path the file was stored at. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public InputStream getInStream() {
        return inStream;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    /** true: a file already at the path is kept and the new one gets a free name next to it. */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
