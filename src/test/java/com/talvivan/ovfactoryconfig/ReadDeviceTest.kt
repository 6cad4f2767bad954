/*
 * Robolectric tests that read a simulated device into the screen matching its kind and the login
 * mode. In factory mode a transmitter fills the factory screen, and in engineer mode a transmitter
 * fills the engineer screen while an info board fills the info board screen. An info board in
 * factory mode is refused with a dialog. Further tests cover a dropped link, an error status and
 * rescanning. loggedIn, connect and text delegate to Phone.
 */
package com.talvivan.ovfactoryconfig

import android.app.Application
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import device.SimulatedXrDevice
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadDeviceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun loggedIn(engineer: Boolean) = Phone.loggedIn(engineer)

    @Test
    fun adminReadsTransmitterIntoFactoryScreen() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:44:55", "0001").place()
        val activity = loggedIn(false)
        // The test waits for the scan to list the device before tapping it.
        assertTrue(Host.waitUntil({ Host.findByText(activity, device.name) != null }, 2000))
        assertTrue(Host.click(activity, device.name))
        assertTrue(Host.waitUntil({ activity.findViewById<TextView>(R.id.call_sign_entry) != null }, 5000))
        assertEquals("KXR201", activity.findViewById<TextView>(R.id.call_sign_entry).text.toString())
        assertEquals("5", activity.findViewById<Spinner>(R.id.rf_channel_spinner).selectedItem)
        // A finished read leaves the progress view at step 3.
        assertEquals(3, activity.progressView.currentStep)
    }

    @Test
    fun droppedLinkShowsDisconnectedAndTheListComesBack() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:44:56", "0002").place()
        // The device is armed to drop its link on its next request, so the read fails after
        // connecting.
        device.dropLinkOnNextRequest()
        val activity = loggedIn(false)
        assertTrue(Host.waitUntil({ Host.click(activity, device.name) }, 2000))
        assertTrue(Host.waitUntil({ Host.findByText(activity, activity.getString(R.string.device_disconnected)) != null }, 5000))
        // After the disconnect notice, the device list must return.
        assertTrue(Host.waitUntil({ Host.findByText(activity, device.name) != null }, 1000))
    }

    private fun connect(device: SimulatedXrDevice, engineer: Boolean) = Phone.connect(device, engineer)

    private fun text(activity: FactoryConfigActivity, id: Int) = Phone.text(activity, id)

    @Test
    fun engineerReadsTransmitterIntoEngineerScreen() {
        val activity = connect(SimulatedXrDevice.transmitter("00:11:22:33:44:57", "0003").place(), true)
        assertTrue(Host.waitUntil({ text(activity, R.id.mac_address_entry) != null }, 5000))
        // These values are the ones the simulated transmitter reports, shown as text or as the
        // selected spinner entry.
        assertEquals("0A:1B:2C:3D:4E:5F", text(activity, R.id.mac_address_entry))
        assertEquals("31.5", text(activity, R.id.radio_temp_value))
        assertEquals("2.5", text(activity, R.id.vswr_threshold_entry))
        assertEquals("50", activity.findViewById<Spinner>(R.id.output_trim_spinner).selectedItem)
        assertEquals("22", text(activity, R.id.scratchpad_two_entry))
    }

    @Test
    fun engineerReadsInfoBoardIntoInfoBoardScreen() {
        val activity = connect(SimulatedXrDevice.infoBoard("00:11:22:33:44:58", "0004").place(), true)
        assertTrue(Host.waitUntil({ text(activity, R.id.ib_checkin_value) != null }, 5000))
        // The info board screen shows the board's own fields, including the check-in time as
        // reported.
        assertEquals("2026-06-10 08:00", text(activity, R.id.ib_checkin_value))
        assertEquals("1A:2B:3C:4D:5E:6F", text(activity, R.id.ib_mac_address_entry))
        assertEquals("9", text(activity, R.id.ib_scratchpad_three_entry))
    }

    @Test
    fun adminOnInfoBoardIsNotSupportedAndDismissRescansIntoAList() {
        val device = SimulatedXrDevice.infoBoard("00:11:22:33:44:59", "0005").place()
        val transmitter = SimulatedXrDevice.transmitter("00:11:22:33:44:63", "0009").place()
        val activity = connect(device, false)
        // In factory mode, an info board brings up a dialog with the not-supported message instead
        // of a screen.
        assertTrue(Host.waitUntil({ ShadowDialog.getLatestDialog()?.isShowing == true }, 5000))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(Host.find(dialog.window!!.decorView, activity.getString(R.string.device_not_supported_message)))
        // The first scan is let run out, as it has by 21000 in
        // refreshScansAgainAndListsEachDevice, so scanning being true below shows that dismissing
        // the dialog started a new scan.
        Host.skip(21000)
        dialog.dismiss()
        assertTrue(Host.waitUntil({ Host.findByText(activity, activity.getString(R.string.device_scan_message)) != null }, 1000))
        assertEquals(true, activity.bluetoothService.scanning.value)
        // The transmitter placed before the scan shows in the new list and reads normally.
        assertTrue(Host.waitUntil({ Host.click(activity, transmitter.name) }, 2000))
        assertTrue(Host.waitUntil({ text(activity, R.id.call_sign_entry) != null }, 5000))
        assertEquals("KXR201", text(activity, R.id.call_sign_entry))
    }

    @Test
    fun errorStatusShowsErrorReadingDevice() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:44:60", "0006").place()
        // The device answers with error status "Busy", which the app appends to its default read
        // error, as the expected text shows.
        device.answerWithError("Busy")
        val activity = connect(device, false)
        val message = activity.getString(R.string.error_reading_device_default) + " Busy"
        assertTrue(Host.waitUntil({ Host.findByText(activity, message) != null }, 5000))
    }

    @Test
    fun refreshScansAgainAndListsEachDevice() {
        val activity = loggedIn(false)
        // With no device placed, letting the scan run out leaves the not-found message.
        Host.skip(21000)
        assertNotNull(Host.findByText(activity, activity.getString(R.string.device_not_found_message)))
        val first = SimulatedXrDevice.transmitter("00:11:22:33:44:61", "0007").place()
        val second = SimulatedXrDevice.infoBoard("00:11:22:33:44:62", "0008").place()
        // Refresh must list devices placed after the first scan ended, both a transmitter and an
        // info board.
        activity.findViewById<android.view.View>(R.id.refresh_button).performClick()
        assertTrue(Host.waitUntil({ Host.findByText(activity, second.name) != null }, 2000))
        assertNotNull(Host.findByText(activity, first.name))
    }
}
