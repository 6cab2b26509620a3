// Stands in for React Native's com.facebook.react.bridge.Arguments.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }
}
