package com.cyvafen.reactnativehelpscout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers one native module and no native views with React Native, so only MelviNiaModule
 * becomes reachable from JavaScript.
 */
public class MelviNiaPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
        new MelviNiaModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No custom views are exported; an empty list is expected rather than null.
    return Collections.emptyList();
  }
}
