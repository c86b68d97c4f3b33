package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 文件导入模板Util
 */
public class FileImportFileNameUtils {

    /**
     * 压缩包名分割标志
     */
    private static final String SEGMENT_SEPARATOR = "___";

    public static final String SPACIAL_IDE = "spacialIde";

    public static final String VALIDATE_NAME = "validate_name";

    /**
     * 获取文件前缀
     * @param fullFileName 全词
     * @return 前缀
     */
    public static String getFilePrefixName(String fullFileName) {
        if (StringUtils.isEmpty(fullFileName)) {
            return "";
        }
        int dotIndex = fullFileName.lastIndexOf(".");
        //无后缀时整个文件名即为前缀
        if (dotIndex < 0) {
            return fullFileName;
        }
        return fullFileName.substring(0, dotIndex);
    }

    /**
     * 切割文件名
     * @param fileName 文件名
     * @return 切割后字符串
     */
    public static String[] splitFileNameBySeparator(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }
        // split reads "___" as a regex of literal underscores and drops trailing empty parts, so
        // "a____b" gives "a" and "_b".
        return fileName.split(SEGMENT_SEPARATOR);
    }

    /**
     * 验证文件名
     * @param fileName 文件名
     * @param length 词长度
     * @return boolean 是否符合期望词长度
     */
    public static boolean validateFileNameByLength(String fileName, int length) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        return fileName.split(SEGMENT_SEPARATOR).length == length
                || fileName.split(SEGMENT_SEPARATOR).length == length + 1;
    }

    /**
     * 构建关系字典
     *
     * @param fileName    文件名
     * @param keyHashSet  头字段编码
     * @return 字段关系字典
     */
    public static Map<String, String> buildMapByKey(String fileName, LinkedHashSet<String> keyHashSet) {

        // Needs the marker segment plus one per key, or one more. The count is taken on the name
        // with its extension.
        if (StringUtils.isEmpty(fileName) || CollectionUtils.isEmpty(keyHashSet)
                || !validateFileNameByLength(fileName, keyHashSet.size() + 1)
        ) {
            return null;
        }

        //确认文件名称下标
        int dotIndex = fileName.lastIndexOf(".");
        // Cuts at the last dot, as getFilePrefixName does, so a dot inside a segment stays.
        if (dotIndex > 0) {
            fileName = fileName.substring(0, dotIndex);
        }

        String[] nameArr = splitFileNameBySeparator(fileName);

        if (nameArr == null) {
            return new HashMap<>();
        }
        //计数器
        AtomicInteger segmentIndex = new AtomicInteger();
        //字段关系字典
        Map<String, String> map = new HashMap<>(keyHashSet.size() + 1);

        //标识符号
        map.put(SPACIAL_IDE, nameArr[segmentIndex.getAndIncrement()]);

        //字段名称
        keyHashSet.forEach(data -> map.put(data, nameArr[segmentIndex.getAndIncrement()]));

        // Example: keys {code, name} and "T___001___Tom___x.xlsx" give segmentIndex 3 against
        // length 4, so validate_name is "T___001___Tom", the same as for "T___001___Tom.xlsx"
        // without the extra segment.
        if (segmentIndex.get() == nameArr.length - 1) {
            //多出一段时，拼接除最后一段外的部分作为校验名称
            StringBuilder trueValidateName = new StringBuilder();
            for (int index = 0; index < nameArr.length - 1; index++) {
                trueValidateName.append(index > 0 ? SEGMENT_SEPARATOR : "").append(nameArr[index]);
            }
            map.put(VALIDATE_NAME, trueValidateName.toString());

        } else {
            map.put(VALIDATE_NAME, fileName);
        }

        return map;
    }
}
