/*
 * Reads and writes the standard 44-byte WAV header for 16 kHz mono 16-bit PCM. A writer calls
 * fopen, appends raw PCM through the returned file, and then calls fclose. fclose measures the
 * data and rewrites the header with the real sizes. removeWavHeader works on audio already in
 * memory and drops the header from it.
 */
package com.selrarel.speech_eval_sdk;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 44-byte WAV header handling for 16 kHz mono 16-bit PCM.
 */
public class WavUtils {
    /**
     * Fixed size of the header: the 12-byte RIFF part, the 8-byte fmt chunk header with its
     * 16-byte body, and the 8-byte data chunk header, with no extra chunks.
     */
    private static final int HEADER = 44;

    /**
     * Strips the 44-byte header when the data starts with RIFF....WAVE; other data is returned as
     * it is.
     */
    public static byte[] removeWavHeader(byte[] data) {
        // At least 12 bytes are needed to read both tags. A 20-byte array that passes the test
        // becomes empty, because the copy starts at min(44, 20); a 100-byte one keeps its last 56
        // bytes.
        if (data.length >= 12 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            return Arrays.copyOfRange(data, Math.min(HEADER, data.length), data.length);
        }
        return data;
    }

    /**
     * Creates or truncates the file, writes a header with zero sizes and leaves the file pointer
     * after it.
     */
    public static RandomAccessFile fopen(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        // Without the truncation, bytes left over from an older, longer file would be counted as
        // data by fclose.
        file.setLength(0);
        file.write(header(0));
        return file;
    }

    /**
     * Writes the RIFF and data sizes into the header, then closes the file.
     */
    public static void fclose(RandomAccessFile file) throws IOException {
        // Everything after the header counts as data. A file of 32044 bytes gives 32000, which is
        // one second at 32000 bytes/s.
        int dataLen = (int) (file.length() - HEADER);
        // Moves back to offset 0 so the real header overwrites the zero-size placeholder that
        // fopen wrote there.
        file.seek(0);
        file.write(header(dataLen));
        file.close();
    }

    private static byte[] header(int dataLen) {
        ByteBuffer b = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, which is 36 header bytes plus the
        // data; 32000 data bytes give 32036.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        // PCM, 1 channel, 16000 Hz, 32000 bytes/s, block align 2, 16 bits
        b.putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        return b.array();
    }
}
