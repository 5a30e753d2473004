// Stand-in for React Native's JavaScript side, which can't run on the JVM (its bridge loads native
// libraries): a ReactApplicationContext whose JavaScript instance is active or not, whose
// RCTDeviceEventEmitter records each event emitted, and Promises that record how they were settled.
package com.talvelor.sdk

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.lang.reflect.Proxy

class JavaScriptSide(context: Context) : ReactApplicationContext(context) {
    var active = true
    /** Each event emitted to JavaScript: its name and payload. */
    val events = mutableListOf<Pair<String, Any?>>()

    override fun hasActiveCatalystInstance() = active

    /**
     * Any interface asked for gets this event recorder here, unlike React Native, which returns
     * the JavaScript module requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            object : RCTDeviceEventEmitter {
                override fun emit(eventName: String, data: Any?) {
                    events += eventName to data
                }
            } as T

    /** A Promise as JavaScript would get it; settled holds how: ["resolve", value] or ["reject", code, message]. */
    class JsPromise {
        var settled: List<Any?>? = null
        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) {
            _, method, args -> settled = listOf(method.name) + args.orEmpty(); null
        } as Promise
    }
}
