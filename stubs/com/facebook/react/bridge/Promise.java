/* Stand-in for React Native's Promise, which can't run on these machines; JS's side implements it. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
