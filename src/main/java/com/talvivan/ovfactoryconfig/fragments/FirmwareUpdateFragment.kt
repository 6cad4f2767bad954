/*
 * Drives the firmware update screen by starting an update on the activity-scoped
 * FactoryConfigViewModel and routing the resulting CommandResult either to the setup-complete
 * screen or to an inline error. Because the view model outlives the fragment's view, a recreated
 * fragment sees isFirmwareUpdating and reuses commandLiveData instead of starting a second update.
 * While loadingState reports true, a delayed dialog asks the user to reconnect. Injection through
 * the activity component must happen before viewModelFactory is read in onCreateView.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.talvivan.ovfactoryconfig.FactoryConfigActivity
import com.talvivan.ovfactoryconfig.R
import com.talvivan.ovfactoryconfig.model.CommandResult
import com.talvivan.ovfactoryconfig.viewmodel.FactoryConfigViewModel
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory
import javax.inject.Inject

class FirmwareUpdateFragment : Fragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    private var viewModel: FactoryConfigViewModel? = null
    private var errorText: TextView? = null
    private var inProgressGroup: Group? = null
    private var dialogShown = false
    private val dialogShownKey = "dialog_shown"

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(dialogShownKey, dialogShown)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.firmware_update_fragment, container, false)
        (requireActivity() as FactoryConfigActivity).activityComponent?.inject(this)

        // Scoping to requireActivity() shares one view model instance with the activity's other
        // fragments and keeps it across fragment recreation.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(FactoryConfigViewModel::class.java)

        // Every true emission schedules its own dialog 243000 ms (just over four minutes) later,
        // so two true emissions produce two dialogs. The pending callback is never cancelled.
        viewModel?.loadingState?.observe(viewLifecycleOwner, Observer { updating ->
            if (updating) {
                Handler().postDelayed(
                        {
                            // The callback can fire after the fragment is detached. Checking
                            // context skips the dialog then, instead of letting requireContext
                            // throw.
                            if (context != null) {
                                AlertDialog.Builder(requireContext())
                                        .setTitle(R.string.firmware_reconnect_title)
                                        .setMessage(R.string.firmware_reconnect_message)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show()
                            }
                        },
                        243000
                )

            }
        })

        errorText = root.findViewById(R.id.firmware_update_error)
        inProgressGroup = root.findViewById(R.id.firmware_in_progress_group)

        val warning: TextView = root.findViewById(R.id.firmware_update_warning)
        // Html.fromHtml turns &#8226; into bullets, &#9; into a tab indent and <br/> into line
        // breaks.
        warning.text = Html.fromHtml(
                "&#9;&#8226; Do not power off the connected device.<br/>" +
                "&#9;&#8226; Do not exit this application.<br/>"+
                "&#9;&#8226; Do not power down your phone/tablet.<br/>" +
                "&#9;&#8226; Please wait.<br/>" +
                "&#9;&#8226; A new screen will appear when the operation has been completed<br/>")

        val vm = viewModel
        // The first matching branch wins. With no update running, one is started and its LiveData
        // is observed. If an update is already running and commandLiveData already holds a result,
        // that result is applied at once. If it holds no value yet, the fragment observes it for
        // the coming result.
        when {
            (vm != null) && (!vm.isFirmwareUpdating) -> {
                val liveData = vm.updateFirmware()
                liveData?.observe(viewLifecycleOwner, Observer { result -> applyResult(result) })
            }
            viewModel?.commandLiveData?.value != null -> {
                applyResult(viewModel!!.commandLiveData!!.value!!)
            }
            viewModel?.commandLiveData != null -> {
                viewModel?.commandLiveData?.observe(viewLifecycleOwner, Observer { result -> applyResult(result) })
            }
        }

        return root
    }

    /**
     * The activity's progress bar is hidden for either outcome. Success moves on to the
     * setup-complete screen, while failure swaps the in-progress group for the result message.
     */
    private fun applyResult(result: CommandResult) {
        (requireActivity() as FactoryConfigActivity).hideProgressBar()
        if (result.success) {
            (requireActivity() as FactoryConfigActivity).showSetupComplete()
        } else {
            inProgressGroup?.visibility = View.GONE
            errorText?.text = result.message
            errorText?.visibility = View.VISIBLE
        }
    }
}
