/*
 * Shows the end-of-configuration screen and passes both choices straight back to the host
 * activity: finish calls exitApp and next device calls refreshDeviceList. The fragment keeps no
 * state. The host must be a FactoryConfigActivity, or the cast in either click listener throws
 * ClassCastException.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.talvivan.ovfactoryconfig.FactoryConfigActivity
import com.talvivan.ovfactoryconfig.R

class ConfigCompleteFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.config_complete_fragment, container, false)
        val finishButton: MaterialButton = root.findViewById(R.id.finish_button)
        finishButton.setOnClickListener { (requireActivity() as FactoryConfigActivity).exitApp() }

        val nextDeviceButton: MaterialButton = root.findViewById(R.id.next_device_button)
        nextDeviceButton.setOnClickListener { (requireActivity() as FactoryConfigActivity).refreshDeviceList() }
        return root
    }
}
