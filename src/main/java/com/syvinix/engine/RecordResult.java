/*
 * Holds one scored recording result: overall scores, timing, error details and reference text,
 * plus nested lists of word, sentence, syllable, stress, symbol and phoneme-statistic entries. The
 * nested classes are non-static inner classes, so each instance needs an enclosing RecordResult;
 * the alloc methods let outside code create them through an existing result. Every class here is
 * Serializable, and serializing any inner object also serializes the RecordResult that encloses
 * it. Most score fields start at -1, so an unset score can be told apart from a real 0.
 */
package com.syvinix.engine;

import androidx.annotation.NonNull;

import com.syvinix.utils.DataConversionUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordResult implements Serializable {
    /**
     * Stays null until setWords or a direct assignment fills it; callers must check for null
     * before iterating.
     */
    public ArrayList<WordResult> words;
    public String id;
    public String tipId;
    public int errorId;

    public int begin;
    public int end;
    public String error;
    public ArrayList<Fragment> errChars;
    /**
     * Each of these starts at -1, meaning no score was set; a real score replaces it.
     */
    public int fluency = -1;
    public int integrity = -1;
    public int pronunciation = -1;
    public int score = -1;
    public int stress = -1;
    public int tone = -1;
    public int sense = -1;
    /**
     * Starts as an empty string rather than null, so getAudioUrl returns "" when no URL was set.
     */
    public String audioUrl = "";
    public int waveTime;
    public int rhythm;

    public String origin;
    public String hypothesis;
    public String offlineResultPath = "";
    public String localRecordPath = "";

    /**
     * The constructor sets this field and _from together, but setFrom changes only this field, so
     * getEngineName keeps returning the name derived in the constructor unless _from is assigned
     * directly.
     */
    public RecordEngineFactory.RecordEngineType from;
    public String _from;
    public int resultCost;

    public ArrayList<String> vocabularys;
    public ArrayList<String> refText;

    public ArrayList<StaticPh> statics;
    public ArrayList<Symbols> symbols;
    public ArrayList<SentenceResult> sentences;

    public boolean offlineSpeech = false;

    /**
     * Creates a StaticPh through this instance, since an inner class cannot be built without an
     * enclosing RecordResult.
     */
    public StaticPh allocStaticPh(String charText, int count, int score) {
        return new StaticPh(charText, count, score);
    }

    /**
     * Takes start, end, text, score but the Syllable constructor takes text, start, end, score, so
     * the arguments are reordered here; keep both orders in step when changing either one.
     */
    public Syllable allocSyllable(int start, int end, String text, int score) {
        return new Syllable(text, start, end, score);
    }

    public WordStress allocWordStress(String text, int ref, int score) {
        return new WordStress(text, ref, score);
    }

    /**
     * Fills fragment and timeFragment so callers can write fields such as fragment.start at once;
     * syllables, wordStress and symbols stay null.
     */
    public WordResult allocWordResult() {
        WordResult result = new WordResult();
        result.fragment = new Fragment();
        result.timeFragment = new TimeFragment();
        return result;
    }

    public SentenceResult allocSentenceResult() {
        return new SentenceResult();
    }

    /**
     * Calls the seven-argument Symbols constructor, so start, end and phid are set, unlike the
     * four-argument form.
     */
    public Symbols allocSymbols(String phid, int start, int end, String text, String originalStr, int score, String originalText) {
        return new Symbols(phid, start, end, text, originalStr, score, originalText);
    }

    public RecordResult() {
        // Assigns kSingSound to from inside the call and turns it into the engine name in the same
        // step, so every new result starts out tagged with that engine.
        _from = DataConversionUtils.getEngineName(from = RecordEngineFactory.RecordEngineType.kSingSound);
        // refText starts as an empty list, unlike words, errChars and the other lists, which stay
        // null.
        refText = new ArrayList<String>();
        offlineSpeech = false;
    }

    public String getEngineName() {
        return _from;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    public String getError() {
        return error;
    }

    public ArrayList<Fragment> getErrChars() {
        return errChars;
    }

    public int getErrorId() {
        return errorId;
    }

    public int getFluency() {
        return fluency;
    }

    public RecordEngineFactory.RecordEngineType getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public int getIntegrity() {
        return integrity;
    }

    public int getPronunciation() {
        return pronunciation;
    }

    public ArrayList<String> getRefText() {
        return refText;
    }

    public int getScore() {
        return score;
    }

    public ArrayList<WordResult> getWords() {
        return words;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setErrChars(ArrayList<Fragment> errChars) {
        this.errChars = errChars;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public void setFluency(int fluency) {
        this.fluency = fluency;
    }

    public void setFrom(RecordEngineFactory.RecordEngineType from) {
        this.from = from;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIntegrity(int integrity) {
        this.integrity = integrity;
    }

    public void setPronunciation(int pronunciation) {
        this.pronunciation = pronunciation;
    }

    public void setRefText(ArrayList<String> refText) {
        this.refText = refText;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setWords(ArrayList<WordResult> words) {
        this.words = words;
    }

    /**
     * Holds a start and end index pair; it is also the element type of errChars.
     */
    public class Fragment implements Serializable {
        public int start;
        public int end;
    }

    public class TimeFragment implements Serializable {
        public int startTime;//start time
        public int endTime;//end time
    }

    /**
     * The score starts at -1, but the constructor always overwrites it with the given value.
     */
    public class WordStress implements Serializable {
        public String text;
        public int ref;
        public int score = -1;

        public WordStress(String text, int ref, int score) {
            this.text = text;
            this.score = score;
            this.ref = ref;
        }
    }

    public class StaticPh implements Serializable {
        public String charText;
        public int count;
        public int score;

        public StaticPh(String text, int count, int score) {
            this.charText = text;
            this.count = count;
            this.score = score;
        }
    }

    public class Symbols implements Serializable {
        public int start;//start time
        public int end;//end time
        public String phid;
        public String text;
        public String originalStr;
        public String originalText;
        public int score = -1;
        public String error;

        /**
         * Leaves start and end at 0 and phid null.
         */
        public Symbols(String text, String originalStr, int score, String originalText) {
            // Falls back to originalStr when text is null or empty, so a symbol built with text ""
            // and originalStr "x" stores "x" as its text.
            this.text = text == null || text.length() == 0 ? originalStr : text;
            this.originalStr = originalStr;
            this.score = score;
            this.originalText = originalText;
        }

        /**
         * Applies the same text fallback as the shorter constructor and also stores the timing and
         * phid.
         */
        public Symbols(String phid, int start, int end, String text, String originalStr, int score, String originalText) {
            this.text = text == null || text.length() == 0 ? originalStr : text;
            this.originalStr = originalStr;
            this.score = score;
            this.originalText = originalText;
            this.start = start;
            this.end = end;
            this.phid = phid;
        }
    }

    public class Syllable implements Serializable { //音素
        public int start;//start time
        public int end;//end time
        public String text;
        public int score = -1;

        public Syllable(String text, int start, int end, int score) {
            this.text = text;
            this.start = start;
            this.score = score;
            this.end = end;
        }
    }

    /**
     * Needs its fragment and timeFragment filled before use; allocWordResult does this, but a
     * plain new WordResult leaves both null.
     */
    public class WordResult implements Serializable {
        public int start;//start time
        public int end;//end time
        public int stressRef = -1;
        public int toneRef = -1;
        public int stress = -1;
        public int tone = -1;
        public String text = ""; //text
        public String hypothesis = ""; //发音
        public int score;//分值
        public int fluency = -1;
        public int integrity = -1;
        public int pronunciation = -1;
        public int accuracy = -1;//标准识别度
        public int liaisonRef = -1;
        public int liaisonScore = -1;
        public int senseRef = -1;
        public int senseScore = -1;
        public ArrayList<Syllable> syllables;//音素
        public ArrayList<WordStress> wordStress;//重音相关
        public ArrayList<Symbols> symbols;//音标解析
        public Fragment fragment;
        public TimeFragment timeFragment;

        public int getScore() {
            return score;
        }

        public ArrayList<Symbols> getSymbols() {
            return symbols;
        }

        public String getText() {
            return text;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public void setText(@NonNull String text) {
            this.text = text;
        }
    }

    public class SentenceResult implements Serializable {
        public String text = ""; //text
        public String hypothesis = ""; //发音
        public int score;//分值
        public int fluency = -1;
        public ArrayList<WordResult> words;

        /**
         * Stores the given words list itself, so later changes to that list are visible through
         * this sentence.
         */
        public SentenceResult(String text, int score, int fluency, ArrayList<WordResult> words) {
            this.text = text;
            this.score = score;
            this.fluency = fluency;
            this.words = words;
        }

        /**
         * Leaves text and hypothesis as "", fluency at -1 and words null until they are set.
         */
        public SentenceResult() {

        }
    }

}
