// Stand-in for the remote services the project talks to (token, websocket and HTTP evaluation, log upload,
// offline licence, engine settings), served on this machine's loopback address.
package localservices;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LocalServices {
    public final TokenService token = new TokenService();
    public final Evaluator evaluator = new Evaluator(token);
    public final LogService log = new LogService();
    public final LicenceService licence = new LicenceService();
    public final SettingsService settings = new SettingsService();
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    /** The websocket service, for its refuseUpgrade setting. */
    public final WsService ws = new WsService(new InetSocketAddress(loopback, 0), token, evaluator);
    private HttpServer http;

    public void start() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/v1/token/", token);
        http.createContext("/v1/evaluate", evaluator);
        http.createContext("/v1/log", log);
        http.createContext("/v1/offline/auth", licence);
        http.createContext("/comm/setting/getSetting", settings);
        http.start();
        ws.startAndWait();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    public String httpBase() {
        return "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
    }

    public String wsBase() {
        return "ws://" + loopback.getHostAddress() + ":" + ws.getPort();
    }
}
