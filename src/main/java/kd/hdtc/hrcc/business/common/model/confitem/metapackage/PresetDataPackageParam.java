/*
 * Describes which preset records of one entity, in one application, to package, and builds a list
 * of such descriptions from maps. validAndToBoList requires an appId, an entityNumber and a
 * non-empty idList in each map. It reports each gap with its 1-based row number and records the
 * failures on the result object that is passed in. cloudId is never read from the maps.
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

/**
 * 基础资料预置数据配置
 */
public class PresetDataPackageParam implements Serializable {
    /**
     * 所属平台id
     */
    private String cloudId;

    /**
     * 应用id
     */
    private String appId;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * PK列表
     */
    private List<Object> idList;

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Object> getIdList() {
        return idList;
    }

    public void setIdList(List<Object> idList) {
        this.idList = idList;
    }

    /**
     * Returns one param per input map, valid or not; any failure marks result as unsuccessful, so
     * result must be non-null whenever a row can fail.
     */
    public static List<PresetDataPackageParam> validAndToBoList(List<Map<String, Object>> presetDataPackageParamMapList, MetaDataPackageResult result) {
        if (CollectionUtils.isEmpty(presetDataPackageParamMapList)) {
            // Empty input returns null and leaves result unchanged.
            return null;
        }

        List<PresetDataPackageParam> presetDataPackageParamList = new ArrayList<>(presetDataPackageParamMapList.size());
        StringBuilder errorMsg = new StringBuilder();
        for (int index = 0, size = presetDataPackageParamMapList.size(); index < size; index++) {
            Map<String, Object> mapInfo = presetDataPackageParamMapList.get(index);
            PresetDataPackageParam param = new PresetDataPackageParam();

            // An explicit null value counts as empty, here and for entityNumber below.
            String appInfo = Objects.toString(mapInfo.get("appId"), "");
            if (StringUtils.isNotEmpty(appInfo)) {
                param.setAppId(appInfo);
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行appId不能为空", "PresetDataPackageParam_1", "hdtc-hrcc-business", new Object[0]), index + 1));
            }

            // Example: a map whose entityNumber is the Integer 123 is accepted as "123", because
            // the value goes through toString.
            String entityNumber = Objects.toString(mapInfo.get("entityNumber"), "");
            if (StringUtils.isNotEmpty(entityNumber)) {
                param.setEntityNumber(entityNumber);
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行entityNumber不能为空", "PresetDataPackageParam_2", "hdtc-hrcc-business", new Object[0]), index + 1));
            }

            // With no idList key, the default empty list fails the check; a value that is present
            // but not a List throws ClassCastException.
            List<Object> idList = (List) mapInfo.getOrDefault("idList", new ArrayList<>(10));
            if (CollectionUtils.isNotEmpty(idList)) {
                param.setIdList(idList);
            } else {
                errorMsg.append(String.format(ResManager.loadKDString("第%1$s行idList不能为空", "PresetDataPackageParam_3", "hdtc-hrcc-business", new Object[0]), index + 1));
            }

            // The param is added even when invalid, so the caller must check result before using
            // the list.
            presetDataPackageParamList.add(param);
        }

        // 存在校验失败信息
        if (errorMsg.length() > 0) {
            result.setSuccess(false);
            String msg = result.getMsg();
            // Earlier text in result is kept and these errors are appended directly after it.
            StringBuilder resultInfo = new StringBuilder(StringUtils.isEmpty(msg) ? "" : msg);
            resultInfo.append(errorMsg);
            result.setMsg(resultInfo.toString());
        }
        return presetDataPackageParamList;
    }
}
