// Stand-in for the Play Store: a Robolectric shadow of AppUpdateManagerFactory whose create hands the
// module Play Core's own FakeAppUpdateManager, reachable here to offer an update and answer for the user.
package com.talvelor.sdk

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class PlayStore {
    companion object {
        /** The manager that the last module was made with. */
        lateinit var manager: FakeAppUpdateManager

        /**
         * Returns a FakeAppUpdateManager, unlike the real factory, whose manager asks the Play
         * Store.
         */
        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).also { manager = it }
    }
}
