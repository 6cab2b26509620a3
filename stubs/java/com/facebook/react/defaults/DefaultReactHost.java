// Stands in for React Native's com.facebook.react.defaults.DefaultReactHost: makes the app's one ReactHost.
package com.facebook.react.defaults;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;

public class DefaultReactHost {
  private static ReactHost reactHost;

  public static ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
    if (reactHost == null) {
      reactHost = new ReactHost() {};
    }
    return reactHost;
  }
}
