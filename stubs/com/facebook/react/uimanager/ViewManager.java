/* Stand-in for React Native's ViewManager, which can't run on these machines; nothing here has views. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
