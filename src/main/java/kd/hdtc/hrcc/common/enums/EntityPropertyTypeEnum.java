package kd.hdtc.hrcc.common.enums;

/**
 * 实体属性类型 - marks the kind of a FieldBo whose value is not a plain value.
 */
public enum EntityPropertyTypeEnum {

    /**
     * 基础资料属性
     */
    BASE_DATA_PROP("#baseDataProp"),
    /**
     * 多选基础资料属性
     */
    MUL_BASE_DATA_PROP("#mulBaseDataProp"),
    /**
     * 分录属性
     */
    ENTRY_PROP("#entryProp"),
    /**
     * 子分录属性
     */
    SUB_ENTRY_PROP("#subEntryProp"),
    /**
     * 多语言文本属性
     */
    MUL_I_LANG_TEXT_PROP("#mulILangTextProp");

    /**
     * The stored type marker. It starts with "#", so it never equals a property name.
     */
    private final String type;

    EntityPropertyTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
