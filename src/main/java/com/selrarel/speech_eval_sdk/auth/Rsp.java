/*
 * Plain data holder for the token service's answer, filled through its setters. The nested
 * DataBean carries the token and its timing. Only status and token can be read back here; message
 * and the other DataBean fields have setters alone.
 */
package com.selrarel.speech_eval_sdk.auth;

/**
 * Token service answer: status, message and data.
 */
public class Rsp {
    private String status;
    private String message;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Payload of a token answer. expireTime and currentTime are both epoch seconds, so their
     * difference is the token's remaining life at the server's time; for example, 7200 means two
     * hours.
     */
    public static class DataBean {
        private String appId;
        private String token;
        private long expireTime;
        private long currentTime;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        /** Epoch seconds. */
        public void setExpireTime(long expireTime) {
            this.expireTime = expireTime;
        }

        /** Epoch seconds. */
        public void setCurrentTime(long currentTime) {
            this.currentTime = currentTime;
        }
    }
}
