/*
 * Builds and runs the factory configuration form for a device, filling each input from the view
 * model's current device config and sending the edited values back through it. onCreateView
 * injects the factory and gets the activity-scoped view model. It then fills the firmware and time
 * zone spinners from LiveData, restores the saving state if a save is still pending, and wires the
 * radio channel spinners so the repeater list leaves out the RF channel and its neighbours. A save
 * click may pass through a time zone confirmation and a backup warning before submitConfiguration
 * sends the values and observes the result. applySaveResult then either hands off to the
 * activity's firmware update or completion screen, or shows the error and the form again.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.talvivan.ovconfigbluetooth.model.xr.RepeaterChannels
import com.talvivan.ovfactoryconfig.FactoryConfigActivity
import com.talvivan.ovfactoryconfig.R
import com.talvivan.ovfactoryconfig.adapter.TimeZoneAdapter
import com.talvivan.ovfactoryconfig.model.AvailableFirmware
import com.talvivan.ovfactoryconfig.model.CommandResult
import com.talvivan.ovfactoryconfig.model.TimeZone
import com.talvivan.ovfactoryconfig.viewmodel.FactoryConfigViewModel
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory
import javax.inject.Inject

/**
 * Must be hosted by FactoryConfigActivity: several methods cast requireActivity() to it and call
 * its progress and navigation methods, and that cast fails under any other host.
 */
class FactoryConfigFragment: Fragment() {

    companion object {
        fun newInstance() =
            FactoryConfigFragment()
    }

    /**
     * Set by the activity component's inject call in onCreateView; reading it before that throws,
     * which is why injection runs before the ViewModelProvider is built.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    /**
     * Fetched with the activity as owner, so the same instance and its pending-save state outlive
     * this fragment's view.
     */
    private lateinit var viewModel: FactoryConfigViewModel

    /**
     * Nullable views looked up in onCreateView; applySaveResult and submitConfiguration switch
     * between the form, the saving message and the error message through them.
     */
    private var configErrorMessage: TextView? = null
    private var configContentView: View? = null
    private var configSavingMessage: TextView? = null

    // Factory Config Views...
    private lateinit var callSignInput: TextInputEditText
    /**
     * Spinner fields are assigned only in onCreateView; submitConfiguration and selectTimezone
     * read them, so neither may run before it.
     */
    private lateinit var txModeSpinner: Spinner
    private lateinit var rfChannelSpinner: Spinner
    private lateinit var repeaterChannelSpinner: Spinner
    private lateinit var transmitContinuouslySpinner: Spinner
    private lateinit var normalTransmitStartSpinner: Spinner
    private lateinit var normalTransmitEndSpinner: Spinner
    private lateinit var betweenMinuteStartSpinner: Spinner
    private lateinit var betweenMinutesEndSpinner: Spinner
    private lateinit var firmwareSpinner: Spinner
    private lateinit var timezoneSpinner: Spinner

    /**
     * @see Fragment.onCreateView
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val fragView = inflater.inflate(R.layout.factory_config_fragment, container, false)

        (requireActivity() as FactoryConfigActivity).activityComponent?.inject(this)

        // Built only after the injection above, since viewModelFactory is lateinit and unset until
        // then.
        val viewModelProvider = ViewModelProvider(requireActivity(), viewModelFactory)
        viewModel = viewModelProvider[FactoryConfigViewModel::class.java]

        // Snapshot read once; each field below falls back to a fixed default when it is null.
        val deviceConfig = viewModel.deviceConfig

        // Setup Firmware Versions...
        val firmwareLiveData = viewModel.loadFirmwareList()

        // Seeds the adapter with whatever list is already cached so the spinner is usable at once;
        // FirmwareObserver replaces the contents when the LiveData emits.
        val initialFirmwareList = firmwareLiveData.value ?: ArrayList()
        val firmwareAdapter = FirmwareVersionAdapter(requireContext(), initialFirmwareList)
        firmwareSpinner = fragView.findViewById(R.id.firmware_spinner)
        firmwareSpinner.adapter = firmwareAdapter
        firmwareSpinner.setSelection(0)
        val firmwareVersionsObserver: Observer<List<AvailableFirmware>> = FirmwareObserver(firmwareAdapter)
        firmwareLiveData.observe(viewLifecycleOwner, firmwareVersionsObserver)

        // Setup Timezone Spinner
        timezoneSpinner = fragView.findViewById(R.id.timezone_spinner)
        // Starts empty; it is filled either from the cached value or from the first non-null
        // emission.
        val timezoneAdapter = TimeZoneAdapter(requireContext(), ArrayList())
        timezoneSpinner.adapter = timezoneAdapter
        val tzLiveData = viewModel.loadTimeZones()
        val initTzList = tzLiveData.value
        // If the list is not loaded yet, fill and select when it arrives. Otherwise use the cached
        // list at once. The null a reset emits is ignored, as for the firmware list.
        if (initTzList == null || initTzList.isEmpty()) {
            tzLiveData.observe(viewLifecycleOwner) { timezones ->
                timezones ?: return@observe
                timezoneAdapter.setTimeZones(timezones)
                selectTimezone(timezones)
            }
        } else {
            timezoneAdapter.setTimeZones(initTzList)
        }
        // Selects the device's zone when a value is already present, which covers the cached-list
        // branch; otherwise the observer above does the selection when the list arrives.
        tzLiveData.value?.also {
            selectTimezone(it)
        }

        configErrorMessage = fragView.findViewById(R.id.config_error_message)
        configContentView = fragView.findViewById(R.id.config_content_view)
        configSavingMessage = fragView.findViewById(R.id.config_saving_message)
        // A save started before this view was created is still running: show the saving state, and
        // use the result at once if it has already been posted instead of waiting on the LiveData.
        if (viewModel.isConfigPending) {
            (requireActivity() as FactoryConfigActivity).showProgressBar()
            configContentView?.visibility = View.GONE
            configSavingMessage?.visibility = View.VISIBLE

            val liveData = viewModel.commandLiveData
            val cached = liveData.value
            if (cached != null) {
                applySaveResult(cached)
            } else {
                liveData.observe(viewLifecycleOwner) { cmdResult ->
                    applySaveResult(cmdResult)
                }
            }
        }

        // Setup advanced toggle...
        val advancedGroup = fragView.findViewById<Group>(R.id.advanced_group)
        val advancedButton = fragView.findViewById<MaterialButton>(R.id.advanced_button)
        // Toggles the whole constraint Group, which applies its visibility to every view it
        // references.
        val advancedButtonClickHandler = AdvancedToggleListener(advancedGroup)
        advancedButton.setOnClickListener(advancedButtonClickHandler)

        // Setup save button...
        val saveButton = fragView.findViewById<MaterialButton>(R.id.save_button)
        val saveBackupButton = fragView.findViewById<MaterialButton>(R.id.save_backup_button)

        val exitButton = fragView.findViewById<MaterialButton>(R.id.exit_button)
        exitButton.setOnClickListener {
            (requireActivity() as FactoryConfigActivity).exitApp()
        }

        // Configure dynamic view values...
        callSignInput = fragView.findViewById(R.id.call_sign_entry)
        callSignInput.setText(deviceConfig?.callSign)

        txModeSpinner = fragView.findViewById(R.id.tx_mode_spinner)
        // Options come from a resource array, so the spinner position stands for the mode: a
        // stored txMode of 2 selects position 1, and a missing config selects position 0.
        ArrayAdapter.createFromResource(
                requireContext(),
                R.array.tx_mode_options,
                android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            txModeSpinner.adapter = adapter
        }
        // Just use position as the index...
        txModeSpinner.setSelection(deviceConfig?.txMode?.minus(1) ?: 0)

        // Channels 1 to 25 and 51 to 74, 49 entries; 26 to 50 are never offered. Because of the
        // gap, position and channel differ above 25: channel 51 sits at position 25 and channel 60
        // at position 34.
        val rfChannelOptions = (1..74).filter { it < 26 || it > 50 }.map { it.toString() }
        val rfChannelLabel = fragView.findViewById<TextView>(R.id.rf_channel_label)
        rfChannelSpinner = fragView.findViewById(R.id.rf_channel_spinner)
        rfChannelSpinner.adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                rfChannelOptions.toTypedArray())
                .also { adapter ->
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
        // Maps the stored channel to its position in rfChannelOptions by text; with no config the
        // first entry, channel 1, is selected.
        val selectedIndex = deviceConfig?.rfMode?.let {
            rfChannelOptions.indexOf(it.toString())
        } ?: 0
        rfChannelSpinner.setSelection(selectedIndex, false)

        repeaterChannelSpinner = fragView.findViewById(R.id.repeater_channel_spinner)
        // Channels to exclude from the repeater list: the selected RF channel and its neighbours
        // in RepeaterChannels.channels.
        val repeaterChannelOptions = buildRepeaterOptions(
            rfChannelSpinner.selectedItem.toString().toInt())
        // Position 0 is the off entry; the repeater label listener below keys on that position.
        val spinnerOptions = mutableListOf(getString(R.string.off))
        spinnerOptions.addAll(rfChannelOptions.filter { it !in repeaterChannelOptions })
        repeaterChannelSpinner.adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                spinnerOptions.toTypedArray())
                .also { adapter ->
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
        // Channel type 0 leaves the repeater at Off with the RF label; any other type selects the
        // stored receive channel when there is one and switches to the receive label.
        var rfSelectionIndex = 0
        if (deviceConfig?.rfChannelType?.toInt() == 0) {
            rfChannelLabel.text = getString(R.string.rf_channel)
        } else {
            val repeaterChannel = deviceConfig?.receiveChannel
            if (repeaterChannel != null) {
                rfChannelLabel.text = getString(R.string.receive_channel)
                rfSelectionIndex = spinnerOptions.indexOf(repeaterChannel.toString())
            }
        }
        repeaterChannelSpinner.setSelection(rfSelectionIndex, false)

        // Rebuilds the repeater spinner for the new RF channel and moves the repeater selection
        // off any channel that has just become excluded.
        rfChannelSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // position indexes rfChannelOptions because the RF adapter was built from that list.
                val channel = rfChannelOptions[position]
                val repeaterChannels = buildRepeaterOptions(channel.toInt())
                val currentRepeaterStr = repeaterChannelSpinner.selectedItem.toString()
                // The off entry is matched ignoring case and stands for channel 0 in the check
                // below; any other entry is a channel number parsed from its text.
                var currentRepeaterChannel = if (!currentRepeaterStr.equals(context?.getString(R.string.off), true))
                    currentRepeaterStr.toInt() 
                else
                    0

                if (repeaterChannels.contains(currentRepeaterChannel.toString())) {
                    // True unless the new RF channel is one of the last two entries (73 or 74).
                    // Then the repeater scans upward for the first listed channel not excluded
                    // (26 to 50 are not listed). Otherwise
                    // it is placed two below: RF 74 gives 72, RF 73 gives 71.
                    if (position <= rfChannelOptions.size - 3) {
                        // Scans upward for the first channel that is both listed and not excluded;
                        // if none is found up to 74 the repeater value stays unchanged.
                        for(i in currentRepeaterChannel+1..74) {
                            if (!repeaterChannels.contains(i.toString()) && rfChannelOptions.contains(i.toString())) {
                                currentRepeaterChannel = i
                                break
                            }
                        }
                    }
                    else {
                        currentRepeaterChannel = channel.toInt() - 2
                    }
                }

                // Same construction as the initial list: Off, then every listed channel not
                // excluded. A new adapter is set each time so excluded channels drop out of the
                // menu.
                val spinnerOptions = mutableListOf(getString(R.string.off))
                spinnerOptions.addAll(rfChannelOptions.filterNot { repeaterChannels.contains(it) })
                with(ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_item,
                        spinnerOptions.toTypedArray())) {
                    this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    repeaterChannelSpinner.adapter = this
                }

                // The selection is set by value, not by the old position, because positions shift
                // when the excluded set changes; false asks for no animation.
                val currentIndex = spinnerOptions.indexOf(currentRepeaterChannel.toString())
                repeaterChannelSpinner.setSelection(currentIndex, false)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Ignore...
            }
        }
        // The label follows the repeater choice: Off at position 0 shows the RF channel label, any
        // channel shows the receive channel label.
        repeaterChannelSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                rfChannelLabel.text = getString(when (position) {
                    0    -> R.string.rf_channel
                    else -> R.string.receive_channel
                })
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        transmitContinuouslySpinner = fragView.findViewById(R.id.transmit_continuously_spinner)
        // When the config has a value it is matched as text against the options; without a config
        // the fourth option, index 3, is selected.
        val transmitContinuouslyOptions = resources.getStringArray(R.array.transmit_continuously_options)
        with(ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                transmitContinuouslyOptions)) {
            this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            transmitContinuouslySpinner.adapter = this
        }
        val indexOfTransmitContinuously = deviceConfig?.transmitContinuously?.let {
            transmitContinuouslyOptions.toList().indexOf(it.toString())
        } ?: 3
        transmitContinuouslySpinner.setSelection(indexOfTransmitContinuously, false)

        // Hours 0 to 23 in order, so a stored hour is used directly as the position: hour 7
        // selects position 7.
        val hourChoices = (0..23).map { it.toString() }
        normalTransmitStartSpinner = fragView.findViewById(R.id.normal_transmit_start_spinner)
        normalTransmitStartSpinner.tag = "normalStart"
        with(ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                hourChoices.toTypedArray())) {
            this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            normalTransmitStartSpinner.adapter = this
        }
        normalTransmitStartSpinner.setSelection(deviceConfig?.normalTransmitStart?.toInt() ?: 0, false)

        normalTransmitEndSpinner = fragView.findViewById(R.id.normal_transmit_end_spinner)
        normalTransmitEndSpinner.tag = "normalEnd"
        with(ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                hourChoices.toTypedArray())) {
            this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            normalTransmitEndSpinner.adapter = this
        }
        normalTransmitEndSpinner.setSelection(deviceConfig?.normalTransmitEnd?.toInt() ?: 0, false)

        // Minutes 0 to 59 in order, so a stored minute doubles as its position; the start defaults
        // to 36 when there is no config.
        val minuteChoices = (0..59).map { it.toString() }
        betweenMinuteStartSpinner = fragView.findViewById(R.id.between_minutes_start_spinner)
        ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                minuteChoices.toTypedArray())
                .also { adapter ->
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    betweenMinuteStartSpinner.adapter = adapter
                }
        betweenMinuteStartSpinner.setSelection(deviceConfig?.betweenMinuteStart?.toInt() ?: 36, false)
        betweenMinuteStartSpinner.tag = "betweenStart"

        betweenMinutesEndSpinner = fragView.findViewById(R.id.between_minutes_end_spinner)
        ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                minuteChoices.toTypedArray())
                .also { adapter ->
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    betweenMinutesEndSpinner.adapter = adapter
                }
        betweenMinutesEndSpinner.tag = "betweenEnd"
        // Values of 60 or more do not fit the 0 to 59 list and fall back to 6, as does a missing
        // config: 30 selects position 30, 75 selects 6.
        val betweenMinutesEndDefault = deviceConfig?.betweenMinutesEnd?.let {
            if (it.toInt() < minuteChoices.size) {
                it.toInt()
            } else {
                6
            }
        } ?: 6
        betweenMinutesEndSpinner.setSelection(betweenMinutesEndDefault, false)

        // One listener serves both save buttons; the clicked view's id decides whether the backup
        // warning comes before the submit, which then writes a backup.
        val saveClickListener = View.OnClickListener { view: View ->
            val isSaveBackup = view.id == R.id.save_backup_button
            val deviceConfig = viewModel.deviceConfig
            // Only for the model whose code matches the XR transmitter string, compared ignoring
            // case, is a time zone change confirmed first; other models go straight to submit or
            // to the backup warning.
            if (deviceConfig != null && deviceConfig.model.equals(getString(R.string.xr_transmitter_model_code), true)) {
                val selectedTimeZone = timezoneSpinner.selectedItem
                // For that model, a click does nothing while no time zone is selected.
                if (selectedTimeZone != null) {
                    selectedTimeZone as TimeZone
                    if (deviceConfig.timezoneIndex != selectedTimeZone.timezoneIndex) {
                        // Shown only when the chosen zone's index differs from the device's; after
                        // confirming, the flow goes on as if the zone had not changed.
                        AlertDialog.Builder(requireContext())
                                .setTitle(R.string.time_zone_change_title)
                                .setMessage(getString(R.string.time_zone_change_message, selectedTimeZone.name))
                                .setPositiveButton(R.string.save) { dialog, _ ->
                                    dialog.dismiss()
                                    if (isSaveBackup) {
                                        showBackupWarningDialog()
                                    } else {
                                        submitConfiguration(false)
                                    }
                                }
                                .setNegativeButton(R.string.cancel, CancelDismissListener)
                                .show()
                    } else if (isSaveBackup) {
                        showBackupWarningDialog()
                    } else {
                        submitConfiguration(false)
                    }
                }
            } else {
                if (isSaveBackup) {
                    showBackupWarningDialog()
                } else {
                    submitConfiguration(false)
                }
            }
        }
        saveBackupButton.setOnClickListener(saveClickListener)
        saveButton.setOnClickListener(saveClickListener)

        return fragView
    }

    /**
     * Chooses the spinner position for the device's time zone by comparing timezoneIndex values;
     * with no config the device index is taken as 220.
     */
    private fun selectTimezone(timezones: List<TimeZone>) {
        val deviceTimezoneIndex = viewModel.deviceConfig?.timezoneIndex ?: 220
        // Falls back to the entry with index 220 when the device's time zone is not listed
        var pos = 0
        var found = false
        // The loop stops at the first match. When the device index is not found, pos holds the
        // last entry with index 220, or stays 0 if no entry has it.
        for (i in timezones.indices) {
            if (timezones[i].timezoneIndex == 220) {
                pos = i
            }
            if (timezones[i].timezoneIndex == deviceTimezoneIndex) {
                timezoneSpinner.setSelection(i)
                found = true
                break
            }
        }
        if (!found) {
            timezoneSpinner.setSelection(pos)
        }
    }

    /**
     * Returns the given channel as text plus the entries just before and after it in
     * RepeaterChannels.channels; the first entry gets no predecessor and the last no successor. If
     * the channel sits at position 4, the list holds it and the entries at positions 3 and 5.
     */
    private fun buildRepeaterOptions(channel: Int): ArrayList<String> {
        val repeaterOptions = ArrayList<String>()
        repeaterOptions.add(channel.toString())
        var pos = RepeaterChannels.channels.indexOf(channel)
        if (pos > 0)
            repeaterOptions.add(RepeaterChannels.channels[pos-1].toString())
        if (pos != RepeaterChannels.channels.size - 1)
            repeaterOptions.add(RepeaterChannels.channels[pos+1].toString())
        return repeaterOptions
    }

    /**
     * Handles a finished save in both the fresh and the restored case; the progress bar is hidden
     * whatever the outcome.
     */
    private fun applySaveResult(cmdResult: CommandResult) {
        (requireActivity() as FactoryConfigActivity).hideProgressBar()
        // On success the activity moves on: to the firmware update when the view model reports a
        // changed firmware, else to setup complete.
        if (cmdResult.success) {
            val activity = requireActivity() as FactoryConfigActivity
            if (viewModel.isFirmwareChanged()) {
                // Transmitter config was saved and the firmware changed.
                activity.showFirmwareUpdate()
            } else {
                // Transmitter config was saved and the firmware did not change.
                activity.showSetupComplete()
            }
        } else {
            // On failure the saving message gives way to the form again, along with the result's
            // message.
            configSavingMessage?.visibility = View.GONE
            configContentView?.visibility = View.VISIBLE
            configErrorMessage?.visibility = View.VISIBLE
            configErrorMessage?.text = cmdResult.message
        }
    }

    /**
     * Switches to the saving state and hands each field to the view model as its displayed text,
     * with firmware and time zone as their selected objects. The returned LiveData is observed
     * against the view lifecycle, so a result that arrives after the view is gone is not applied
     * by this observer.
     */
    private fun submitConfiguration(writeBackup: Boolean) {
        (requireActivity() as FactoryConfigActivity).showProgressBar()
        configContentView?.visibility = View.GONE
        configSavingMessage?.visibility = View.VISIBLE
        val cmdData = viewModel.writeTransmitSettings(
                callSign = callSignInput.text.toString(),
                transmitMode = txModeSpinner.selectedItem.toString(),
                rfChannel = rfChannelSpinner.selectedItem.toString(),
                repeaterChannel = repeaterChannelSpinner.selectedItem.toString(),
                transmitContinuously = transmitContinuouslySpinner.selectedItem.toString(),
                normalTransmitStart = normalTransmitStartSpinner.selectedItem.toString(),
                normalTransmitEnd = normalTransmitEndSpinner.selectedItem.toString(),
                betweenMinutesStart = betweenMinuteStartSpinner.selectedItem.toString(),
                betweenMinutesEnd = betweenMinutesEndSpinner.selectedItem.toString(),
                firmware = firmwareSpinner.selectedItem as AvailableFirmware?,
                timeZone = timezoneSpinner.selectedItem as TimeZone?,
                backup = writeBackup )
        cmdData.observe(viewLifecycleOwner) { cmdResult ->
            applySaveResult(cmdResult)
        }
    }

    /**
     * Confirms a backup write; yes submits with backup set, no only closes the dialog.
     */
    private fun showBackupWarningDialog() {
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.backup_warning_title)
                .setMessage(R.string.backup_warning)
                .setPositiveButton(android.R.string.yes) { dialog, _ ->
                    dialog.dismiss()
                    submitConfiguration(true)
                }
                .setNegativeButton(android.R.string.no, DismissListener)
                .show()
    }

    /**
     * Stateless, so a single object serves as the cancel action of every time zone dialog.
     */
    private object CancelDismissListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Same dismiss-only action, used for the backup warning's no button.
     */
    private object DismissListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Flips the group between visible and gone; any state other than visible, including invisible,
     * becomes visible.
     */
    private class AdvancedToggleListener(private val groupView: Group): View.OnClickListener {
        override fun onClick(view: View?) {
            if (groupView.visibility == View.VISIBLE) {
                groupView.visibility = View.GONE
            } else {
                groupView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Pushes each non-null firmware list into the spinner's adapter; a null emission leaves the
     * current entries in place.
     */
    private class FirmwareObserver(private val adapter: FirmwareVersionAdapter): Observer<List<AvailableFirmware>> {
        override fun onChanged(value: List<AvailableFirmware>?) {
            if (value != null) {
                adapter.setFirmwares(value)
            }

        }

    }
}
