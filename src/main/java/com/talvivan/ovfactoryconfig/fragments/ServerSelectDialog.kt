/*
 * Shows a cancellable dialog with four server choices and a cancel button, and passes the chosen
 * server's name string to a listener before dismissing itself. The listener is looked up in
 * onAttach as the fragment registered under the login fragment tag, so that fragment must exist
 * before the dialog attaches. onDetach clears it again. LoginFragment implements the listener by
 * saving the server's urls and pointing its view model at that server.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.talvivan.ovfactoryconfig.R

/**
 * This dialog shows five options which allows the user to choose which backend
 * server to use. The options are production, staging, integration,
 * development, and cancel.
 *
 * This dialog becomes visible when you click the server override button from LoginFragment five
 * times.
 *
 */
class ServerSelectDialog: DialogFragment() {
    private var listener: ServerSelectListener? = null

    /**
     * Each selection row passes the same string resource that LoginFragment.onServerSelected
     * compares against, ignoring case, so both sides must use matching resources for a choice to
     * take effect.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(requireActivity())
        dialogBuilder.setCancelable(true)
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called below.
        val dialogLayout = inflater.inflate(R.layout.server_select_dialog_layout, null)

        val productionSelect = dialogLayout.findViewById<TextView>(R.id.production_selection)
        productionSelect.setOnClickListener {
            listener!!.onServerSelected(getString(R.string.production))
            dismiss()
        }

        val stagingSelect = dialogLayout.findViewById<TextView>(R.id.staging_selection)
        stagingSelect.setOnClickListener {
            listener!!.onServerSelected(getString(R.string.staging))
            dismiss()
        }

        val integrationSelect = dialogLayout.findViewById<TextView>(R.id.integration_selection)
        integrationSelect.setOnClickListener {
            listener!!.onServerSelected(getString(R.string.integration))
            dismiss()
        }

        val developmentSelect = dialogLayout.findViewById<TextView>(R.id.development_selection)
        developmentSelect.setOnClickListener {
            listener!!.onServerSelected(getString(R.string.development))
            dismiss()
        }

        dialogBuilder.setView(dialogLayout)
        // Cancel only dismisses and never calls the listener, so the stored server preferences
        // stay as they were.
        dialogBuilder.setNegativeButton(R.string.cancel) { _, _ ->
            this.dismiss()
        }

        return dialogBuilder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The lookup goes through the activity's fragment manager, not the manager that showed the
        // dialog, so the login fragment must have been added there under this tag.
        val frag = requireActivity().supportFragmentManager.findFragmentByTag(
                getString(R.string.login_fragment_tag))
        if (frag is ServerSelectListener) {
            listener = frag
        }

        // Throwing here stops the dialog from attaching without a listener, since every selection
        // click depends on it being set.
        if (listener == null) {
            throw RuntimeException("$context must implement ServerSelect Listener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface ServerSelectListener {
        fun onServerSelected(server: String)
    }
}
