// Stand-in for the host platform (kd.bos): one error of an operation: the row it concerns (primary key)
// and the message.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private Object pkValue;
    private String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
