package com.ralmenex.host;

import com.facebook.react.ReactInstanceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: React Native's JS engine can't load on the JVM, so the React instance is not
 * created (its thread would die and the crash reporter would end the process); JsContext plays
 * the JS side instead.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    @Implementation
    protected void createReactContextInBackground() {
    }
}
