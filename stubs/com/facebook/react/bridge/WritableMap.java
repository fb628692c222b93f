/*
 * Stand-in for React Native's WritableMap, which can't run on these machines: a plain map whose
 * entries are what JS would receive.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }
}
