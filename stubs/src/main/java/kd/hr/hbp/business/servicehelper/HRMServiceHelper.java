// Stand-in for the HR base platform (kd.hr.hbp): calls a business service of another app. The one app
// served is "ricc" of cloud "imsc" (RiccAppService, in this JVM); any other app throws KDBizException.
package kd.hr.hbp.business.servicehelper;

import kd.bos.exception.KDBizException;

public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("imsc".equals(cloudId) && "ricc".equals(appId)) {
            return RiccAppService.invoke(serviceName, methodName, params);
        }
        throw new KDBizException("no app " + cloudId + "/" + appId + " to call " + serviceName + "." + methodName);
    }
}
