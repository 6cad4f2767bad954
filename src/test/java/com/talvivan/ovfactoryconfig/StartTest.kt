/*
 * Checks the first screen FactoryConfigActivity reaches: with Bluetooth on and location granted it
 * shows the login fragment at progress step 1, and with Bluetooth off it asks to enable Bluetooth
 * and places no fragment yet.
 */
package com.talvivan.ovfactoryconfig

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun bluetooth(on: Boolean) {
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Sets the state the shadow Bluetooth adapter reports, which the activity reads when it
        // starts.
        shadowOf(manager.adapter).setEnabled(on)
    }

    @Test
    fun startsToLoginWithStepOneCurrent() {
        bluetooth(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get()
        // Runs pending main-looper work, so posted steps such as adding the login fragment are
        // done before the lookup.
        ShadowLooper.idleMainLooper()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(activity.getString(R.string.login_fragment_tag)))
        assertEquals(1, activity.progressView.currentStep)
    }

    @Test
    fun bluetoothOffAsksToEnableIt() {
        bluetooth(false)
        val activity = Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // 3133 is the request code expected for the enable request; no fragment is in
        // config_container while the answer is pending.
        assertEquals(3133, request.requestCode)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.config_container))
    }
}
