/*
 * Checks a login against account and password pairs read from string resources, publishes the
 * outcome as LiveData, and tracks whether the session is in engineer mode. login hands off to
 * attemptLogin, which sets the in-memory flag, stores it in SharedPreferences under the
 * eng_login_pref key and posts a LoginResult. logout clears all three of these. setEngineerMode
 * changes only the in-memory flag, not the stored preference, and setHost passes the host straight
 * to the injected HostSelectionInterceptor.
 */
package com.talvivan.ovfactoryconfig.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.talvivan.ovfactoryconfig.R
import com.talvivan.ovfactoryconfig.http.HostSelectionInterceptor
import com.squareup.moshi.Moshi

class LoginViewModel(application: Application, private val preferences: SharedPreferences,
                     moshi: Moshi, private val hostInterceptor: HostSelectionInterceptor) : AndroidViewModel(application) {

    data class LoginResult(val success: Boolean, val message: String)
    /**
     * Writable backing for getLoginResult. Its value is set with LiveData.setValue, so login and
     * logout must run on the main thread.
     */
    private val loginResult = MutableLiveData<LoginResult>()
    private var engineerMode: Boolean = false

    // Admin credentials clear engineer mode, engineer credentials set it; both persist the choice.
    private fun attemptLogin(account: String, password: String) {
        // The admin pair is tested first, and both account and password must match. A known
        // account with a wrong password falls through to the "Invalid password" result.
        when {
            account == getApplication<Application>().getString(R.string.admin_login) && password == getApplication<Application>()
                .getString(R.string.admin_password) -> {
                engineerMode = false
                // The outer apply is Kotlin's scope function on the Editor. The inner apply() is
                // Editor.apply, which saves the change in the background.
                preferences.edit().apply() {
                    putBoolean(getApplication<Application>().getString(R.string.eng_login_pref), false)
                    apply()
                }
                loginResult.value = LoginResult(true, "")
            }
            account == getApplication<Application>().getString(R.string.eng_login) && password == getApplication<Application>()
                .getString(R.string.eng_password) -> {
                engineerMode = true
                preferences.edit().apply() {
                    putBoolean(getApplication<Application>().getString(R.string.eng_login_pref), true)
                    apply()
                }
                loginResult.value = LoginResult(true, "")
            }
            else -> loginResult.value = LoginResult(false, "Invalid password")
        }
    }

    fun setHost(host: String) {
        hostInterceptor.setHost(host) }
    fun getLoginResult(): LiveData<LoginResult> {
        return loginResult
    }

    /**
     * Reads only the in-memory flag; nothing in this class reloads it from preferences.
     */
    val isEngineerMode: Boolean get() {return engineerMode}
    fun login(selectedAccount: String, password: String) {
        attemptLogin(selectedAccount, password)
    }
    fun logout() {
        // Observers receive null after logout and must handle it.
        loginResult.value = null
        engineerMode=false
        preferences.edit().apply() {
            // Removes the key instead of storing false, so readers fall back to their own default.
            remove(getApplication<Application>().getString(R.string.eng_login_pref))
           apply()
        }
    }

    fun setEngineerMode(engineerMode: Boolean) {
        this.engineerMode = engineerMode
    }

}
