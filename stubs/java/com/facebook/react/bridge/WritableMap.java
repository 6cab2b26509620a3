// Stands in for React Native's com.facebook.react.bridge.WritableMap.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);
}
