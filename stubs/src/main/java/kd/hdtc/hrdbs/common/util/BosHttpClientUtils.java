// Stand-in for the base library (kd.hdtc.hrdbs): HTTP calls to another environment, made for real with
// java.net.http.HttpClient. A failed call (no answer, or an HTTP status other than 2xx) throws
// HDTCBizException with the reason.
package kd.hdtc.hrdbs.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class BosHttpClientUtils {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** POSTs the JSON text to the url and gives the answer's body. */
    public static String doPostByHttpClient(String url, String json) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException e) {
            throw new HDTCBizException("not a url: " + url);
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new HDTCBizException("POST " + url + " failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HDTCBizException("POST " + url + " interrupted");
        }
        if (response.statusCode() / 100 != 2) {
            throw new HDTCBizException("POST " + url + " answered HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
