// Stands in for React Native's com.facebook.react.bridge.Promise: the host implements it to receive each settlement.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String message);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);
}
