// Stand-in for React Native's NativeModule: the native bridge can't load on a plain JVM.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
