/*
 * Holds which engine to use as a name such as "selrarel", with a readable toString.
 */
package com.web.old.fly.bean;

/**
 * The engine settings the settings service sends.
 */
public class EngineConfigBean {
    /** The engine to use, by DataConversionUtils' engine name. */
    public String engineName;

    @Override
    public String toString() {
        return "EngineConfigBean{engineName='" + engineName + "'}";
    }
}
