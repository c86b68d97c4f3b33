// Stand-in for the host platform (kd.bos): an attachment field; its rows refer to attachment rows (fbasedataid).
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {

    private int maxAtmCount;
    private int maxAtmSize;
    private String extendName;
    private boolean checkDuplicateFileName;

    public int getMaxAtmCount() {
        return maxAtmCount;
    }

    public void setMaxAtmCount(int maxAtmCount) {
        this.maxAtmCount = maxAtmCount;
    }

    /** In megabytes. */
    public int getMaxAtmSize() {
        return maxAtmSize;
    }

    public void setMaxAtmSize(int maxAtmSize) {
        this.maxAtmSize = maxAtmSize;
    }

    /** The allowed suffixes, comma separated; empty allows any. */
    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public boolean getCheckDuplicateFileName() {
        return checkDuplicateFileName;
    }

    public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
        this.checkDuplicateFileName = checkDuplicateFileName;
    }
}
