/*
 * Pairs an error code with its message for a failed service call.
 */
package com.web.old.fly.bean;

/**
 * An error answer of the app's services.
 */
public class ErrorEntityNew {
    public int code;
    public String msg;
}
