// Stands in for React Native's com.facebook.react.bridge.BaseJavaModule: the event emitter is whatever
// Callback the host sets, and it receives (event name, map) for each event.
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
  private final ReactApplicationContext mReactApplicationContext;
  protected Callback mEventEmitterCallback;

  public BaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return mReactApplicationContext;
  }

  public void setEventEmitterCallback(Callback eventEmitterCallback) {
    mEventEmitterCallback = eventEmitterCallback;
  }
}
