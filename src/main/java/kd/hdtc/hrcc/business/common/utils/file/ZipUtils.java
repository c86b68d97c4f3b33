/*
 * Holds two static helpers that take a zip File; splitZipFile returns null, so callers must check
 * for null.
 */
package kd.hdtc.hrcc.business.common.utils.file;

import java.io.File;
import java.util.List;

/**
 * @ClassName：ZipUtils
 * @Description：文件处理工具(服务于导入压缩包)
 */
public class ZipUtils {

    public static void validateZipFile(File zipFile) {
    }

    public static List<File> splitZipFile(File zipFile) {
        return null;
    }
}
