// Stand-in for the base library (kd.hdtc.hrdbs): logs in to another environment over HTTP as a user given
// by mobile phone. It POSTs {"user", "accountId", "appId", "appSecret", "evnType"} from the login params
// (targetdatacenteruser, accountId, appId, appsecuret, evntype) to <evnurl>/api/login/mobile and reads the
// answer {"status": true, "data": {"access_token": ...}}; a missing url, a failed call or status false
// throws HDTCBizException with the answer's message. OtherEnvironmentServer answers that call.
package kd.hdtc.hrdbs.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class BosApiUtil {

    public static final String LOGIN_PATH = "/api/login/mobile";

    /** The access token of the login. */
    public static String doLoginByMobilePhone(Map<String, Object> loginParams) {
        Object url = loginParams == null ? null : loginParams.get("evnurl");
        if (url == null || url.toString().trim().isEmpty()) {
            throw new HDTCBizException("login to the target environment: its url is missing");
        }
        String base = url.toString().trim().replaceAll("/+$", "");
        JSONObject body = new JSONObject(true);
        body.put("user", loginParams.get("targetdatacenteruser"));
        body.put("accountId", loginParams.get("accountId"));
        body.put("appId", loginParams.get("appId"));
        body.put("appSecret", loginParams.get("appsecuret"));
        body.put("evnType", loginParams.get("evntype"));
        String answer = BosHttpClientUtils.doPostByHttpClient(base + LOGIN_PATH, body.toJSONString());
        JSONObject json;
        try {
            json = JSON.parseObject(answer);
        } catch (RuntimeException e) {
            throw new HDTCBizException("login to " + base + ": the answer is not JSON: " + answer);
        }
        if (json == null) {
            throw new HDTCBizException("login to " + base + " failed: empty answer");
        }
        JSONObject data = json.getJSONObject("data");
        String token = data == null ? null : data.getString("access_token");
        if (!json.getBooleanValue("status") || token == null || token.isEmpty()) {
            throw new HDTCBizException("login to " + base + " failed: " + json.getString("message"));
        }
        return token;
    }
}
