// Stand-in for the vendor's speech scoring behind the websocket and HTTP evaluation services: each word is
// scored from the loudness of its equal share of the audio the client sent.
package localservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Evaluator implements HttpHandler {
    private static final Pattern WORD = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}'&&[^\\p{IsHan}]]+");
    private static final Pattern LETTER = Pattern.compile("[\\p{L}\\p{N}]");

    private final TokenService tokens;
    private final List<JsonObject> records = new ArrayList<>();

    Evaluator(TokenService tokens) {
        this.tokens = tokens;
    }

    /** One entry per evaluation: transport ("ws" or "http"), samples received and the result payload. */
    public synchronized List<JsonObject> records() {
        return new ArrayList<>(records);
    }

    /** HTTP fallback: a multipart form with "params" and a 16-bit mono WAV file part. */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!tokens.isValid(ex.getRequestHeaders().getFirst("Authorization"))) {
            Http.reply(ex, error("11019", "token invalid"));
            return;
        }
        Http.Form form = Http.form(ex);
        ByteBuffer wav = ByteBuffer.wrap(form.file).order(ByteOrder.LITTLE_ENDIAN);
        int rate = form.file.length >= 44 ? wav.getInt(24) : 16000;
        short[] pcm = new short[Math.max(0, form.file.length - 44) / 2];
        if (pcm.length > 0) {
            wav.position(44);
            wav.asShortBuffer().get(pcm);
        }
        String taskId = UUID.randomUUID().toString();
        JsonObject params = JsonParser.parseString(form.fields.get("params")).getAsJsonObject();
        Http.reply(ex, message("EvaluationResult", taskId, evaluate("http", taskId, params, pcm, pcm.length, rate)));
    }

    static JsonObject message(String name, String taskId, JsonObject payload) {
        JsonObject header = new JsonObject();
        header.addProperty("name", name);
        header.addProperty("taskId", taskId);
        JsonObject json = new JsonObject();
        json.add("header", header);
        if (payload != null) {
            json.add("payload", payload);
        }
        return json;
    }

    static JsonObject error(String status, String statusText) {
        JsonObject header = new JsonObject();
        header.addProperty("name", "EvaluationError");
        header.addProperty("status", status);
        header.addProperty("statusText", statusText);
        JsonObject json = new JsonObject();
        json.add("header", header);
        return json;
    }

    /**
     * Splits the reference into units (words; letters in phoneme mode; sentences on . ! ? in chapter and
     * freedom modes), cuts the audio into as many equal segments and scores each from its RMS level. A unit
     * scoring 60 or more counts as heard (hypothesis, integrity); freedom mode lists only heard words.
     */
    JsonObject evaluate(String transport, String taskId, JsonObject params, short[] pcm, int len, int rate) {
        String mode = Http.str(params, "mode").toLowerCase();
        String refText = Http.str(params, "refText");
        boolean phoneme = mode.equals("phoneme");
        boolean sentences = mode.startsWith("chapter") || mode.equals("freedom");

        List<String> texts = new ArrayList<>();
        List<List<String>> units = new ArrayList<>();
        int count = 0;
        for (String s : sentences ? refText.split("(?<=[.!?。！？])") : new String[]{refText}) {
            List<String> found = new ArrayList<>();
            Matcher m = (phoneme ? LETTER : WORD).matcher(s);
            while (m.find()) {
                found.add(m.group());
            }
            if (!found.isEmpty()) {
                texts.add(s.trim());
                units.add(found);
                count += found.size();
            }
        }
        int segments = Math.max(1, count);
        int[] scores = new int[segments];
        int sum = 0;
        int heard = 0;
        for (int i = 0; i < segments; i++) {
            scores[i] = score(pcm, bound(len, i, segments), bound(len, i + 1, segments));
            sum += scores[i];
            heard += scores[i] >= 60 ? 1 : 0;
        }

        JsonArray wordInfo = new JsonArray();
        JsonArray sentenceInfo = new JsonArray();
        JsonArray phonemes = new JsonArray();
        StringBuilder hypothesis = new StringBuilder();
        int unitIndex = 0;
        for (int s = 0; s < units.size(); s++) {
            int first = unitIndex;
            int sentenceSum = 0;
            JsonArray words = new JsonArray();
            for (String unit : units.get(s)) {
                boolean ok = scores[unitIndex] >= 60;
                JsonObject w = new JsonObject();
                if (phoneme) {
                    w.addProperty("phoneme", unit.toLowerCase());
                    w.addProperty("phid", String.valueOf(unitIndex));
                    w.addProperty("start", ms(len, unitIndex, segments, rate));
                    w.addProperty("end", ms(len, unitIndex + 1, segments, rate));
                    phonemes.add(w);
                } else {
                    w.addProperty("type", "normal");
                    w.addProperty("refText", unit);
                    w.addProperty("hypothesis", ok ? unit : "");
                    w.addProperty("startTime", ms(len, unitIndex, segments, rate));
                    w.addProperty("endTime", ms(len, unitIndex + 1, segments, rate));
                    if (ok || !mode.equals("freedom")) {
                        words.add(w);
                    }
                }
                w.addProperty("score", scores[unitIndex]);
                if (ok) {
                    hypothesis.append(hypothesis.length() > 0 ? " " : "").append(unit);
                }
                sentenceSum += scores[unitIndex++];
            }
            JsonObject fluency = new JsonObject();
            fluency.addProperty("overall", fluency(pcm, bound(len, first, segments), bound(len, unitIndex, segments), rate));
            JsonObject sentence = new JsonObject();
            sentence.addProperty("refText", texts.get(s));
            sentence.addProperty("score", Math.round(sentenceSum / (float) (unitIndex - first)));
            sentence.addProperty("start", ms(len, first, segments, rate));
            sentence.addProperty("end", ms(len, unitIndex, segments, rate));
            sentence.add("fluency", fluency);
            sentence.add("wordInfo", words);
            sentenceInfo.add(sentence);
            wordInfo.addAll(words);
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("taskId", taskId);
        payload.addProperty("refText", refText);
        payload.addProperty("overall", Math.round(sum / (float) segments));
        payload.addProperty("accuracy", Math.round(sum / (float) segments));
        payload.addProperty("fluency", fluency(pcm, 0, len, rate));
        payload.addProperty("integrity", Math.round(100f * heard / segments));
        if (phoneme) {
            payload.add("phonemes", phonemes);
        } else if (sentences) {
            payload.addProperty("hypothesis", hypothesis.toString());
            payload.add("sentenceInfo", sentenceInfo);
        } else if (count > 0) {
            payload.add("wordInfo", wordInfo);
        }
        JsonObject request = new JsonObject();
        request.add("params", params);
        JsonObject requestParams = new JsonObject();
        requestParams.add("request", request);
        payload.add("params", requestParams);

        JsonObject record = new JsonObject();
        record.addProperty("transport", transport);
        record.addProperty("samples", len);
        record.add("result", payload);
        synchronized (this) {
            records.add(record);
        }
        return payload;
    }

    private static int bound(int len, int i, int segments) {
        return (int) ((long) len * i / segments);
    }

    private static long ms(int len, int i, int segments, int rate) {
        return bound(len, i, segments) * 1000L / rate;
    }

    /** 0 for silence up to 100 for a level of -10 dBFS or more (-60 dBFS and below give 0). */
    private static int score(short[] pcm, int from, int to) {
        double energy = 0;
        for (int i = from; i < to; i++) {
            energy += (double) pcm[i] * pcm[i];
        }
        double rms = to > from ? Math.sqrt(energy / (to - from)) : 0;
        if (rms < 1) {
            return 0;
        }
        double db = 20 * Math.log10(rms / 32768);
        return (int) Math.round(Math.max(0, Math.min(100, (db + 60) * 2)));
    }

    /** Percentage of 60 ms frames in [from, to) that are voiced (score of 40 or more). */
    private static int fluency(short[] pcm, int from, int to, int rate) {
        int frame = rate * 60 / 1000;
        int frames = 0;
        int voiced = 0;
        for (int i = from; i < to; i += frame) {
            frames++;
            voiced += score(pcm, i, Math.min(to, i + frame)) >= 40 ? 1 : 0;
        }
        return frames == 0 ? 0 : Math.round(100f * voiced / frames);
    }
}
