// Stands in for React Native's com.facebook.react.ReactNativeApplicationEntryPoint, which loads React
// Native's native libraries: the stand-in has none to load.
package com.facebook.react;

import android.content.Context;

public class ReactNativeApplicationEntryPoint {
  public static void loadReactNative(Context context) {}
}
