/*
 * Registers one native module with React Native under NativeWrapperModuleSpec.NAME. The info
 * provider advertises that name as a TurboModule. When React asks for it by that name, getModule
 * builds an AndroidWrapperModule bound to the given context.
 */
package com.braleno;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class MagicianWrapperPackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
      // Each matching call builds a new instance. Any other name returns null, meaning this
      // package does not supply that module.
      if (name.equals(NativeWrapperModuleSpec.NAME)) {
          return new AndroidWrapperModule(reactContext);
      } else {
          return null;
      }
  }



  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
      return new ReactModuleInfoProvider() {
          @Override
          public Map<String, ReactModuleInfo> getReactModuleInfos() {
              Map<String, ReactModuleInfo> map = new HashMap<>();
              // The class name slot also holds NAME. The flags mean: does not override existing
              // modules, not eagerly initialized, not a C++ module, is a TurboModule.
              map.put(NativeWrapperModuleSpec.NAME, new ReactModuleInfo(
                      NativeWrapperModuleSpec.NAME,
                      NativeWrapperModuleSpec.NAME,
                      false,
                      false,
                      false,
                      true
              ));
              return map;
          }
      };
  }
}
