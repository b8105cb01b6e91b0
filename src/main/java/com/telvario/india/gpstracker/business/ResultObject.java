/*
 * A Builder collects status, raw body and message, and create() copies them into a ResultObject.
 * Status and message can still be changed afterwards, and the parsed object is attached only
 * through setObj.
 */
package com.telvario.india.gpstracker.business;

/**
 * Outcome of a Business request. Status: 1 data, 2 network error, 3 token rejected, 4 no data.
 * body is the raw reply, obj the parsed one.
 */
public class ResultObject {

    private int mStatus;
    private String mBody;
    private String mMessage;
    private Object mObj;

    /**
     * The Builder has no parsed-object field, so mObj starts null until setObj is called.
     */
    private ResultObject(Builder builder) {
        mStatus = builder.mStatus;
        mBody = builder.mBody;
        mMessage = builder.mMessage;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getBody() {
        return mBody;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Object getObj() {
        return mObj;
    }

    public void setObj(Object obj) {
        mObj = obj;
    }

    /**
     * Each setter returns the Builder, so calls chain and end in create(). A status that is never
     * set stays 0, which is none of the status codes listed above.
     */
    public static class Builder {

        private int mStatus;
        private String mBody;
        private String mMessage;

        public Builder setStatus(int status) {
            mStatus = status;
            return this;
        }

        public Builder setBody(String body) {
            mBody = body;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public ResultObject create() {
            return new ResultObject(this);
        }
    }
}
