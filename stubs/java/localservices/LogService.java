// Stand-in for the vendor's log upload service (POST <saveUrl>): keeps every uploaded form and file.
package localservices;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LogService implements HttpHandler {
    private final List<Http.Form> uploads = new ArrayList<>();
    private volatile String status = "00000";

    /** The status answered to uploads; anything but "00000" makes the client keep its file. */
    public void setStatus(String status) {
        this.status = status;
    }

    public synchronized List<Http.Form> uploads() {
        return new ArrayList<>(uploads);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Http.Form form = Http.form(ex);
        synchronized (this) {
            uploads.add(form);
        }
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        Http.reply(ex, json);
    }
}
