/*
 * Generic envelope holding a status code, a message and a typed payload.
 */
package com.web.old.fly.bean;

/**
 * The envelope of the app's service answers: code 0 means data holds the answer.
 */
public class HttpResultNew<T> {
    public int code;
    public String msg;
    public T data;
}
