// Stands in for React Native's com.facebook.react.ReactNativeHost: names the app's packages.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  protected String getJSMainModuleName() {
    return "index.android";
  }

  protected abstract List<ReactPackage> getPackages();

  public abstract boolean getUseDeveloperSupport();
}
