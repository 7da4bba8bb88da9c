/*
 * A plain stand-in for the WeChat API server (api.weixin.qq.com), which these machines cannot
 * reach. It is not the real service: it answers only the four calls WeChatMiniAppService makes,
 * computing each answer from the request, and keeps its state in memory.
 *
 * Run: java stubs/WeChatApiStub.java KEYSTORE APPID SECRET
 * It serves HTTPS on 127.0.0.1:443 with the certificate in the PKCS12 keystore KEYSTORE, whose
 * password is "changeit".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeChatApiStub {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> USED_CODES = ConcurrentHashMap.newKeySet();
    private static final Set<String> OPENIDS = ConcurrentHashMap.newKeySet();
    private static String appId;
    private static String secret;

    public static void main(String[] args) throws Exception {
        appId = args[1];
        secret = args[2];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WeChatApiStub::handle);
        server.start();
        System.out.println("WeChat API stand-in listening on 127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = "application/json";
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/cgi-bin/token" -> reply = token(query);
            case "/sns/jscode2session" -> {
                reply = session(query);
                // The real server labels this reply text/plain.
                contentType = "text/plain";
            }
            case "/cgi-bin/message/subscribe/send" -> reply = subscribe(query, body);
            case "/wxa/business/getuserphonenumber" -> reply = phoneNumber(query, body);
            default -> reply = error(404, "not found");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String token(Map<String, String> query) {
        String credentialError = checkCredentials(query);
        if (credentialError != null) {
            return credentialError;
        }
        String token = randomText(48);
        // Tokens here stay valid for the life of the process whatever expires_in says, unlike the
        // real service, where a token expires.
        TOKENS.add(token);
        return "{\"access_token\":\"" + token + "\",\"expires_in\":7200}";
    }

    private static String session(Map<String, String> query) {
        String credentialError = checkCredentials(query);
        if (credentialError != null) {
            return credentialError;
        }
        String code = query.getOrDefault("js_code", "");
        // A login code is good for one exchange only.
        if (code.isEmpty() || !USED_CODES.add(code)) {
            return error(40029, "invalid code");
        }
        // The openid here is derived from the login code, so each new code gives a new openid; the
        // real service returns the same openid for the same user.
        String openid = "o" + UUID.nameUUIDFromBytes((appId + ":" + code).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        OPENIDS.add(openid);
        return "{\"openid\":\"" + openid + "\",\"session_key\":\"" + randomText(16) + "\"}";
    }

    private static String subscribe(Map<String, String> query, String body) {
        if (!TOKENS.contains(query.get("access_token"))) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (!OPENIDS.contains(jsonString(body, "touser"))) {
            return error(40003, "invalid openid");
        }
        // Any non-empty template_id is accepted here, whereas the real service rejects ids that
        // are not templates of the app.
        if (jsonString(body, "template_id").isEmpty()) {
            return error(40037, "invalid template_id");
        }
        System.out.println("Subscribe message received: " + body);
        return error(0, "ok");
    }

    private static String phoneNumber(Map<String, String> query, String body) {
        if (!TOKENS.contains(query.get("access_token"))) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        String code = jsonString(body, "code");
        if (code.isEmpty()) {
            return error(40029, "invalid code");
        }
        // The number is derived from the code's hash, whereas the real service returns the user's
        // own phone number.
        String number = String.format("138%08d", Math.floorMod(code.hashCode(), 100_000_000));
        return "{\"errcode\":0,\"errmsg\":\"ok\",\"phone_info\":{\"phoneNumber\":\"" + number
                + "\",\"purePhoneNumber\":\"" + number + "\",\"countryCode\":\"86\",\"watermark\":{\"appid\":\""
                + appId + "\",\"timestamp\":" + Instant.now().getEpochSecond() + "}}}";
    }

    private static String checkCredentials(Map<String, String> query) {
        if (!appId.equals(query.get("appid"))) {
            return error(40013, "invalid appid");
        }
        if (!secret.equals(query.get("secret"))) {
            return error(40125, "invalid appsecret");
        }
        return null;
    }

    private static String error(int errcode, String errmsg) {
        return "{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg + "\"}";
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    // Reads one top-level string field of a flat JSON body; "" when absent or null.
    private static String jsonString(String json, String field) {
        Matcher matcher = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }
}
