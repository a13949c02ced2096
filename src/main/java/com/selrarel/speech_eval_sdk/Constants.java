/*
 * Keeps the two service base addresses in mutable static fields. Every endpoint is built from them
 * on each call, so setServer changes all URLs built afterwards.
 */
package com.selrarel.speech_eval_sdk;

/**
 * Service addresses. httpBase and wsBase are set together with setServer.
 */
public class Constants {
    public static String httpBase = "https://soe.speech-eval.example";
    public static String wsBase = "wss://soe.speech-eval.example";

    /**
     * Set both bases before any request. URLs already built keep the old base.
     */
    public static void setServer(String httpBase, String wsBase) {
        Constants.httpBase = httpBase;
        Constants.wsBase = wsBase;
    }

    public static String getWsUrl(SpeechEval.LangType lang, SpeechEval.Mode mode) {
        // The language goes in through getValue() and the mode through its toString.
        return wsBase + "/v1/ws?langType=" + lang.getValue() + "&mode=" + mode;
    }

    public static String getHttpUrl(SpeechEval.LangType lang, SpeechEval.Mode mode) {
        return httpBase + "/v1/evaluate?langType=" + lang.getValue() + "&mode=" + mode;
    }

    /** Callers append "/" + appId. */
    public static String getTokenUrl() {
        return httpBase + "/v1/token";
    }

    public static String getSaveUrl() {
        return httpBase + "/v1/log";
    }

    /** Offline licence service. */
    public static String getAuthUrl() {
        return httpBase + "/v1/offline/auth";
    }
}
