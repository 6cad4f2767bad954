/*
 * Shows device readings, lets the user edit a MAC address and three scratchpad numbers, and hands
 * them to an activity-scoped view model to be written. onCreateView injects the factory, gets the
 * view model and, if a write is already pending, hides the form and shows the command result or
 * waits for one. Three text watchers share the validity flags, and the save button is enabled only
 * when all three hold. Either save button reads the fields, calls writeMacConfig and observes the
 * returned live data. showResult then moves the activity to firmware update or setup complete on
 * success, or brings the form back with the error message on failure.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

//******************************************************************************
//	 Engineering configuration screen.  Shows device values and lets the MAC
//	 address and scratchpad values be edited and saved.
//******************************************************************************
class EngineeringConfigFragment : Fragment() {

    companion object {
        /**
         * Returns a plain new instance with no arguments bundle.
         */
        fun create() : EngineeringConfigFragment {
            return EngineeringConfigFragment()
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    /**
     * Set in onCreateView; showResult dereferences it with !!, so showResult must only run after
     * that assignment.
     */
    private var viewModel : FactoryConfigViewModel? = null
    /**
     * Assigned in onCreateView and read again when a save button is clicked.
     */
    private lateinit var macAddressEntry : TextInputEditText
    private var errorMessageView : TextView? = null
    private var contentView : View? = null
    private var savingMessageView : TextView? = null

    // Scratchpad values
    private var scratchpadOneValid = true
    /**
     * Each flag starts true and only its own field's watcher changes it. A watcher re-enables save
     * only if its own value passes and the other two flags are still true, so one bad field keeps
     * save disabled until it is corrected.
     */
    private var scratchpadTwoValid = true
    private var scratchpadThreeValid = true

    /**
     * Hides the progress bar in both outcomes. It is reached from a save click or from the pending
     * branch in onCreateView.
     */
    private fun showResult(result: CommandResult) {

        (requireActivity() as FactoryConfigActivity).hideProgressBar()

        if (result.success) {
            // On success the activity decides the next screen from whether the view model reports
            // a firmware change.
            if (viewModel!!.isFirmwareChanged()) {
                (requireActivity() as FactoryConfigActivity).showFirmwareUpdate()
            } else {
                (requireActivity() as FactoryConfigActivity).showSetupComplete()
            }
        } else {
            // Undoes the view swap made when saving started, so the user sees the form again and
            // can retry.
            savingMessageView?.setVisibility(View.GONE)
            contentView?.setVisibility(View.VISIBLE)
            errorMessageView?.setVisibility(View.VISIBLE)
            errorMessageView?.text =  result.message
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.ib_engineering_config_layout, container, false)

        (requireActivity() as FactoryConfigActivity).activityComponent?.inject(this)
        // Injection must run first. viewModelFactory is lateinit and reading it before
        // injection throws. The ViewModel is scoped to the activity, so its pending state and
        // device values outlast this fragment.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(FactoryConfigViewModel::class.java)

        errorMessageView = view.findViewById(R.id.ib_config_error_message)
        contentView = view.findViewById(R.id.ib_config_content_view)
        savingMessageView = view.findViewById(R.id.ib_config_saving_message)

        // When a write is already in flight, the form is hidden as during a save. A result already
        // held by the live data is shown at once; otherwise the fragment observes until one
        // arrives. If commandLiveData is null, the saving message stays up.
        if (viewModel!!.isConfigPending) {
            (requireActivity() as FactoryConfigActivity).showProgressBar()
            contentView?.setVisibility(View.GONE)
            savingMessageView?.setVisibility(View.VISIBLE)
            viewModel?.commandLiveData?.let {  liveData ->
                liveData.value?.let {  result ->
                    showResult(result)
                } ?: run {
                    // Bound to viewLifecycleOwner, so the observer is removed when this view is
                    // destroyed.
                    liveData.observe(viewLifecycleOwner, object:Observer<CommandResult> {
                        override fun onChanged(result: CommandResult) {
                            showResult(result)
                        }
                    })
                }
            }
        }

        val saveButton = view.findViewById<MaterialButton>(R.id.ib_save_button)
        // Exit goes straight to the activity with no check of unsaved edits.
        view.findViewById<MaterialButton>(R.id.ib_exit_button).setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                (requireActivity() as FactoryConfigActivity).exitApp()
            }
        })

        // Read-only values
        view.findViewById<TextView>(R.id.ib_radio_temp_value).apply {
            // With no deviceConfig the chain yields null and the field shows empty text.
            setText(viewModel?.deviceConfig?.radioTemperature?.toString())
        }
        view.findViewById<TextView>(R.id.ib_host_temp_value).apply {
            setText(viewModel?.deviceConfig?.hostTemperature?.toString())
        }
        view.findViewById<TextView>(R.id.ib_checkin_value).apply {
            setText(viewModel?.deviceConfig?.checkinDate())
        }

        // Mac address, restricted by an input filter
        macAddressEntry = view.findViewById<TextInputEditText>(R.id.ib_mac_address_entry)
        macAddressEntry.apply {
            // Assigning filters replaces the whole array, so only this filter applies to typed or
            // pasted text.
            filters = arrayOf(MacAddressInputFilter())
            setText(viewModel?.deviceConfig?.macAddress)
        }

        val scratchpadOneInput = view.findViewById<TextInputLayout>(R.id.ib_scratchpad_one_input)
        val scratchpadOneEntry = view.findViewById<TextInputEditText>(R.id.ib_scratchpad_one_entry)
        scratchpadOneEntry.apply {
            // Added before setText below, so loading the stored value runs this check once and
            // sets the initial flag and button state.
            addTextChangedListener(object:TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    try {
                        val scratchpad = s.toString().toLong()
                        // toLong() throws NumberFormatException for empty text, non-digit text or a
                        // value outside the Long range, and the catch treats all of these like an
                        // out-of-range value.
                        if ((scratchpad >= 0) && (scratchpad <= 4294967295)) {
                            // The accepted range is 0 to 4294967295, the range of an unsigned
                            // 32-bit value: "0" and "4294967295" pass, "4294967296" and "-1" fail.
                            scratchpadOneValid = true
                            if (scratchpadTwoValid && scratchpadThreeValid) {
                                saveButton.isEnabled = true
                            }
                            scratchpadOneInput.error = null
                        } else {
                            // Reached for a number that parses as a Long but lies outside the
                            // range.
                            scratchpadOneValid = false
                            saveButton.isEnabled = false
                            scratchpadOneInput.error = getString(R.string.scratchpad_error)
                        }
                    } catch (ex: NumberFormatException) {
                        // Empty text, such as a deleted value or a null scratchPadOne, lands here
                        // and disables save.
                        scratchpadOneValid = false
                        saveButton.isEnabled = false
                        scratchpadOneInput.error = getString(R.string.scratchpad_error)
                    }
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            // Triggers the watcher above, so a missing value starts out marked invalid.
            setText(viewModel?.deviceConfig?.scratchPadOne?.toString())
        }

        val scratchpadTwoInput = view.findViewById<TextInputLayout>(R.id.ib_scratchpad_two_input)
        val scratchpadTwoEntry = view.findViewById<TextInputEditText>(R.id.ib_scratchpad_two_entry)
        scratchpadTwoEntry.apply {
            addTextChangedListener(object:TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    try {
                        val scratchpad = s.toString().toLong()
                        // Same rules as the first field, but it updates the second flag and checks
                        // the other two.
                        if ((scratchpad >= 0) && (scratchpad <= 4294967295)) {
                            scratchpadTwoValid = true
                            if (scratchpadOneValid && scratchpadThreeValid) {
                                saveButton.isEnabled = true
                            }
                            scratchpadTwoInput.error = null
                        } else {
                            scratchpadTwoValid = false
                            saveButton.isEnabled = false
                            scratchpadTwoInput.error = getString(R.string.scratchpad_error)
                        }
                    } catch (ex: NumberFormatException) {
                        scratchpadTwoValid = false
                        saveButton.isEnabled = false
                        scratchpadTwoInput.error = getString(R.string.scratchpad_error)
                    }
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            setText(viewModel?.deviceConfig?.scratchPadTwo?.toString())
        }

        val scratchpadThreeInput = view.findViewById<TextInputLayout>(R.id.ib_scratchpad_three_input)
        val scratchpadThreeEntry = view.findViewById<TextInputEditText>(R.id.ib_scratchpad_three_entry)
        scratchpadThreeEntry.apply {
            addTextChangedListener(object:TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    try {
                        val scratchpad = s.toString().toLong()
                        // Same rules again, for the third flag.
                        if ((scratchpad >= 0) && (scratchpad <= 4294967295)) {
                            scratchpadThreeValid = true
                            if (scratchpadTwoValid && scratchpadOneValid) {
                                saveButton.isEnabled = true
                            }
                            scratchpadThreeInput.error = null
                        } else {
                            scratchpadThreeValid = false
                            saveButton.isEnabled = false
                            scratchpadThreeInput.error = getString(R.string.scratchpad_error)
                        }
                    } catch (ex: NumberFormatException) {
                        scratchpadThreeValid = false
                        saveButton.isEnabled = false
                        scratchpadThreeInput.error = getString(R.string.scratchpad_error)
                    }
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            setText(viewModel?.deviceConfig?.scratchPadThree?.toString())
        }

        // Save button
        val saveListener = object:View.OnClickListener {
            // Shared by both save buttons; the clicked view's id tells them apart.
            override fun onClick(view: View) {
                // Save with backup is not disabled by the checks, so it stops here instead.
                if (!saveButton.isEnabled) return
                // True only for the backup button, and passed through as the last argument of
                // writeMacConfig.
                val backup = (view.id == R.id.ib_save_backup_button)

                (requireActivity() as FactoryConfigActivity).showProgressBar()
                // Swapped back only by showResult on failure; success moves to another screen.
                contentView?.setVisibility(View.GONE)
                savingMessageView?.setVisibility(View.VISIBLE)

                // Only the MAC address and the three scratchpads are sent; the other fields go as
                // null. The toLong calls rely on the guard above, since the watchers leave save
                // enabled only while all three texts parse.
                viewModel?.let { viewModel ->
                        viewModel.writeMacConfig(
                            macAddressEntry.getText().toString(),
                        null, // HwId
                        null, // Ecs
                        null, // Ber
                        null, // SNR
                        null, // CCQ
                        scratchpadOneEntry.getText().toString().toLong(),
                        scratchpadTwoEntry.getText().toString().toLong(),
                        scratchpadThreeEntry.getText().toString().toLong(),
                        backup)
                    }?.let {
                        // Each click adds a new observer to the returned live data; it lives as
                        // long as the view.
                        it.observe(viewLifecycleOwner, object: Observer<CommandResult> {
                            override fun onChanged(result: CommandResult) {
                                showResult(result)
                            }
                        })
                    }
               }
            }
        // The same listener serves both buttons, so both share the enabled check and field
        // reading.
        saveButton.setOnClickListener(saveListener)
        view.findViewById<MaterialButton>(R.id.ib_save_backup_button).setOnClickListener(saveListener)
        // All listeners and watchers are attached before the view is returned.
        return view
    }
}
