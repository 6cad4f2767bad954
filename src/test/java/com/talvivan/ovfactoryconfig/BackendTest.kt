/*
 * Robolectric tests of the firmware path. A local BackendServer serves the files under
 * stubs/backend, a SimulatedXrDevice answers over Bluetooth, and Phone and Host drive
 * FactoryConfigActivity. Tests that alter files work on a temporary copy made by backendData, so
 * the directory the other tests read stays as it is. firmwareScreen opens the factory screen
 * against the server and waits for the firmware list, and saveWithLatestFirmware chooses list
 * entry 1 and taps Save. Each test stops its server at the end.
 */
package com.talvivan.ovfactoryconfig

import android.content.DialogInterface
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.talvivan.ovfactoryconfig.model.AvailableFirmware
import device.SimulatedXrDevice
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class BackendTest {

    private fun firmwareScreen(device: SimulatedXrDevice, backend: BackendServer): FactoryConfigActivity {
        // The false selects factory mode rather than engineer mode, and call_sign_entry is the
        // view that marks the factory screen as shown.
        val activity = Phone.open(device, false, R.id.call_sign_entry, backend.url())
        // A non-empty spinner means the firmware list has come back from the backend at
        // backend.url().
        assertTrue(Host.waitUntil({ activity.findViewById<Spinner>(R.id.firmware_spinner).count > 0 }, 10000))
        return activity
    }

    /** A copy of the backend's data that a test may change. */
    private fun backendData(): Path {
        val data = Files.createTempDirectory("backend")
        File("stubs/backend").copyRecursively(data.toFile())
        return data
    }

    private fun saveWithLatestFirmware(activity: FactoryConfigActivity) {
        // Position 1 is the entry after the blank first one, which the first test shows is
        // "Latest".
        activity.findViewById<Spinner>(R.id.firmware_spinner).setSelection(1)
        // Gives Host time to handle the selection before the Save tap.
        Host.pass(100)
        assertTrue(Host.click(activity, activity.getString(R.string.save)))
    }

    @Test
    fun deviceOptionsListTransmitterFirmwareNewestFirstAndTheDevicesZone() {
        val data = backendData()
        // This adds a newer image to the copy. The expected list puts 2.10.0 above 2.4.0, so
        // ordering follows version numbers, because as text "2.10.0" would sort below "2.4.0".
        Files.write(data.resolve("firmware/xr-tx-2.10.0.bin"), "XRFW 2.10.0 xr-tx\n".toByteArray())
        // With port 0 the port is left to the server, and backend.url() reports where it listens.
        val backend = BackendServer.start(0, data)
        val activity = firmwareScreen(SimulatedXrDevice.transmitter("00:11:22:33:66:01", "0201").place(), backend)
        val firmware = activity.findViewById<Spinner>(R.id.firmware_spinner)
        // The spinner starts with a blank entry and a "Latest" entry, followed by the versions,
        // newest first.
        assertEquals(listOf("", "Latest", "2.10.0", "2.4.0", "2.3.0"),
            (0 until firmware.count).map { (firmware.getItemAtPosition(it) as AvailableFirmware).version })
        val zones = activity.findViewById<Spinner>(R.id.timezone_spinner)
        assertEquals(11, zones.count)
        // The device's zone comes preselected among the 11 entries offered.
        assertEquals("Mountain Time (US and Canada)", (zones.selectedItem as com.talvivan.ovfactoryconfig.model.TimeZone).name)
        backend.stop()
    }

    @Test
    fun fiveTapsOpenServerSelectAndThePickedHostServesTheNextRequest() {
        // Port 8089 is fixed because the development URL chosen in the dialog must reach this
        // server, as the final assertion shows. The stored server, localhost:1, is left for
        // nothing to answer.
        val development = BackendServer.start(8089, Paths.get("stubs/backend"))
        Phone.ready()
        Phone.prefs().edit().putString(Phone.app.getString(R.string.server_pref), "http://localhost:1/").commit()
        val activity = Robolectric.buildActivity(FactoryConfigActivity::class.java).setup().get()
        Host.pass(500)
        // Four taps must leave no dialog showing. The fifth tap, below, opens it.
        repeat(4) { activity.findViewById<android.view.View>(R.id.server_override_button).performClick() }
        Host.pass(100)
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        activity.findViewById<android.view.View>(R.id.server_override_button).performClick()
        assertTrue(Host.waitUntil({ Host.clickInDialog(activity.getString(R.string.development)) }, 1000))
        // Choosing development stores both the server URL and the help server URL in preferences.
        assertEquals(activity.getString(R.string.development_url), Phone.prefs().getString(activity.getString(R.string.server_pref), null))
        assertEquals(activity.getString(R.string.development_help_url), Phone.prefs().getString(activity.getString(R.string.help_server_pref), null))

        val device = SimulatedXrDevice.transmitter("00:11:22:33:66:02", "0202").place()
        Phone.logIn(activity, R.string.admin_login, activity.getString(R.string.admin_password))
        assertTrue(Host.waitUntil({ Host.click(activity, device.name) }, 2000))
        assertTrue(Host.waitUntil({ activity.findViewById<Spinner>(R.id.firmware_spinner)?.count ?: 0 > 0 }, 10000))
        // The firmware list request reached the development server rather than the previously
        // stored one.
        assertTrue(development.requests().contains("/api/v1/firmware"))
        development.stop()
    }

    @Test
    fun anotherFirmwareIsSentAndTheDeviceComesBackWithIt() {
        val backend = BackendServer.start(0, Paths.get("stubs/backend"))
        val device = SimulatedXrDevice.transmitter("00:11:22:33:66:03", "0203").place()
        val activity = firmwareScreen(device, backend)
        saveWithLatestFirmware(activity)
        // The finish button appears only after the update has completed and the device has come
        // back.
        assertTrue(Host.waitUntil({ activity.findViewById<android.view.View>(R.id.finish_button) != null }, 15000))
        // 2.4.0 is the newest image in stubs/backend, the one "Latest" resolves to.
        assertEquals("2.4.0", device.settings()["packageFirmwareVersion"])
        assertTrue(backend.requests().contains("/firmware/xr-tx-2.4.0.bin"))
        backend.stop()
    }

    @Test
    fun deviceBackOnItsOldFirmwareFailsTheUpdate() {
        val backend = BackendServer.start(0, Paths.get("stubs/backend"))
        val device = SimulatedXrDevice.transmitter("00:11:22:33:66:04", "0204").place()
        // The device reverts to its old image at boot, so it still reports 2.3.0 and the app must
        // show the update as failed.
        device.rejectNextImageAtBoot()
        val activity = firmwareScreen(device, backend)
        saveWithLatestFirmware(activity)
        val error = activity.getString(R.string.failed_to_update_firmware)
        assertTrue(Host.waitUntil({ Phone.text(activity, R.id.firmware_update_error) == error }, 15000))
        assertEquals("2.3.0", device.settings()["packageFirmwareVersion"])
        backend.stop()
    }

    @Test
    fun refusedImageShowsTheDeviceErrorAndTheNextReadWorks() {
        val data = backendData()
        val backend = BackendServer.start(0, data)
        val device = SimulatedXrDevice.transmitter("00:11:22:33:66:06", "0206").place()
        val activity = firmwareScreen(device, backend)
        // The image is corrupted after the list has loaded, so 2.4.0 is still offered but the
        // download yields bytes the device refuses.
        Files.write(data.resolve("firmware/xr-tx-2.4.0.bin"), "not an image".toByteArray())
        saveWithLatestFirmware(activity)
        // The device's own error text is shown unchanged in the error view.
        assertTrue(Host.waitUntil({ Phone.text(activity, R.id.firmware_update_error) == "Invalid firmware image" }, 10000))
        // Logging out and back in checks that the device can still be read after the refusal; the
        // call sign it returns proves the read.
        activity.onOptionsItemSelected(Phone.menuItem(activity, R.id.action_logout))
        Host.pass(200)
        Phone.logIn(activity, R.string.admin_login, activity.getString(R.string.admin_password))
        assertTrue(Host.waitUntil({ Host.click(activity, device.name) }, 3000))
        assertTrue(Host.waitUntil({ Phone.text(activity, R.id.call_sign_entry) == "KXR201" }, 5000))
        backend.stop()
    }

    @Test
    fun failedDownloadShowsTheRetrieveError() {
        val data = backendData()
        val backend = BackendServer.start(0, data)
        val activity = firmwareScreen(SimulatedXrDevice.transmitter("00:11:22:33:66:05", "0205").place(), backend)
        // Deleting the image after the list has loaded makes the download fail while the version
        // is still offered.
        Files.delete(data.resolve("firmware/xr-tx-2.4.0.bin"))
        saveWithLatestFirmware(activity)
        val error = activity.getString(R.string.retrieve_firmware_error)
        assertTrue(Host.waitUntil({ Phone.text(activity, R.id.firmware_update_error) == error }, 10000))
        backend.stop()
    }
}
