/*
 * Presents a login form, checks the typed username and password locally, and sends them with the
 * device's Android ID through ApiRepository as a "User"/"Login" request. onViewCreated creates the
 * repository, binds the views and attaches click handlers; the login button leads to attemptLogin,
 * which either marks the first failing field and shows a dialog or disables the controls, shows
 * progress, locks orientation and starts the request. The success callback stores the first
 * returned user in default SharedPreferences, empties the back stack, then finishes the activity
 * or shows HomeFragment depending on the launch intent's source extra. The error callback restores
 * the controls and shows the error in a dialog.
 */
package account.changepassword

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.account.UserInfo
import app.account.UserJsonParser
import app.views.ViewBinder
import app.browser.AppUtils
import app.browser.AssetsLoader
import app.browser.MessageDialog
import app.browser.SortSearchFragment
import app.network.ApiRepository
import app.network.RequestParams
import app.screens.HomeFragment
import pl.taltalia.android.App
import pl.taltalia.android.R
import pl.taltalia.android.utlis.views.ClearableEditText
import register.RegisterFragment

class LoginFragment : SortSearchFragment() {

    /**
     * Created in onViewCreated; until then the ?. call in attemptLogin does nothing.
     */
    private var loginClient: ApiRepository? = null

    private var loginButton: Button? = null
    private var registerAlertButton: Button? = null
    private var cannotLoginButton: Button? = null
    private var passwordEditText: ClearableEditText? = null
    private var loginEditText: ClearableEditText? = null
    private var noAccountView: TextView? = null
    private var progressBar: ProgressBar? = null

    private var login: String? = null
    private var password: String? = null
    /**
     * Read once per view creation and sent with each login request; stays null if the fragment has
     * no activity at that moment.
     */
    private var deviceId: String? = null

    /**
     * Recomputed on each attempt and read only after the emptiness check has passed.
     */
    private var loginValid = false
    private var passwordValid = false

    /**
     * Each successful result is appended here, and index 0 is the user whose data is written to
     * preferences.
     */
    private var users = mutableListOf<UserInfo>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    @SuppressLint("HardwareIds")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            (it.application as? App)?.trackScreen(it, "Logowanie", LoginFragment::class.java.simpleName)
            // This ANDROID_ID read is why the method suppresses the HardwareIds lint warning.
            deviceId = Settings.Secure.getString(it.contentResolver,
                    Settings.Secure.ANDROID_ID)
        }
        loginClient = ApiRepository(view.context, UserJsonParser())
        bindViews(view)
        attachEvents(view)
    }

    override fun onStop() {
        super.onStop()
        // Clearing both fields whenever the fragment stops means typed credentials are gone when
        // the user comes back to this screen.
        listOf(loginEditText, passwordEditText).forEach { it?.setText("") }
    }

    private fun bindViews(view: View) {
        progressBar = view.findViewById(R.id.progress_bar_button)

        // Input fields get the regular typeface; the text view and all three buttons get the light
        // one.
        loginEditText = ViewBinder.findAndApply<ClearableEditText>(view, R.id.login_edittext) {
            typeface = AssetsLoader.getRegularTypeface()
        }
        passwordEditText = ViewBinder.findAndApply<ClearableEditText>(view, R.id.password_edittext) {
            typeface = AssetsLoader.getRegularTypeface()
        }
        noAccountView = ViewBinder.findAndApply<TextView>(view, R.id.no_account) {
            typeface = AssetsLoader.getLightTypeface()
        }
        loginButton = ViewBinder.findAndApply<Button>(view, R.id.login_btn) {
            typeface = AssetsLoader.getLightTypeface()
        }
        cannotLoginButton = ViewBinder.findAndApply<Button>(view, R.id.cannot_login) {
            typeface = AssetsLoader.getLightTypeface()
        }
        registerAlertButton = ViewBinder.findAndApply<Button>(view, R.id.register_alert_btn) {
            typeface = AssetsLoader.getLightTypeface()
        }

    }

    private fun attachEvents(view: View) {

        loginButton?.setOnClickListener {
            // Both backgrounds are reset to the normal state drawable before validation, so an
            // error highlight from an earlier attempt stays only if the new attempt fails on that
            // field again.
            passwordEditText?.setBackgroundDrawable(ContextCompat.getDrawable(view.context, R.drawable.edittext_states))
            loginEditText?.setBackgroundDrawable(ContextCompat.getDrawable(view.context, R.drawable.edittext_states))

            hideKeyboard(listOf(loginEditText, passwordEditText))
            attemptLogin()
        }

        cannotLoginButton?.setOnClickListener {
            hideKeyboard(listOf(loginEditText, passwordEditText))
            // The recovery and registration screens replace the content container with a back
            // stack entry, so Back returns to this form.
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.content_container, ForgottenPasswordFragment())?.addToBackStack("")?.commit()
        }

        registerAlertButton?.setOnClickListener {
            hideKeyboard(listOf(loginEditText, passwordEditText))
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.content_container, RegisterFragment())?.addToBackStack("")?.commit()
        }
    }

    private fun attemptLogin() {
        login = loginEditText?.text.toString()
        password = passwordEditText?.text.toString()

        loginValid = AppUtils.isValidUsername(login)
        passwordValid = AppUtils.isValidTextLength(password)

        // Checks run in order: emptiness, then username format, then password length, and only the
        // first failure is reported. If both fields are empty, only the login field gets the error
        // drawable, because the else branch is reached only when the login is filled in.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            showErrorMessage(R.string.all_data_required)
            if (TextUtils.isEmpty(login)) {
                loginEditText?.setBackgroundDrawable(resources.getDrawable(R.drawable.input_error))
            } else {
                passwordEditText?.setBackgroundDrawable(resources.getDrawable(R.drawable.input_error))
            }
            return
        } else if (!loginValid) {
            showErrorMessage(R.string.invalid_login)
            loginEditText?.setBackgroundDrawable(resources.getDrawable(R.drawable.input_error))
            return
        } else if (!passwordValid) {
            showErrorMessage(R.string.invalid_password)
            passwordEditText?.setBackgroundDrawable(resources.getDrawable(R.drawable.input_error))
            return
        } else {
            // Buttons stay disabled until the error listener restores them; on success this screen
            // is left instead. Both listeners release the orientation lock.
            loginButton?.isEnabled = false
            cannotLoginButton?.isEnabled = false
            progressBar?.visibility = View.VISIBLE
            AppUtils.lockCurrentOrientation(activity)
            // The login is trimmed of leading and trailing characters up to and including space,
            // while the password is sent exactly as typed.
            loginClient?.fetch("User", "Login", RequestParams.create(login?.trim { it <= ' ' }, password, deviceId),
                    createLoginSuccessListener(), createLoginErrorListener())
        }
    }

    /**
     * The callback's second argument is ignored; only the parsed user list is used.
     */
    private fun createLoginSuccessListener() = ApiRepository.ListCallback<ArrayList<UserInfo>> { result, _ ->

        activity?.let {
            // With a null result nothing runs, so the controls keep the disabled, in-progress
            // state set before the request.
            if (result != null) {
                users.addAll(result)
                val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = sharedPreferences.edit()
                editor.putString("userId", users[0].userId.toString())
                editor.putString("externalId", users[0].externalId)
                editor.putString("login", users[0].login)
                editor.putString("token", users[0].token)
                editor.putString("gender", users[0].gender)
                editor.putBoolean("avatar", users[0].hasAvatar())
                editor.putString("avatarUrl", users[0].avatarUrl)
                editor.putString("timeAvatarChange", users[0].timeAvatarChange)
                // commit writes synchronously, so the stored user data is in place before any
                // navigation below happens.
                editor.commit()

                if (activity != null) {
                    // Releases the orientation lock taken by AppUtils.lockCurrentOrientation
                    // before the request.
                    it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    // Emptied first, so Back from the new HomeFragment lays no earlier screen over it.
                    it.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                    // A source extra of "DRAWER" or "ALERT" finishes the activity, which returns
                    // to the screen that started it. Any other value, or no extra at all, swaps in
                    // HomeFragment without a back stack entry.
                    if (it.intent.extras != null && it.intent.extras?.getString("StartActivity.KEY_SOURCE") != null) {

                        if (it.intent.extras?.getString("StartActivity.KEY_SOURCE") == "DRAWER") {
                            it.finish()
                        } else if (it.intent.extras?.getString("StartActivity.KEY_SOURCE") == "ALERT") {
                            it.finish()
                        } else {
                            it.supportFragmentManager.beginTransaction().replace(R.id.content_container, HomeFragment()).commit()
                        }
                    } else {
                        it.supportFragmentManager.beginTransaction().replace(R.id.content_container, HomeFragment()).commit()
                    }
                }
            }
        }
    }

    private fun createLoginErrorListener() = ApiRepository.ErrorCallback { error ->

        loginButton?.isEnabled = true
        cannotLoginButton?.isEnabled = true
        progressBar?.visibility = View.GONE
        showErrorDialog(error.message)
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun hideKeyboard(views: List<ClearableEditText?>) {
        // When the fragment has no activity, imm is null and no keyboard is hidden.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager?
        views.forEach {
            // The soft keyboard is hidden using each field's window token in turn.
            imm?.hideSoftInputFromWindow(it?.windowToken, 0)
        }
    }

    private fun showErrorMessage(@StringRes message: Int) {
        // Resolves the string resource so validation messages share the dialog path used for
        // request errors.
        showErrorDialog(resources.getString(message))
    }

    private fun showErrorDialog(message: String) {
        val fragmentActivity = activity
        // The dialog is shown only while an activity is attached; otherwise the message is
        // dropped.
        if (fragmentActivity != null) {
            val fragmentManager = fragmentActivity.supportFragmentManager
            MessageDialog.newInstance(message).show(fragmentManager, "")
        }
    }
}
