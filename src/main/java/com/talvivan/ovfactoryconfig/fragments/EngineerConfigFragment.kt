/*
 * Builds an engineering screen that fills a form from the device configuration held by a shared
 * view model and writes edited values back through that view model. onCreateView injects the
 * factory, gets the activity-scoped view model, copies each config value into a text field or
 * spinner, and attaches watchers whose validity flags together decide whether the save button is
 * enabled. Both save buttons share one click listener that reads every field, calls writeMacConfig
 * and observes the returned live data. showResult then either moves the activity on or brings the
 * form back with the error text. If a save is already pending when the view is built, the form is
 * hidden and the pending command's result is shown at once or waited for.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talvivan.ovfactoryconfig.FactoryConfigActivity
import com.talvivan.ovfactoryconfig.R
import com.talvivan.ovfactoryconfig.adapter.MacAddressInputFilter
import com.talvivan.ovfactoryconfig.model.CommandResult
import com.talvivan.ovfactoryconfig.viewmodel.FactoryConfigViewModel
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory
import javax.inject.Inject
import kotlin.math.roundToInt

class EngineerConfigFragment : Fragment() {

    /**
     * Set by component?.inject in onCreateView and read on the very next statement, so the inject
     * call must stay before the ViewModelProvider lookup.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    /**
     * Fetched with the activity as owner, so a recreated fragment gets the same instance and can
     * see isConfigPending and commandLiveData from a save started earlier.
     */
    private var viewModel: FactoryConfigViewModel? = null

    /**
     * lateinit because it is assigned in onCreateView; the save listener reads it later, when the
     * view already exists.
     */
    private lateinit var macAddressEntry: TextInputEditText

    private var errorMessage: TextView? = null

    /**
     * Holds the editable form; it swaps visibility with savingMessage while a save runs, and
     * errorMessage appears only after a failed result.
     */
    private var contentView: View? = null

    private var savingMessage: TextView? = null

    /**
     * Start as true; each watcher is attached before its field gets the loaded text, so a missing
     * or bad loaded value clears its flag and disables save.
     */
    private var vswrThresholdValid = true
    private var calibCycleValid = true
    private var scratchPadOneValid = true
    private var scratchPadTwoValid = true
    private var scratchPadThreeValid = true

    companion object {
        /**
         * Takes no arguments; every value shown comes from the view model, not from fragment
         * arguments.
         */
        fun create(): EngineerConfigFragment {
            return EngineerConfigFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.engineer_config_layout, container, false)
        val component = (requireActivity() as FactoryConfigActivity).activityComponent
        component?.inject(this)
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(
            FactoryConfigViewModel::class.java
        )
        errorMessage = rootView.findViewById(R.id.eng_config_error_message)
        contentView = rootView.findViewById(R.id.eng_config_content_view)
        savingMessage = rootView.findViewById(R.id.eng_config_saving_message)

        // The form below is still built while pending, only kept hidden, so it can be shown again
        // if the pending command fails.
        if (viewModel!!.isConfigPending) {
            (requireActivity() as FactoryConfigActivity).showProgressBar()
            contentView?.visibility = View.GONE
            savingMessage?.visibility = View.VISIBLE
            val commandLiveData = viewModel?.commandLiveData
            val commandResult = commandLiveData?.value
            // When the result has already arrived, showResult runs right away, inside
            // onCreateView; otherwise the observer, tied to the view lifecycle, delivers it later.
            if (commandResult != null) {
                showResult(commandResult)
            } else {
                commandLiveData?.observe(
                    viewLifecycleOwner,
                    Observer { result -> showResult(result) })
            }
        }

        val saveButton: MaterialButton = rootView.findViewById(R.id.eng_save_button)
        // Typed as Button although found as MaterialButton; only its click listener is used.
        val saveBackupButton: Button = rootView.findViewById<MaterialButton>(R.id.eng_save_backup_button)
        val exitButton: MaterialButton = rootView.findViewById(R.id.eng_exit_button)
        exitButton.setOnClickListener {
            (requireActivity() as FactoryConfigActivity).exitApp()
        }

        val config = viewModel?.deviceConfig

        val radioTemp = config?.radioTemperature

        val radioTempIn: TextView = rootView.findViewById(R.id.radio_temp_value)
        radioTempIn.text = radioTemp?.toString()

        val hostTemp = config?.hostTemperature

        val hostTempIn: TextView = rootView.findViewById(R.id.host_temp_value)
        hostTempIn.text = hostTemp?.toString()

        macAddressEntry = rootView.findViewById(R.id.mac_address_entry)
        macAddressEntry.filters = arrayOf<InputFilter>(MacAddressInputFilter())
        // The filter is installed first so the loaded address also passes through it, since
        // TextView applies its input filters to text given to setText.
        macAddressEntry.setText(config?.macAddress)

        val outputTrimMax = config?.outputTrimMax
        val outputTrim = config?.outputTrim
        // Spinner items are "1" to "100" at indexes 0 to 99, so index is percent minus one; for
        // example outputTrim 30 with outputTrimMax 60 gives 0.5 * 100 = 50, rounded 50, index 49,
        // shown as "50".
        var outputTrimSelection = 49 // equivalent to 50%
        if (outputTrimMax != null && outputTrim != null) {
            outputTrimSelection =
                ((outputTrim.toFloat() / outputTrimMax.toFloat()) * 100.0).roundToInt() - 1
        }

        val outputTrimItems: MutableList<String> = ArrayList()
        (1..100).forEach { i ->
            outputTrimItems.add(i.toString())
        }

        val outputTrimSpinner: Spinner = rootView.findViewById(R.id.output_trim_spinner)
        val outTrimEntriesAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            outputTrimItems.toTypedArray()
        )
        outTrimEntriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        outputTrimSpinner.adapter = outTrimEntriesAdapter
        // A trim of 0 gives index -1 and a trim above the maximum gives 100 or more; both fall
        // back to index 49, the "50" item.
        if (outputTrimSelection < 0 || outputTrimSelection >= outputTrimItems.size) {
            outputTrimSpinner.setSelection(49)
        } else {
            outputTrimSpinner.setSelection(outputTrimSelection, false)
        }

        val vswrThresholdLayout: TextInputLayout = rootView.findViewById(R.id.vswr_threshold_input)
        val vswrThresholdEntry: TextInputEditText =
            rootView.findViewById(R.id.vswr_threshold_entry)
        // Attached before setText, so the stored value is checked as it is filled in.
        vswrThresholdEntry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    val threshold = s.toString().toFloat().toDouble()
                    // Accepts 0 to 100 inclusive; empty or non-numeric text throws
                    // NumberFormatException and is handled in the catch block the same way as an
                    // out-of-range value.
                    if (threshold < 0 || threshold > 100) {
                        vswrThresholdValid = false
                        saveButton.isEnabled = false
                        vswrThresholdLayout.error =
                            getString(R.string.theshold_error)
                    } else {
                        vswrThresholdValid = true
                        // Save is re-enabled only when every other flag also holds, so clearing
                        // this field's error cannot enable save while another field is still
                        // invalid.
                        if (calibCycleValid && scratchPadOneValid && scratchPadTwoValid && scratchPadThreeValid) {
                            saveButton.isEnabled = true
                        }
                        vswrThresholdLayout.error = null
                    }
                } catch (e: NumberFormatException) {
                    vswrThresholdValid = false
                    saveButton.isEnabled = false
                    vswrThresholdLayout.error = getString(R.string.theshold_error)
                }
            }
        })
        // With no config this becomes setText(null), which leaves the field empty; the watcher
        // then fails to parse it, clears the flag and disables save.
        vswrThresholdEntry.setText(config?.vswrThreshold?.toString())

        val vswrCalibCycleLayout: TextInputLayout =
            rootView.findViewById(R.id.vswr_calib_cycle_input)
        val vswrCalibCycleEntry: TextInputEditText =
            rootView.findViewById(R.id.vswr_calib_cycle_entry)
        vswrCalibCycleEntry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    val calibCycle = s.toString().toInt()
                    // The limit 0xFFFF is 65535, the largest unsigned 16-bit value, so for example
                    // 70000 is rejected.
                    if (calibCycle < 0 || calibCycle > 0xFFFF) {
                        calibCycleValid = false
                        saveButton.isEnabled = false
                        vswrCalibCycleLayout.error =
                            getString(R.string.calib_cycle_error)
                    } else {
                        calibCycleValid = true
                        if (vswrThresholdValid && scratchPadOneValid && scratchPadTwoValid && scratchPadThreeValid) {
                            saveButton.isEnabled = true
                        }
                        vswrCalibCycleLayout.error = null
                    }
                } catch (e: NumberFormatException) {
                    calibCycleValid = false
                    saveButton.isEnabled = false
                    vswrCalibCycleLayout.error =
                        getString(R.string.calib_cycle_error)
                }
            }
        })
        // Filled after the watcher is attached, so the loaded calibration cycle is checked before
        // the user touches the field.
        vswrCalibCycleEntry.setText(config?.vswrCalibCycle?.toString())

        // Entries "0" to "1023", so the position of each entry equals its value; this one list
        // backs both the minimum and the maximum spinners.
        val vswrMinEntries: MutableList<String> = ArrayList()
        (0..0x3ff).forEach { i ->
            vswrMinEntries.add(i.toString())
        }

        val vswrMinEntriesSpinner: Spinner = rootView.findViewById(R.id.vswr_minimum_spinner)
        val vswrMinEntriesAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            vswrMinEntries.toTypedArray()
        )
        vswrMinEntriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        vswrMinEntriesSpinner.adapter = vswrMinEntriesAdapter
        var vswrMinSelection = 400
        val vswrMin = config?.vswrMinimum
        if (vswrMin != null) {
            // Because entry i is the text of i, the index found equals the value, for example a
            // minimum of 512 selects index 512; without config the default index 400 is kept.
            vswrMinSelection = vswrMinEntries.indexOf(vswrMin.toString())
        }
        vswrMinEntriesSpinner.setSelection(vswrMinSelection, false)

        val vswrMaxEntriesSpinner: Spinner = rootView.findViewById(R.id.vswr_maximum_spinner)
        // A separate adapter is built over an array copy of the same entries, so the two spinners
        // do not share one adapter.
        val vswrMaxEntriesAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            vswrMinEntries.toTypedArray()
        )
        vswrMaxEntriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        vswrMaxEntriesSpinner.adapter = vswrMaxEntriesAdapter

        var vswrMaxSelection = 300
        val vswrMax = config?.vswrMaximum
        if (vswrMax != null) {
            // Same lookup as for the minimum; the default index here is 300 when the config has no
            // maximum.
            vswrMaxSelection = vswrMinEntries.indexOf(vswrMax.toString())
        }
        vswrMaxEntriesSpinner.setSelection(vswrMaxSelection, false)

        val scratchPadOneLayout: TextInputLayout =
            rootView.findViewById(R.id.scratchpad_one_input)
        val scratchPadOneEntry: TextInputEditText =
            rootView.findViewById(R.id.scratchpad_one_entry)
        scratchPadOneEntry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    // toLong throws NumberFormatException for empty or non-numeric text, so such
                    // input lands in the catch block.
                    val scratchPadOne = s.toString().toLong()
                    // The bound is the largest unsigned 32-bit value.
                    if (scratchPadOne < 0 || scratchPadOne > 0xFFFFFFFFL) {
                        scratchPadOneValid = false
                        saveButton.isEnabled = false
                        scratchPadOneLayout.error =
                            getString(R.string.scratchpad_error)
                    } else {
                        scratchPadOneValid = true
                        if (calibCycleValid && vswrThresholdValid && scratchPadTwoValid && scratchPadThreeValid) {
                            saveButton.isEnabled = true
                        }
                        scratchPadOneLayout.error = null
                    }
                } catch (e: NumberFormatException) {
                    scratchPadOneValid = false
                    saveButton.isEnabled = false
                    scratchPadOneLayout.error = getString(R.string.scratchpad_error)
                }
            }
        })
        // As with the other checked fields, a missing value leaves the field empty, which fails
        // parsing and keeps save disabled until a number is entered.
        scratchPadOneEntry.setText(config?.scratchPadOne?.toString())

        val scratchPadTwoLayout: TextInputLayout =
            rootView.findViewById(R.id.scratchpad_two_input)
        val scratchPadTwoEntry: TextInputEditText =
            rootView.findViewById(R.id.scratchpad_two_entry)
        scratchPadTwoEntry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    val scratchPadTwo = s.toString().toLong()
                    // Same unsigned 32-bit range as scratch pad one: 0 to 4294967295; for example
                    // 4294967296 sets the error and disables save.
                    if (scratchPadTwo < 0 || scratchPadTwo > 0xFFFFFFFFL) {
                        scratchPadTwoValid = false
                        saveButton.isEnabled = false
                        scratchPadTwoLayout.error =
                            getString(R.string.scratchpad_error)
                    } else {
                        scratchPadTwoValid = true
                        if (calibCycleValid && vswrThresholdValid && scratchPadOneValid && scratchPadThreeValid) {
                            saveButton.isEnabled = true
                        }
                        scratchPadTwoLayout.error = null
                    }
                } catch (e: NumberFormatException) {
                    scratchPadTwoValid = false
                    saveButton.isEnabled = false
                    scratchPadTwoLayout.error =
                        getString(R.string.scratchpad_error)
                }
            }
        })
        scratchPadTwoEntry.setText(config?.scratchPadTwo?.toString())

        val scratchPadThreeLayout: TextInputLayout =
            rootView.findViewById(R.id.scratchpad_three_input)
        val scratchPadThreeEntry: TextInputEditText =
            rootView.findViewById(R.id.scratchpad_three_entry)
        scratchPadThreeEntry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                try {
                    val scratchPadThree = s.toString().toLong()
                    // Same range check as the other two scratch pads; each field keeps its own
                    // flag, and the enable check below reads the other four.
                    if (scratchPadThree < 0 || scratchPadThree > 0xFFFFFFFFL) {
                        scratchPadThreeValid = false
                        saveButton.isEnabled = false
                        scratchPadThreeLayout.error =
                            getString(R.string.scratchpad_error)
                    } else {
                        scratchPadThreeValid = true
                        if (calibCycleValid && vswrThresholdValid && scratchPadTwoValid && scratchPadOneValid) {
                            saveButton.isEnabled = true
                        }
                        scratchPadThreeLayout.error = null
                    }
                } catch (e: NumberFormatException) {
                    scratchPadThreeValid = false
                    saveButton.isEnabled = false
                    scratchPadThreeLayout.error =
                        getString(R.string.scratchpad_error)
                }
            }
        })
        scratchPadThreeEntry.setText(config?.scratchPadThree?.toString())

        val pllVCoi: TextView = rootView.findViewById(R.id.pllvcoi_value)
        // Shown only; this value is not read back and is not passed to writeMacConfig.
        pllVCoi.text = config?.pllVcoi?.toString()

        // Shared by both save buttons; the backup button additionally requests a backup save
        val saveListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Save with backup is not disabled by the checks, so it stops here instead.
                if (!saveButton.isEnabled) return
                // The clicked view's id is the only difference between the two buttons, so this
                // flag alone tells writeMacConfig to also request a backup save.
                val saveBackup = v.id == R.id.eng_save_backup_button
                (requireActivity() as FactoryConfigActivity).showProgressBar()
                contentView?.visibility = View.GONE
                savingMessage?.visibility = View.VISIBLE
                val vswrThreshold = vswrThresholdEntry.text.toString()
                val calibCycle = vswrCalibCycleEntry.text.toString()
                val scratchPadOne = scratchPadOneEntry.text.toString()
                val scratchPadTwo = scratchPadTwoEntry.text.toString()
                val scratchPadThree = scratchPadThreeEntry.text.toString()
                // The number conversions rely on the checks above: save is enabled only while
                // every checked field parses within its range, and spinner items are always
                // numeric strings. The MAC text is sent as typed, after its input filter.
                val observable = viewModel?.writeMacConfig(
                    macAddressEntry.text.toString(),
                    outputTrimSpinner.selectedItem.toString().toInt(),

                    vswrThreshold.toFloat(),
                    calibCycle.toInt(),

                    vswrMinEntriesSpinner.selectedItem.toString()
                        .toInt(),
                    vswrMaxEntriesSpinner.selectedItem.toString()
                        .toInt(),
                    scratchPadOne.toLong(),
                    scratchPadTwo.toLong(),
                    scratchPadThree.toLong(),
                    saveBackup
                )
                // The result arrives through the same showResult used for a pending save; the
                // observer is tied to viewLifecycleOwner, so it is dropped when this view is
                // destroyed.
                observable?.observe(
                    viewLifecycleOwner,
                    Observer { result -> showResult(result) })
            }
        }

        saveButton.setOnClickListener(saveListener)
        // Both buttons get one listener, so the guard and the field reading in onClick apply to
        // each of them.
        saveBackupButton.setOnClickListener(saveListener)

        return rootView
    }

    /**
     * Always hides the progress bar first. On success it hands control to the activity: the
     * firmware update screen when the view model reports changed firmware, otherwise the setup
     * complete screen. On failure it undoes the hiding done at save time and shows the result's
     * message, leaving the entered values in place for another try.
     */
    private fun showResult(result: CommandResult) {
        (requireActivity() as FactoryConfigActivity).hideProgressBar()
        if (result.success) {
            if (viewModel!!.isFirmwareChanged()) {
                (requireActivity() as FactoryConfigActivity).showFirmwareUpdate()
            } else {
                (requireActivity() as FactoryConfigActivity).showSetupComplete()
            }
        } else {
            // Reverses the visibility changes made when saving began, so the user sees the form
            // again beside the error.
            savingMessage?.visibility = View.GONE
            contentView?.visibility = View.VISIBLE
            errorMessage?.visibility = View.VISIBLE
            errorMessage?.text = result.message
        }
    }
}
