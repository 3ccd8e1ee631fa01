package com.cyvafen.reactnativehelpscout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import javax.annotation.Nonnull;

/**
 * The help-desk module that MelviNiaPackage registers; JavaScript finds it by its name.
 */
public class MelviNiaModule extends ReactContextBaseJavaModule {

  /**
   * JavaScript looks the module up by this string, so changing it breaks every JavaScript caller
   * that uses the old name.
   */
  public static final String NAME = "MelviNia";

  public MelviNiaModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }
}
