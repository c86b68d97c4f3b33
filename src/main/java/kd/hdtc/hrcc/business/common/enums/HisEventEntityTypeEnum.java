/*
 * Maps each history event kind to the string code returned by getType; for example, BIZ_EVENT_TYPE
 * returns "bizEvent".
 */
package kd.hdtc.hrcc.business.common.enums;

/**
 * 业务场景-历史事务类型
 */
public enum HisEventEntityTypeEnum {

    /**
     * 基础事件类型
     */
    EVENT_TYPE("event"),
    /**
     * 业务事件类型
     */
    BIZ_EVENT_TYPE("bizEvent"),
    /**
     * 版本事件类型
     */
    VER_EVENT_TYPE("verEvent");

    private String type;

    public String getType() {
        return type;
    }

    HisEventEntityTypeEnum(String type) {
        this.type = type;
    }
}
