package com.main

import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and plays React Native's part: creates the native modules of
 * MainApplication's packages and calls each @ReactMethod as JavaScript would.
 * Run with `mvn -B test -Dtest=ReactHostRun` (Surefire's default pattern leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostRun {

    @Test
    fun run() {
        // The output lists modules in package order and methods sorted by name, so runs can be
        // compared.
        for (module in nativeModules()) {
            println("module ${module.name}")
            module.javaClass.methods
                .filter { it.isAnnotationPresent(ReactMethod::class.java) }
                .sortedBy { it.name }
                .forEach { method ->
                    val value = method.invoke(module)
                    // Arrays print as a list of their entries read as strings.
                    val shown = if (value is WritableArray) List(value.size()) { value.getString(it) } else value
                    println("  ${method.name}() = $shown")
                }
        }
    }
}
