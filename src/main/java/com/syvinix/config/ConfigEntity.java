/*
 * Holds the credentials and user id an engine is initialised with, as public fields that are set
 * directly.
 */
package com.syvinix.config;

/**
 * The engine settings Dart sends with initRecorder; the map keys are the field names.
 */
public class ConfigEntity {
    public String appId;
    public String appSecret;
    public String userId;
}
