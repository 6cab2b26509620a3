/*
 * Declares the JavaScript-facing contract of the wrapper module: an abstract React module,
 * registered under one fixed name, whose abstract @ReactMethod entry points a subclass implements.
 * Calls taking a Promise report their outcome asynchronously by resolving or rejecting it; calls
 * without one return nothing to JavaScript. Two final helpers let the implementation push map
 * payloads to JavaScript as the events onBRProgressInvoked and onCallbackInvoked.
 * MagicianWrapperPackage compares requested names against NAME to decide when to build
 * AndroidWrapperModule.
 */
package com.braleno;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Extending ReactContextBaseJavaModule gives implementations the ReactApplicationContext.
 * Implementing TurboModule lets the new architecture load the module as a TurboModule.
 */
public abstract class NativeWrapperModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this, and MagicianWrapperPackage uses it as both the lookup key and the
   * advertised module name. Changing it here moves all three together, but JavaScript looking the
   * module up by the old name would no longer find it.
   */
  public static final String NAME = "MagicianWrapperModule";

  /**
   * Hands the context to the base class, which keeps it for the implementation to read later.
   */
  public NativeWrapperModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Returns the constant rather than any per-instance value, so every instance reports the same
   * module name.
   */
  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void addPassword(String newPassword, com.facebook.react.bridge.Promise promise);

  /**
   * JS numbers arrive as double, so backupMethod and backupFreq must be converted before being used as
   * integers. A fraction is truncated when cast to int.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void applyPreferences(com.facebook.react.bridge.ReadableArray backupSrcFolders, com.facebook.react.bridge.ReadableArray mimeArray, double backupMethod, double backupFreq, com.facebook.react.bridge.ReadableArray targetVolumeInfo, String serialNum, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void cancelAutoBackup(String serialNum, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void cancelEnroll(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void changePassword(String oldPassword, String newPassword, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void checkDevice(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void checkForAutoBackupConfiguration(String serialNum, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void checkForSoftwareUpdates(boolean isSplashActivityDone, com.facebook.react.bridge.Promise promise);

  /**
   * No Promise and a void return, so JavaScript gets neither a result nor an error from this call.
   * Anything it learns must come through an emitted event.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void checkNotificationPermissions();

  @ReactMethod
  @DoNotStrip
  public abstract void checkUpdateAndGetPSSDInfo(boolean isCheckUpdateNeeded, boolean toForeground, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void checkUpdates(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void clearBackupSettings(String serialNum, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void closeInterface(com.facebook.react.bridge.Promise promise);

  /**
   * The payload is a single string, so structured data has to be encoded into text by the caller.
   * With no Promise, a failure stays on the native side.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void createWrapperEvent(String eventName, String payload);

  @ReactMethod
  @DoNotStrip
  public abstract void disablePassword(String password, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void exitApp(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getAllVolInfo(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getDefaultFolders(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getEnrollState(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getFolderSizeInfo(String folderPath, String volume, String name, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getInternalStorageInfo(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getIsFWUpdateAvailable(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getIsFWUpdateInProgress(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getLastBackupData(String serialNum, String uuid, boolean allVolumes, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getModelNameForBR(com.facebook.react.bridge.Promise promise);

  /**
   * Unlike hasStoragePermission, this returns nothing to JavaScript, so the caller cannot learn
   * the outcome through this method.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void getStoragePermission();

  @ReactMethod
  @DoNotStrip
  public abstract void getUUID(String volumeName, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getUri(String volumeName, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getUriStatus(String path, boolean stringsKey, boolean bReadable, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getVolInfo(String path, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getVolPermission(String uuid, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void giveNetworkState(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void givePolicy(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void giveUpdates(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void hasPermission(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void hasStoragePermission(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void hasUserMovedToSettings(com.facebook.react.bridge.Promise promise);

  /**
   * The value arrives as a double because JavaScript has one number type. Any int cast truncates,
   * so 1.9 would count as 1.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void incrementFeatureUsage(double value);

  @ReactMethod
  @DoNotStrip
  public abstract void initScreen_disableSecurity(String userName, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void initScreen_securityEnabledWithPassword(String password, String userName, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void isDeviceArrivalFlagEnabled(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void isDeviceFound(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void isDriverGuideRequired(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void isInterfaceClosed(com.facebook.react.bridge.Promise promise);

  /**
   * Another void call without a Promise; nothing flows back to JavaScript.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void openAppNotificationSettings();

  @ReactMethod
  @DoNotStrip
  public abstract void promptPhotosPermission();

  @ReactMethod
  @DoNotStrip
  public abstract void refresh(com.facebook.react.bridge.Promise promise);

  /**
   * Paired in name with unRegisterUsbReceiver. Both are void with no Promise, so JavaScript cannot
   * tell from the call whether either took effect.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void registerUsbReceiver();

  /**
   * The id crosses the bridge as a double. A cast to int turns both 3.0 and 3.5 into 3, so only
   * whole numbers map one-to-one onto integer ids.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void removeFP(double id, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void renameDevice(String name, String serialNumber, com.facebook.react.bridge.Promise promise);

  /**
   * Takes the same double id conversion as removeFP, with the new name passed separately as a
   * string.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void renameFP(double id, String name, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void requestPermission(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void requestPhotosPermission(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void rescan(com.facebook.react.bridge.Promise promise);

  /**
   * Fire-and-forget: returns void and takes no Promise, so JavaScript cannot await the reset.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void resetDeviceArrivalFlag();

  @ReactMethod
  @DoNotStrip
  public abstract void resetUserSettingsMovement();

  @ReactMethod
  @DoNotStrip
  public abstract void scanForRestore(String serialNum, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void sendAppRestart(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void sendFeatCmd(String name, String name2, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void setIsIdleTimerDisabled(boolean flag, com.facebook.react.bridge.Promise promise);

  /**
   * Passed without a Promise, so JavaScript cannot confirm the call succeeded.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void setPersonalDataConsent(boolean consent);

  @ReactMethod
  @DoNotStrip
  public abstract void smart(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startAccessingResource(String path, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startAutoBackup(String serialNum, com.facebook.react.bridge.Promise promise);

  /**
   * The method and frequency arrive as enum indices in doubles. Casting them to int drops any
   * fraction.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void startBackup(com.facebook.react.bridge.ReadableArray selectedBackupFolders, com.facebook.react.bridge.ReadableArray mimeArray, double backupMethodIndex, double backupFrequencyIndex, com.facebook.react.bridge.ReadableArray targetInfo, String serialNum, com.facebook.react.bridge.Promise promise);

  /**
   * The slot index arrives as double. Any integer conversion truncates a fraction.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void startEnroll(double fpIndex, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startRestore(com.facebook.react.bridge.ReadableArray selectedRestoreFolders, com.facebook.react.bridge.ReadableArray mimeArray, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startScan(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stopAccessingResource(String path, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stopBackup(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stopRestore(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void unRegisterUsbReceiver();

  @ReactMethod
  @DoNotStrip
  public abstract void unlockPssd(String password, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void updateFirmware(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void updatePSSD(com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void updateSoftware();

  @ReactMethod
  @DoNotStrip
  public abstract void validateBookmark(String param, com.facebook.react.bridge.Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void validatePassword(String password, com.facebook.react.bridge.Promise promise);

  /**
   * Sends the map to JavaScript as an onBRProgressInvoked event through mEventEmitterCallback,
   * which is inherited from the base module. Being final, the helper keeps the event name fixed
   * for every subclass.
   */
  protected final void emitOnBRProgressInvoked(com.facebook.react.bridge.ReadableMap value) {
    mEventEmitterCallback.invoke("onBRProgressInvoked", value);
  }

  /**
   * Follows the same path as emitOnBRProgressInvoked under the name onCallbackInvoked; JavaScript
   * listeners must use that exact string.
   */
  protected final void emitOnCallbackInvoked(com.facebook.react.bridge.ReadableMap value) {
    mEventEmitterCallback.invoke("onCallbackInvoked", value);
  }

}
