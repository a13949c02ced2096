/*
 * Listener that a recording engine reports to over one session. It covers preparation, the start
 * of recording and its volume, the start of evaluation, warnings, errors, and the final scored
 * result with its audio path.
 */
package com.syvinix.engine;

/**
 * Events of one evaluation session, from a RecordEngineImp to its caller.
 */
public interface RecordCallback {
    void onStartEvaluate(String id, boolean online);

    /**
     * SelrarelRecordEngine passes the wall-clock time, in milliseconds, at which it became ready.
     */
    void onPrepared(RecordEngineFactory.RecordEngineType type, long time);

    void onUploadFinished(RecordResult result, String path, String name, long size, long time);

    /**
     * @param sub the record type code (mType) of the session
     */
    void onError(String errorMsg, int errorCode, RecordEngineFactory.RecordEngineType type, int sub);

    void onResult(RecordResult result, String path, String name, String extra, int time);

    void onStartRecord();

    /**
     * @param volume the live recording level
     */
    void onVolume(int volume);

    /**
     * SelrarelRecordEngine passes the SDK task id as extra; a code that cannot be parsed arrives
     * as 0.
     */
    void onWarning(int code, String message, String extra);

    void onStatistical_Skegn(String data, RecordResult result);
}
