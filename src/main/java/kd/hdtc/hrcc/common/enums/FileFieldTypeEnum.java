/*
 * Kinds of file-holding field, each with a type code; getByType finds the constant for a code by a
 * linear scan over values().
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 附件导入 - 文件字段类型Enum
 */
public enum FileFieldTypeEnum {

    /**
     * 图片字段
     */
    PICTURE("picture"),
    /**
     * 附件字段
     */
    ATTACHMENT_FIELD("attachmentfield"),
    /**
     * 附件面板
     */
    ATTACHMENT_PANEL("attachmentpanel");

    /**
     * 类型编码
     */
    private final String type;

    FileFieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 根据类型编码获取枚举，未知编码返回null
     */
    public static FileFieldTypeEnum getByType(String type) {
        for (FileFieldTypeEnum value : values()) {
            // equals is called on the constant's code, so a null argument matches nothing and
            // getByType returns null instead of throwing.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
