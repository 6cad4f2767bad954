package com.talvivan.ovfactoryconfig

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import device.SimulatedXrDevice
import host.Host
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The simulated phone the tests use: Bluetooth on, location granted. */
object Phone {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun prefs(): SharedPreferences = app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE)

    fun ready() {
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        shadowOf(manager.adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Stores a login made a minute ago, in factory or engineer mode, and the server to use. */
    fun rememberLogin(engineer: Boolean, server: String? = null) {
        val editor = prefs().edit()
            .putLong(app.getString(R.string.login_time_pref), System.currentTimeMillis() - 60_000)
            .putBoolean(app.getString(R.string.eng_login_pref), engineer)
        server?.let { editor.putString(app.getString(R.string.server_pref), it) }
        editor.commit()
    }

    /** Starts the app as someone who logged in a minute ago, in factory or engineer mode. */
    fun loggedIn(engineer: Boolean, server: String? = null): FactoryConfigActivity {
        ready()
        rememberLogin(engineer, server)
        return Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get()
    }

    /** Types the login and password on the login screen and taps Log in. */
    fun logIn(activity: FactoryConfigActivity, user: Int, password: String) {
        activity.findViewById<TextView>(R.id.username_input).text = activity.getString(user)
        activity.findViewById<TextView>(R.id.password_input).text = password
        assertTrue(Host.click(activity, activity.getString(R.string.login)))
        Host.pass(200)
    }

    /** The action bar's menu item, after the menu is built again for the shown screen. */
    fun menuItem(activity: FactoryConfigActivity, id: Int): MenuItem {
        activity.invalidateOptionsMenu()
        Host.pass(50)
        return activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(id)
    }

    /** Taps the device in the list once it shows. */
    fun connect(device: SimulatedXrDevice, engineer: Boolean, server: String? = null): FactoryConfigActivity {
        val activity = loggedIn(engineer, server)
        assertTrue(Host.waitUntil({ Host.click(activity, device.name) }, 2000))
        return activity
    }

    /** Waits for the config screen, known by the view id. */
    fun open(device: SimulatedXrDevice, engineer: Boolean, shownId: Int, server: String? = null): FactoryConfigActivity {
        val activity = connect(device, engineer, server)
        assertTrue(Host.waitUntil({ activity.findViewById<TextView>(shownId) != null }, 5000))
        return activity
    }

    fun text(activity: FactoryConfigActivity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()
}
