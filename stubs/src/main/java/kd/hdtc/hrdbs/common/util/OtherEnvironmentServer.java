// Stand-in for the base library (kd.hdtc.hrdbs): the other environment of a compare, a host reached over
// HTTP, here a JDK HttpServer on 127.0.0.1. OtherEnvironmentServer.start(port) (0: any free port) runs it;
// getUrl() is the evnurl to put in a ricc_destaccount row; close() stops it.
//   POST /api/login/mobile  {"user", "accountId", "appId", "appSecret", "evnType"}
//        -> {"status": true, "message": "", "data": {"access_token": t}}; the user, account and secret are
//        checked when account(...) set them (null: any)
//   POST /kapi/v2/hrcc/openapi/hrcc/getDynamicData?access_token=t  {"dynDataModelMap": {entity: [pk, ...]}}
//        -> {"status": true, "message": "", "data": {entity: {pk: {field: value}}}} from the rows it holds
// Rows: putRows(DynamicObject...) (taken at once, in the shape the compare reads: a multi-language text
// {lang: text}, a reference {id, number}, an entry or multi-select basedata a list of rows ({pkid,
// fbasedataid}), a date epoch millis; empty values left out).
// Failures for tests: failData("text") makes every data call answer {"status": false, "message": "text"}
// until set back to null; an unknown token answers status false too.
package kd.hdtc.hrdbs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

public final class OtherEnvironmentServer implements AutoCloseable {

    public static final String LOGIN_PATH = BosApiUtil.LOGIN_PATH;
    public static final String DATA_PATH = "/kapi/v2/hrcc/openapi/hrcc/getDynamicData";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Map<String, JSONObject>> rows = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> dataRequests = new CopyOnWriteArrayList<>();
    private volatile String accountId;
    private volatile String appSecret;
    private volatile String user;
    private volatile String dataFailure;

    private OtherEnvironmentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "other-environment");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static OtherEnvironmentServer start(int port) throws IOException {
        return new OtherEnvironmentServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The account, app secret and user a login must give; null accepts any. */
    public OtherEnvironmentServer account(String accountId, String appSecret, String user) {
        this.accountId = accountId;
        this.appSecret = appSecret;
        this.user = user;
        return this;
    }

    public void failData(String message) {
        this.dataFailure = message;
    }

    /** A row of the entity as field -> value; its key is its "id". */
    private OtherEnvironmentServer putRow(String entity, Map<String, ?> row) {
        JSONObject json = (JSONObject) JSON.toJSON(row);
        Object id = json.get("id");
        if (id == null) {
            throw new IllegalArgumentException("a row of " + entity + " needs an id");
        }
        rows.computeIfAbsent(entity, k -> new ConcurrentHashMap<>()).put(String.valueOf(id), json);
        return this;
    }

    /** Copies of the rows as they stand now, each under its entity's number. */
    public OtherEnvironmentServer putRows(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            putRow(obj.getDataEntityType().getName(), rowJson(obj));
        }
        return this;
    }

    /** The dynDataModelMap of each data call received, in order. */
    public List<JSONObject> dataRequests() {
        return new ArrayList<>(dataRequests);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- the calls

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = path(exchange.getRequestURI());
            JSONObject answer;
            int status = 200;
            if (!LOGIN_PATH.equals(path) && !DATA_PATH.equals(path)) {
                status = 404;
                answer = answer(false, "no such path: " + path, null);
            } else if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                status = 405;
                answer = answer(false, "only POST is served", null);
            } else {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                try {
                    JSONObject request = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
                    answer = LOGIN_PATH.equals(path) ? login(request)
                            : data(query(exchange.getRequestURI().getRawQuery(), "access_token"), request);
                } catch (RuntimeException e) {
                    answer = answer(false, "bad request: " + e.getMessage(), null);
                }
            }
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject login(JSONObject request) {
        if (accountId != null && !accountId.equals(request.getString("accountId"))
                || appSecret != null && !appSecret.equals(request.getString("appSecret"))
                || user != null && !user.equals(request.getString("user"))) {
            return answer(false, "wrong account, app secret or user", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JSONObject data = new JSONObject();
        data.put("access_token", token);
        return answer(true, "", data);
    }

    private JSONObject data(String token, JSONObject request) {
        if (token == null || !tokens.contains(token)) {
            return answer(false, "invalid access token", null);
        }
        String failure = dataFailure;
        if (failure != null) {
            return answer(false, failure, null);
        }
        JSONObject asked = request.getJSONObject("dynDataModelMap");
        if (asked == null) {
            return answer(false, "dynDataModelMap is missing", null);
        }
        dataRequests.add(asked);
        JSONObject data = new JSONObject(true);
        for (String entity : asked.keySet()) {
            JSONObject entityRows = new JSONObject(true);
            Map<String, JSONObject> held = rows.getOrDefault(entity, Map.of());
            JSONArray pks = asked.getJSONArray(entity);
            for (int i = 0; pks != null && i < pks.size(); i++) {
                JSONObject row = pks.get(i) == null ? null : held.get(String.valueOf(pks.get(i)));
                if (row != null) {
                    entityRows.put(String.valueOf(pks.get(i)), row);
                }
            }
            data.put(entity, entityRows);
        }
        return answer(true, "", data);
    }

    private static JSONObject answer(boolean status, String message, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
        answer.put("message", message);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    /** The path asked for, "//" and more slashes read as one ("<evnurl>/" + "/kapi/..." reads "//kapi" as a host). */
    private static String path(URI uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            path = "/" + uri.getAuthority() + path;
        }
        return path.replaceAll("/{2,}", "/");
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    // ---- rows in the shape the compare reads

    private static JSONObject rowJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if ((p instanceof BasedataProp || p instanceof ItemClassProp) && v == null) {
                Object id = row.getRefId(p.getName());
                if (id != null && !"".equals(id) && !"0".equals(id.toString())) {
                    JSONObject ref = new JSONObject(true);
                    ref.put("id", id);
                    json.put(p.getName(), ref);
                }
                continue;
            }
            Object value = value(v);
            if (value != null) {
                json.put(p.getName(), value);
            }
        }
        return json;
    }

    /** The JSON form of a value; null when empty. */
    private static Object value(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray list = new JSONArray();
            for (DynamicObject item : (DynamicObjectCollection) v) {
                list.add(rowJson(item));
            }
            return list.isEmpty() ? null : list;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            JSONObject json = new JSONObject(true);
            json.put("id", ref.getPkValue());
            if (ref.getDataEntityType().getProperty("number") != null) {
                json.put("number", ref.getString("number"));
            }
            return json;
        }
        if (v instanceof Map) {
            JSONObject json = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, t) -> {
                if (t != null) {
                    json.put(String.valueOf(k), t);
                }
            });
            return json.isEmpty() ? null : json;
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty() ? null : JSON.toJSON(v);
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }
}
