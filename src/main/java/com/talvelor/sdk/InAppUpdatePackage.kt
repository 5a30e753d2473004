/*
 * Exposes one native module, InAppUpdateModule, and no view managers, so React Native gets the
 * module's methods but no native views from this package.
 */
package com.talvelor.sdk

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers InAppUpdateModule with React Native: an app adds InAppUpdatePackage() to its packages. */
class InAppUpdatePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Builds a new module on every call, tied to the context passed in.
        return listOf(InAppUpdateModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
