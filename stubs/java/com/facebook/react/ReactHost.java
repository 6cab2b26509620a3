// Stands in for React Native's com.facebook.react.ReactHost (the new-architecture host of the JS runtime,
// which can't run here; nothing calls its members).
package com.facebook.react;

public interface ReactHost {}
