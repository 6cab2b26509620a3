// Stands in for React Native's com.facebook.react.ReactPackage.
package com.facebook.react;

public interface ReactPackage {}
