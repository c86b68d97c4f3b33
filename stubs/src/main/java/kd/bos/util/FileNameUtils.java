// Stand-in for the host platform (kd.bos): the path a file gets in the image or attachment file service,
// its parts joined with "/" under a leading "/".
package kd.bos.util;

public class FileNameUtils {

    /** /tenant/account/app/entity/pk/fileName */
    public static String getImageFileName(String tenantId, String accountId, String appId, String entityNumber, Object pkId, String fileName) {
        return join(tenantId, accountId, appId, entityNumber, pkId, fileName);
    }

    /** /tenant/account/pk/fileName */
    public static String getAttachmentFileName(String tenantId, String accountId, Object pkId, String fileName) {
        return join(tenantId, accountId, pkId, fileName);
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append('/').append(part == null ? "" : String.valueOf(part).replace('\\', '/').replaceAll("^/+|/+$", ""));
        }
        return sb.toString();
    }
}
