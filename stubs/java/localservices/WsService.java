// Stand-in for the vendor's streaming evaluation websocket (<wsUrl>): decodes the client's Opus packets and
// answers StartEvaluation / StopEvaluation.
package localservices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import club.minnced.opus.util.OpusLibrary;
import tomp2p.opuswrapper.Opus;

public final class WsService extends WebSocketServer {
    private static final int RATE = 16000;
    /** Longest Opus frame (120 ms) at 16 kHz. */
    private static final int MAX_FRAME = 1920;

    private final TokenService tokens;
    private final Evaluator evaluator;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean refuseUpgrade;

    /** One evaluation on one connection. */
    private static final class Session {
        String taskId;
        JsonObject params;
        PointerByReference decoder;
        short[] pcm = new short[RATE];
        int len;
    }

    WsService(InetSocketAddress address, TokenService tokens, Evaluator evaluator) {
        super(address, Collections.singletonList(new RemoteDraft()));
        this.tokens = tokens;
        this.evaluator = evaluator;
        setReuseAddr(true);
    }

    /**
     * A client's close is answered after 200 ms, as a remote service's answer arrives after a network
     * round trip; on loopback it would come before the client has finished its own closing steps.
     */
    private static final class RemoteDraft extends Draft_6455 {
        @Override
        public Draft copyInstance() {
            return new RemoteDraft();
        }

        @Override
        public void processFrame(WebSocketImpl conn, Framedata frame) throws InvalidDataException {
            if (frame.getOpcode() == Opcode.CLOSING) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            super.processFrame(conn, frame);
        }
    }

    /** When on, upgrades are answered with a non-101 response, so the client falls back to HTTP. */
    public void setRefuseUpgrade(boolean refuse) {
        refuseUpgrade = refuse;
    }

    void startAndWait() throws IOException, InterruptedException {
        if (!OpusLibrary.isInitialized()) {
            OpusLibrary.loadFromJar();
        }
        start();
        started.await();
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        if (refuseUpgrade) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "upgrade refused");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (tokens.isValid(handshake.getFieldValue("Authorization"))) {
            conn.setAttachment(new Session());
        } else {
            conn.send(Evaluator.error("11019", "token invalid").toString());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session s = conn.getAttachment();
        if (s == null) {
            return;
        }
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        String name = json.getAsJsonObject("header").get("name").getAsString();
        if (name.equals("StartEvaluation")) {
            s.taskId = UUID.randomUUID().toString();
            s.params = json.getAsJsonObject("payload").getAsJsonObject("params");
            s.decoder = Opus.INSTANCE.opus_decoder_create(RATE, 1, IntBuffer.allocate(1));
            conn.send(Evaluator.message("EvaluationStarted", s.taskId, null).toString());
        } else if (name.equals("StopEvaluation") && s.taskId != null) {
            JsonObject payload = evaluator.evaluate("ws", s.taskId, s.params, s.pcm, s.len, RATE);
            conn.send(Evaluator.message("EvaluationResult", s.taskId, payload).toString());
            conn.send(Evaluator.message("EvaluationCompleted", s.taskId, null).toString());
            release(s);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Session s = conn.getAttachment();
        if (s == null || s.decoder == null) {
            return;
        }
        byte[] packet = new byte[message.remaining()];
        message.get(packet);
        ShortBuffer out = ByteBuffer.allocateDirect(MAX_FRAME * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        synchronized (s) {
            int n = s.decoder == null ? 0 : Opus.INSTANCE.opus_decode(s.decoder, packet, packet.length, out, MAX_FRAME, 0);
            if (n > 0) {
                if (s.len + n > s.pcm.length) {
                    s.pcm = Arrays.copyOf(s.pcm, Math.max(s.pcm.length * 2, s.len + n));
                }
                out.get(s.pcm, s.len, n);
                s.len += n;
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s != null) {
            release(s);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private static void release(Session s) {
        synchronized (s) {
            if (s.decoder != null) {
                Opus.INSTANCE.opus_decoder_destroy(s.decoder);
                s.decoder = null;
            }
        }
    }
}
