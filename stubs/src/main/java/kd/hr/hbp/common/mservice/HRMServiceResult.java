// Stand-in for the HR base platform (kd.hr.hbp): the answer of a microservice call: whether it
// succeeded, its message and the data it returns (for a failed post-sync service: id -> error text).
package kd.hr.hbp.common.mservice;

import java.io.Serializable;

public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private Object returnData;

    public HRMServiceResult(boolean success, String message, Object returnData) {
        this.success = success;
        this.message = message;
        this.returnData = returnData;
    }

    public static HRMServiceResult success(Object returnData) {
        return new HRMServiceResult(true, "", returnData);
    }

    public static HRMServiceResult fail(String message, Object returnData) {
        return new HRMServiceResult(false, message, returnData);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public String toString() {
        return "HRMServiceResult{success=" + success + ", message=" + message + ", returnData=" + returnData + '}';
    }
}
