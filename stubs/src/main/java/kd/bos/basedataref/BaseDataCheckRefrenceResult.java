// Stand-in for the host platform (kd.bos): the finding that a basedata row is referred to, and where.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    /** Whether the row is referred to (there is where). */
    public boolean isRefence() {
        return refenceKey != null;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }

    @Override
    public String toString() {
        return String.valueOf(refenceKey);
    }
}
