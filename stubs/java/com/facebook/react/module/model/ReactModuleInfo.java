// Stands in for React Native's com.facebook.react.module.model.ReactModuleInfo.
package com.facebook.react.module.model;

public class ReactModuleInfo {
  /**
   * Unlike React Native's class, this stub offers no getters, so nothing can read these fields
   * back.
   */
  private final String mName;
  private final String mClassName;
  private final boolean mCanOverrideExistingModule;
  private final boolean mNeedsEagerInit;
  private final boolean mIsCxxModule;
  private final boolean mIsTurboModule;

  public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
      boolean needsEagerInit, boolean isCxxModule, boolean isTurboModule) {
    mName = name;
    mClassName = className;
    mCanOverrideExistingModule = canOverrideExistingModule;
    mNeedsEagerInit = needsEagerInit;
    mIsCxxModule = isCxxModule;
    mIsTurboModule = isTurboModule;
  }
}
