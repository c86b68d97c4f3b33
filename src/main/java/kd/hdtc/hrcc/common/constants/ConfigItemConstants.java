package kd.hdtc.hrcc.common.constants;

/**
 * 配置项常量
 *
 **/
public interface ConfigItemConstants {
    /**
     * 英文双引号，提示信息中包裹字段名称的前后缀（前后相同，故不用中文引号）
     */
    String DOUBLE_QUOTATION_MARKS = "\"";
}
