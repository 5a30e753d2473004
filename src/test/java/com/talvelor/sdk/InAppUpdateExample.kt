/*
 * Plays the whole update story once and prints each outcome instead of asserting it. The module is
 * built through the package and an activity is resumed. With an update offered, it checks twice:
 * the user first declines the prompt and then accepts it, and each answer is fed back as an
 * activity result. Then the download runs, and a last resume should bring up the install screen.
 */
package com.talvelor.sdk

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** React Native's part and the user's, with the Play Store's stand-in: mvn -q test -Dtest=InAppUpdateExample */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayStore::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class InAppUpdateExample {
    @Test
    fun run() {
        val js = JavaScriptSide(RuntimeEnvironment.getApplication())
        val module = InAppUpdatePackage().createNativeModules(js).single() as InAppUpdateModule
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowLog.stream = System.out
        // Resuming first gives the context a current activity; without one the check rejects with
        // ERROR_NO_ACTIVITY, as InAppUpdateJobsTest expects.
        js.onHostResume(activity)
        val play = PlayStore.manager
        play.setUpdateAvailable(2)
        for (accepts in listOf(false, true)) {
            println("checkForUpdate() settled: ${module.check()}")
            if (accepts) play.userAcceptsUpdate() else play.userRejectsUpdate()
            // The answer goes back under request code 123; InAppUpdateJobsTest expects other codes
            // to emit nothing to JavaScript.
            js.onActivityResult(activity, 123, if (accepts) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            println("events in JavaScript: ${js.events}")
        }
        play.downloadStarts()
        play.downloadCompletes()
        js.onHostResume(activity)
        // Runs work posted to the main thread so the resume's Play calls finish before the result
        // is printed.
        ShadowLooper.idleMainLooper()
        println("Play installs the update: ${play.isInstallSplashScreenVisible}")
    }
}
