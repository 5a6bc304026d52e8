// Stand-in for the merge server that VerifyApi talks to: a small HTTP server, JDK only, on 127.0.0.1.
// It answers from what it is sent and what it was started with (keys of conf): appID, appKey,
// accounts ("user:pwd,user2:pwd2"), sdkChannelID (else the channel it is sent), updateURL,
// isCheckAccountPwd, user and pwd (the quick-login account), gdtActionSetId and gdtKey (ad ids),
// orderExtension. It keeps the last request of each action, for tests.
package com.cyvatix.mergeSdk.server;

import com.cyvatix.sdk.pay.CyvaTixPaySDK;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MergeServer {
    private final Properties conf;
    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private int orders;
    private HttpServer server;

    public MergeServer(Properties conf) {
        this.conf = conf;
    }

    public MergeServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> received(String action) {
        return received.get(action);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        received.put(action, p);
        byte[] answer = answer(action, p).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized String answer(String action, Map<String, String> p) {
        if (!conf.getProperty("appID").equals(p.get("appID"))) return refuse("unknown app: " + p.get("appID"));
        switch (action) {
            case "init":
                String ad = conf.containsKey("gdtActionSetId") ? ",\"adExtension\":{\"gdt_user_action_set_id\":"
                        + q(conf.getProperty("gdtActionSetId")) + ",\"gdt_key\":" + q(conf.getProperty("gdtKey")) + "}" : "";
                return ok("{\"sdkChannelID\":" + conf.getProperty("sdkChannelID", p.get("channelID"))
                        + ",\"updateURL\":" + q(conf.getProperty("updateURL", "")) + ",\"isCheckAccountPwd\":"
                        + q(conf.getProperty("isCheckAccountPwd", "0")) + ",\"user\":" + q(conf.getProperty("user", ""))
                        + ",\"pwd\":" + q(conf.getProperty("pwd", "")) + ad + "}");
            case "login":
                String account = p.get("user") + ":" + p.get("pwd");
                for (String known : conf.getProperty("accounts", "").split(",")) {
                    if (known.equals(account)) {
                        return login(p.get("user"), "{\"user\":" + q(p.get("user")) + ",\"pwd\":" + q(p.get("pwd")) + "}");
                    }
                }
                return refuse("账号或密码错误");
            case "verify":
                String token = p.getOrDefault("token", "");
                int dot = token.lastIndexOf('.');
                if (dot > 0 && token.substring(dot + 1).equals(CyvaTixPaySDK.sign(token.substring(0, dot), conf.getProperty("appKey")))) {
                    return login(token.substring(0, dot), "");
                }
                return refuse("token无效");
            case "order":
                if (!userIds.containsValue(Integer.valueOf(p.getOrDefault("uid", "0"))) || Integer.parseInt(p.get("money")) <= 0) {
                    return refuse("订单无效");
                }
                return ok("{\"orderID\":\"" + (++orders) + "\",\"extension\":" + q(conf.getProperty("orderExtension", "")) + "}");
            default:
                return ok("{}");
        }
    }

    private String login(String user, String extension) {
        Integer userId = userIds.get(user);
        if (userId == null) userIds.put(user, userId = 1000 + userIds.size() + 1);
        return ok("{\"userID\":\"" + userId + "\",\"sdkUserID\":" + q(user) + ",\"sdkUserName\":" + q(user)
                + ",\"token\":\"" + UUID.randomUUID() + "\",\"extension\":" + q(extension) + "}");
    }

    private static String ok(String data) {
        return "{\"state\":{\"code\":1,\"msg\":\"ok\"},\"data\":" + data + "}";
    }

    private static String refuse(String msg) {
        return "{\"state\":{\"code\":0,\"msg\":" + q(msg) + "}}";
    }

    private static String q(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
