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
// until set back to null; an unknown token or path answers status false too.
package kd.hdtc.hrdbs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

public final class OtherEnvironmentServer implements AutoCloseable {

    private static final String DATA_PATH = "/kapi/v2/hrcc/openapi/hrcc/getDynamicData";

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
        return "http://127.0.0.1:" + server.getAddress().getPort();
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

    /** Copies of the rows as they stand now, each under its entity's number and its id. */
    public OtherEnvironmentServer putRows(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            rows.computeIfAbsent(obj.getDataEntityType().getName(), k -> new ConcurrentHashMap<>())
                    .put(String.valueOf(obj.getPkValue()), rowJson(obj));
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
        try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            JSONObject request = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            JSONObject answer = BosApiUtil.LOGIN_PATH.equals(path) ? login(request)
                    : DATA_PATH.equals(path) ? data(query == null ? "" : query.replaceFirst("^access_token=", ""), request)
                    : answer(false, "no such path: " + path, null);
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            out.write(bytes);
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
        if (!tokens.contains(token)) {
            return answer(false, "invalid access token", null);
        }
        String failure = dataFailure;
        if (failure != null) {
            return answer(false, failure, null);
        }
        JSONObject asked = request.getJSONObject("dynDataModelMap");
        dataRequests.add(asked);
        JSONObject data = new JSONObject(true);
        for (String entity : asked.keySet()) {
            JSONObject entityRows = new JSONObject(true);
            Map<String, JSONObject> held = rows.getOrDefault(entity, Map.of());
            for (Object pk : asked.getJSONArray(entity)) {
                JSONObject row = held.get(String.valueOf(pk));
                if (row != null) {
                    entityRows.put(String.valueOf(pk), row);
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

    // ---- rows in the shape the compare reads

    private static JSONObject rowJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object value = value(row.get(p.getName()));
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
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }
}
