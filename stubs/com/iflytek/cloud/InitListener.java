package com.iflytek.cloud;

/**
 * Stand-in for the init callback of the speech recognition cloud SDK; code 0 is success.
 */
public interface InitListener {

    void onInit(int code);
}
