// Stands in for React Native's com.facebook.react.bridge.Callback (its native CxxCallbackImpl carries module events to JS).
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
