/*
 * Holds string keys for the bizappid field, a path separator and two entity names.
 */
package kd.hdtc.hrcc.business.common.constants;

/**
 * 文件信息常量
 *
 **/
public interface FileConstants {
    String BIZAPPID = "bizappid";

    String FORWARD_SLASH = "/";

    String BOS_FORM_ENTITY = "bos_formmeta";

    String BOS_BIZAPP_ENTITY = "bos_devportal_bizapp";
}
