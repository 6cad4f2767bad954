/*
 * Drives FactoryConfigActivity's device forms under Robolectric against a simulated XR device and
 * a local backend, then checks what the device holds after each save. A test places a device,
 * opens its form through Phone.open, writes views directly and saves. select() picks spinner rows
 * by their shown text, confirm() answers the latest dialog, and complete() waits for the finish
 * button before the device settings are read. JUnit builds a new instance for every test, so each
 * test gets its own server, which stop() shuts down afterward.
 */
package com.talvivan.ovfactoryconfig

import android.content.DialogInterface
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.google.android.material.textfield.TextInputLayout
import com.talvivan.ovfactoryconfig.model.TimeZone
import device.SimulatedXrDevice
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class SaveTest {
    /**
     * Port 0 lets the system pick a free port; url() reports the port actually bound, and that
     * address is what the tests hand to Phone.open.
     */
    private val backend = BackendServer.start(0, Paths.get("stubs/backend"))

    @After
    fun stop() = backend.stop()

    private fun factoryScreen(device: SimulatedXrDevice): FactoryConfigActivity {
        val activity = Phone.open(device, false, R.id.call_sign_entry, backend.url())
        // The zone spinner holds TimeZone entries the app gets from the backend, so a non-empty
        // spinner is taken as the form being ready; the test fails if that takes longer than the
        // 10000 limit.
        assertTrue(Host.waitUntil({ activity.findViewById<Spinner>(R.id.timezone_spinner).count > 0 }, 10000))
        return activity
    }

    private fun select(activity: FactoryConfigActivity, spinnerId: Int, item: String) {
        val spinner = activity.findViewById<Spinner>(spinnerId)
        // Compares the text each row displays rather than the item, since some spinners hold
        // objects such as TimeZone; first() throws when no row shows the text, so a wrong label
        // fails at the pick itself.
        val position = (0 until spinner.count).first {
            (spinner.adapter.getView(it, null, spinner) as android.widget.TextView).text.toString() == item
        }
        spinner.setSelection(position)
        Host.pass(100)
    }

    private fun confirm() {
        // Waits for the latest dialog to be showing before pressing its positive button; without
        // the wait the click could reach an older dialog or none.
        assertTrue(Host.waitUntil({ ShadowDialog.getLatestDialog()?.isShowing == true }, 1000))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun complete(activity: FactoryConfigActivity) =
        assertTrue(Host.waitUntil({ activity.findViewById<android.view.View>(R.id.finish_button) != null }, 5000))

    @Test
    fun factorySaveSendsTheFormAndTheNextReadShowsIt() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:55:01", "0101").place()
        val activity = factoryScreen(device)
        activity.findViewById<android.widget.TextView>(R.id.call_sign_entry).text = "KXR999"
        select(activity, R.id.tx_mode_spinner, activity.getString(R.string.high_power))
        select(activity, R.id.rf_channel_spinner, "7")
        select(activity, R.id.repeater_channel_spinner, "60")
        select(activity, R.id.normal_transmit_start_spinner, "8")
        assertTrue(Host.click(activity, activity.getString(R.string.save)))
        complete(activity)
        // Read after complete(), so these are the values the set request wrote; 7, 60 and 8 mirror
        // the picks above, and the zone fields come from the preselected zone 220.
        val held = device.settings()
        assertEquals("KXR999", held["callSign"])
        assertEquals(3L, held["transmitterType"])
        assertEquals(7L, held["transmitterRfChannel"])
        assertEquals(1L, held["repeaterMode"])
        assertEquals(60L, held["repeaterRfChannel"])
        assertEquals(8L, held["transmitScheduleStartHour"])
        assertEquals(220L, held["dstTimeZoneId"])
        assertEquals(-420L, held["gmtOffsetHours"])
        assertEquals(1L, held["usesDst"])
        assertEquals(3L, held["dstStartMonth"])
        assertEquals(60L, held["dstStartChangeHours"])

        // Leaving for the next device and reopening the same one reads the settings back, so the
        // call sign shown proves the write reached the device and not just the form.
        assertTrue(Host.click(activity, activity.getString(R.string.next_device)))
        assertTrue(Host.waitUntil({ Host.click(activity, device.name) }, 2000))
        assertTrue(Host.waitUntil({ Phone.text(activity, R.id.call_sign_entry) == "KXR999" }, 5000))
        assertEquals(activity.getString(R.string.receive_channel), Phone.text(activity, R.id.rf_channel_label))
    }

    @Test
    fun saveWithBackupWarnsThenBacksUpAfterTheSet() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:55:02", "0102").place()
        val activity = factoryScreen(device)
        activity.findViewById<android.widget.TextView>(R.id.call_sign_entry).text = "KXR777"
        assertTrue(Host.click(activity, activity.getString(R.string.save_backup)))
        confirm()
        complete(activity)
        assertEquals("KXR777", device.backup()["callSign"])
        // Pulls messageType out of each raw request the device received; the order get, set,
        // backup shows the backup was taken after the write, which is why it already holds KXR777.
        assertEquals(listOf("get", "set", "backup"), device.requests().map { Regex("\"messageType\":\"(\\w+)\"").find(it)!!.groupValues[1] })
    }

    @Test
    fun anotherTimeZoneOnTheTransmitterAsksFirst() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:55:03", "0103").place()
        val activity = factoryScreen(device)
        val zones = activity.findViewById<Spinner>(R.id.timezone_spinner)
        // The form preselects the zone with timezoneIndex 220; the first test saves with it and
        // meets no dialog, whereas picking another zone makes save ask for confirmation.
        assertEquals(220, (zones.selectedItem as TimeZone).timezoneIndex)
        select(activity, R.id.timezone_spinner, "Eastern Time (US and Canada)")
        assertTrue(Host.click(activity, activity.getString(R.string.save)))
        confirm()
        complete(activity)
        assertEquals(223L, device.settings()["dstTimeZoneId"])
        // -300 is Eastern Time's five hours behind UTC counted in minutes, so this offset travels
        // in minutes despite the key's name.
        assertEquals(-300L, device.settings()["gmtOffsetHours"])
    }

    @Test
    fun rfChangeMovesTheRepeaterOffTheExcludedChannels() {
        val activity = factoryScreen(SimulatedXrDevice.transmitter("00:11:22:33:55:04", "0104").place())
        // The repeater goes onto 8 first, so moving RF onto 8 puts it on an excluded channel and
        // forces a move.
        select(activity, R.id.repeater_channel_spinner, "8")
        select(activity, R.id.rf_channel_spinner, "8")
        val repeater = activity.findViewById<Spinner>(R.id.repeater_channel_spinner)
        // RF 8 drops 7, 8 and 9 from the repeater list, and the repeater lands on 10, the next
        // channel above.
        assertEquals("10", repeater.selectedItem)
        val options = (0 until repeater.count).map { repeater.getItemAtPosition(it).toString() }
        assertFalse(options.contains("7") || options.contains("8") || options.contains("9"))
        select(activity, R.id.repeater_channel_spinner, "73")
        select(activity, R.id.rf_channel_spinner, "74")
        // RF 74 excludes 73 to 75; the expected repeater channel is 72, the nearest remaining one
        // below.
        assertEquals("72", repeater.selectedItem)
        select(activity, R.id.repeater_channel_spinner, "24")
        select(activity, R.id.rf_channel_spinner, "25")
        // RF 25 excludes 24 to 26 at the top of the lower band (the device accepts 1 to 25 and 51
        // to 74), and the repeater is expected to jump to 52.
        assertEquals("52", repeater.selectedItem)
    }

    @Test
    fun refusedValueShowsTheDeviceErrorOnTheForm() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:55:05", "0105").place()
        val activity = factoryScreen(device)
        // The hyphen breaks the device's rule for callSign, one to ten letters or digits, so the
        // refusal comes from the device and its message is what the form shows.
        activity.findViewById<android.widget.TextView>(R.id.call_sign_entry).text = "KX-1"
        assertTrue(Host.click(activity, activity.getString(R.string.save)))
        assertTrue(Host.waitUntil({ Phone.text(activity, R.id.config_error_message)?.isNotEmpty() == true }, 5000))
        assertEquals("Invalid value for callSign: KX-1", Phone.text(activity, R.id.config_error_message))
        assertTrue(activity.findViewById<android.view.View>(R.id.config_content_view).isShown)
        // KXR201 is the value held before, so a refused set leaves the stored call sign as it was.
        assertEquals("KXR201", device.settings()["callSign"])
    }

    @Test
    fun engineerSaveReachesTheDeviceThroughWriteMacConfig() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:55:06", "0106").place()
        // 4000000000 lies above the signed 32-bit range; preloading it checks that an untouched
        // value this large survives the read and the save intact, and 3000000000 below does the
        // same for an edited one.
        device.settings()["scratchpad2"] = 4000000000L
        val activity = Phone.open(device, true, R.id.mac_address_entry, backend.url())
        activity.findViewById<android.widget.TextView>(R.id.mac_address_entry).text = "aa:bb:cc:dd:ee:01"
        activity.findViewById<android.widget.TextView>(R.id.vswr_threshold_entry).text = "3.5"
        activity.findViewById<android.widget.TextView>(R.id.vswr_calib_cycle_entry).text = "200"
        activity.findViewById<android.widget.TextView>(R.id.scratchpad_one_entry).text = "3000000000"
        select(activity, R.id.output_trim_spinner, "25")
        select(activity, R.id.vswr_minimum_spinner, "500")
        select(activity, R.id.vswr_maximum_spinner, "250")
        assertTrue(Host.click(activity, activity.getString(R.string.save)))
        complete(activity)
        val held = device.settings()
        // The lower-case, colon-separated MAC typed above is stored as twelve upper-case hex
        // digits.
        assertEquals("AABBCCDDEE01", held["macAddress"])
        assertEquals(64L, held["transmitterDutyCycle"])
        assertEquals(3.5, held["vswrThreshold"])
        assertEquals(200L, held["vswrCalibrationCycles"])
        assertEquals(500L, held["vswrMinimum"])
        assertEquals(250L, held["vswrMaximum"])
        assertEquals(3000000000L, held["scratchpad1"])
        assertEquals(4000000000L, held["scratchpad2"])
    }

    @Test
    fun engineerFieldChecksDisableSaveAndShowTheirError() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:55:07", "0107").place()
        // With vswrThreshold gone the field opens empty, so its check fails at once: save is
        // disabled and the field shows an error.
        device.settings().remove("vswrThreshold")
        val activity = Phone.open(device, true, R.id.mac_address_entry)
        val save = activity.findViewById<android.view.View>(R.id.eng_save_button)
        assertFalse(save.isEnabled)
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.vswr_threshold_input).error)
        activity.findViewById<android.view.View>(R.id.eng_save_backup_button).performClick()
        assertTrue(activity.findViewById<android.view.View>(R.id.eng_config_content_view).isShown)
        // Values each field must refuse: 101, -1 and x for the threshold; 65536 (one past 0xFFFF),
        // an empty entry and 1.5 for the calibration cycles; -5 and 9999999999 (past 0xFFFFFFFF)
        // for scratchpad three.
        val checks = listOf(
            Triple(R.id.vswr_threshold_entry, R.id.vswr_threshold_input, listOf("101", "-1", "x")),
            Triple(R.id.vswr_calib_cycle_entry, R.id.vswr_calib_cycle_input, listOf("65536", "", "1.5")),
            Triple(R.id.scratchpad_three_entry, R.id.scratchpad_three_input, listOf("-5", "9999999999"))
        )
        for ((entry, layout, bad) in checks) {
            for (value in bad) {
                activity.findViewById<android.widget.TextView>(entry).text = value
                assertFalse(value, save.isEnabled)
                assertNotNull(value, activity.findViewById<TextInputLayout>(layout).error)
            }
            // 5 passes all three checks; since vswrThreshold is fixed first and was the only
            // failing field, save is enabled after the first pass, and each later pass breaks and
            // repairs only its own field.
            activity.findViewById<android.widget.TextView>(entry).text = "5"
            assertNull(activity.findViewById<TextInputLayout>(layout).error)
            assertTrue(save.isEnabled)
        }
        // Non-hex characters (g, z, colons) are dropped, the remaining 12456789abcdef00 is cut to
        // twelve digits, upper-cased and grouped in pairs, giving 12:45:67:89:AB:CD.
        activity.findViewById<android.widget.TextView>(R.id.mac_address_entry).text = "12g4:5z6789abcdef00"
        assertEquals("12:45:67:89:AB:CD", Phone.text(activity, R.id.mac_address_entry))
    }

    @Test
    fun infoBoardSavesMacAndScratchpadsWithBackup() {
        val device = SimulatedXrDevice.infoBoard("00:11:22:33:55:08", "0108").place()
        val activity = Phone.open(device, true, R.id.ib_mac_address_entry)
        activity.findViewById<android.widget.TextView>(R.id.ib_mac_address_entry).text = "0102030405AB"
        activity.findViewById<android.widget.TextView>(R.id.ib_scratchpad_two_entry).text = "5000000000"
        // 5000000000 exceeds 0xFFFFFFFF (4294967295), so save stays disabled until 4000000000
        // replaces it.
        assertFalse(activity.findViewById<android.view.View>(R.id.ib_save_button).isEnabled)
        activity.findViewById<android.widget.TextView>(R.id.ib_scratchpad_two_entry).text = "4000000000"
        activity.findViewById<android.view.View>(R.id.ib_save_backup_button).performClick()
        complete(activity)
        assertEquals("0102030405AB", device.settings()["macAddress"])
        assertEquals(4000000000L, device.settings()["scratchpad2"])
        // scratchpad1 was not edited and keeps the board's 7, and the backup, taken after the set,
        // already has the new scratchpad2.
        assertEquals(7L, device.settings()["scratchpad1"])
        assertEquals(4000000000L, device.backup()["scratchpad2"])
    }

    @Test
    fun finishExitsTheApp() {
        val device = SimulatedXrDevice.transmitter("00:11:22:33:55:09", "0109").place()
        val activity = factoryScreen(device)
        assertTrue(Host.click(activity, activity.getString(R.string.save)))
        complete(activity)
        assertEquals(4, activity.progressView.currentStep)
        assertTrue(Host.click(activity, activity.getString(R.string.finish)))
        assertTrue(activity.isFinishing)
    }
}
