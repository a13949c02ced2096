// Stand-in for the vendor's token service (POST <tokenUrl>/<appId>): checks the HMAC-SHA1 signature and issues tokens.
package localservices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TokenService implements HttpHandler {
    /** Token lifetime in seconds. */
    static final long TTL = 7200;

    private final Map<String, String> secrets = new HashMap<>();
    /** Issued token → expiry in epoch seconds, in issue order. */
    private final Map<String, Long> tokens = new LinkedHashMap<>();

    public synchronized void registerApp(String appId, String appSecret) {
        secrets.put(appId, appSecret);
    }

    /** Makes every token issued so far invalid, so clients get 11019 and must ask again. */
    public synchronized void expireAllTokens() {
        tokens.replaceAll((token, expiry) -> 0L);
    }

    public synchronized List<String> issued() {
        return new ArrayList<>(tokens.keySet());
    }

    /** Expiry (epoch seconds) given with an issued token, 0 for an unknown one. */
    public synchronized long expiry(String token) {
        return tokens.getOrDefault(token, 0L);
    }

    /** Checks an Authorization header value "Bearer <token>". */
    synchronized boolean isValid(String authorization) {
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        Long expiry = tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis() / 1000;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String appId = ex.getRequestURI().getPath().substring("/v1/token/".length());
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        Http.reply(ex, issue(appId, Http.str(body, "timestamp"), Http.str(body, "signature")));
    }

    private synchronized JsonObject issue(String appId, String timestamp, String signature) {
        String secret = secrets.get(appId);
        if (secret == null) {
            return Http.status("11013", "appId error");
        }
        if (!sign("appId=" + appId + "&timestamp=" + timestamp, secret).equals(signature)) {
            return Http.status("11011", "signature error");
        }
        long now = System.currentTimeMillis() / 1000;
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, now + TTL);
        JsonObject data = new JsonObject();
        data.addProperty("appId", appId);
        data.addProperty("token", token);
        data.addProperty("expireTime", now + TTL);
        data.addProperty("currentTime", now);
        JsonObject json = Http.status("00000", "ok");
        json.add("data", data);
        return json;
    }

    private static String sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
