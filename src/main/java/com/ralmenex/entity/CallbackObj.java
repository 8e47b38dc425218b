/*
 * Carries a success flag, a message and any data payload. success starts as true, so a result
 * counts as successful unless setSuccess(false) is called.
 */
package com.ralmenex.entity;

/**
 * The result handed to JS callbacks as JSON.
 */
public class CallbackObj {

    private boolean success = true;
    private String msg;
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
