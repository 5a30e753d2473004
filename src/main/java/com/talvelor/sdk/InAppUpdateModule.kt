/*
 * Exposes Play in-app updates to React Native as the "InAppUpdate" module, limited to the flexible
 * (background download) update type. From JS, checkForUpdate asks the shared AppUpdateManager for
 * update info and, when a flexible update is available, starts the update flow on the current
 * activity. The flow's outcome comes back through the activity result listener registered in init,
 * matched by REQUEST_UPDATE, and a cancel or failure is pushed to JS as an "InAppUpdateRejected"
 * event. Every host resume re-queries the manager and installs an update whose download has
 * finished.
 */
package com.talvelor.sdk

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.util.Log
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class InAppUpdateModule(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    /**
     * One manager instance is shared by checkForUpdate and onHostResume, so the resume check sees
     * the download started by the flow.
     */
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(reactContext)
    /**
     * Passed to startUpdateFlowForResult and compared in onActivityResult; results carrying any
     * other request code are ignored.
     */
    private val REQUEST_UPDATE = 123  // Request code for the update

    init {
        // Registered once per module instance; this listener receives every activity result, hence
        // the request code filter below.
        reactContext.addActivityEventListener(
                object : BaseActivityEventListener() {
                    override fun onActivityResult(
                            activity: Activity?,
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?
                    ) {
                        if (requestCode == REQUEST_UPDATE) {
                            when (resultCode) {
                                // Only logs; no event is sent, the download continues, and
                                // installation is left to onHostResume.
                                Activity.RESULT_OK -> {
                                    Log.d("InAppUpdate", "Update flow completed successfully.")
                                }
                                Activity.RESULT_CANCELED -> {
                                    Log.d("InAppUpdate", "Update flow was canceled by the user.")
                                    // Cancel and the other failure codes emit the same event with
                                    // a null payload, so JS cannot tell them apart.
                                    sendEvent(reactContext, "InAppUpdateRejected", null)
                                }
                                else -> {
                                    Log.d(
                                            "InAppUpdate",
                                            "Update failed or was interrupted. Result code: ${resultCode}"
                                    )
                                    sendEvent(reactContext, "InAppUpdateRejected", null)
                                }
                            }
                        }
                    }
                }
        )

        // Add lifecycle event listener for onResume
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String {
        return "InAppUpdate"
    }

    @ReactMethod
    fun checkForUpdate(promise: Promise) {
        // The query is asynchronous; the promise is settled in exactly one of the success or
        // failure branches below.
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

        appUpdateInfoTask
                .addOnSuccessListener { appUpdateInfo ->
                    // Check if an app update is available as a flexible update
                    if ((appUpdateInfo.updateAvailability() ==
                                    UpdateAvailability.UPDATE_AVAILABLE) &&
                                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                        // Can be null when no activity is attached, e.g. while the app is in the
                        // background.
                        val activity = currentActivity // Get the current activity

                        if (activity != null) {
                            try {
                                // Start a flexible (background download) update
                                val updateOptions =
                                        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()

                                appUpdateManager.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        activity,
                                        updateOptions,
                                        REQUEST_UPDATE
                                )
                                // Resolves as soon as the flow is launched, not when the user
                                // accepts; the user's choice arrives later through
                                // onActivityResult.
                                promise.resolve(true) // Update initiated
                            } catch (e: IntentSender.SendIntentException) {
                                promise.reject(
                                        "ERROR_UPDATE_FLOW",
                                        "Failed to start update flow: ${e.message}"
                                )
                            }
                        } else {
                            // Rejects without starting a flow, so nothing reaches onActivityResult
                            // for this call.
                            promise.reject(
                                    "ERROR_NO_ACTIVITY",
                                    "No activity available to start update flow"
                            )
                        }
                    } else {
                        Log.d("InAppUpdate", "No update available or update type not allowed.")
                        promise.resolve(false) // No update available
                    }
                }
                .addOnFailureListener { exception ->
                    Log.e("InAppUpdate", "Error checking for update: ${exception.message}")
                    // The exception message may be null, giving a rejection with no message text.
                    promise.reject("ERROR_CHECK_UPDATE", exception.message)
                }
    }

    // Lifecycle methods
    override fun onHostResume() {
        // Complete the flexible update process when the app resumes
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // Runs on every resume, so an update downloaded while the app was in the
                // background is installed on the next return.
                Log.d("InAppUpdate", "Previously downloaded update found. Completing now...")
                // Asks Play to install the downloaded update, which restarts the app.
                appUpdateManager.completeUpdate()
            }
        }
    }

    /**
     * Empty body, present only because LifecycleEventListener requires it.
     */
    override fun onHostPause() {
    }

    override fun onHostDestroy() {
    }

    /**
     * Only delegates to the base class; the listeners added in init are not removed here.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
    }

    fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap?) {
        // Without an active JS instance the event is dropped silently rather than queued.
        if (reactContext.hasActiveCatalystInstance()) {
            // Log the event emitted
            Log.d("InAppUpdate", "Sending event: $eventName")
            reactContext
                    .getJSModule(
                            DeviceEventManagerModule
                                    .RCTDeviceEventEmitter::class.java
                    )
                    .emit(eventName, params)
        }
    }
}
