// Stands in for com.facebook.react.PackageList, which React Native's Gradle plugin generates from the
// app's native dependencies: none here runs (SvgPackage stays out of the build).
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
