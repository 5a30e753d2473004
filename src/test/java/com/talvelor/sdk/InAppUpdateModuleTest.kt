package com.talvelor.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** With Play Core's real AppUpdateManager and no Play Store on the machine. */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateModuleTest {
    @Test
    fun checkForUpdateRejectsWhenPlayCannotBeAsked() {
        val module = InAppUpdateModule(JavaScriptSide(RuntimeEnvironment.getApplication()))
        val js = JavaScriptSide.JsPromise()
        module.checkForUpdate(js.promise)
        ShadowLooper.idleMainLooper()
        assertEquals("reject", js.settled!![0])
        assertEquals("ERROR_CHECK_UPDATE", js.settled!![1])
        assertTrue((js.settled!![2] as String).startsWith("-9: Install Error(-9)"))
    }
}
