/*
 * Exposes the app's branding to JavaScript as a React Native native module, so that screens can
 * ask for colors, gradients, the app name, the version and the assets folder. Each method is a
 * blocking synchronous call, so JavaScript gets the value back directly instead of through a
 * promise or callback. The app name is read once, when the module is built. The version is looked
 * up again on each call, and the rest are fixed values or build constants.
 */
package com.main;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import javax.annotation.Nonnull;

public class WhiteLabelConfig extends ReactContextBaseJavaModule {

    /**
     * getName returns this key, and JavaScript uses it to find the module, so renaming it breaks
     * every lookup on that side.
     */
    public static final String NAME = "WhiteLabelConfig";
    @Nonnull
    private final String appName;

    public WhiteLabelConfig(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        // Read once into a final field, so resource changes made after the module is built are not
        // picked up.
        appName = reactContext.getApplicationContext().getResources().getString(R.string.white_label_app_name);
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAppName() {
        return appName;
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getHeaderGradient() {
        // Builds a new JavaScript array on each call. Its three entries reach JavaScript in the
        // order they are pushed.
        final WritableArray stringArray = new WritableNativeArray();
        stringArray.pushString("#335daf");
        stringArray.pushString("#335daf");
        stringArray.pushString("#335daf");

        return stringArray;
    }
    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getTabsGradient() {
        // Holds two entries, one fewer than the header gradient.
        final WritableArray stringArray = new WritableNativeArray();
        stringArray.pushString("#335daf");
        stringArray.pushString("#335daf");

        return stringArray;
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAppVersion() throws PackageManager.NameNotFoundException {
        Context context = getReactApplicationContext();
        PackageManager manager = context.getPackageManager();
        // Asks the package manager about this app's own package, with flags 0 so no extra data is
        // requested. A NameNotFoundException goes straight back to the JavaScript caller.
        return manager.getPackageInfo(context.getPackageName(), 0).versionName;
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAssetsFolder() {
        // Returns the build flavor, "klinicCare" in this build, so the folder is fixed when the
        // app is built.
        return BuildConfig.FLAVOR;
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPrimaryColor() {
        // The color methods return hex strings in #RRGGBB form. Letter case is not the same in all
        // of them, as "#3968C3" here against "#3968c3" in getPrimaryTextColor.
        return "#3968C3";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPrimaryDarkColor() {
        return "#274887";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPrimaryLightColor() {
        return "#4a90e2";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getStatusBarColor() {
        return "#274887";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getHeaderColor() {
        return "#3968C3";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getButtonTextColor() {
        return "#ffffff";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getHeaderTextColor() {
        return "#ffffff";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPrimaryTextColor() {
        return "#3968c3";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPrimaryDarkTextColor() {
        return "#274887";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getPrimaryLightTextColor() {
        return "#4a90e2";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getHighlightColor() {
        return "#e9f0fc";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getTextColor() {
        return "#000000";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getContrastTextColor() {
        return "#ffffff";
    }

    @Nonnull
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getLightTextColor() {
        // Returns a fixed gray as a hex string.
        return "#777777";
    }
}
