// Stand-in for the app's engine-settings service (GET /comm/setting/getSetting): answers the settings held per app_name.
package localservices;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class SettingsService implements HttpHandler {
    private final Map<String, JsonElement> settings = new HashMap<>();

    public synchronized void putSettings(String appName, Map<String, ?> values) {
        settings.put(appName, new Gson().toJsonTree(values));
    }

    public synchronized void putSettings(String appName, String json) {
        settings.put(appName, JsonParser.parseString(json));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JsonElement data;
        synchronized (this) {
            data = settings.get(Http.query(ex.getRequestURI().getRawQuery()).get("app_name"));
        }
        JsonObject json = new JsonObject();
        json.addProperty("code", data == null ? 1 : 0);
        json.addProperty("msg", data == null ? "unknown app" : "ok");
        json.add("data", data);
        Http.reply(ex, json);
    }
}
