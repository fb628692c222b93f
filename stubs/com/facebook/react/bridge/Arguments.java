/* Stand-in for React Native's Arguments, which can't run on these machines: only createMap. */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
