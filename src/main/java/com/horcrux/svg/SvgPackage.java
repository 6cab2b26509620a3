/*
 * Exposes SVG view managers and two native modules to React Native. A lazily built map from
 * component names such as RNSVGPath to providers serves three callers. createViewManager builds
 * one manager on demand by name, getViewManagerNames lists the keys without creating any manager,
 * and getViewManagers returns the providers. getModule builds a module for either of two names.
 * getReactModuleInfoProvider describes those modules, preferring a class loaded by name and
 * otherwise reading their ReactModule annotations. The map field is the only state, filled on
 * first use and reused afterwards.
 */
package com.horcrux.svg;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

/**
 * Implementing ViewManagerOnDemandReactPackage lets React request managers one name at a time
 * instead of instantiating the whole set up front.
 */
public class SvgPackage extends BaseReactPackage
    implements ViewManagerOnDemandReactPackage {

  /**
   * Cache from component name to ModuleSpec. It is null until getViewManagersMap first runs, then
   * keeps that same map.
   */
  private Map<String, ModuleSpec> mViewManagers;

  /**
   * Returns an empty immutable list, so this package contributes no JavaScript modules.
   */
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

  /**
   * Looks the name up in the cached map and asks its provider for an instance. Each provider
   * constructs a new manager per call, so two calls with "RNSVGRect" yield two separate
   * RectViewManager objects. An unknown name returns null.
   */
  @Override
  public ViewManager createViewManager(ReactApplicationContext reactContext, String viewManagerName) {
    ModuleSpec moduleSpec = getViewManagersMap(reactContext).get(viewManagerName);
    if (moduleSpec != null) {
        // The provider is typed as NativeModule, so this cast depends on every registered entry
        // producing a ViewManager.
        return (ViewManager) moduleSpec.getProvider().get();
    }
    return null;
  }

  /**
   * The first call builds the map; every later call returns that same cached map.
   */
  private Map<String, ModuleSpec> getViewManagersMap(ReactApplicationContext reactContext) {
    if (mViewManagers == null) {
      // MapBuilder.newHashMap gives a HashMap, so keySet and values iterate in hash order, not in
      // the order the entries are put below.
      Map<String, ModuleSpec> spec = MapBuilder.newHashMap();
      // Each entry stores an anonymous Provider whose get constructs the manager. Building the map
      // therefore creates no managers, only names and providers.
      spec.put("RNSVGGroup", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.GroupViewManager();
          }
        }
      ));
      spec.put("RNSVGPath", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.PathViewManager();
          }
        }
      ));
      spec.put("RNSVGCircle", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.CircleViewManager();
          }
        }
      ));
      spec.put("RNSVGEllipse", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.EllipseViewManager();
          }
        }
      ));
      spec.put("RNSVGLine", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.LineViewManager();
          }
        }
      ));
      spec.put("RNSVGRect", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.RectViewManager();
          }
        }
      ));
      spec.put("RNSVGText", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.TextViewManager();
          }
        }
      ));
      spec.put("RNSVGTSpan", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.TSpanViewManager();
          }
        }
      ));
      spec.put("RNSVGTextPath", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.TextPathViewManager();
          }
        }
      ));
      spec.put("RNSVGImage", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.ImageViewManager();
          }
        }
      ));
      spec.put("RNSVGClipPath", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.ClipPathViewManager();
          }
        }
      ));
      spec.put("RNSVGDefs", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.DefsViewManager();
          }
        }
      ));
      spec.put("RNSVGUse", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.UseViewManager();
          }
        }
      ));
      spec.put("RNSVGSymbol", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.SymbolManager();
          }
        }
      ));
      spec.put("RNSVGLinearGradient", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.LinearGradientManager();
          }
        }
      ));
      spec.put("RNSVGRadialGradient", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.RadialGradientManager();
          }
        }
      ));
      spec.put("RNSVGPattern", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.PatternManager();
          }
        }
      ));
      spec.put("RNSVGMask", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.MaskManager();
          }
        }
      ));
      spec.put("RNSVGFilter", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.FilterManager();
          }
        }
      ));
      spec.put("RNSVGFeBlend", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.FeBlendManager();
          }
        }
      ));
      spec.put("RNSVGFeColorMatrix", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.FeColorMatrixManager();
          }
        }
      ));
      spec.put("RNSVGFeComposite", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.FeCompositeManager();
          }
        }
      ));
      spec.put("RNSVGFeFlood", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.FeFloodManager();
          }
        }
      ));
      spec.put("RNSVGFeGaussianBlur", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.FeGaussianBlurManager();
          }
        }
      ));
      spec.put("RNSVGFeMerge", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.FeMergeManager();
          }
        }
      ));
      spec.put("RNSVGFeOffset", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.FeOffsetManager();
          }
        }
      ));
      spec.put("RNSVGForeignObject", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.ForeignObjectManager();
          }
        }
      ));
      spec.put("RNSVGMarker", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new RenderableViewManager.MarkerManager();
          }
        }
      ));

      // The root SVG view is registered under an Android-specific name and is built from
      // SvgViewManager, not from a RenderableViewManager nested class.
      spec.put("RNSVGSvgViewAndroid", ModuleSpec.viewManagerSpec(
        new Provider<NativeModule>() {
          @Override
          public NativeModule get() {
            return new SvgViewManager();
          }
        }
      ));
      // Assigned only after every entry is put, so the null check above stays true until the map
      // is complete.
      mViewManagers = spec;
    }
    return mViewManagers;
  }

  /**
   * Builds a fresh module on each call for the two names it knows, passing the context to the
   * constructor. Any other name returns null.
   */
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    switch (name) {
        // These names need to match the names the two classes declare in their ReactModule
        // annotations. The fallback info provider keys modules by those annotation names, so a
        // mismatch would make getModule return null.
        case "RNSVGRenderableModule":
            return new RNSVGRenderableManager(reactContext);
        case "RNSVGSvgViewModule":
            return new SvgViewModule(reactContext);
        default:
            return null;
    }
  }

  /**
   * Copies the cached providers into a new ArrayList, so callers can change the list without
   * touching the cache. The order follows the hash map.
   */
  @Override
  protected List<ModuleSpec> getViewManagers(ReactApplicationContext reactContext) {
      return new ArrayList(getViewManagersMap(reactContext).values());
  }

  /**
   * Returns only the keys, letting React learn every component name without creating any manager.
   * The list is a copy of the key set.
   */
  @Override
  public List<String> getViewManagerNames(ReactApplicationContext reactContext) {
      return new ArrayList(getViewManagersMap(reactContext).keySet());
  }

    /**
     * Tries to load a class named SvgPackage$$ReactModuleInfoProvider at runtime. If the class is
     * absent, it builds the module info by reading annotations instead.
     */
    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
      try {
        Class<?> reactModuleInfoProviderClass =
          Class.forName("com.horcrux.svg.SvgPackage$$ReactModuleInfoProvider");
        // Class.newInstance needs an accessible no-argument constructor. A class that is found but
        // cannot be instantiated or accessed lands in the catch blocks below and is rethrown
        // unchecked.
        return (ReactModuleInfoProvider) reactModuleInfoProviderClass.newInstance();
      } catch (ClassNotFoundException e) {
        // In case ReactModuleInfoProvider hasn't been generated, return a custom implementation
        return new ReactModuleInfoProvider() {
          @Override
          public Map<String, ReactModuleInfo> getReactModuleInfos() {
            // A new map is built on every call to getReactModuleInfos.
            final Map<String, ReactModuleInfo> reactModuleInfoMap = new HashMap<>();
            // Every class listed here needs the ReactModule annotation, because the loop below reads
            // its values without a null check.
            Class<?>[] moduleList =
            new Class<?>[] {
              SvgViewModule.class,
              RNSVGRenderableManager.class
            };

            // For each class, the ReactModule annotation supplies the key and the first three
            // flags, the Java class name fills the class-name slot, and the trailing true marks a
            // TurboModule.
            for (Class<?> moduleClass : moduleList) {
              ReactModule reactModule = moduleClass.getAnnotation(ReactModule.class);

              reactModuleInfoMap.put(
                reactModule.name(),
                new ReactModuleInfo(
                  reactModule.name(),
                  moduleClass.getName(),
                  reactModule.canOverrideExistingModule(),
                  reactModule.needsEagerInit(),
                  reactModule.isCxxModule(),
                  true
                )
              );
            }

            return reactModuleInfoMap;
          }
        };
      } catch (IllegalAccessException e) {
        // A class that exists but cannot be created is fatal here, unlike a missing class, which
        // takes the annotation fallback above.
        throw new RuntimeException("No ReactModuleInfoProvider for MyPackage$$ReactModuleInfoProvider", e);
      } catch (InstantiationException e) {
        throw new RuntimeException("No ReactModuleInfoProvider for MyPackage$$ReactModuleInfoProvider", e);
      }
    }
}
