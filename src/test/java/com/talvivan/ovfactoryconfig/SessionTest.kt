/*
 * Covers the session around the configuration screens: login and logout with their stored
 * preferences, a remembered login that is over an hour old, the Bluetooth and location prompts
 * before login, the options menu and help page, the back key from a device form, and which Timber
 * levels reach the crash log. shown() identifies a screen by the tag of the fragment in
 * config_container, compared with a string resource. dialogTitleShown() identifies a dialog by
 * finding its title text in the latest dialog's window. Most tests prepare the app through Phone
 * helpers, while the prompt tests change shadow state and build the activity directly.
 */
package com.talvivan.ovfactoryconfig

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.view.KeyEvent
import android.webkit.WebView
import backend.BackendServer
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import device.SimulatedXrDevice
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private fun start(): FactoryConfigActivity {
        Phone.ready()
        return Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get().also { Host.pass(200) }
    }

    /**
     * With no fragment in the container the tag is null and the check is false.
     */
    private fun shown(activity: FactoryConfigActivity, tag: Int) =
        activity.supportFragmentManager.findFragmentById(R.id.config_container)?.tag == activity.getString(tag)

    /**
     * The !! assumes the latest dialog has a window once it is showing.
     */
    private fun dialogTitleShown(activity: Activity, title: Int) =
        ShadowDialog.getLatestDialog()?.isShowing == true &&
            Host.find(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(title)) != null

    @Test
    fun loginModesAndWrongPassword() {
        val activity = start()
        Phone.logIn(activity, R.string.admin_login, "wrong")
        assertEquals("Invalid password", activity.findViewById<TextInputLayout>(R.id.password_layout).error)
        assertTrue(shown(activity, R.string.login_fragment_tag))

        Phone.logIn(activity, R.string.eng_login, activity.getString(R.string.eng_password))
        assertTrue(shown(activity, R.string.device_list_tag))
        assertEquals(2, activity.progressView.currentStep)
        assertTrue(Phone.prefs().getBoolean(activity.getString(R.string.eng_login_pref), false))
        // The stored login time must lie within the last minute, which the restart test relies on
        // when it moves that time back.
        assertTrue(System.currentTimeMillis() - Phone.prefs().getLong(activity.getString(R.string.login_time_pref), 0) < 60_000)

        assertTrue(Host.waitUntil({ Phone.menuItem(activity, R.id.action_logout).isVisible }, 500))
        activity.onOptionsItemSelected(Phone.menuItem(activity, R.id.action_logout))
        Host.pass(200)
        assertTrue(shown(activity, R.string.login_fragment_tag))
        assertFalse(Phone.prefs().contains(activity.getString(R.string.login_time_pref)))
        assertFalse(Phone.prefs().contains(activity.getString(R.string.eng_login_pref)))
        Phone.logIn(activity, R.string.admin_login, activity.getString(R.string.admin_password))
        // The default of true means this passes only if false was actually stored after the admin
        // login, not merely left absent after the logout.
        assertFalse(Phone.prefs().getBoolean(activity.getString(R.string.eng_login_pref), true))
    }

    @Test
    fun restartWithinTheHourKeepsTheModeAndAfterItAsksToLogIn() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:77:01", "0301").place()
        val activity = Phone.connect(device, true)
        assertTrue(shown(activity, R.string.device_list_tag))
        assertTrue(Host.waitUntil({ activity.findViewById<android.view.View>(R.id.mac_address_entry) != null }, 5000))

        // 3_700_000 ms is just over an hour (3_600_000), and with that login time a fresh activity
        // must open the login screen.
        Phone.prefs().edit().putLong(activity.getString(R.string.login_time_pref), System.currentTimeMillis() - 3_700_000).commit()
        assertTrue(shown(start(), R.string.login_fragment_tag))
    }

    @Test
    fun bluetoothRefusedAndLocationDeniedShowTheirDialogs() {
        Phone.ready()
        val manager = Phone.app.getSystemService(android.bluetooth.BluetoothManager::class.java)
        shadowOf(manager.adapter).setEnabled(false)
        val off = Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get()
        val request = shadowOf(off).nextStartedActivityForResult
        // With Bluetooth off the activity starts an enable request for a result; answering it with
        // RESULT_CANCELED must bring up the Bluetooth required dialog.
        shadowOf(off).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        assertTrue(dialogTitleShown(off, R.string.bluetooth_required_title))

        shadowOf(manager.adapter).setEnabled(true)
        shadowOf(Phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val denied = Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get()
        // 3112 is the code the location request is expected to use; the results below pass the
        // same code back.
        assertEquals(3112, shadowOf(denied).lastRequestedPermission.requestCode)
        denied.onRequestPermissionsResult(3112, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(dialogTitleShown(denied, R.string.location_required_title))

        // A later grant on the same activity moves on to the login screen.
        denied.onRequestPermissionsResult(3112, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        Host.pass(100)
        assertTrue(shown(denied, R.string.login_fragment_tag))
    }

    @Test
    fun bluetoothEnabledAtThePromptAsksForLocationThenRestoresTheSession() {
        val backend = BackendServer.start(0, Paths.get("stubs/backend"))
        val adapter = Phone.app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(false)
        shadowOf(Phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A remembered engineer login with this backend lets the session resume straight to the
        // device list once both prompts are cleared.
        Phone.rememberLogin(true, backend.url())
        val activity = Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Bluetooth is switched on and the device placed before the enable result arrives, so the
        // device can be found after the prompts; the location request still follows because the
        // permission was denied.
        shadowOf(adapter).setEnabled(true)
        val device = SimulatedXrDevice.transmitter("00:11:22:33:77:03", "0303").place()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(3112, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(Phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(3112, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Host.waitUntil({ Host.click(activity, device.name) }, 2000))
        assertTrue(Host.waitUntil({ activity.findViewById<android.view.View>(R.id.mac_address_entry) != null }, 5000))
        // Restoring the session fetched both the firmware and the time zone lists from the
        // backend.
        assertTrue(backend.requests().containsAll(listOf("/api/v1/firmware", "/api/v1/timezones")))
        backend.stop()
    }

    @Test
    fun menuShowsVersionOpensHelpAndHidesOnLoginAndHelp() {
        Phone.prefs().edit().putString(Phone.app.getString(R.string.help_server_pref), "http://localhost:8089/help/index.html").commit()
        val activity = Phone.loggedIn(false)
        Host.pass(200)
        assertEquals("Version 1.7.13", Phone.menuItem(activity, R.id.action_version).title.toString())
        assertTrue(Phone.menuItem(activity, R.id.action_instructions).isVisible)
        activity.onOptionsItemSelected(Phone.menuItem(activity, R.id.action_instructions))
        Host.pass(200)
        assertTrue(shown(activity, R.string.help_fragment_tag))
        val web = activity.findViewById<WebView>(R.id.help_web_view)
        assertEquals("http://localhost:8089/help/index.html", shadowOf(web).lastLoadedUrl)
        // The instructions item is hidden while help is open.
        assertFalse(Phone.menuItem(activity, R.id.action_instructions).isVisible)

        activity.onOptionsItemSelected(Phone.menuItem(activity, R.id.action_logout).also { assertNotNull(it) })
        Host.pass(200)
        // After logout the version item is hidden on the login screen.
        assertFalse(Phone.menuItem(activity, R.id.action_version).isVisible)
    }

    @Test
    fun backFromConfigScreenReturnsToTheListAtStepTwo() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:77:02", "0302").place()
        val activity = Phone.open(device, false, R.id.call_sign_entry)
        assertEquals(3, activity.progressView.currentStep)
        // Back is sent as a down and an up event, as a real key press delivers it.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        Host.pass(300)
        assertTrue(shown(activity, R.string.device_list_tag))
        assertEquals(2, activity.progressView.currentStep)
        assertTrue(Host.waitUntil({ Host.findByText(activity, device.name) != null }, 2000))
    }

    @Test
    fun onlyWarningsAndErrorsReachTheCrashLog() {
        start()
        Timber.tag("t").d("debug line")
        Timber.tag("t").i("info line")
        Timber.tag("t").w("warning line")
        Timber.tag("t").e(IllegalStateException("cause"), "error line")
        val lines = FirebaseCrashlytics.getInstance().loggedLines
        // Lines take the form priority/tag: message, with the Log constant as the priority; the
        // error line is matched by prefix, and its throwable's message, cause, appears as a line
        // of its own.
        assertTrue(lines.contains("${Log.WARN}/t: warning line"))
        assertTrue(lines.any { it.startsWith("${Log.ERROR}/t: error line") })
        assertTrue(lines.contains("cause"))
        // Debug and info lines must not reach the log at all.
        assertFalse(lines.any { it.contains("debug line") || it.contains("info line") })
    }
}
