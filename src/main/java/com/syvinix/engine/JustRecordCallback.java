/*
 * Callback contract for recording audio to a file without scoring it, covering start, finish with
 * the file size, cancel and error.
 */
package com.syvinix.engine;

/**
 * Events of a plain recording (no evaluation). No argument is ever null.
 */
public interface JustRecordCallback {
    void onCancelJustRecord(boolean flag, String name);

    void onErrorJustRecord(String msg);

    void onFinishJustRecord(String filePath, long size, String fileName);

    void onStartJustRecord(String filePath, String fileName);
}
