// Stand-in for the host platform (kd.bos): the site's address, a setting (system property hrcc.domain.url).
package kd.bos.url;

public class UrlService {

    private static final String DOMAIN_URL_PROPERTY = "hrcc.domain.url";

    private static final String DEFAULT_DOMAIN_URL = "http://127.0.0.1";

    /** The domain and context path of the site, without a trailing "/". */
    public static String getDomainContextUrl() {
        String url = System.getProperty(DOMAIN_URL_PROPERTY);
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_DOMAIN_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
