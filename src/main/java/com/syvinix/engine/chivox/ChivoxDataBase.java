/*
 * Base holder whose single field carries the application key into each Chivox request built from
 * it.
 */
package com.syvinix.engine.chivox;

/**
 * The common part of a Chivox request: the application key.
 */
public class ChivoxDataBase {
    public String appKey;

    public ChivoxDataBase(String appKey) {
        this.appKey = appKey;
    }
}
