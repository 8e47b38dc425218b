package com.ralmenex.host;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: React Native's JS engine can't load on the JVM, so the React instance is not
 * created (its thread would die and the crash reporter would end the process); JsContext plays
 * the JS side instead, and is handed out as the current context once it is made, as React Native
 * hands out its context once the JS has loaded.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {

    ReactContext current;

    @Implementation
    protected void createReactContextInBackground() {
    }

    @Implementation
    protected ReactContext getCurrentReactContext() {
        return current;
    }
}
