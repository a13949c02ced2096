/*
 * Turns the JSON result string returned by the SpeechEval SDK into a RecordResult. parse picks one
 * of five private parsers by recordType, and getOpenMode and getSimpleMode map the same integers
 * to the SpeechEval.Mode used to start an evaluation. Each parser builds a new RecordResult and
 * fills the top-level scores, audio URL and reference text. It then walks the word, sentence,
 * syllable or phoneme arrays into word results, low-score fragments and out-of-vocabulary words.
 * Every member is static and every field is a constant, so calls share no state. A JSONException
 * is caught inside each parser, which then returns whatever it had filled before the failure.
 */
package com.syvinix.engine.selrarel;

import android.text.TextUtils;

import com.syvinix.engine.PhoneticSymbol;
import com.syvinix.engine.RecordEngineFactory;
import com.syvinix.engine.RecordEngineImp;
import com.syvinix.engine.RecordResult;
import com.syvinix.utils.DataConversionUtils;
import com.selrarel.speech_eval_sdk.SpeechEval;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelrarelJsonParser {

    /**
     * Inclusive bounds used only by convertScoreAdjust: any score from 0 to 9 passes through, and
     * anything outside is replaced.
     */
    private static final float maxAdjust = 9;
    private static final float minAdjust = 0;

    /**
     * Compared with each word's "type" field: words typed as insert are skipped by the word
     * parsers.
     */
    private static final String readInsert = "insert";
    private static final String readDelete = "delete";
    /**
     * Words typed as oov still become word results, and their reference text is also added to
     * result.vocabularys.
     */
    private static final String readoov = "oov";
    private static final String readNormal = "normal";
    private static final int defaultInt = -1;
    private static final String speechModeSentence = "sentence";
    /**
     * parseSentence compares this with the request's "mode" to decide whether per-syllable stress
     * and syllable timing are recorded.
     */
    private static final String speechModeWord = "word";
    private static final String speechModeChapter = "chapter";

    /**
     * Maps 5 to QA and 6 to RETELL; every other value falls to TOPIC, so this never returns null.
     */
    public static SpeechEval.Mode getOpenMode(int recordType) {
        switch (recordType) {
            case 5:
                return SpeechEval.Mode.QA;
            case 6:
                return SpeechEval.Mode.RETELL;
            default:
                return SpeechEval.Mode.TOPIC;
        }
    }

    /**
     * Maps 0 to SENTENCE, 2 to WORD, 8 to PHONEME and 9 to FREEDOM; any other value, 1 included,
     * gives CHAPTER. This matches parse, which also treats 1 as a chapter.
     */
    public static SpeechEval.Mode getSimpleMode(int recordType) {
        switch (recordType) {
            case 0:
                return SpeechEval.Mode.SENTENCE;
            case 2:
                return SpeechEval.Mode.WORD;
            case 8:
                return SpeechEval.Mode.PHONEME;
            case 9:
                return SpeechEval.Mode.FREEDOM;
            default:
                return SpeechEval.Mode.CHAPTER;
        }
    }

    /**
     * Types 0 and 2 share parseSentence, 1 goes to parseChapter, 8 to parseAlpha and 9 to
     * parseFreedom. Every other value, such as 5 or 6, goes to parseMultiLongAnswers, which does
     * not take sentenceList. After parsing, the engine type and its display name are stamped onto
     * the result.
     */
    public static RecordResult parse(boolean isOnlineSent, String resultString, int recordType, List<RecordEngineImp.StressToneSentence> sentenceList, RecordEngineFactory.RecordEngineType type) {
        RecordResult result = null;
        switch (recordType) {
            case 0:
                result = parseSentence(isOnlineSent, resultString, sentenceList);
                break;
            case 2:
                result = parseSentence(isOnlineSent, resultString, sentenceList);
                break;
            case 1:
                result = parseChapter(isOnlineSent, resultString, sentenceList);
                break;
            case 8:
                result = parseAlpha(isOnlineSent, resultString, sentenceList);
                break;
            case 9:
                result = parseFreedom(isOnlineSent, resultString);
                break;
            default:
                result = parseMultiLongAnswers(isOnlineSent, resultString);
                break;
        }
        // Each private parser creates its RecordResult before its try block and returns it even
        // after a JSONException, so in the shown code this block runs for every call.
        if (result != null) {
            result.from = type;
            result._from = DataConversionUtils.getEngineName(type);
            // standardErr hands back the error text unchanged, so result.error stays as parsed
            // from the "error" key.
            result.error = standardErr(4, result.errorId, result.error);
        }

        return result;
    }

    /**
     * Reads only top-level fields, with no word or sentence arrays. The reference texts come from
     * params.request.params.answer[].text, so one result can carry several accepted answers.
     */
    private static RecordResult parseMultiLongAnswers(boolean isOnlineSent, String resultString) {
        RecordResult result = new RecordResult();
        try {
            JSONObject content = new JSONObject(resultString);
            if (content.has("taskId")) {
                result.id = content.optString("taskId");
            }
            // A missing "error" gives an empty string, and a missing "errId" gives 0.
            result.error = content.optString("error");
            result.errorId = content.optInt("errId");
            result.origin = resultString;
            result.begin = content.optInt("startTime");
            result.end = content.optInt("endTime");
            result.waveTime = content.optInt("waveTime");
            result.resultCost = content.optInt("get_result_cost");
            result.hypothesis = content.optString("hypothesis");
            JSONObject audioInfo = content.optJSONObject("audioInfo");
            if (audioInfo != null) {
                result.tipId = audioInfo.optString("tipId");
            }
            // "fluency" may be either an object with "overall" or a plain number. For example,
            // {"fluency":{"overall":72}} gives 72, {"fluency":65} gives 65, and no key at all
            // leaves the default of 80.
            JSONObject jsonObject = content.optJSONObject("fluency");
            int fluency = 80;
            if (jsonObject != null) {
                fluency = jsonObject.optInt("overall");
            } else if (content.has("fluency")) {
                fluency = content.optInt("fluency");
            }
            result.fluency = fluency;

            // -1 marks a missing integrity, overall or accuracy value, so it is not confused with
            // a real score of 0.
            result.integrity = content.optInt("integrity", -1);
            result.score = content.optInt("overall", -1);
            result.pronunciation = content.optInt("accuracy", -1);
            result.offlineSpeech = !isOnlineSent;
            // The audio URL is only set for online results; offline results leave audioUrl as it
            // was. A URL that contains ".wav" anywhere is kept as is. Any other URL gets ".mp3"
            // appended unless it already ends with it, so "rec/12" becomes "rec/12.mp3" while
            // "rec/12.mp3" is unchanged.
            if (isOnlineSent && content.has("audioUrl")) {
                String contentAudioUrl = content.optString("audioUrl");
                if (contentAudioUrl.contains(".wav")) {
                    result.audioUrl = contentAudioUrl;
                } else {
                    if (!contentAudioUrl.endsWith(".mp3")) {
                        contentAudioUrl += ".mp3";
                    }
                    result.audioUrl = contentAudioUrl;
                }
            }
            // Each level of params → request → params is optional; a missing level stops the walk
            // without error.
            JSONObject params = content.optJSONObject("params");
            if (params != null) {
                JSONObject request = params.optJSONObject("request");
                if (request != null) {
                    JSONObject requestParams = request.optJSONObject("params");
                    if (requestParams != null) {
                        String openMode = requestParams.optString("mode");
                        JSONArray jsonArray = requestParams.optJSONArray("answer");
                        if (jsonArray != null) {
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                // getJSONObject throws if an element is not an object. That ends
                                // the loop and skips to the catch, but answers added before it
                                // stay in refText.
                                JSONObject item = jsonArray.getJSONObject(i);
                                if (item != null) {
                                    String text = item.optString("text");
                                    // TextUtils.isEmpty treats null and "" alike, so blank answers
                                    // never enter refText.
                                    if (!TextUtils.isEmpty(text)) {
                                        result.refText.add(text);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Used for free speech, where no reference text is given. The recognised hypothesis takes the
     * place of the reference, and word positions are located inside it. Results are grouped by the
     * entries of "sentenceInfo".
     */
    private static RecordResult parseFreedom(boolean isOnlineSent, String resultString) {
        RecordResult result = new RecordResult();
        try {
            JSONObject content = new JSONObject(resultString);
            if (content.has("taskId")) {
                result.id = content.optString("taskId");
            }
            result.error = content.optString("error");
            result.errorId = content.optInt("errId");
            result.origin = resultString;
            result.begin = content.optInt("startTime");
            result.end = content.optInt("endTime");
            result.waveTime = content.optInt("waveTime");
            result.resultCost = content.optInt("get_result_cost");
            result.hypothesis = content.optString("hypothesis");
            // The hypothesis, which is "" when the key is absent, becomes the only reference text.
            // This gives lowerCase below something to search.
            result.refText.add(result.hypothesis);

            JSONObject audioInfo = content.optJSONObject("audioInfo");
            if (audioInfo != null) {
                result.tipId = audioInfo.optString("tipId");
            }

            JSONObject jsonObject = content.optJSONObject("fluency");
            int fluency = 80;
            if (jsonObject != null) {
                fluency = jsonObject.optInt("overall");
            } else if (content.has("fluency")) {
                fluency = content.optInt("fluency");
            }
            result.fluency = fluency;

            result.integrity = content.optInt("integrity", -1);
            result.score = content.optInt("overall", -1);
            result.pronunciation = content.optInt("accuracy", -1);
            result.offlineSpeech = !isOnlineSent;
            if (isOnlineSent && content.has("audioUrl")) {
                String contentAudioUrl = content.optString("audioUrl");
                if (contentAudioUrl.contains(".wav")) {
                    result.audioUrl = contentAudioUrl;
                } else {
                    if (!contentAudioUrl.endsWith(".mp3")) {
                        contentAudioUrl += ".mp3";
                    }
                    result.audioUrl = contentAudioUrl;
                }
            }
            JSONObject params = content.optJSONObject("params");
            if (params != null) {
                JSONObject request = params.optJSONObject("request");
                if (request != null) {
                    JSONObject requestParams = request.optJSONObject("params");
                    if (requestParams != null) {
                        String openMode = requestParams.optString("mode");
                    }
                }
            }

            // Without a "rhythm" object these four fields are not assigned. With one, a missing
            // "overall" gives -1, while a missing stress, tone or sense gives 0.
            JSONObject rhythm = content.optJSONObject("rhythm");
            if (rhythm != null) {
                result.rhythm = rhythm.optInt("overall", -1);
                result.stress = rhythm.optInt("stress");
                result.tone = rhythm.optInt("tone");
                result.sense = rhythm.optInt("sense");
            }

            // The four lists are allocated before the null check, so a response without
            // "sentenceInfo" still yields empty lists rather than unassigned ones.
            JSONArray sentenceInfo = content.optJSONArray("sentenceInfo");
            result.words = new ArrayList<>();
            result.sentences = new ArrayList<>();
            result.errChars = new ArrayList<>();
            result.vocabularys = new ArrayList<>();
            if (sentenceInfo != null) {
                // Both the hypothesis and each word are lowercased, which makes the offset search
                // case-insensitive.
                String lowerCase = "";
                if (result.refText.size() > 0) {
                    lowerCase = result.refText.get(0).toLowerCase();
                }
                int length = sentenceInfo.length();
                // A forward-only cursor into lowerCase, so a repeated word maps to its next
                // occurrence instead of the first one. It is not reset between sentences.
                int curIndex = 0;
                for (int i = 0; i < length; i++) {
                    RecordResult.SentenceResult sentenceResult = result.allocSentenceResult();
                    JSONObject sentenceInfoJsonObject = sentenceInfo.getJSONObject(i);
                    // Every sentence gets the whole result's hypothesis as both its text and its
                    // hypothesis, not text of its own.
                    sentenceResult.text = sentenceResult.hypothesis = content.optString("hypothesis");
                    // getJSONObject throws when a sentence has no "fluency" object, and
                    // getJSONArray below does the same for a missing "wordInfo". Either one ends
                    // parsing, but sentences already added are kept.
                    sentenceResult.fluency = sentenceInfoJsonObject.getJSONObject("fluency").optInt("overall", -1);
                    sentenceResult.score = sentenceInfoJsonObject.optInt("score", -1);
                    sentenceResult.words = new ArrayList<>();

                    JSONArray wordInfo = sentenceInfoJsonObject.getJSONArray("wordInfo");
                    for (int j = 0; j < wordInfo.length(); j++) {
                        JSONObject wordInfoJsonObject = wordInfo.getJSONObject(j);
                        String type = wordInfoJsonObject.optString("type");

                        // Inserted words are not part of the reference, so they get no word result
                        // and no position.
                        if (!readInsert.equals(type)) {
                            RecordResult.WordResult wordResult = result.allocWordResult();
                            wordResult.syllables = new ArrayList<>();
                            wordResult.wordStress = new ArrayList<>();
                            wordResult.symbols = new ArrayList<>();
                            wordResult.score = wordInfoJsonObject.optInt("score", -1);
                            wordResult.hypothesis = wordInfoJsonObject.optString("hypothesis");
                            wordResult.text = wordResult.hypothesis;
                            int startOffset = -1;
                            int endOffset = -1;
                            if (!TextUtils.isEmpty(wordResult.text)) {
                                // indexOf returns either a match at or after curIndex, or -1. So
                                // startOffset < curIndex only on a miss, and then the word is
                                // placed one past the cursor. For example, in "i like tea" with
                                // the cursor at 0, "like" maps to 2..6 and "tea" to 7..10. A
                                // missing "cat" then maps to 11..14, past the end of the text.
                                startOffset = lowerCase.indexOf(wordResult.text.toLowerCase(), curIndex);
                                if (startOffset < curIndex) {
                                    startOffset = ++curIndex;
                                }
                                endOffset = startOffset + wordResult.text.length();
                                curIndex = endOffset;
                            }

                            // startOffset stays -1 only when the word text is empty; the fallback
                            // range is then 0..0, since optString never gives null here.
                            if (startOffset >= 0) {
                                wordResult.fragment.start = startOffset;
                                wordResult.fragment.end = endOffset;
                            } else {
                                wordResult.fragment.start = 0;
                                wordResult.fragment.end = wordResult.text != null ? wordResult.text.length() : 0;
                            }
                            // Times come from the sentence's "start" and "end", so every word in a
                            // sentence shares the sentence's time span.
                            wordResult.timeFragment.startTime = sentenceInfoJsonObject.optInt("start", -1);
                            wordResult.timeFragment.endTime = sentenceInfoJsonObject.optInt("end", -1);

                            // A score below 60 marks the word as an error, and a missing score
                            // (-1) counts as one too. The same fragment object is shared by the
                            // word and by errChars.
                            if (wordResult.score < 60) {
                                result.errChars.add(wordResult.fragment);
                            }
                            // Each kept word is listed both under its sentence and in the flat
                            // result.words list.
                            sentenceResult.words.add(wordResult);
                            result.words.add(wordResult);
                        }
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
     * Returns error exactly as given; platform and errorId do not affect the result.
     */
    public static String standardErr(int platform, int errorId, String error) {
        return error;
    }

    /**
     * Handles types 0 and 2, where "wordInfo" is one flat array. For each word it gathers
     * syllables, phonemes, scores and rhythm, and it records where the word sits in the reference
     * text. Out-of-vocabulary words are collected as well.
     */
    private static RecordResult parseSentence(boolean isOnlineSent, String resultString, List<RecordEngineImp.StressToneSentence> sentenceList) {
        // Filled from params.request.params.mode further down; it stays "" when that path is
        // missing.
        String openMode = "";
        RecordResult result = new RecordResult();
        try {
            JSONObject content = new JSONObject(resultString);
            RecordEngineImp.StressToneSentence toneSentence = null;
            // Only the first entry of sentenceList is used; a null or empty list means the
            // reference text comes from the response.
            if (sentenceList != null && sentenceList.size() > 0) {
                toneSentence = sentenceList.get(0);
            }
            result.error = content.optString("error");
            result.errorId = content.optInt("errId");
            result.origin = resultString;
            if (content.has("taskId")) {
                result.id = content.optString("taskId");
            }
            String refText = content.optString("refText");
            String adjustContent = "";
            // The reference text is chosen in this order: the caller's tone sentence, then the
            // response's refText with PhoneticSymbol.RHYTHM_PATTERN matches removed, then "".
            if (toneSentence != null && !TextUtils.isEmpty(toneSentence.sentence)) {
                adjustContent = toneSentence.sentence;
            } else if (!TextUtils.isEmpty(refText)) {
                adjustContent = refText.replaceAll(PhoneticSymbol.RHYTHM_PATTERN, "");
            }
            result.refText.add(adjustContent);
            result.begin = content.optInt("startTime");
            result.end = content.optInt("endTime");
            result.waveTime = content.optInt("waveTime");
            result.hypothesis = content.optString("hypothesis");
            result.resultCost = content.optInt("get_result_cost");
            JSONObject audioInfo = content.optJSONObject("audioInfo");
            if (audioInfo != null) {
                result.tipId = audioInfo.optString("tipId");
            }
            // getInt succeeds for a number or a numeric string. Otherwise the "overall" of a
            // "fluency" object is used, and if neither exists result.fluency is left untouched.
            // Unlike the other parsers, this one applies no default of 80.
            try {
                result.fluency = content.getInt("fluency");
            } catch (JSONException e) {
                JSONObject jsonObject = content.optJSONObject("fluency");
                if (jsonObject != null) {
                    result.fluency = jsonObject.optInt("overall");
                }
            }

            result.integrity = content.optInt("integrity", -1);
            result.pronunciation = content.optInt("accuracy", -1);
            result.score = content.optInt("overall", -1);

            result.offlineSpeech = !isOnlineSent;
            if (isOnlineSent && content.has("audioUrl")) {
                String contentAudioUrl = content.optString("audioUrl");
                if (contentAudioUrl.contains(".wav")) {
                    result.audioUrl = contentAudioUrl;
                } else {
                    if (!contentAudioUrl.endsWith(".mp3")) {
                        contentAudioUrl += ".mp3";
                    }
                    result.audioUrl = contentAudioUrl;
                }
            }

            JSONObject params = content.optJSONObject("params");
            if (params != null) {
                JSONObject request = params.optJSONObject("request");
                if (request != null) {
                    JSONObject requestParams = request.optJSONObject("params");
                    if (requestParams != null) {
                        openMode = requestParams.optString("mode");
                    }
                }
            }

            // Only the overall rhythm score is copied here. The result-level stress, sense and
            // tone are copied further down, and only when some word carries a nonzero reference
            // for them.
            JSONObject rhythm = content.optJSONObject("rhythm");
            if (rhythm != null) {
                result.rhythm = rhythm.optInt("overall", -1);
            }

            JSONArray wordInfo = content.optJSONArray("wordInfo");
            result.words = new ArrayList<>();
            result.sentences = new ArrayList<>();
            result.errChars = new ArrayList<>();
            result.vocabularys = new ArrayList<>();
            if (wordInfo != null) {
                int length = wordInfo.length();
                // String.indexOf treats a negative start as 0, so the first search covers the
                // whole string. For "good morning", "good" maps to 0..4 and "morning" to 5..12. A
                // missing word then maps one past the cursor, at 13.
                int curIndex = -1;
                // Offsets are measured in the response's lowercased refText, rhythm markers
                // included, and not in the stripped reference stored at result.refText.
                String lowerCase = refText.toLowerCase();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = wordInfo.getJSONObject(i);
                    String type = jsonObject.optString("type");
                    if (!readInsert.equals(type)) {
                        RecordResult.WordResult wordResult = result.allocWordResult();
                        wordResult.wordStress = new ArrayList<>();
                        wordResult.syllables = new ArrayList<>();
                        wordResult.symbols = new ArrayList<>();
                        // A word without "syllables" gets empty syllable, stress and symbol lists.
                        JSONArray syllables = jsonObject.optJSONArray("syllables");
                        int syllableCount;
                        if (syllables != null) {
                            syllableCount = syllables.length();
                            for (int j = 0; j < syllableCount; j++) {
                                // getJSONObject throws on a non-object element, which ends the
                                // whole parse at the catch.
                                JSONObject syllable = syllables.getJSONObject(j);
                                if (syllableCount > 0 && syllable != null) {
                                    if (speechModeWord.equals(openMode)) {// word mode: stress and syllables are reported per syllable
                                        // A missing stressRef, stressScore, startTime, endTime or
                                        // score is read as 0 here.
                                        wordResult.wordStress.add(result.allocWordStress(syllable.optString("syllable"), syllable.optInt("stressRef"),
                                                syllable.optInt("stressScore")));
                                        wordResult.syllables.add(result.allocSyllable(syllable.optInt("startTime"), syllable.optInt("endTime"),
                                                syllable.optString("syllable"), syllable.optInt("score")));
                                    }

                                    // Phonemes are gathered for every syllable whatever the mode,
                                    // and they are appended to the word's symbols in syllable
                                    // order.
                                    JSONArray phonemes = syllable.optJSONArray("phonemes");
                                    if (phonemes != null) {
                                        int phonemeCount = phonemes.length();
                                        for (int k = 0; k < phonemeCount; k++) {
                                            JSONObject phonemeJson = phonemes.getJSONObject(k);
                                            String phoneme = phonemeJson.optString("phoneme");
                                            String ph2alpha = phonemeJson.optString("ph2alpha");
                                            // Empty phoneme strings are skipped. The raw phoneme
                                            // and its PhoneticSymbol.SYMBOL_PHONEME lookup are
                                            // stored side by side.
                                            if (phoneme.length() > 0) {
                                                String adaptPhoneme = PhoneticSymbol.SYMBOL_PHONEME.get(phoneme);
                                                wordResult.symbols.add(result.allocSymbols(phonemeJson.optString("phid"), phonemeJson.optInt("startTime"), phonemeJson.optInt("endTime"),
                                                        adaptPhoneme, phoneme, phonemeJson.optInt("score"), ph2alpha));
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        wordResult.text = jsonObject.optString("refText");
                        wordResult.hypothesis = jsonObject.optString("hypothesis");
                        wordResult.start = jsonObject.optInt("startTime");
                        wordResult.end = jsonObject.optInt("endTime");
                        int startOffset = -1;
                        int endOffset = -1;
                        if (!TextUtils.isEmpty(wordResult.text)) {
                            startOffset = lowerCase.indexOf(wordResult.text.toLowerCase(), curIndex);
                            // On a miss the word is placed one past the cursor. If the very first
                            // word is missing, the cursor is -1 and -1 < -1 is false, so
                            // startOffset stays -1. The fallback below then sets the range
                            // 0..length, and the cursor moves to length - 1.
                            if (startOffset < curIndex) {
                                startOffset = curIndex + 1;
                            }
                            endOffset = startOffset + wordResult.text.length();
                            curIndex = endOffset;
                        }
                        if (startOffset >= 0) {
                            wordResult.fragment.start = startOffset;
                            wordResult.fragment.end = endOffset;
                        } else {
                            wordResult.fragment.start = 0;
                            wordResult.fragment.end = wordResult.text != null ? wordResult.text.length() : 0;
                        }
                        // With no default here, a missing score reads as 0 and the word is counted
                        // as an error.
                        wordResult.score = jsonObject.optInt("score");
                        if (wordResult.score < 60) {
                            result.errChars.add(wordResult.fragment);
                        }
                        wordResult.fluency = jsonObject.optInt("fluency", -1);
                        wordResult.integrity = jsonObject.optInt("integrity", -1);
                        wordResult.pronunciation = jsonObject.optInt("accuracy", -1);
                        // pronunciation and accuracy are both taken from the same "accuracy" key.
                        wordResult.accuracy = jsonObject.optInt("accuracy", -1);

                        //Rhythm
                        JSONObject wordRhythm = jsonObject.optJSONObject("rhythm");
                        // For each dimension the reference flag defaults to -1, and only an
                        // explicit 0 skips it, so a missing flag still copies the scores. For
                        // example, {"stressRef":1,"stressScore":70} sets stressRef 1 and stress
                        // 70, and copies result.stress from the top-level rhythm.
                        if (wordRhythm != null) {
                            int liaisonRef = wordRhythm.optInt("liaisonRef", -1);
                            if (liaisonRef != 0) {
                                wordResult.liaisonScore = wordRhythm.optInt("liaisonScore", -1);
                                wordResult.liaisonRef = wordRhythm.optInt("liaisonRef", -1);
                            }

                            int stressRef = wordRhythm.optInt("stressRef", -1);
                            if (stressRef != 0) {
                                wordResult.stressRef = stressRef;
                                wordResult.stress = wordRhythm.optInt("stressScore", -1);
                                if (rhythm != null) {
                                    result.stress = rhythm.optInt("stress");
                                }
                            }

                            int senseRef = wordRhythm.optInt("senseRef", -1);
                            if (senseRef != 0) {
                                wordResult.senseRef = senseRef;
                                wordResult.senseScore = wordRhythm.optInt("senseScore", -1);
                                if (rhythm != null) {
                                    result.sense = rhythm.optInt("sense");
                                }
                            }

                            int toneRef = wordRhythm.optInt("toneRef", -1);
                            if (toneRef != 0) {
                                wordResult.toneRef = toneRef;
                                wordResult.tone = wordRhythm.optInt("toneScore", -1);
                                if (rhythm != null) {
                                    result.tone = rhythm.optInt("tone");
                                }
                            }
                        }

                        // The time fragment repeats the word's own start and end times, with -1
                        // when a time is missing.
                        wordResult.timeFragment.startTime = jsonObject.optInt("startTime", -1);
                        wordResult.timeFragment.endTime = jsonObject.optInt("endTime", -1);
                        result.words.add(wordResult);
                    }
                    // This check is separate from the insert check, so an oov word appears both in
                    // result.words and in vocabularys. optString never returns null, so each oov
                    // word adds an entry, possibly "".
                    if (readoov.equals(type)) {
                        String oovText = jsonObject.optString("refText");
                        if (oovText != null) {
                            result.vocabularys.add(oovText);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Handles type 1, where "sentenceInfo" splits the answer into sentences, each with its own
     * "wordInfo". The word offsets run across the whole reference text, and oov words are
     * collected.
     */
    private static RecordResult parseChapter(boolean isOnlineSent, String resultString, List<RecordEngineImp.StressToneSentence> sentenceList) {
        RecordResult result = new RecordResult();
        try {
            JSONObject content = new JSONObject(resultString);
            RecordEngineImp.StressToneSentence toneSentence = null;
            if (sentenceList != null && sentenceList.size() > 0) {
                toneSentence = sentenceList.get(0);
            }
            result.error = content.optString("error");
            result.errorId = content.optInt("errId");
            result.origin = resultString;
            if (content.has("taskId")) {
                result.id = content.optString("taskId");
            }
            String refText = content.optString("refText");
            String adjustContent = "";
            if (toneSentence != null && !TextUtils.isEmpty(toneSentence.sentence)) {
                adjustContent = toneSentence.sentence;
            } else if (!TextUtils.isEmpty(refText)) {
                adjustContent = refText.replaceAll(PhoneticSymbol.RHYTHM_PATTERN, "");
            }
            result.refText.add(adjustContent);
            result.begin = content.optInt("startTime");
            result.end = content.optInt("endTime");
            result.waveTime = content.optInt("waveTime");
            result.resultCost = content.optInt("get_result_cost");

            result.hypothesis = content.optString("hypothesis");

            JSONObject audioInfo = content.optJSONObject("audioInfo");
            if (audioInfo != null) {
                result.tipId = audioInfo.optString("tipId");
            }
            // Same fluency rule as the other parsers: an object's "overall", else a plain number,
            // else 80.
            JSONObject jsonObject = content.optJSONObject("fluency");
            int fluency = 80;
            if (jsonObject != null) {
                fluency = jsonObject.optInt("overall");
            } else if (content.has("fluency")) {
                fluency = content.optInt("fluency");
            }
            result.fluency = fluency;

            result.integrity = content.optInt("integrity", -1);
            result.score = content.optInt("overall", -1);
            result.pronunciation = content.optInt("accuracy", -1);

            result.offlineSpeech = !isOnlineSent;
            if (isOnlineSent && content.has("audioUrl")) {
                String contentAudioUrl = content.optString("audioUrl");
                if (contentAudioUrl.contains(".wav")) {
                    result.audioUrl = contentAudioUrl;
                } else {
                    if (!contentAudioUrl.endsWith(".mp3")) {
                        contentAudioUrl += ".mp3";
                    }
                    result.audioUrl = contentAudioUrl;
                }
            }

            JSONObject params = content.optJSONObject("params");
            if (params != null) {
                JSONObject request = params.optJSONObject("request");
                if (request != null) {
                    JSONObject requestParams = request.optJSONObject("params");
                    if (requestParams != null) {
                        String openMode = requestParams.optString("mode");
                    }
                }
            }

            JSONObject rhythm = content.optJSONObject("rhythm");
            if (rhythm != null) {
                result.rhythm = rhythm.optInt("overall", -1);
                result.stress = rhythm.optInt("stress");
                result.tone = rhythm.optInt("tone");
                result.sense = rhythm.optInt("sense");
            }

            JSONArray sentenceInfo = content.optJSONArray("sentenceInfo");
            result.words = new ArrayList<>();
            result.sentences = new ArrayList<>();
            result.errChars = new ArrayList<>();
            result.vocabularys = new ArrayList<>();
            if (sentenceInfo != null) {
                // result.refText always holds exactly one entry here, added above. So lowerCase is
                // the chosen reference text lowercased, tone sentence or stripped refText, unlike
                // parseSentence, which searches the raw refText.
                String lowerCase = "";
                if (result.refText.size() > 0) {
                    lowerCase = result.refText.get(0).toLowerCase();
                }
                int length = sentenceInfo.length();
                // Shared by all sentences, so each sentence's words are searched after the
                // previous sentence's last word.
                int curIndex = 0;
                for (int i = 0; i < length; i++) {
                    RecordResult.SentenceResult sentenceResult = result.allocSentenceResult();
                    JSONObject sentenceInfoJsonObject = sentenceInfo.getJSONObject(i);
                    // The text is the sentence's own reference; the hypothesis is still the whole
                    // result's.
                    sentenceResult.text = sentenceInfoJsonObject.optString("refText");
                    sentenceResult.hypothesis = content.optString("hypothesis");
                    sentenceResult.fluency = sentenceInfoJsonObject.getJSONObject("fluency").optInt("overall", -1);
                    sentenceResult.score = sentenceInfoJsonObject.optInt("score", -1);
                    sentenceResult.words = new ArrayList<>();

                    JSONArray wordInfo = sentenceInfoJsonObject.getJSONArray("wordInfo");
                    for (int j = 0; j < wordInfo.length(); j++) {
                        JSONObject wordInfoJsonObject = wordInfo.getJSONObject(j);
                        String type = wordInfoJsonObject.optString("type");

                        if (!readInsert.equals(type)) {
                            RecordResult.WordResult wordResult = result.allocWordResult();
                            wordResult.syllables = new ArrayList<>();
                            wordResult.wordStress = new ArrayList<>();
                            wordResult.symbols = new ArrayList<>();
                            wordResult.score = wordInfoJsonObject.optInt("score", -1);
                            wordResult.text = wordInfoJsonObject.optString("refText");
                            wordResult.hypothesis = wordInfoJsonObject.optString("hypothesis");
                            int startOffset = -1;
                            int endOffset = -1;
                            if (!TextUtils.isEmpty(wordResult.text)) {
                                startOffset = lowerCase.indexOf(wordResult.text.toLowerCase(), curIndex);
                                // On a miss the cursor is bumped by one and the word starts there.
                                // With the cursor at 10 after "i like tea", a missing "cat" maps
                                // to 11..14 and the cursor moves to 14.
                                if (startOffset < curIndex) {
                                    startOffset = ++curIndex;
                                }
                                endOffset = startOffset + wordResult.text.length();
                                curIndex = endOffset;
                            }

                            if (startOffset >= 0) {
                                wordResult.fragment.start = startOffset;
                                wordResult.fragment.end = endOffset;
                            } else {
                                wordResult.fragment.start = 0;
                                wordResult.fragment.end = wordResult.text != null ? wordResult.text.length() : 0;
                            }
                            // Word times are the sentence's "start" and "end", so all words in a
                            // sentence share them.
                            wordResult.timeFragment.startTime = sentenceInfoJsonObject.optInt("start", -1);
                            wordResult.timeFragment.endTime = sentenceInfoJsonObject.optInt("end", -1);

                            if (wordResult.score < 60) {
                                result.errChars.add(wordResult.fragment);
                            }
                            sentenceResult.words.add(wordResult);
                            result.words.add(wordResult);
                        }
                        // Oov words are kept as word results and are also listed in vocabularys,
                        // with "" when their refText is missing.
                        if (readoov.equals(type)) {
                            String oovText = wordInfoJsonObject.optString("refText");
                            if (oovText != null) {
                                result.vocabularys.add(oovText);
                            }
                        }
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
     * Truncates toward zero inside 0..9 and gives 4 outside it: 7.8 gives 7, 9.0 gives 9, 9.5
     * gives 4 and -0.5 gives 4. NaN fails both comparisons, so Java's cast turns it into 0.
     */
    public static int convertScoreAdjust(float score) {
        if (score < minAdjust || score > maxAdjust) {
            return 4;
        }
        return (int) score;
    }

    /**
     * Handles type 8, where the response carries a single top-level "phonemes" array, stored in
     * result.symbols. It does not assign words, sentences, errChars or vocabularys.
     */
    private static RecordResult parseAlpha(boolean isOnlineSent, String resultString, List<RecordEngineImp.StressToneSentence> sentenceList) {
        RecordResult result = new RecordResult();
        try {
            JSONObject content = new JSONObject(resultString);
            RecordEngineImp.StressToneSentence toneSentence = null;
            if (sentenceList != null && sentenceList.size() > 0) {
                toneSentence = sentenceList.get(0);
            }
            if (content.has("taskId")) {
                result.id = content.optString("taskId");
            }
            result.error = content.optString("error");
            result.errorId = content.optInt("errId");
            result.origin = resultString;
            result.begin = content.optInt("startTime");
            result.end = content.optInt("endTime");
            result.waveTime = content.optInt("waveTime");
            result.resultCost = content.optInt("get_result_cost");
            result.hypothesis = content.optString("hypothesis");
            JSONObject audioInfo = content.optJSONObject("audioInfo");
            if (audioInfo != null) {
                result.tipId = audioInfo.optString("tipId");
            }

            JSONObject jsonObject = content.optJSONObject("fluency");
            int fluency = 80;
            if (jsonObject != null) {
                fluency = jsonObject.optInt("overall");
            } else if (content.has("fluency")) {
                fluency = content.optInt("fluency");
            }
            result.fluency = fluency;

            result.integrity = content.optInt("integrity", -1);
            result.score = content.optInt("overall", -1);
            result.pronunciation = content.optInt("accuracy", -1);

            result.offlineSpeech = !isOnlineSent;

            if (isOnlineSent && content.has("audioUrl")) {
                String contentAudioUrl = content.optString("audioUrl");
                if (contentAudioUrl.contains(".wav")) {
                    result.audioUrl = contentAudioUrl;
                } else {
                    if (!contentAudioUrl.endsWith(".mp3")) {
                        contentAudioUrl += ".mp3";
                    }
                    result.audioUrl = contentAudioUrl;
                }
            }
            // The reference text is chosen as in parseSentence: the caller's tone sentence, then
            // the stripped response refText, then "".
            String refText = content.optString("refText");
            String adjustContent = "";
            if (toneSentence != null && !TextUtils.isEmpty(toneSentence.sentence)) {
                adjustContent = toneSentence.sentence;
            } else if (!TextUtils.isEmpty(refText)) {
                adjustContent = refText.replaceAll(PhoneticSymbol.RHYTHM_PATTERN, "");
            }
            result.refText.add(adjustContent);

            // Allocated before the null check, so a response without "phonemes" yields an empty
            // list.
            result.symbols = new ArrayList<>();
            JSONArray phonemes = content.optJSONArray("phonemes");

            if (phonemes != null) {
                int length = phonemes.length();
                for (int i = 0; i < length; i++) {
                    JSONObject phonemeJson = phonemes.getJSONObject(i);
                    String phoneme = phonemeJson.optString("phoneme");
                    if (phoneme.length() > 0) {
                        String adaptPhoneme = PhoneticSymbol.SYMBOL_PHONEME.get(phoneme);
                        // Phoneme times are read from "start" and "end" here, where parseSentence
                        // reads "startTime" and "endTime"; missing values give 0.
                        result.symbols.add(result.allocSymbols(phonemeJson.optString("phid"), phonemeJson.optInt("start"), phonemeJson.optInt("end"), adaptPhoneme,
                                phoneme, phonemeJson.optInt("score"), phonemeJson.optString("ph2alpha")));
                    }
                }
            }

        } catch (JSONException e) {
            // Fields set before the failing step are kept; the caller gets this partially filled
            // result, not an exception.
            e.printStackTrace();
        }
        return result;
    }
}
