// Stands in for React Native's com.facebook.react.bridge.WritableNativeArray (native there): a plain list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unlike React Native's array, which keeps its values in native memory, this one is a plain Java
 * list.
 */
public class WritableNativeArray extends ArrayList<Object> implements ReadableArray {
  public void pushString(String value) {
    add(value);
  }

  @Override
  public ReadableType getType(int index) {
    Object value = get(index);
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof Map || value instanceof ReadableMap) return ReadableType.Map;
    if (value instanceof List || value instanceof ReadableArray) return ReadableType.Array;
    throw new IllegalArgumentException("Unknown value type " + value.getClass());
  }

  @Override
  public String getString(int index) {
    return (String) get(index);
  }

  @Override
  public int getInt(int index) {
    return ((Number) get(index)).intValue();
  }
}
