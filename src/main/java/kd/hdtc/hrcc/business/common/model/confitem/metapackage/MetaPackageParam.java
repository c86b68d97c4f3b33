/*
 * Describes one metadata packaging request and builds a list of such requests from loosely typed
 * maps. A request holds a platform id, an application id, whether to take all of that
 * application's metadata, and page ids. validAndToBoList copies each map into a param and collects
 * a message for every missing appId or pageIdList. If any row fails, it marks the passed result as
 * unsuccessful and appends the messages to its text.
 */
package kd.hdtc.hrcc.business.common.model.confitem.metapackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class MetaPackageParam implements Serializable {

    /** 所属平台id */
    private String cloudId;

    /** 应用id */
    private String appId;

    /** 是否应用下的所有元数据都打包 */
    private boolean isPackageAppMataData = false;

    /** 页面标识列表 */
    private List<String> pageIdList;

    /**
     * 系统云信息key
     */
    public static final String CLOUD_INFO_KEY = "cloudInfo";

    /**
     * 应用信息key
     */
    public static final String APP_INFO_KEY = "appInfo";

    /**
     * 页面key
     */
    public static final String PAGE_KEY = "page";

    /**
     * 脚本Key
     */
    public static final String SCRIPT_KEY = "script";

    /**
     * 单据类型key
     */
    public static final String BILL_TYPE_KEY = "billType";

    /**
     * 编码角色key
     */
    public static final String CODE_ROLE_KEY = "codeRole";

    /**
     * 工作台key
     */
    public static final String WK_BENCH_KEY = "wkBench";

    /**
     * 对象方案key
     */
    public static final String DB_SCHEME_KEY = "dbScheme";

    /**
     * 基础数据文件预置数据key
     */
    public static final String PRESET_DATA_KEY = "preinsData";

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getPageIdList() {
        return pageIdList;
    }

    public void setPageIdList(List<String> pageIdList) {
        this.pageIdList = pageIdList;
    }

    public boolean isPackageAppMataData() {
        return isPackageAppMataData;
    }

    public void setPackageAppMataData(boolean packageAppMataData) {
        isPackageAppMataData = packageAppMataData;
    }

    /**
     * The result parameter is written only when some row fails, and it must be non-null in that
     * case.
     */
    public static List<MetaPackageParam> validAndToBoList(List<Map<String, Object>> metaPackageParamMapList, MetaDataPackageResult result) {
        if (CollectionUtils.isEmpty(metaPackageParamMapList)) {
            // Empty input returns null rather than an empty list and leaves result untouched, so
            // callers must check for null.
            return null;
        }

        List<MetaPackageParam> metaPackageParamList = new ArrayList<>(metaPackageParamMapList.size());
        // Errors from every row collect here, so one call reports all bad rows instead of stopping
        // at the first.
        StringBuilder errorMsg = new StringBuilder();
        for (int index = 0, size = metaPackageParamMapList.size(); index < size; index++) {
            Map<String, Object> mapInfo = metaPackageParamMapList.get(index);
            MetaPackageParam param = new MetaPackageParam();
            // An explicit null counts as empty. A missing or empty cloudId is allowed and only
            // leaves the field unset.
            String cloudInfo = Objects.toString(mapInfo.get("cloudId"), "");
            if (StringUtils.isNotEmpty(cloudInfo)) {
                param.setCloudId(cloudInfo);
            }

            String appInfo = Objects.toString(mapInfo.get("appId"), "");
            if (StringUtils.isNotEmpty(appInfo)) {
                param.setAppId(appInfo);
            } else {
                // Row numbers are 1-based: a blank appId in the third map, at index 2, produces
                // the message for row 3.
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行appId不能为空", "MetaPackageParam_1", "hdtc-hrcc-business", new Object[0]), index + 1));
            }

            // A missing key means false; a value of another type fails the cast with
            // ClassCastException.
            Boolean isPackageAppMataData = (Boolean) mapInfo.getOrDefault("isPackageAppMataData", Boolean.FALSE);
            param.setPackageAppMataData(isPackageAppMataData);

            // A missing key falls back to an empty list, which then fails the check below; a
            // non-empty list is stored as the same object, not a copy.
            List<String> pageList = (List) mapInfo.getOrDefault("pageIdList", new ArrayList<>(10));
            if (CollectionUtils.isNotEmpty(pageList)) {
                param.setPageIdList(pageList);
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行pageIdList不能为空", "MetaPackageParam_2", "hdtc-hrcc-business", new Object[0]), index + 1));
            }

            // Failed rows are still added, so the returned list always has one entry per input
            // map.
            metaPackageParamList.add(param);
        }

        // 存在校验失败信息
        if (errorMsg.length() > 0) {
            result.setSuccess(false);
            String msg = result.getMsg();
            // Text already in result is kept and the new errors follow it with no separator, so
            // calls that share one result add up their messages.
            StringBuilder resultInfo = new StringBuilder(StringUtils.isEmpty(msg) ? "" : msg);
            resultInfo.append(errorMsg);
            result.setMsg(resultInfo.toString());
        }
        return metaPackageParamList;
    }
}
