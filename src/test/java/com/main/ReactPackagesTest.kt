/*
 * Checks the app's React Native packages under Robolectric: the branding module gives fixed
 * values, and the help package creates only its one native module and no view managers.
 */
package com.main

import com.cyvafen.reactnativehelpscout.MelviNiaModule
import com.cyvafen.reactnativehelpscout.MelviNiaPackage
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReactPackagesTest {

    @Test
    fun whiteLabelConfigGivesTheBrandingValues() {
        // Found among every package's modules by its registered name; single fails if none or more
        // than one has that name.
        val config = nativeModules().single { it.name == "WhiteLabelConfig" } as WhiteLabelConfig
        assertEquals("klinicCare", config.appName)
        assertEquals(3, config.headerGradient.size())
        // The header gradient has three colours, checked through its last entry at index 2.
        assertEquals("#335daf", config.headerGradient.getString(2))
        assertEquals(2, config.tabsGradient.size())
        assertEquals("1.1.10", config.appVersion)
        assertEquals("klinicCare", config.assetsFolder)
        assertEquals("#3968C3", config.primaryColor)
        assertEquals("#777777", config.lightTextColor)
    }

    @Test
    fun melviNiaPackageCreatesOneModuleAndNoViews() {
        val helpScout = app().packages.single { it is MelviNiaPackage }
        val context = ReactApplicationContext(app())
        // The module list is compared by name only.
        assertEquals(listOf(MelviNiaModule.NAME), helpScout.createNativeModules(context).map { it.name })
        assertTrue(helpScout.createViewManagers(context).isEmpty())
    }
}
