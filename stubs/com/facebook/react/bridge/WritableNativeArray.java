// Stand-in for React Native's WritableNativeArray: keeps what is pushed so a caller can read it.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  /**
   * A Java list here; React Native's keeps values in native memory.
   */
  private final List<String> values = new ArrayList<>();

  @Override
  public void pushString(String value) {
    values.add(value);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public String getString(int index) {
    return values.get(index);
  }
}
