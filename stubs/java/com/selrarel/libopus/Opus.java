// Stand-in for the vendor's libopus binding com.selrarel.libopus.Opus (not served): encoding is handed to
// opus-java 1.1.1 (libopus through JNA, natives loaded from the opus-java-natives jar).
package com.selrarel.libopus;

import club.minnced.opus.util.OpusLibrary;

import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * One 16 kHz mono VOIP encoder; each encode call turns up to 60 ms of 16-bit little-endian PCM into
 * one raw Opus packet.
 */
public class Opus {
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SAMPLES = 960; // 60 ms
    private static PointerByReference encoder;

    public static synchronized void init() {
        release();
        try {
            OpusLibrary.loadFromJar();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        IntBuffer error = IntBuffer.allocate(1);
        encoder = tomp2p.opuswrapper.Opus.INSTANCE.opus_encoder_create(SAMPLE_RATE, 1,
                tomp2p.opuswrapper.Opus.OPUS_APPLICATION_VOIP, error);
        if (error.get(0) != tomp2p.opuswrapper.Opus.OPUS_OK) {
            encoder = null;
            throw new IllegalStateException("opus_encoder_create: " + error.get(0));
        }
    }

    /**
     * A chunk shorter than 1920 bytes is padded with silence to 60 ms. Returns null when no encoder
     * exists or encoding fails.
     */
    public static synchronized byte[] encode(byte[] pcm) {
        if (encoder == null) {
            return null;
        }
        short[] frame = new short[FRAME_SAMPLES];
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        samples.get(frame, 0, Math.min(samples.remaining(), FRAME_SAMPLES));
        ByteBuffer out = ByteBuffer.allocate(4000);
        int len = tomp2p.opuswrapper.Opus.INSTANCE.opus_encode(encoder, ShortBuffer.wrap(frame), FRAME_SAMPLES, out, out.capacity());
        if (len < 0) {
            return null;
        }
        byte[] packet = new byte[len];
        out.get(packet);
        return packet;
    }

    public static synchronized void release() {
        if (encoder != null) {
            tomp2p.opuswrapper.Opus.INSTANCE.opus_encoder_destroy(encoder);
            encoder = null;
        }
    }
}
