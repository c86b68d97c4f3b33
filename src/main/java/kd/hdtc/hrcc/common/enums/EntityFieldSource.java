/*
 * Maps where an entity field lives (header, entry or sub-entry) to the lowercase source code that
 * getValue returns.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 实体字段来源Enum
 */
public enum EntityFieldSource {

    /**
     * 表头
     */
    HEAD("head"),
    /**
     * 分录
     */
    ENTRY("entry"),
    /**
     * 子分录
     */
    SUB_ENTRY("subentry");

    /**
     * 来源编码
     */
    private final String value;

    EntityFieldSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
