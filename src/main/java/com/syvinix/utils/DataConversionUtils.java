/*
 * Maps engine types to the name and numeric flag strings used in results and error messages, and
 * parses integers leniently.
 */
package com.syvinix.utils;

import com.syvinix.engine.RecordEngineFactory;

/**
 * Conversions shared by the engines, the parsers and the plugin.
 */
public class DataConversionUtils {
    /**
     * The engine's name as RecordResult reports it; "" for no engine.
     */
    public static String getEngineName(RecordEngineFactory.RecordEngineType type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case kSingSound:
                return "singsound";
            case kSelrarel:
                return "selrarel";
            default:
                return "";
        }
    }

    /**
     * The engine's flag as text, the number its error strings carry (Singsound 2, Selrarel 4);
     * "0" for no engine.
     */
    public static String getEngineType(RecordEngineFactory.RecordEngineType type) {
        if (type == null) {
            return "0";
        }
        switch (type) {
            case kSingSound:
                return "2";
            case kSelrarel:
                return "4";
            default:
                return "0";
        }
    }

    /**
     * Surrounding spaces are trimmed, so " 12 " gives 12. A null value, text such as "E12" or a
     * number outside the int range throws a RuntimeException and yields defaultValue.
     */
    public static int convertToInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
