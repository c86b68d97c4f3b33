// Stand-in for the base library (kd.hdtc.hrdbs): its business exception.
package kd.hdtc.hrdbs.common.exception;

import kd.bos.exception.KDBizException;

public class HDTCBizException extends KDBizException {

    public HDTCBizException(String message) {
        super(message);
    }
}
