/*
 * Runs a sign-up form that checks the fields on the device, sends a register request and, on
 * success, stores the returned account in the default shared preferences before leaving the
 * screen. onViewCreated builds the API client, binds the views and attaches the click handlers. A
 * click on the register button goes to submitRegistration, which passes the request to the API
 * together with successCallback and errorCallback. Screen rotation is locked from submit until a
 * failed check or a callback unlocks it. The register button stays disabled and the progress bar
 * stays visible while a request is pending.
 */
package register

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.account.UserInfo
import app.account.UserJsonParser
import app.browser.AppUtils
import app.browser.AssetsLoader
import app.browser.MessageDialog
import app.browser.SortSearchFragment
import app.network.ApiRepository
import app.network.ApiRepository.ErrorCallback
import app.network.ApiRepository.ListCallback
import app.network.RequestParams
import app.screens.HomeFragment
import app.views.ViewBinder
import account.changepassword.LoginFragment
import pl.taltalia.android.App
import pl.taltalia.android.R
import pl.taltalia.android.start.StartActivity
import pl.taltalia.android.utlis.views.ClearableEditText

class RegisterFragment : SortSearchFragment() {

    private var hostActivity: StartActivity? = null
    private var registerApi: ApiRepository? = null
    private var progressBar: ProgressBar? = null
    private var emailField: ClearableEditText? = null
    private var loginField: ClearableEditText? = null
    private var passwordField: ClearableEditText? = null
    private var alertButton: Button? = null
    private var registerButton: Button? = null
    private var sexGroup: RadioGroup? = null
    private var sendContentGroup: RadioGroup? = null
    private var termsCheckBox: CheckBox? = null
    /**
     * Holds "F" or "M" across submits, so a gender chosen earlier still counts if no radio button
     * is checked later.
     */
    private var sex: String? = null
    /**
     * Sent with the register request; it stays null if the fragment had no activity in
     * onViewCreated.
     */
    private var androidId: String? = null
    /**
     * Only grows, because nothing clears it; successCallback stores the fields of element 0.
     */
    private var users: MutableList<UserInfo> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.register_fragment, container, false)
    }

    @SuppressLint("HardwareIds")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            (activity.application as? App)?.trackScreen(activity, "Rejestracja", RegisterFragment::class.java.simpleName)
            androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        }

        // The parser makes the success result arrive as a list of UserInfo, which successCallback
        // consumes.
        registerApi = ApiRepository(activity, UserJsonParser())
        initViews(view)
        attachEvents(view)
    }

    private fun attachEvents(view: View) {
        // Every field gets its normal background back before validation runs, so only the field
        // that fails this attempt is marked with the error drawable.
        registerButton?.setOnClickListener { clickView ->
            passwordField?.setBackgroundDrawable(ContextCompat.getDrawable(view.context, R.drawable.edittext_states))
            loginField?.setBackgroundDrawable(ContextCompat.getDrawable(view.context, R.drawable.edittext_states))
            emailField?.setBackgroundDrawable(ContextCompat.getDrawable(view.context, R.drawable.edittext_states))
            hideKeyboard(listOf(loginField, passwordField, emailField))
            submitRegistration()
        }
        // Opens the login screen; because of the back stack entry, Back returns to this form.
        alertButton?.setOnClickListener { v ->
            hideKeyboard(listOf(loginField, passwordField, emailField))
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.content_container, LoginFragment())
                ?.addToBackStack("")
                ?.commit()
        }
    }

    /**
     * Login and password are emptied each time the fragment resumes, while the email is kept.
     */
    override fun onResume() {
        super.onResume()
        listOf(loginField, passwordField).forEach { field ->
            field?.setText("")
        }
    }

    private fun initViews(view: View) {
        // Yields null when the fragment is detached; an activity of any other type throws here.
        hostActivity = activity as StartActivity?
        progressBar = view.findViewById(R.id.progress_bar_button)
        emailField = ViewBinder.findAndApply(view, R.id.email_edittext) {
            typeface = AssetsLoader.getRegularTypeface()
        }
        loginField = ViewBinder.findAndApply(view, R.id.login_edittext) {
            typeface = AssetsLoader.getRegularTypeface()
        }
        passwordField = ViewBinder.findAndApply(view, R.id.password_edittext) {
            typeface = AssetsLoader.getRegularTypeface()
        }
        // Throws at once if the layout has no have_account view.
        view.findViewById<TextView>(R.id.have_account)!!.typeface = AssetsLoader.getLightTypeface()
        alertButton = ViewBinder.findAndApply(view, R.id.login_alert_btn) {
            typeface = AssetsLoader.getLightTypeface()
        }
        registerButton = ViewBinder.findAndApply(view, R.id.register_btn) {
            typeface = AssetsLoader.getLightTypeface()
        }
        sexGroup = view.findViewById(R.id.radio_sex)
        sendContentGroup = view.findViewById(R.id.radio_send_content_email)
        // The label is built from an HTML string resource, and LinkMovementMethod makes the
        // embedded terms link open on tap.
        termsCheckBox = ViewBinder.findAndApply(view, R.id.terms) {
            val htmlText = getString(R.string.register_terms_label, "http://www.site.example/str,64,regulamin.html?t=1")
            text = Html.fromHtml(htmlText)
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Uses each field's window token; a null entry gives a null token, which the input manager
     * does not act on.
     */
    private fun hideKeyboard(editFields: List<ClearableEditText?>) {
        val im = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        editFields.forEach {
            im?.hideSoftInputFromWindow(it?.windowToken, 0)
        }
    }

    /**
     * Also releases the rotation lock set in submitRegistration, since a failed check ends the
     * attempt.
     */
    private fun showErrorResource(messageResId: Int) {
        showErrorDialog(resources.getString(messageResId))
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Undoes the pending state that submitRegistration set and unlocks rotation. A code of 500
     * shows a short no-connection toast, and any other code shows the server message in a dialog.
     */
    private fun errorCallback(): ErrorCallback {
        return ErrorCallback { error ->
            progressBar?.visibility = View.GONE
            registerButton?.isEnabled = true
            if (error.code == 500) {
                Toast
                    .makeText(activity, R.string.no_connection, Toast.LENGTH_SHORT)
                    .show()
            } else {
                showErrorDialog(error.message)
            }
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Nothing is done when the fragment is detached or the result is null. In that case the button
     * stays disabled and rotation stays locked.
     */
    private fun successCallback(): ListCallback<ArrayList<UserInfo>?> {
        return ListCallback { result, _ ->
            val currentActivity = activity
            if (currentActivity != null && result != null) {
                users.addAll(result)

                hostActivity?.initialized = true

                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                val editor = prefs.edit()

                // clear() also removes every other key in the default preferences, not just the
                // account keys written below.
                editor.clear()
                editor.putString("userId", users[0].userId.toString())
                editor.putString("externalId", users[0].externalId)
                editor.putString("login", users[0].login)
                editor.putString("token", users[0].token)
                editor.putString("gender", users[0].gender)
                editor.putBoolean("avatar", users[0].hasAvatar())
                editor.putString("avatarUrl", users[0].avatarUrl)
                editor.putString("timeAvatarChange", users[0].timeAvatarChange)
                // apply() writes to disk in the background, so the values are visible in memory at
                // once but may not be on disk yet.
                editor.apply()

                activity?.let { fragmentActivity ->
                    fragmentActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    // A source of "DRAWER" only finishes the activity and returns to its caller. A
                    // missing or different source goes on to the home screen.
                    val intentSource = fragmentActivity.intent?.getStringExtra("StartActivity.KEY_SOURCE")
                    if (intentSource != null) {
                        if (intentSource == "DRAWER") {
                            fragmentActivity.finish()
                            return@ListCallback
                        }
                    }
                    // Popping with a null name and INCLUSIVE empties the whole back stack, so Back
                    // from home cannot return to this form or the login screen.
                    fragmentActivity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    fragmentActivity.supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.content_container, HomeFragment())
                        .commit()
                }
            }
        }
    }

    private fun submitRegistration() {
        // Rotation is locked while the form is checked and sent. Every failed check unlocks it
        // through showErrorResource, and errorCallback or successCallback once the answer comes.
        AppUtils.lockCurrentOrientation(activity)
        // A null field gives the text "null" here, because toString is called on a null value.
        val username = loginField?.text.toString()
        val password = passwordField?.text.toString()
        val email = emailField?.text.toString()

        val sexId = sexGroup?.checkedRadioButtonId

        // Without a checked option the previous choice is kept
        sex = when (sexId) {
            R.id.female -> "F"
            R.id.male -> "M"
            else -> sex
        }

        val contentId = sendContentGroup?.checkedRadioButtonId
        // Both start false, and only a checked yes or no button changes them. For example,
        // content_yes gives answered = true and newsletter = true, while no selection gives
        // answered = false.
        var contentAnswered = false
        var newsletter = false

        when (contentId) {
            R.id.content_no -> contentAnswered = true
            R.id.content_yes -> {
                contentAnswered = true
                newsletter = true
            }
        }

        // Only the first failing check is reported. For example, a bad email together with login
        // equal to password shows only the email error.
        if (!AppUtils.isValidEmail(email)) {
            showErrorResource(R.string.invalid_mail)
            emailField?.setBackgroundDrawable(resources.getDrawable(R.drawable.input_error))
            return
        } else if (!AppUtils.isValidUsername(username)) {
            showErrorResource(R.string.invalid_login)
            loginField?.setBackgroundDrawable(resources.getDrawable(R.drawable.input_error))
            return
        } else if (!AppUtils.isValidTextLength(password)) {
            showErrorResource(R.string.invalid_password)
            passwordField?.setBackgroundDrawable(resources.getDrawable(R.drawable.input_error))
            return
        } else if (username == password) {
            showErrorResource(R.string.identical)
            passwordField?.setBackgroundDrawable(resources.getDrawable(R.drawable.input_error))
            return
        } else if (sex == null) {
            showErrorResource(R.string.sex_required)
            return
        } else if (!contentAnswered) {
            showErrorResource(R.string.send_content_on_email_required)
            return
        }
        // With no terms checkbox in the layout this check is skipped, and the terms flag is then
        // sent as false.
        val currentTerms = termsCheckBox
        if (currentTerms != null && !currentTerms.isChecked) {
            showErrorResource(R.string.register_error_terms)
            return
        }

        if (sex != null) {
            // The predicate strips leading and trailing spaces and control characters. Login and
            // email are trimmed this way, but the password is sent exactly as typed.
            val trimmedLogin = username.trim { it <= ' ' }
            val userEmail = email.trim { it <= ' ' }
            registerApi?.fetch("User", "Register",
                RequestParams.register(trimmedLogin, userEmail, password, sex, androidId,
                    newsletter, currentTerms != null && currentTerms.isChecked),
                successCallback(), errorCallback())
            // These run after fetch is called and are undone only by errorCallback. After a
            // success the form is replaced or the activity finishes.
            registerButton?.isEnabled = false
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing when the fragment has no activity, so messages that arrive after detach are
     * dropped.
     */
    private fun showErrorDialog(msg: String) {
        activity?.let { activity ->
            val manager = activity.supportFragmentManager
            MessageDialog.newInstance(msg).show(manager, "")
        }
    }
}
