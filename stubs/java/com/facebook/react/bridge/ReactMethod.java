// Stands in for React Native's com.facebook.react.bridge.ReactMethod (marks the methods JS may call).
package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {}
