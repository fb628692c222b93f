/* Stand-in for React Native's DeviceEventManagerModule, which can't run on these machines. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JS side's event emitter, which JS's listeners subscribe to by event name. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
