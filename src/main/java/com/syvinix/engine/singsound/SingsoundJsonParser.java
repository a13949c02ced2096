/*
 * Turns a speech-scoring engine's JSON reply into a RecordResult, choosing a parser by evaluation
 * model: sentence, paragraph, alpha phoneme, or multi-answer. Each parser first fills the record
 * id, the audio URL and the reference text, then reads timing and scores from the reply's result
 * object; when that object is absent it returns with only that header filled. The sentence and
 * paragraph parsers also build word entries whose fragment offsets locate each word in the
 * lowercased reference text. They walk forward with a running search position, so repeated words
 * map to successive occurrences. Two public helpers clamp caller-supplied score-adjust and rate
 * values into fixed ranges.
 */
package com.syvinix.engine.singsound;

import android.text.TextUtils;

import com.syvinix.engine.PhoneticSymbol;
import com.syvinix.engine.RecordEngineFactory;
import com.syvinix.engine.RecordEngineImp;
import com.syvinix.engine.RecordResult;
import com.syvinix.utils.DataConversionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingsoundJsonParser {
    private static final int defaultInt = -1;
    /**
     * Together with minAdjust this gives the inclusive range 0 to 4 that convertScoreAdjust
     * accepts.
     */
    private static final float maxAdjust = 4.0f;
    /**
     * Together with minRateScale this gives the inclusive range 0.8 to 1.5 that convertRateScale
     * accepts.
     */
    private static final float maxRateScale = 1.5f;
    private static final float minAdjust = 0.0f;
    private static final float minRateScale = 0.8f;

    /**
     * Accepts only adjustments from 0 to 4 inclusive and truncates toward zero, so 2.7 gives 2 and
     * 4.0 gives 4. Any value outside the range, such as -0.5 or 4.1, gives 0. NaN fails both
     * comparisons and is then cast, which also gives 0.
     */
    public static int convertScoreAdjust(float adjust) {
        if (adjust < minAdjust || adjust > maxAdjust) {
            return 0;
        }
        return (int) adjust;
    }

    /**
     * Keeps a scale from 0.8 to 1.5 inclusive unchanged, so 1.2 stays 1.2. Anything outside that
     * range, such as 0.5 or 2.0, is replaced by the neutral 1.0.
     */
    public static float convertRateScale(float scale) {
        return (scale < minRateScale || scale > maxRateScale) ? 1.0f : scale;
    }

    /**
     * Dispatches on the evaluation model: 0 and 2 both use the sentence parser, 1 the paragraph
     * parser, 8 the alpha parser, and every other value the multi-answer parser, which ignores
     * stsList. Afterwards it stamps the engine type and its display name on the result and routes
     * the error message through standardErr.
     */
    public static RecordResult parse(boolean online, JSONObject json, int model, List<RecordEngineImp.StressToneSentence> stsList, RecordEngineFactory.RecordEngineType from) {
        RecordResult recordResult;
        switch (model) {
            case 0:
                recordResult = parseSentence(online, json, stsList);
                break;
            case 1:
                recordResult = parseParagraph(online, json, stsList);
                break;
            case 2:
                recordResult = parseSentence(online, json, stsList);
                break;
            case 8:
                recordResult = parseAlpha(online, json, stsList);
                break;
            default:
                recordResult = parseMultiLongAnswers(online, json);
                break;
        }
        if (recordResult != null) {
            recordResult.from = from;
            recordResult._from = DataConversionUtils.getEngineName(recordResult.from);
            recordResult.error = standardErr(2, recordResult.errorId, recordResult.error);
        }
        return recordResult;
    }

    /**
     * Reads an alpha reply, taking only the overall score, the timing and a flat phoneme list; it
     * sets no error, word or sentence fields. Any exception, not just JSONException, is caught and
     * printed, and whatever was filled so far is returned.
     */
    private static RecordResult parseAlpha(boolean online, JSONObject json, List<RecordEngineImp.StressToneSentence> stsList) {
        RecordResult result = new RecordResult();
        try {
            RecordEngineImp.StressToneSentence requestSentence = null;
            // Only the first requested sentence is used, and its text takes precedence over the
            // reply's refText.
            if (stsList != null && stsList.size() > 0) {
                requestSentence = stsList.get(0);
            }
            result.offlineSpeech = !online;
            // A reply carrying recordId gets that id and an audio URL built by appending .mp3 to
            // audioUrl. Other replies fall back to request_id and get no audio URL here.
            if (json.has("recordId")) {
                result.id = json.optString("recordId");
                result.audioUrl = json.optString("audioUrl") + ".mp3";
            } else {
                result.id = json.optString("request_id");
            }
            String refText = json.optString("refText");
            String fixedRefText = "";
            // With no requested sentence text, the reply's refText is used after removing the
            // marks matched by PhoneticSymbol.RHYTHM_PATTERN. If both are empty, an empty string
            // is still added, so refText gains exactly one entry either way.
            if (requestSentence == null || TextUtils.isEmpty(requestSentence.sentence)) {
                if (!TextUtils.isEmpty(refText)) {
                    fixedRefText = refText.replaceAll(PhoneticSymbol.RHYTHM_PATTERN, "");
                }
            } else {
                fixedRefText = requestSentence.sentence;
            }
            result.refText.add(fixedRefText);
            JSONObject resultObj = json.optJSONObject("result");
            if (resultObj == null) {
                return result;
            }
            // end is the delay plus the wave length, so delaytime 300 and wavetime 2000 give begin
            // 300 and end 2300. resultCost repeats the delay.
            int delaytime = resultObj.optInt("delaytime");
            result.begin = delaytime;
            result.end = delaytime + resultObj.optInt("wavetime");
            result.resultCost = resultObj.optInt("delaytime");
            // A missing overall leaves score at -1, so an absent score is kept apart from a real
            // zero.
            result.score = resultObj.optInt("overall", -1);
            result.symbols = new ArrayList<>();
            JSONArray chars = resultObj.optJSONArray("details");
            if (chars != null) {
                int lenth = chars.length();
                for (int i = 0; i < lenth; i++) {
                    // Phones from every detail entry are flattened into the single result.symbols
                    // list. Entries without a phone array are skipped, and getJSONObject throws if
                    // an entry is not an object.
                    JSONArray phoneArr = chars.getJSONObject(i).optJSONArray("phone");
                    if (phoneArr != null) {
                        int phoneLenth = phoneArr.length();
                        for (int j = 0; j < phoneLenth; j++) {
                            JSONObject phone = phoneArr.getJSONObject(j);
                            String ipaShow = phone.optString("char");
                            String alpha = phone.optString("ph2alpha");
                            // Phones with an empty char are dropped. The rest are looked up in
                            // SYMBOL_PHONEME and stored with their id, timing, score and ph2alpha
                            // spelling.
                            if (ipaShow.length() > 0) {
                                String ipa = PhoneticSymbol.SYMBOL_PHONEME.get(ipaShow);
                                result.symbols.add(result.allocSymbols(phone.optString("phid"), phone.optInt("start"), phone.optInt("end"), ipa, ipaShow, phone.optInt("score"), alpha));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Handles models without a dedicated parser. Besides id and error, it collects the non-empty
     * text of each params.request.lm entry as reference texts, then reads only the timing and the
     * overall score. Unlike the other parsers, a missing overall gives 0 here, not -1.
     */
    private static RecordResult parseMultiLongAnswers(boolean online, JSONObject json) {
        RecordResult result = new RecordResult();
        try {
            result.offlineSpeech = !online;
            if (json.has("recordId")) {
                result.id = json.optString("recordId");
                result.audioUrl = json.optString("audioUrl") + ".mp3";
            } else {
                result.id = json.optString("request_id");
            }
            result.error = json.optString("error");
            result.errorId = json.optInt("errId");
            JSONObject params = json.optJSONObject("params");
            if (params != null) {
                JSONObject request = params.optJSONObject("request");
                if (request != null) {
                    JSONArray lm = request.optJSONArray("lm");
                    if (lm != null) {
                        int lenth = lm.length();
                        // getJSONObject throws if an lm entry is not an object, which ends parsing
                        // and returns the result with the texts collected so far.
                        for (int i = 0; i < lenth; i++) {
                            String txt = lm.getJSONObject(i).optString("text");
                            if (!TextUtils.isEmpty(txt)) {
                                result.refText.add(txt);
                            }
                        }
                    }
                }
            }
            JSONObject resultObj = json.optJSONObject("result");
            if (resultObj == null) {
                return result;
            }
            result.begin = resultObj.optInt("delaytime");
            result.resultCost = resultObj.optInt("delaytime");
            result.end = result.begin + resultObj.optInt("wavetime");
            result.score = resultObj.optInt("overall");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a paragraph reply into sentence entries, each holding its words, and also keeps one
     * flat list of all words across sentences. Word offsets are searched in the stored refText
     * entry, that is, the requested sentence or the stripped reply text.
     */
    private static RecordResult parseParagraph(boolean online, JSONObject json, List<RecordEngineImp.StressToneSentence> stsList) {
        RecordResult result = new RecordResult();
        try {
            RecordEngineImp.StressToneSentence requestSentence = null;
            if (stsList != null && stsList.size() > 0) {
                requestSentence = stsList.get(0);
            }
            result.offlineSpeech = !online;
            if (json.has("recordId")) {
                result.id = json.optString("recordId");
                result.audioUrl = json.optString("audioUrl") + ".mp3";
            } else {
                result.id = json.optString("request_id");
            }
            result.error = json.optString("error");
            result.errorId = json.optInt("errId");
            String refText = json.optString("refText");
            String fixedRefText = "";
            if (requestSentence == null || TextUtils.isEmpty(requestSentence.sentence)) {
                if (!TextUtils.isEmpty(refText)) {
                    fixedRefText = refText.replaceAll(PhoneticSymbol.RHYTHM_PATTERN, "");
                }
            } else {
                fixedRefText = requestSentence.sentence;
            }
            result.refText.add(fixedRefText);
            JSONObject resultObj = json.optJSONObject("result");
            if (resultObj == null) {
                return result;
            }
            int delaytime = resultObj.optInt("delaytime");
            result.begin = delaytime;
            result.end = delaytime + resultObj.optInt("wavetime");
            result.resultCost = resultObj.optInt("delaytime");
            // Fluency may arrive as an object with an overall score or as a plain number. When the
            // key is absent, 80 is used.
            JSONObject fluencyobj = resultObj.optJSONObject("fluency");
            if (fluencyobj != null) {
                result.fluency = fluencyobj.optInt("overall");
            } else if (resultObj.has("fluency")) {
                result.fluency = resultObj.optInt("fluency");
            } else {
                result.fluency = 80;
            }
            // Missing integrity, overall and pron stay at -1. rhythm is set only when a rhythm
            // object exists.
            result.integrity = resultObj.optInt("integrity", -1);
            result.score = resultObj.optInt("overall", -1);
            result.pronunciation = resultObj.optInt("pron", -1);
            JSONObject rhythmobj = resultObj.optJSONObject("rhythm");
            if (rhythmobj != null) {
                result.rhythm = rhythmobj.optInt("overall", -1);
            }
            // Each statics entry becomes a per-phoneme summary of its char, count and score.
            result.statics = new ArrayList<>();
            JSONArray statics = resultObj.optJSONArray("statics");
            if (statics != null) {
                int staticslen = statics.length();
                for (int k = 0; k < staticslen; k++) {
                    JSONObject staticobj = statics.getJSONObject(k);
                    result.statics.add(result.allocStaticPh(staticobj.optString("char"), staticobj.optInt("count"), staticobj.optInt("score")));
                }
            }
            JSONArray chars = resultObj.optJSONArray("details");
            // These lists are created before details is checked, so they are empty rather than
            // unset when details is missing.
            result.words = new ArrayList<>();
            result.sentences = new ArrayList<>();
            result.errChars = new ArrayList<>();
            result.vocabularys = new ArrayList<>();
            if (chars != null) {
                String sourceStr = "";
                // refText always holds one entry by now. Lowercasing it makes the word search
                // ignore case.
                if (result.refText.size() > 0) {
                    sourceStr = result.refText.get(0).toLowerCase();
                }
                int lenth = chars.length();
                // search position in the reference text, carried across sentences
                int mylastpos = 0;
                // Each detail entry is one sentence and must carry a fluency object and a
                // snt_details array. getJSONObject and getJSONArray throw otherwise, which ends
                // the whole parse and keeps only the sentences already completed.
                for (int j = 0; j < lenth; j++) {
                    RecordResult.SentenceResult sentenceResult = result.allocSentenceResult();
                    JSONObject sentenceobj = chars.getJSONObject(j);
                    sentenceResult.text = sentenceobj.optString("text");
                    sentenceResult.fluency = sentenceobj.getJSONObject("fluency").optInt("overall", -1);
                    sentenceResult.score = sentenceobj.optInt("score", -1);
                    sentenceResult.words = new ArrayList<>();
                    int mypos = 0;
                    JSONArray wordsjson = sentenceobj.getJSONArray("snt_details");
                    while (mypos < wordsjson.length()) {
                        JSONObject charobj = wordsjson.getJSONObject(mypos);
                        RecordResult.WordResult wordResult = result.allocWordResult();
                        wordResult.syllables = new ArrayList<>();
                        wordResult.wordStress = new ArrayList<>();
                        wordResult.symbols = new ArrayList<>();
                        wordResult.score = charobj.optInt("score", -1);
                        wordResult.text = charobj.optString("char");
                        // Words flagged with fake_pron equal to 1 are also collected in
                        // vocabularys.
                        int fakePron = charobj.optInt("fake_pron", -1);
                        if (fakePron == 1 && wordResult.text != null) {
                            result.vocabularys.add(wordResult.text);
                        }
                        int selectIndex;
                        int wordendpos;
                        if (!TextUtils.isEmpty(wordResult.text)) {
                            // The search starts at the end of the previous match, so a repeated
                            // word maps to its next occurrence. For the reference "the cat saw the
                            // dog", the second "the" is found at 12 rather than 0. A word that is
                            // not found gets -1, which is below mylastpos, so it is placed one
                            // character past the previous end. After "saw" ends at 11, an
                            // unmatched "an" gets start 12 and end 14.
                            selectIndex = sourceStr.indexOf(wordResult.text.toLowerCase(), mylastpos);
                            if (selectIndex < mylastpos) {
                                mylastpos++;
                                selectIndex = mylastpos;
                            }
                            wordendpos = wordResult.text.length() + selectIndex;
                            mylastpos = wordendpos;
                        } else {
                            selectIndex = -1;
                            wordendpos = -1;
                        }
                        // Because mylastpos never drops below 0 here, selectIndex is negative only
                        // for empty text. The fallback range therefore runs from 0 to the text
                        // length, which is 0 for an empty word.
                        if (selectIndex >= 0) {
                            wordResult.fragment.start = selectIndex;
                            wordResult.fragment.end = wordendpos;
                        } else {
                            RecordResult.Fragment fragment = wordResult.fragment;
                            fragment.start = 0;
                            int length = 0;
                            if (wordResult.text != null) {
                                length = wordResult.text.length();
                            }
                            fragment.end = length;
                        }
                        wordResult.timeFragment.startTime = charobj.optInt("start", -1);
                        wordResult.timeFragment.endTime = charobj.optInt("end", -1);
                        // Words scoring below 60 add their fragment to errChars. A missing score
                        // reads as -1, so such words count as errors too.
                        if (wordResult.score < 60) {
                            result.errChars.add(wordResult.fragment);
                        }
                        sentenceResult.words.add(wordResult);
                        result.words.add(wordResult);
                        mypos++;
                    }
                    result.sentences.add(sentenceResult);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a sentence reply in which each detail entry is one word with its phones, syllables,
     * stress marks, sub-scores and timing. Words go only into result.words; no sentence entries
     * are built. Offsets are searched in the reply's raw refText, lowercased, not in the requested
     * or stripped text stored in refText.
     */
    private static RecordResult parseSentence(boolean online, JSONObject json, List<RecordEngineImp.StressToneSentence> stsList) {
        RecordResult result = new RecordResult();
        try {
            RecordEngineImp.StressToneSentence requestSentence = null;
            if (stsList != null && stsList.size() > 0) {
                requestSentence = stsList.get(0);
            }
            result.offlineSpeech = !online;
            if (json.has("recordId")) {
                result.id = json.optString("recordId");
                result.audioUrl = json.optString("audioUrl") + ".mp3";
            } else {
                result.id = json.optString("request_id");
            }
            result.error = json.optString("error");
            result.errorId = json.optInt("errId");
            String refText = json.optString("refText");
            String fixedRefText = "";
            if (requestSentence == null || TextUtils.isEmpty(requestSentence.sentence)) {
                if (!TextUtils.isEmpty(refText)) {
                    fixedRefText = refText.replaceAll(PhoneticSymbol.RHYTHM_PATTERN, "");
                }
            } else {
                fixedRefText = requestSentence.sentence;
            }
            result.refText.add(fixedRefText);
            JSONObject resultObj = json.optJSONObject("result");
            if (resultObj == null) {
                return result;
            }
            int delaytime = resultObj.optInt("delaytime");
            result.begin = delaytime;
            result.end = delaytime + resultObj.optInt("wavetime");
            result.resultCost = resultObj.optInt("delaytime");
            // getInt throws when fluency is absent or not numeric. The fallback then reads an
            // object's overall; if there is no object, fluency is not assigned here.
            try {
                result.fluency = resultObj.getInt("fluency");
            } catch (JSONException e) {
                // fluency may come as an object with an overall score
                JSONObject fluencyobj = resultObj.optJSONObject("fluency");
                if (fluencyobj != null) {
                    result.fluency = fluencyobj.optInt("overall");
                }
            }
            result.integrity = resultObj.optInt("integrity", -1);
            result.pronunciation = resultObj.optInt("pron", -1);
            result.score = resultObj.optInt("overall", -1);
            JSONObject rhythmobj = resultObj.optJSONObject("rhythm");
            if (rhythmobj != null) {
                result.rhythm = rhythmobj.optInt("overall", -1);
            }
            result.statics = new ArrayList<>();
            JSONArray statics = resultObj.optJSONArray("statics");
            if (statics != null) {
                int staticslen = statics.length();
                for (int k = 0; k < staticslen; k++) {
                    JSONObject staticobj = statics.getJSONObject(k);
                    result.statics.add(result.allocStaticPh(staticobj.optString("char"), staticobj.optInt("count"), staticobj.optInt("score")));
                }
            }
            // words, sentences, errChars and vocabularys are created before details is checked, so
            // they are empty when details is missing.
            JSONArray chars = resultObj.optJSONArray("details");
            result.words = new ArrayList<>();
            result.sentences = new ArrayList<>();
            result.errChars = new ArrayList<>();
            result.vocabularys = new ArrayList<>();
            if (chars != null) {
                int lenth = chars.length();
                String sourceStr = refText.toLowerCase();
                // search position in the reference text
                int mylastpos = -1;
                for (int j = 0; j < lenth; j++) {
                    int selectIndex;
                    int wordendpos;
                    JSONObject charobj = chars.getJSONObject(j);
                    RecordResult.WordResult wordResult = result.allocWordResult();
                    JSONArray phoneArr = charobj.optJSONArray("phone");
                    // symbols is created only when a phone array exists; otherwise this method
                    // does not assign it.
                    if (phoneArr != null) {
                        int phoneLenth = phoneArr.length();
                        wordResult.symbols = new ArrayList<>();
                        for (int i = 0; i < phoneLenth; i++) {
                            JSONObject phone = phoneArr.getJSONObject(i);
                            String ipaShow = phone.optString("char");
                            String alpha = phone.optString("ph2alpha");
                            if (ipaShow.length() > 0) {
                                String ipa = PhoneticSymbol.SYMBOL_PHONEME.get(ipaShow);
                                wordResult.symbols.add(result.allocSymbols(phone.optString("phid"), phone.optInt("start"), phone.optInt("end"), ipa, ipaShow, phone.optInt("score"), alpha));
                            }
                        }
                    }
                    wordResult.syllables = new ArrayList<>();
                    JSONArray syllableobjs = charobj.optJSONArray("syllable");
                    if (syllableobjs != null) {
                        int syllableArrLenth = syllableobjs.length();
                        for (int i2 = 0; i2 < syllableArrLenth; i2++) {
                            JSONObject syllableobj = syllableobjs.getJSONObject(i2);
                            if (syllableobjs.length() > 0 && syllableobj != null) {
                                wordResult.syllables.add(result.allocSyllable(syllableobj.optInt("start"), syllableobj.optInt("end"), syllableobj.optString("char"), syllableobj.optInt("score")));
                            }
                        }
                    }
                    wordResult.wordStress = new ArrayList<>();
                    JSONArray stressobjs = charobj.optJSONArray("stress");
                    if (stressobjs != null) {
                        int stressArrLenth = stressobjs.length();
                        for (int j2 = 0; j2 < stressArrLenth; j2++) {
                            JSONObject stressobj = stressobjs.getJSONObject(j2);
                            if (stressobjs.length() > 0 && stressobj != null) {
                                wordResult.wordStress.add(result.allocWordStress(stressobj.optString("char"), stressobj.optInt("ref"), stressobj.optInt("score")));
                            }
                        }
                    }
                    wordResult.text = charobj.optString("char");
                    int fakePron = charobj.optInt("fake_pron", -1);
                    if (fakePron == 1 && wordResult.text != null) {
                        result.vocabularys.add(wordResult.text);
                    }
                    if (!TextUtils.isEmpty(wordResult.text)) {
                        // String.indexOf treats the starting -1 as 0, so the first word is
                        // searched from the beginning. If that first word is not found, -1 is not
                        // below mylastpos, so selectIndex stays -1. The fragment then falls back
                        // to 0 through the word length, while mylastpos becomes the length minus
                        // one.
                        selectIndex = sourceStr.indexOf(wordResult.text.toLowerCase(), mylastpos);
                        if (selectIndex < mylastpos) {
                            mylastpos++;
                            selectIndex = mylastpos;
                        }
                        wordendpos = wordResult.text.length() + selectIndex;
                        mylastpos = wordendpos;
                    } else {
                        selectIndex = -1;
                        wordendpos = -1;
                    }
                    if (selectIndex >= 0) {
                        wordResult.fragment.start = selectIndex;
                        wordResult.fragment.end = wordendpos;
                    } else {
                        RecordResult.Fragment fragment = wordResult.fragment;
                        fragment.start = 0;
                        if (wordResult.text != null) {
                            selectIndex = wordResult.text.length();
                        } else {
                            selectIndex = 0;
                        }
                        fragment.end = selectIndex;
                    }
                    // Unlike the paragraph parser, a missing word score reads as 0 here; it still
                    // falls below 60 and lands in errChars.
                    wordResult.score = charobj.optInt("score");
                    if (wordResult.score < 60) {
                        result.errChars.add(wordResult.fragment);
                    }
                    wordResult.fluency = charobj.optInt("fluency", -1);
                    wordResult.integrity = charobj.optInt("integrity", -1);
                    wordResult.pronunciation = charobj.optInt("pron", -1);
                    // accuracy and pronunciation are both read from pron.
                    wordResult.accuracy = charobj.optInt("pron", -1);
                    wordResult.liaisonRef = charobj.optInt("liaisonref", -1);
                    wordResult.liaisonScore = charobj.optInt("liaisonscore", -1);
                    // Stress, sense and tone details are copied only when the matching ref value
                    // is non-zero. Each also copies the sentence-wide value from the rhythm
                    // object, so result.stress, sense and tone are not set here when no word
                    // carries that ref.
                    if (charobj.optInt("stressref") != 0) {
                        wordResult.stressRef = charobj.optInt("stressref", -1);
                        wordResult.stress = charobj.optInt("stressscore", -1);
                        if (rhythmobj != null) {
                            result.stress = rhythmobj.optInt("stress", -1);
                        }
                    }
                    if (charobj.optInt("senseref") != 0) {
                        wordResult.senseRef = charobj.optInt("senseref", -1);
                        wordResult.senseScore = charobj.optInt("sensescore", -1);
                        if (rhythmobj != null) {
                            result.sense = rhythmobj.optInt("sense", -1);
                        }
                    }
                    if (charobj.optInt("toneref") != 0) {
                        wordResult.toneRef = charobj.optInt("toneref", -1);
                        wordResult.tone = charobj.optInt("tonescore", -1);
                        if (rhythmobj != null) {
                            result.tone = rhythmobj.optInt("tone", -1);
                        }
                    }
                    // A missing start or end gives -1 in the time fragment.
                    wordResult.timeFragment.startTime = charobj.optInt("start", -1);
                    wordResult.timeFragment.endTime = charobj.optInt("end", -1);
                    result.words.add(wordResult);
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return result;
    }

    /**
     * Returns errorInfo as given; from and result do not change it.
     */
    public static String standardErr(int from, int result, String errorInfo) {
        return errorInfo;
    }

    private static int fourToHundred(int score) {
        if (score <= 0) {
            return 0;
        }
        if (score == 1) {
            return 54;
        }
        if (score == 2) {
            return 69;
        }
        return score == 3 ? 85 : 100;
    }
}
