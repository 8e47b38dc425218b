package com.ralmenex.reactpackage;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseModule extends ReactContextBaseJavaModule {

    public BaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Emits to JS listeners registered through the device event emitter.
     */
    protected void sendEvent(String eventName, Object params) {
        getReactApplicationContext().
                getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).
                emit(eventName, params);
    }


    /**
     * Builds a typed array from a JS array, reading every element with the getter for the first
     * element's type. Empty input yields a plain Object[]. Numbers are read with getInt, so
     * fractions are dropped. Maps and nested arrays are copied into HashMap and ArrayList.
     */
    protected <T> T[] parseArray(ReadableArray paramsArray) {
        ArrayList arrayList = paramsArray.toArrayList();
        Object[] result;
        if (arrayList == null || arrayList.isEmpty()) {
            result = new Object[0];
            return (T[]) result;
        }

        // the element type is taken from the first element
        ReadableType type = paramsArray.getType(0);

        int size = paramsArray.size();
        if (ReadableType.Number == type) {
            result = new Integer[size];
        } else if (ReadableType.Boolean == type) {
            result = new Boolean[size];
        } else if (ReadableType.Map == type) {
            result = new HashMap[size];
        } else if (ReadableType.Array == type) {
            result = new ArrayList[size];
        } else {
            // Null and any other type fall back to strings.
            result = new String[size];
        }

        for (int i = 0; i < paramsArray.size(); i++) {
            result[i] = (ReadableType.Number == type ?
                    paramsArray.getInt(i) :
                    (ReadableType.Boolean == type ?
                            paramsArray.getBoolean(i) :
                            (ReadableType.Map == type ? paramsArray.getMap(i).toHashMap() :
                                    (ReadableType.Array == type ? paramsArray.getArray(i).toArrayList() : paramsArray.getString(i)))));
        }

        return (T[]) result;
    }


}
