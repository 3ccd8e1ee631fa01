package com.main;

import android.app.Application;

import com.cyvafen.reactnativehelpscout.MelviNiaPackage;
import com.facebook.react.ReactPackage;
import com.melvinia.beacon.core.di.koin.KoinOwnerKt;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: starts the help-desk SDK and lists the React Native packages the host loads.
 */
public class MainApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // This must run before any SDK class resolves its dependencies. Until it has run, KoinOwner
    // throws "The SDK is not started".
    KoinOwnerKt.startBeacon(this);
  }

  public List<ReactPackage> getPackages() {
    return Arrays.<ReactPackage>asList(
        new MelviNiaPackage(),
        new WhiteLabelPackage()
    );
  }
}
