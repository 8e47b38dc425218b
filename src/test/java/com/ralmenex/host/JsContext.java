package com.ralmenex.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.ralmenex.print.reactnative.PrintReactPackage;
import com.ralmenex.reactpackage.CommonPackage;

import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Host stand-in for the JS side of React Native, whose engine can't load on the JVM: a React
 * context over the application that records what the native modules emit to JS, and gets the
 * modules from the app's two packages as the React host would. Once made, it is the React host's
 * current context. It answers getNativeModule from those modules, as React's registry does.
 */
public class JsContext extends ReactApplicationContext {

    /** Each emitted event as {name, data}. */
    public final List<Object[]> events = new ArrayList<>();

    public final List<NativeModule> modules = new ArrayList<>();

    public JsContext(Context application, Activity activity) {
        super(application);
        if (activity != null) {
            onHostResume(activity);
        }
        modules.addAll(new PrintReactPackage().createNativeModules(this));
        modules.addAll(new CommonPackage().createNativeModules(this));
        ShadowReactInstanceManager host = Shadow.extract(
                ((ReactApplication) application).getReactNativeHost().getReactInstanceManager());
        host.current = this;
    }

    /** The module JS knows by this name. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The module of this class from the app's packages, or null, as none other was given. */
    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : modules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface},
                (proxy, method, args) -> {
                    synchronized (events) {
                        events.add(args);
                    }
                    return null;
                }));
    }

    /** The data of each event of this name, in order. */
    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        synchronized (events) {
            for (Object[] event : events) {
                if (name.equals(event[0])) {
                    found.add(event[1]);
                }
            }
        }
        return found;
    }

    /** A promise as JS holds it: keeps what it was resolved with, or the reject code and message. */
    public static class JsPromise implements Promise {
        public Object value;
        public String code;
        public String message;
        public boolean done;

        /** What a call that settles its promise at once resolves it with. */
        public static Object resolved(Consumer<JsPromise> call) {
            JsPromise promise = new JsPromise();
            call.accept(promise);
            assertTrue(promise.done);
            return promise.value;
        }

        @Override public void resolve(Object value) { this.value = value; done = true; }
        @Override public void reject(String code, String message) { reject(code, message, null, null); }
        @Override public void reject(String code, Throwable e) { reject(code, null, e, null); }
        @Override public void reject(String code, String message, Throwable e) { reject(code, message, e, null); }
        @Override public void reject(Throwable e) { reject(null, null, e, null); }
        @Override public void reject(Throwable e, WritableMap map) { reject(null, null, e, map); }
        @Override public void reject(String code, WritableMap map) { reject(code, null, null, map); }
        @Override public void reject(String code, Throwable e, WritableMap map) { reject(code, null, e, map); }
        @Override public void reject(String code, String message, WritableMap map) { reject(code, message, null, map); }
        @Override public void reject(String message) { reject(null, message, null, null); }

        @Override
        public void reject(String code, String message, Throwable e, WritableMap map) {
            this.code = code;
            this.message = message != null ? message : e != null ? e.getMessage() : null;
            done = true;
        }

        @Override
        public String toString() {
            return code == null && message == null ? String.valueOf(value) : "rejected " + code + ": " + message;
        }
    }
}
