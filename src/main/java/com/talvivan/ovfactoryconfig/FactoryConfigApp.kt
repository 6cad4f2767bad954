/*
 * Builds the Dagger component at app start, which FactoryConfigActivity reads in onCreate, and
 * plants a Timber tree that forwards warnings and errors to Crashlytics.
 */
package com.talvivan.ovfactoryconfig

import android.app.Application
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talvivan.ovfactoryconfig.di.AppModule
import com.talvivan.ovfactoryconfig.di.DaggerFactoryConfigComponent
import com.talvivan.ovfactoryconfig.di.FactoryConfigComponent
import timber.log.Timber

/**
 * Main application class initialise static objects.
 */
class FactoryConfigApp : Application() {
    /**
     * Null until onCreate runs; the activity dereferences it with !!.
     */
    var appComponent: FactoryConfigComponent? = null
        private set

    override fun onCreate() {
        super.onCreate()
        appComponent = DaggerFactoryConfigComponent.builder()
                .appModule(AppModule(this))
                .build()
        Timber.plant(CrashlyticsTree())
        // Debug priority, so CrashlyticsTree drops it.
        Timber.d(getString(R.string.log_tag))
    }

    private class CrashlyticsTree : Timber.Tree() {
        /**
         * Only priorities above INFO pass: WARN, ERROR and ASSERT.
         */
        override fun isLoggable(tag: String?, priority: Int): Boolean {
            return priority > Log.INFO
        }

        override fun log(
            priority: Int,
            tag: String?,
            message: String,
            t: Throwable?
        ) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
                return
            }
            val crashlytics = FirebaseCrashlytics.getInstance()
            // Each entry reads "priority/tag: message", e.g. Timber.e("Error x") with no tag gives
            // "6/null: Error x".
            crashlytics.log("$priority/$tag: $message")
            // A throwable's message is added only for ERROR and WARN; a null message logs an empty
            // string.
            if (t != null && (priority == Log.ERROR || priority == Log.WARN)) {
                crashlytics.log(t.localizedMessage ?: "")
            }
        }
    }
}
