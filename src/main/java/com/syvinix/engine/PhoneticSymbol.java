/*
 * Lookup tables that translate between two spellings of English phonemes. SYMBOL_PHONEME turns
 * lowercase letter codes into phonetic symbols, and SYMBOL_ALPHA turns phonetic symbols, including
 * several alternative spellings of the same sound, back into those codes. The regular expressions
 * find and normalise inline markers such as "(s:1)" written after a word in a reference sentence.
 * All members are static, so every caller shares them.
 */
package com.syvinix.engine;

import java.util.HashMap;

/**
 * Holds only static data and is never instantiated in the code here.
 */
public class PhoneticSymbol {
    /**
     * Matches one marker: "(", one of the letters s, t, g, c, p or z, a colon, then at least one
     * character up to the closing parenthesis. For example, "(s:1)" and "(s:1,t:2)" match, but
     * "(x:1)" and "(s:)" do not.
     */
    public static String RHYTHM_PATTERN = "\\([stgcpz]:[^\\)]+\\)";
    public static final String STRESS_QUOTE = "ˈ";
    /**
     * Same shape as RHYTHM_PATTERN, but it accepts only the s and t letters.
     */
    public static String STRESS_TONE_PATTERN = "\\([st]:[^\\)]+\\)";
    /**
     * Whitespace directly before "(" is replaced with nothing, so "like (s:1)" becomes "like(s:1)"
     * and the marker sits right against its word.
     */
    public static String BRACKET_PATTERN = "\\s+\\(";
    /**
     * Only runs of ASCII spaces are collapsed to one space. Tabs and non-breaking spaces are not
     * matched here.
     */
    public static String SPACE_PATTERN = "[ ]+";


    /**
     * Keys such as "ao r" and "y uw" contain a space and match only when the whole token sequence
     * is looked up.
     */
    public static final HashMap<String, String> SYMBOL_PHONEME = new HashMap<String, String>() {
        {
            put("aa", "ɑ:");
            put("ao", "ɔ:");
            put("er", "ɜ:");
            put("iy", "i:");
            put("uw", "u:");
            put("ah", "ʌ");
            put("ax", "ə");
            put("oo", "ɒ");
            put("ih", "ɪ");
            put("uh", "ʊ");
            put("eh", "e");
            put("ae", "æ");
            put("ay", "aɪ");
            put("ey", "eɪ");
            put("oy", "ɔɪ");
            put("ir", "ɪə");
            put("ar", "eə");
            put("ur", "ʊə");
            put("ow", "əʊ");
            put("aw", "aʊ");
            put("p", "p");
            put("t", "t");
            put("k", "k");
            put("f", "f");
            put("th", "θ");
            put("s", "s");
            put("sh", "ʃ");
            put("hh", "h");
            put("ts", "ts");
            put("ch", "tʃ");
            put("tr", "tr");
            put("b", "b");
            put("d", "d");
            put("g", "g");
            put("v", "v");
            put("dh", "ð");
            put("z", "z");
            put("zh", "ʒ");
            put("r", "r");
            put("dz", "dz");
            put("jh", "dʒ");
            put("dr", "dr");
            put("m", "m");
            put("n", "n");
            put("ng", "ŋ");
            put("y", "j");
            put("w", "w");
            put("l", "l");
            put("ao r", "ɔ:r");
            put("aa r", "ɑ:r");
            put("ih r", "ɪr");
            put("eh r", "ɛr");
            put("y uw", "ju:");
            put("uh r", "ʊr");
        }
    };

    /**
     * Reverse table from phonetic symbol to letter code. It is not an exact inverse of
     * SYMBOL_PHONEME: several symbols share one code ("ɜ:", "ɝ" and "ɚ" all give "er"), and the
     * combined "ɔ:r"-style values have no entry.
     */
    public static final HashMap<String, String> SYMBOL_ALPHA = new HashMap<String, String>() {
        {
            put("ɑ:", "aa");
            put("ɔ:", "ao");
            put("ɜ:", "er");
            put("i:", "iy");
            put("u:", "uw");
            put("ʌ", "ah");
            put("ə", "ax");
            put("ɒ", "oo");
            put("ɪ", "ih");
            put("ʊ", "uh");
            put("e", "eh");
            put("æ", "ae");
            put("aɪ", "ay");
            put("eɪ", "ey");
            put("ɔɪ", "oy");
            put("ɪə", "ir");
            put("eə", "ar");
            put("ʊə", "ur");
            put("əʊ", "ow");
            put("aʊ", "aw");
            put("p", "p");
            put("t", "t");
            put("k", "k");
            put("f", "f");
            put("θ", "th");
            put("s", "s");
            put("ʃ", "sh");
            put("h", "hh");
            put("ts", "ts");
            put("tʃ", "ch");
            put("tr", "tr");
            put("b", "b");
            put("d", "d");
            put("g", "g");
            put("v", "v");
            put("ð", "dh");
            put("z", "z");
            put("ʒ", "zh");
            put("r", "r");
            put("dz", "dz");
            put("dʒ", "jh");
            put("dr", "dr");
            put("m", "m");
            put("n", "n");
            put("ŋ", "ng");
            put("j", "y");
            put("w", "w");
            put("l", "l");
            put("ɝ", "er");
            put("ɑ", "aa");
            put("ɹ", "r");
            put("ɚ", "er");
            put("ɪr", "ir");
            put("ɛr", "ar");
            put("ʊr", "ur");
            put("i", "iy");
            put("ɛ", "eh");
            put("o", "ow");
            put("ɔ", "ao");
            put("u", "uw");
            put("ɑʊ", "aw");
            put("\u04d9:", "er");
            put("i\u04d9", "ir");
            put("ɛ\u04d9", "ar");
            put("u\u04d9", "ur");
            put("oʊ", "ow");
        }
    };
}
