// Stand-in for the vendor's offline licence service: it refuses every request with 12191.
package localservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LicenceService implements HttpHandler {
    private final List<String> requests = new ArrayList<>();

    /** The request bodies received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(body);
        }
        Http.reply(ex, Http.status("12191", "offline licences are not issued"));
    }
}
