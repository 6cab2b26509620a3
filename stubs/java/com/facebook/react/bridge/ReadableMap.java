// Stands in for React Native's com.facebook.react.bridge.ReadableMap.
package com.facebook.react.bridge;

public interface ReadableMap {
  String getString(String name);
}
