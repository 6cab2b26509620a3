// Stands in for React Native's com.facebook.react.bridge.ReadableArray.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableType getType(int index);

  String getString(int index);

  int getInt(int index);
}
