package com.talvivan.ovfactoryconfig.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talvivan.ovfactoryconfig.FactoryConfigActivity
import com.talvivan.ovfactoryconfig.R
import com.talvivan.ovfactoryconfig.viewmodel.LoginViewModel
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory
import javax.inject.Inject

/**
 * This fragment has a login EditText and a password EditText. The user enters their login and
 * password into the respective EditTexts and clicks the login button. The login button reacts
 * by calling the login(user, password) function in the view model. The view model then sets
 * the LiveData value of its loginResult which this fragment is observing to determine whether
 * the login call was successful or failed. If the login was successful, the main activity is
 * notified. If the login fails, the error message is shown on the password field.
 *
 * This is the first view in the app. It enables you to log into one of the backend servers. The
 * server chosen is production, staging, integration or development depending on which option
 * was hit on the Server Select dialog.
 *
 */
class LoginFragment : Fragment(), ServerSelectDialog.ServerSelectListener {

    /**
     * Set by inject below; reading it before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    private var viewModel: LoginViewModel? = null
    /**
     * Never reset in this class, so taps add up for the life of the fragment instance, across view
     * recreations.
     */
    private var clickCount: Int = 0

    // Once the user hits the server override button enough times to bring up the server select
    // dialog and they pick a server on the dialog, this function stores that server's urls in
    // the shared preferences and points the view model at the chosen server url.
    override fun onServerSelected(server: String) {
        val sharedPrefs = requireContext().getSharedPreferences(
                getString(R.string.prefs_name), Context.MODE_PRIVATE)
        val sharedPrefsEditor = sharedPrefs.edit()
        // Compared case-insensitively against the same string resources ServerSelectDialog sends,
        // so those names must stay in sync. A name that matches no branch writes nothing and
        // leaves the host unchanged.
        when {
            server.equals(getString(R.string.staging), true) -> {
                sharedPrefsEditor.putString(
                        getString(R.string.server_pref),
                        getString(R.string.staging_url))
                sharedPrefsEditor.putString(
                        getString(R.string.help_server_pref),
                        getString(R.string.staging_help_url))
                // apply() updates the in-memory prefs at once and writes to disk in the
                // background, so setHost does not wait for the disk write.
                sharedPrefsEditor.apply()
                // Needs onCreateView to have assigned viewModel, otherwise !! throws.
                viewModel!!.setHost(getString(R.string.staging_url))
            }
            server.equals(getString(R.string.integration), true) -> {
                sharedPrefsEditor.putString(
                        getString(R.string.server_pref),
                        getString(R.string.integration_url))
                sharedPrefsEditor.putString(
                        getString(R.string.help_server_pref),
                        getString(R.string.integration_help_url))
                sharedPrefsEditor.apply()
                viewModel!!.setHost(getString(R.string.integration_url))
            }
            server.equals(getString(R.string.production), true) -> {
                sharedPrefsEditor.putString(
                        getString(R.string.server_pref),
                        getString(R.string.production_url))
                sharedPrefsEditor.putString(
                        getString(R.string.help_server_pref),
                        getString(R.string.production_help_url))
                sharedPrefsEditor.apply()
                viewModel!!.setHost(getString(R.string.production_url))
            }
            server.equals(getString(R.string.development), true) -> {
                sharedPrefsEditor.putString(
                    getString(R.string.server_pref),
                    getString(R.string.development_url))
                sharedPrefsEditor.putString(
                    getString(R.string.help_server_pref),
                    getString(R.string.development_help_url))
                sharedPrefsEditor.apply()
                viewModel!!.setHost(getString(R.string.development_url))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the activity's menu items stay
        // visible.
        setHasOptionsMenu(true)
    }

    // So that logging in overflow menu doesn't show up in the login screen
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        for (i in 0 until menu.size()) {
            menu.getItem(i).isVisible = false
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // Injects the dependencies into this fragment before they are used.
        val activityComponent = (requireActivity() as FactoryConfigActivity).activityComponent
        // If activityComponent is null, injection is skipped and reading viewModelFactory on the
        // next line throws.
        activityComponent?.inject(this)
        // Here we ask the ViewModelProvider factory to give us a view model that is scoped
        // to the activity lifetime.
        viewModel = ViewModelProvider(requireActivity(), viewModelFactory)
                .get(LoginViewModel::class.java)
        val returnView = inflater.inflate(
                R.layout.login_fragment_layout,
                container,
                false)

        val loginButton = returnView.findViewById<Button>(R.id.login_button)
        val passwordLayout = returnView.findViewById<TextInputLayout>(R.id.password_layout)
        val passwordEditText = returnView.findViewById<TextInputEditText>(R.id.password_input)
        val usernameEditText = returnView.findViewById<TextInputEditText>(R.id.username_input)

        val serverOverrideButton = returnView.findViewById<ImageButton>(R.id.server_override_button)
        // The first tap shows a hint snackbar. The fifth tap and every tap after it opens another
        // server select dialog.
        serverOverrideButton.setOnClickListener {
            clickCount++
            if (clickCount == 1) {
                val snackbar = Snackbar.make(
                        returnView,
                        getString(R.string.unlock_server_select),
                        Snackbar.LENGTH_LONG)
                val snackbarView = snackbar.view
                snackbarView.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))
                if (!snackbar.isShownOrQueued) {
                    snackbar.show()
                }
            }
            if (clickCount >= 5) {
                val serverSelectFragment = ServerSelectDialog()
                serverSelectFragment.show(
                        parentFragmentManager,
                        getString(R.string.server_select_fragment_tag))
            }
        }

        // The view model is scoped to the activity and LiveData sends its latest value to each new
        // observer, so a recreated view gets the last result again and repeats its side effects.
        viewModel?.getLoginResult()?.observe(viewLifecycleOwner, {

            (requireActivity() as FactoryConfigActivity).hideProgressBar()

            // A null result only hides the progress bar.
            if (it != null) {
                if (it.success) {
                    (requireActivity() as FactoryConfigActivity).recordLoginTime()
                } else {
                    passwordLayout.error = it.message
                }
            }
        })

        loginButton.setOnClickListener {
            val inputMethodManager = requireActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the root view's window token. A flags value of 0 requests no special hiding
            // behaviour.
            inputMethodManager.hideSoftInputFromWindow(returnView.windowToken, 0)
            (requireActivity() as FactoryConfigActivity).showProgressBar()
            // Text is passed as typed, with no trimming, and empty fields are sent as empty
            // strings. The progress bar stays up until loginResult emits.
            viewModel?.login(usernameEditText.text.toString(), passwordEditText.text.toString())
        }

        return returnView
    }
}
