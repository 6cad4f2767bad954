/*
 * Runs the whole factory setup flow in one activity by swapping fragments in config_container and
 * moving the injected step indicator along with them. Startup is a chain of checks. Bluetooth must
 * be on (request 3133, answered in onActivityResult), and fine location must be granted (request
 * 3112, answered in onRequestPermissionsResult). Each path ends in the same one-hour login check,
 * which picks the login screen or the device list. When onDeviceReady is called, device info is
 * requested, and on success the config fragment for the session's mode is shown. The login time in
 * shared preferences is the state that recordLoginTime and logout write and that those checks
 * read.
 */
package com.talvivan.ovfactoryconfig

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ble.BluetoothActivity
import app.ble.BleManager
import app.devicelist.DeviceListFragment
import com.google.android.material.snackbar.Snackbar
import com.talvivan.ovfactoryconfig.di.ActivityComponent
import com.talvivan.ovfactoryconfig.fragments.ConfigCompleteFragment
import com.talvivan.ovfactoryconfig.fragments.EngineerConfigFragment
import com.talvivan.ovfactoryconfig.fragments.EngineeringConfigFragment
import com.talvivan.ovfactoryconfig.fragments.FactoryConfigFragment
import com.talvivan.ovfactoryconfig.fragments.FirmwareUpdateFragment
import com.talvivan.ovfactoryconfig.fragments.HelpFragment
import com.talvivan.ovfactoryconfig.fragments.LoginFragment
import com.talvivan.ovfactoryconfig.fragments.StepIndicator
import com.talvivan.ovfactoryconfig.fragments.StepIndicatorFactory
import com.talvivan.ovfactoryconfig.viewmodel.FactoryConfigViewModel
import com.talvivan.ovfactoryconfig.viewmodel.LoginViewModel
import com.talvivan.ovfactoryconfig.viewmodel.ViewModelFactory
import javax.inject.Inject
import timber.log.Timber

/**
 * Single activity that hosts every step of the flow in config_container: login, device list,
 * config screen, completion. It also serves as the BluetoothActivity for the BLE device list.
 */
class FactoryConfigActivity : AppCompatActivity(), BluetoothActivity {
    @Inject
    lateinit var viewModelFactory: ViewModelFactory
    /**
     * BLE connection holder; closed whenever the flow goes back to or leaves the device list
     * (Back, refresh, exit).
     */
    @Inject
    lateinit var bluetoothService: BleManager
    /**
     * Holds the login time and the engineer-mode flag that decide, on each fresh start, between
     * the login screen and the device list.
     */
    @Inject
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds device options, device info and the info-board request; reset each time the flow
     * returns to the device list.
     */
    private var configViewModel: FactoryConfigViewModel? = null
    /**
     * Holds the login session and engineer mode; the mode decides which config fragment
     * showConfigScreen uses and what device info is requested.
     */
    private var sessionViewModel: LoginViewModel? = null
    /**
     * Shown while connecting or reading device info; showContent hides it again.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var contentContainer: LinearLayout
    /**
     * Reused across errors, so a new message replaces the text of a snackbar already on screen
     * instead of making a second one.
     */
    private var snackbar: Snackbar? = null
    @JvmField
    @Inject
    var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Built in onCreate and kept so that DeviceListFragment instances can be injected later
     * through onDeviceListCreated.
     */
    var activityComponent: ActivityComponent? = null
        private set

    /**
     * Its currentStep is saved in onSaveInstanceState and restored in onCreate after recreation.
     */
    @Inject
    lateinit var progressView: StepIndicator
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); a stored login older than this sends
     * the user to the login screen.
     */
    private val sessionTimeoutMillis = 3_600_000

    /**
     * Removing the stored login time makes the next timeout check read the default 0 and treat the
     * session as expired; the login screen then replaces whatever is shown, with no back-stack
     * entry.
     */
    private fun logout() {
        progressView.showStepOne()
        sessionViewModel?.logout()
        configViewModel?.reset()
        val editor = sharedPreferences.edit()
        editor.remove(getString(R.string.login_time_pref))
        editor.apply()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.config_container,
            LoginFragment(),
            getString(R.string.login_fragment_tag)
        )
        transaction.commit()
    }

    /**
     * Picks one of three fragments. An engineer session with an info-board request gets
     * EngineeringConfigFragment, any other engineer session gets EngineerConfigFragment, and a
     * normal session gets FactoryConfigFragment. Each goes on the back stack so Back returns to
     * the device list, and onKeyDown matches its tag to reset the indicator.
     */
    private fun showConfigScreen() {
        if (sessionViewModel?.isEngineerMode == true) {
            if (configViewModel?.isInfoBoardRequested == true) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.config_container,
                    EngineeringConfigFragment.create(),
                    getString(R.string.ib_eng_config_tag)
                )
                transaction.addToBackStack("ib_eng_config_screen")
                // commitAllowingStateLoss does not throw if state has already been saved; this
                // method runs from the asynchronous device-info result.
                transaction.commitAllowingStateLoss()
            } else {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.config_container,
                    EngineerConfigFragment.create(),
                    getString(R.string.eng_config_tag)
                )
                transaction.addToBackStack("eng_config_screen")
                transaction.commitAllowingStateLoss()
            }
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.config_container,
                FactoryConfigFragment.newInstance(),
                getString(R.string.factory_config_tag)
            )
            transaction.addToBackStack("config_screen")
            transaction.commitAllowingStateLoss()
        }
        progressView.showStepThree()
    }

    /**
     * No back-stack entry, so the device list is the base screen that Back from a config screen
     * returns to.
     */
    private fun showDeviceList() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.config_container,
            DeviceListFragment.newInstance(),
            getString(R.string.device_list_tag)
        )
        transaction.commitAllowingStateLoss()
        showContent()
        progressView.showStepTwo()
    }

    /**
     * Shows one long red snackbar on the content root and logs at error level, which
     * CrashlyticsTree forwards; if the root view is missing, only the log is written.
     */
    private fun showErrorMessage(message: String) {
        findViewById<View>(android.R.id.content)?.let {
            if (snackbar == null) {
                snackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    message,
                    Snackbar.LENGTH_LONG
                )
            } else {
                snackbar?.setText(message)
            }

            snackbar?.view?.setBackgroundColor(ContextCompat.getColor(this, R.color.medium_red))
            // Shows only when not already shown or queued, so a burst of errors updates the
            // visible text rather than queueing more snackbars.
            if (!snackbar?.isShownOrQueued!!) {
                snackbar?.show()
            }
        }
        Timber.e("Error $message")
    }

    /**
     * Returns to the device list from any later step. It moves the indicator back to step two,
     * drops the BLE connection and config state, and puts in a new list. It then calls
     * refreshDevices on whatever fragment the list tag finds; the as? cast skips the call if that
     * is another type.
     */
    fun refreshDeviceList() {
        progressView.showStepOne()
        progressView.showStepTwo()
        bluetoothService.close()
        configViewModel?.reset()
        showDeviceList()
        supportFragmentManager.findFragmentByTag(getString(R.string.device_list_tag))?.let {
            (it as? DeviceListFragment)?.refreshDevices()
        }
    }

    /**
     * Closes the BLE connection before finishing this activity and any below it in the task with
     * the same affinity.
     */
    fun exitApp() {
        bluetoothService.close()
        finishAffinity()
    }

    fun showContent() {
        progressBar.visibility = View.INVISIBLE
        contentContainer.visibility = View.VISIBLE
    }

    /**
     * Uses a plain commit, so it must be called before the activity's state is saved or the commit
     * throws.
     */
    fun showSetupComplete() {
        progressView.setAllDone()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.config_container,
            ConfigCompleteFragment(),
            getString(R.string.setup_complete_tag)
        )
        transaction.commit()
    }

    /**
     * Like showSetupComplete, replaces the container without a back-stack entry and leaves the
     * step indicator unchanged.
     */
    fun showFirmwareUpdate() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.config_container,
            FirmwareUpdateFragment(),
            getString(R.string.firmware_update_tag)
        )
        transaction.commit()
    }

    fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressBar.visibility = View.INVISIBLE
    }

    /**
     * Stores the current time as the session start that the one-hour checks compare against, then
     * goes straight to the device list.
     */
    fun recordLoginTime() {
        val editor = sharedPreferences.edit()
        editor.putLong(getString(R.string.login_time_pref), System.currentTimeMillis())
        editor.apply()
        showDeviceList()
    }

    /**
     * Requests device info for the session's mode, observed with this activity as the lifecycle
     * owner. A normal session that has an info-board request gets a not-supported dialog;
     * dismissing it goes back to the device list. Otherwise success opens the config screen and
     * failure shows the default read error followed by the result message.
     */
    override fun onDeviceReady() {
        showProgressBar()
        configViewModel?.requestDeviceInfo(sessionViewModel!!.isEngineerMode)
            ?.observe(this, Observer { result ->
                showContent()
                // hasInfoBoardRequest() != false holds for both true and null, so only an explicit
                // false lets a normal session through; engineer sessions always reach the success
                // check.
                if (sessionViewModel!!.isEngineerMode == false
                    && configViewModel!!.hasInfoBoardRequest() != false
                ) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.device_not_support_title)
                    builder.setMessage(R.string.device_not_supported_message)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener { refreshDeviceList() }
                    builder.show()
                } else {
                    if (result.success) {
                        showConfigScreen()
                    } else {
                        showErrorMessage(
                            getString(R.string.error_reading_device_default) + " " + result.message
                        )
                    }
                }
            })
    }

    override fun showMessage(message: String) {
        showErrorMessage(message)
    }

    override fun showConnecting() {
        showProgressBar()
    }

    /**
     * Injects the list fragment from the component built in onCreate; if activityComponent is
     * still null, nothing is injected.
     */
    override fun onDeviceListCreated(fragment: DeviceListFragment) {
        activityComponent?.inject(fragment)
    }

    override fun onConnectionEnded() {
        showContent()
    }

    /**
     * Handles the Bluetooth enable request that onCreate starts with code 3133. A refusal shows a
     * dialog and goes no further. Acceptance moves on to the location permission request or, if it
     * is already granted, to the same options load and login check that onCreate runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request to enable Bluetooth
            3133 -> {
                if (resultCode != RESULT_OK) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.bluetooth_required_title)
                    builder.setMessage(R.string.bluetooth_required_message)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener(BluetoothDisabledListener)
                    builder.show()
                } else if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Bluetooth enabled; the permission result continues the flow.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        3112
                    )
                } else {
                    // Bluetooth enabled.
                    configViewModel?.loadDeviceOptions()
                    // With no stored login time, getLong returns 0, so the difference is the whole
                    // current epoch time, far above 3,600,000, and login is shown; a login 30
                    // minutes ago gives 1,800,000 and goes to the device list.
                    val timeSinceLogin = System.currentTimeMillis() -
                            sharedPreferences.getLong(getString(R.string.login_time_pref), 0)
                    if (timeSinceLogin > sessionTimeoutMillis) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(
                            R.id.config_container,
                            LoginFragment(),
                            getString(R.string.login_fragment_tag)
                        )
                        transaction.commitAllowingStateLoss()
                        progressView.showStepOne()
                    } else {
                        // Restores the stored engineer-mode flag, defaulting to false, before the
                        // list is shown, since showConfigScreen and onDeviceReady read it later.
                        sessionViewModel?.setEngineerMode(
                            sharedPreferences.getBoolean(getString(R.string.eng_login_pref), false)
                        )
                        showDeviceList()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Drops the BLE connection and config state before the default handling pops the back stack or
     * finishes the activity.
     */
    override fun onBackPressed() {
        bluetoothService.close()
        configViewModel?.reset()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.factory_config_activity)
        // Get an instance of the ActivityComponent by injecting this Activity into the App Component
        val appComponent = (application as FactoryConfigApp).appComponent
        // Injection has to come before ViewModelProvider, because viewModelFactory is a lateinit
        // set by inject. appComponent is built in FactoryConfigApp.onCreate, which runs
        // before any activity.
        activityComponent = appComponent!!.newActivityComponent(StepIndicatorFactory(this))
        activityComponent!!.inject(this)
        configViewModel = ViewModelProvider(this, viewModelFactory)
            .get(FactoryConfigViewModel::class.java)
        sessionViewModel = ViewModelProvider(this, viewModelFactory)
            .get(LoginViewModel::class.java)

        val fm = supportFragmentManager
        progressBar = findViewById(R.id.app_progress_bar)
        contentContainer = findViewById(R.id.config_container)

        // Set the toolbar colours
        val toolbar = findViewById<Toolbar>(R.id.action_bar)
        toolbar?.setTitleTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        val overflowDrawable = toolbar?.overflowIcon
        overflowDrawable?.let {
            val wrappedDrawable = DrawableCompat.wrap(overflowDrawable)
            DrawableCompat.setTint(
                wrappedDrawable, ContextCompat.getColor(this, R.color.colorPrimaryDark)
            )
            toolbar?.overflowIcon = overflowDrawable
        }

        // Each startup step either asks for something and stops, leaving the rest to the matching
        // result callback, or goes on to the next check.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter!!.isEnabled) {
                // Request the user enable Bluetooth
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, 3133)
            } else {
                // Check location permissions
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request location permissions to list bluetooth devices
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        3112
                    )
                } else {
                    // Only a fresh start chooses between login and device list; on recreation the
                    // fragment manager restores the shown fragment itself, so only the indicator
                    // and, if needed, the options are restored.
                    if (savedInstanceState == null) {
                        configViewModel?.loadDeviceOptions()
                        // On first run, check time since last login. Show the login screen if the
                        // login timeout has expired, otherwise show the device list.
                        val timeSinceLogin = System.currentTimeMillis() -
                                sharedPreferences.getLong(getString(R.string.login_time_pref), 0)
                        if (timeSinceLogin > sessionTimeoutMillis) {
                            val transaction = fm.beginTransaction()
                            transaction.replace(
                                R.id.config_container,
                                LoginFragment(),
                                getString(R.string.login_fragment_tag)
                            )
                            transaction.commit()
                            progressView.showStepOne()
                        } else {
                            val loginMode = sharedPreferences.getBoolean(
                                getString(R.string.eng_login_pref), false
                            )
                            sessionViewModel?.setEngineerMode(loginMode)
                            showDeviceList()
                        }
                    } else {
                        // progress_step is written by onSaveInstanceState; without it the
                        // indicator restarts at step one and the device options are loaded again.
                        if (savedInstanceState.containsKey(getString(R.string.progress_step))) {
                            progressView.setStep(
                                savedInstanceState.getInt(getString(R.string.progress_step))
                            )
                        } else {
                            // start at beginning and reload options.
                            progressView.showStepOne()
                            configViewModel?.loadDeviceOptions()
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflate the menu this adds items to the action bar if it is present.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu items for use in the action bar
        val inflater = menuInflater
        // Only the version item's title is changed; the loop stops at the first item with that id.
        inflater.inflate(R.menu.menu_main_configure, menu)
        val count = menu.size()
        for (index in 0 until count) {
            val menuItem = menu.getItem(index)
            if (menuItem.itemId == R.id.action_version) {
                menuItem.title = "${getString(R.string.version)} 1.7.13"
                break
            }
        }
        return true
    }

    /**
     * Resets state by which fragment is in the container before the key goes to the default
     * handling. From the device list, the indicator goes back to step one and BLE is closed. From
     * any config screen, the indicator goes back to step two and config state is reset. Other
     * fragments, such as help, get only the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val fragment = supportFragmentManager.findFragmentById(R.id.config_container)
            fragment?.let {
                if (it.tag == getString(R.string.device_list_tag)) {
                    progressView.showStepOne()
                    bluetoothService.close()
                    configViewModel?.reset()
                } else {
                    if (it.tag == getString(R.string.factory_config_tag) ||
                        it.tag == getString(R.string.eng_config_tag) ||
                        it.tag == getString(R.string.ib_eng_config_tag))
                    {
                        progressView.showStepOne()
                        progressView.showStepTwo()
                        configViewModel?.reset()
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Logout consumes the click; the instructions item puts help on the back stack and then still
     * passes the item to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle menu action bar item clicks.
        when (item.itemId) {
            R.id.action_logout -> {
                logout()
                return true
            }

            R.id.action_instructions -> {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.config_container,
                    HelpFragment(),
                    getString(R.string.help_fragment_tag)
                )
                transaction.addToBackStack("help")
                transaction.commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Answers the location request made with code 3112 from onCreate or onActivityResult. A grant
     * runs the same options load and one-hour login check as the other startup paths. An empty
     * result array, as from a cancelled request, counts as a denial and shows the dialog.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Location permission request
            3112 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    configViewModel?.loadDeviceOptions()
                    val timeSinceLogin = System.currentTimeMillis() -
                            sharedPreferences.getLong(getString(R.string.login_time_pref), 0)
                    if (timeSinceLogin > sessionTimeoutMillis) {
                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(
                            R.id.config_container,
                            LoginFragment(),
                            getString(R.string.login_fragment_tag)
                        )
                        transaction.commitAllowingStateLoss()
                        progressView.showStepOne()
                    } else {
                        sessionViewModel?.setEngineerMode(
                            sharedPreferences.getBoolean(getString(R.string.eng_login_pref), false)
                        )
                        showDeviceList()
                    }
                } else {
                    // Request denied, open dialog to inform user
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.location_required_title)
                    builder.setMessage(R.string.location_required_message)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener(LocationDeniedListener)
                    builder.show()
                }
            }
        }
    }

    /**
     * Saves the current step under progress_step so that onCreate can restore the indicator after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(getString(R.string.progress_step), progressView.currentStep)
    }

    private object BluetoothDisabledListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {}
    }

    private object LocationDeniedListener : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {}
    }
}
