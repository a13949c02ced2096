/*
 * Carries one evaluation request as public fields: the reference texts, the key and excluded word
 * lists, the audio path and the record type name.
 */
package com.syvinix.engine;

import java.util.List;

/**
 * One evaluation request from Dart's record_bean JSON; the JSON keys are the field names.
 */
public class StartRecordBean {
    public boolean isMutiAnswer;
    public List<String> text;
    public List<String> keyWords;
    public List<String> unKeyWords;
    /** The audio file to evaluate, or the file a live recording is saved to. */
    public String path;
    /** Dart's record type name; "" stands for a paragraph. */
    public String recordType = "";
}
