// Stand-in for the host platform (kd.bos): where a basedata row is referred to: the referring entity,
// and the table and column that hold the reference.
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final String refTable;
    private final String refCol;

    public BaseDataRefenceKey(String refEntityKey, String refTable, String refCol) {
        this.refEntityKey = refEntityKey;
        this.refTable = refTable;
        this.refCol = refCol;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public String getRefCol() {
        return refCol;
    }

    @Override
    public String toString() {
        return refEntityKey + ":" + refTable + "." + refCol;
    }
}
