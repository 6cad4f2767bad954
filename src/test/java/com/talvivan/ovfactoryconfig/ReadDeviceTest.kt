package com.talvivan.ovfactoryconfig

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import device.SimulatedXrDevice
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadDeviceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun phone() {
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        shadowOf(manager.adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun loggedIn(engineer: Boolean): FactoryConfigActivity {
        app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
            .putLong(app.getString(R.string.login_time_pref), System.currentTimeMillis())
            .putBoolean(app.getString(R.string.eng_login_pref), engineer).commit()
        return Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get()
    }

    @Test
    fun adminReadsTransmitterIntoFactoryScreen() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:44:55", "0001").place()
        val activity = loggedIn(false)
        assertTrue(Host.waitUntil({ Host.findByText(activity, device.name) != null }, 2000))
        assertTrue(Host.click(activity, device.name))
        assertTrue(Host.waitUntil({ activity.findViewById<TextView>(R.id.call_sign_entry) != null }, 5000))
        assertEquals("KXR201", activity.findViewById<TextView>(R.id.call_sign_entry).text.toString())
        assertEquals("5", activity.findViewById<Spinner>(R.id.rf_channel_spinner).selectedItem)
        assertEquals(3, activity.progressView.currentStep)
    }
}
