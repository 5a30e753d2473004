/*
 * Drives InAppUpdateModule as JavaScript would. The check helper hands checkForUpdate a recording
 * promise, runs the main looper and reads back how the promise settled. InAppUpdateModuleTest
 * keeps Play Core's real manager, where the check must reject. InAppUpdateJobsTest shadows the
 * factory so each test can offer updates, answer the prompt and send activity results through the
 * context. Each test gets a fresh context, module and activity from the fields.
 */
package com.talvelor.sdk

import android.app.Activity
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Calls checkForUpdate as JavaScript would; gives how its promise was settled. */
fun InAppUpdateModule.check(): List<Any?>? {
    val promise = JavaScriptSide.JsPromise()
    checkForUpdate(promise.promise)
    // Lets anything posted to the main thread run before settled is read; null means the promise
    // was never settled.
    ShadowLooper.idleMainLooper()
    return promise.settled
}

/** With Play Core's real AppUpdateManager and no Play Store on the machine. */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateModuleTest {
    @Test
    fun checkForUpdateRejectsWhenPlayCannotBeAsked() {
        val settled = InAppUpdateModule(JavaScriptSide(RuntimeEnvironment.getApplication())).check()!!
        assertEquals("ERROR_CHECK_UPDATE", settled[1])
        // settled[2] is the rejection's message, expected to begin with the error code.
        assertTrue((settled[2] as String).startsWith("-9: Install Error(-9)"))
    }
}

/** Each job from its start, InAppUpdatePackage, with the Play Store's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayStore::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class InAppUpdateJobsTest {
    private val js = JavaScriptSide(RuntimeEnvironment.getApplication())
    private val module = InAppUpdatePackage().createNativeModules(js).single() as InAppUpdateModule
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun resume() {
        js.onHostResume(activity)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun registersOneModuleAndNoViewManagers() {
        assertEquals("InAppUpdate", module.name)
        assertEquals(0, InAppUpdatePackage().createViewManagers(js).size)
    }

    @Test
    fun checkForUpdateStartsTheFlexibleFlowWhenOffered() {
        // With nothing offered the check resolves false even without an activity; once an update
        // is offered it needs a resumed activity or rejects.
        assertEquals(listOf("resolve", false), module.check())
        PlayStore.manager.setUpdateAvailable(2)
        assertEquals("ERROR_NO_ACTIVITY", module.check()!![1])
        resume()
        // An update that allows only IMMEDIATE resolves false and shows no dialog; only a FLEXIBLE
        // one resolves true and opens the prompt.
        PlayStore.manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        assertEquals(listOf("resolve", false), module.check())
        assertFalse(PlayStore.manager.isConfirmationDialogVisible)
        PlayStore.manager.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        assertEquals(listOf("resolve", true), module.check())
        assertTrue(PlayStore.manager.isConfirmationDialogVisible)
    }

    @Test
    fun declinedPromptReachesJavaScript() {
        // RESULT_OK and codes other than 123 emit nothing; a cancel or a failed update each emit
        // InAppUpdateRejected with no payload, and nothing at all once JavaScript is inactive.
        js.onActivityResult(activity, 123, Activity.RESULT_OK, null)
        js.onActivityResult(activity, 7, Activity.RESULT_CANCELED, null)
        assertEquals(0, js.events.size)
        js.onActivityResult(activity, 123, Activity.RESULT_CANCELED, null)
        js.onActivityResult(activity, 123, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null)
        assertEquals(listOf("InAppUpdateRejected" to null, "InAppUpdateRejected" to null), js.events)
        js.active = false
        js.onActivityResult(activity, 123, Activity.RESULT_CANCELED, null)
        assertEquals(2, js.events.size)
    }

    @Test
    fun resumeInstallsADownloadedUpdate() {
        resume()
        PlayStore.manager.setUpdateAvailable(2)
        module.check()
        PlayStore.manager.userAcceptsUpdate()
        PlayStore.manager.downloadStarts()
        PlayStore.manager.downloadCompletes()
        // It is this second resume, after the download completes, that must bring up the install.
        resume()
        assertTrue(PlayStore.manager.isInstallSplashScreenVisible)
    }
}
