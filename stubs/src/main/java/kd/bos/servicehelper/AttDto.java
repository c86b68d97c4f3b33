// Stand-in for the host platform (kd.bos): one stored file to bind to an attachment field.
package kd.bos.servicehelper;

public class AttDto {

    private String path;
    private String attKey;
    private Long size;
    private String entryPkId;

    /** The file's path in the attachment file service. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The attachment field's key. */
    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /** The pk of the row holding the field: the data row for a head field, else the entry row. */
    public void setEntryPkId(String entryPkId) {
        this.entryPkId = entryPkId;
    }
}
