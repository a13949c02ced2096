/*
 * Groups the engine identities in one enum. DataConversionUtils maps each one to a name and a
 * flag, for example kSelrarel to "selrarel" and "4".
 */
package com.syvinix.engine;

/**
 * Names the speech engines and builds the one asked for.
 */
public class RecordEngineFactory {
    /**
     * The vendor engines. kSingSound is the default origin of a RecordResult; kSelrarel is the
     * engine over the bundled speech evaluation SDK.
     */
    public enum RecordEngineType {
        kSingSound,
        kSelrarel
    }
}
