/*
 * Shows help pages in a WebView whose start URL comes from the shared preferences file, with a
 * built-in default when that key is absent. While this fragment is present, every options menu
 * item is hidden. The activity progress bar is shown when the view is created. It is hidden when a
 * page finishes loading and again in onResume.
 */
package com.talvivan.ovfactoryconfig.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.talvivan.ovfactoryconfig.FactoryConfigActivity
import com.talvivan.ovfactoryconfig.R
import timber.log.Timber

class HelpFragment: Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu below is never invoked for this fragment.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Hides items added by the activity or by other fragments, leaving the help screen without
        // menu actions.
        val count: Int = menu.size()
        for (i in 0 until count) {
            val item: MenuItem = menu.getItem(i)
            item.isVisible = false
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.help_fragment, container, false)

        // If the fragment has no context, prefs and therefore helpUrl are null.
        val prefs = this.context?.getSharedPreferences(this.getString(R.string.prefs_name), Context.MODE_PRIVATE)
        // The default applies only when the help_server_pref key is missing; a stored value, even
        // an empty one, is used as is.
        val helpUrl = prefs?.getString(this.getString(R.string.help_server_pref),"https://support.vendor.example/odc/index.html?lang=en")

        (requireActivity() as FactoryConfigActivity).showProgressBar()

        // configure the web view
        val webView: WebView = root.findViewById(R.id.help_web_view)
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Runs for each page that finishes loading, including links followed inside the
            // WebView.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // The user may have left help before the page finished loading.
                (activity as? FactoryConfigActivity)?.hideProgressBar()
            }
        }

        Timber.d("Showing: $helpUrl")
        webView.loadUrl(helpUrl)
        return root
    }

    /**
     * Runs after onCreateView, so the progress bar shown there is cleared here as well.
     */
    override fun onResume() {
        super.onResume()
        (requireActivity() as FactoryConfigActivity).hideProgressBar()
    }
}
