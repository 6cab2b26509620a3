// Stands in for React Native's com.facebook.react.turbomodule.core.interfaces.TurboModule.
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {}
