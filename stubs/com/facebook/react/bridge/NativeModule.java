/* Stand-in for React Native's NativeModule, which can't run on these machines: what JS reaches by name. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
