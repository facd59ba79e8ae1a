/*
 * Lets the user replace the e-mail address saved in the default shared preferences. Both inputs
 * are checked locally, then a "User"/"ChangeEmail" request is sent through ApiRepository. The
 * fragment is both the list callback and the error callback, so every request ends in onList or
 * onError. Each of these hides the progress bar and clears the orientation lock. The address is
 * kept in newEmail between submitChange and onList, which writes it under "email" and finishes the
 * activity. Views are bound in onViewCreated and read with !!, so the click handlers rely on that
 * binding having run.
 */
package app.account

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.browser.AppUtils
import app.browser.AssetsLoader
import app.network.ApiError
import app.network.ApiRepository
import app.network.RequestParams
import app.screens.Message
import app.screens.MessageParser
import app.views.ViewBinder
import pl.taltalia.android.R
import pl.taltalia.android.utlis.views.ClearableEditText
import java.util.Arrays

class ChangeEmailFragment : Fragment(), ApiRepository.ListCallback<ArrayList<Message>>, ApiRepository.ErrorCallback {

    private var emailLabel: TextView? = null
    private var newEmailField: ClearableEditText? = null
    private var passwordField: ClearableEditText? = null
    private var cancelButton: Button? = null
    private var saveButton: Button? = null
    private var progressBar: ProgressBar? = null

    /**
     * Holds the new address with spaces already removed, and onList writes this value to
     * preferences.
     */
    private var newEmail: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        bindClickListeners()
    }

    private fun bindClickListeners() {
        cancelButton!!.setOnClickListener {
            onCancelClicked(it)
        }

        saveButton!!.setOnClickListener {
            onSaveClicked(it)
        }
    }

    private fun onCancelClicked(view: View) {
        // Only shows the spinner and closes the host activity, so any values typed in are dropped.
        progressBar!!.visibility = View.VISIBLE
        activity?.finish()
    }

    private fun onSaveClicked(view: View) {
        submitChange()
    }

    private fun submitChange() {
        val newEmailText = Regex(" ").replace(newEmailField!!.text.toString(), "")
        // Stored before validation, because sendChangeRequest and onList read this field rather
        // than a parameter.
        newEmail = newEmailText

        val passwordText = Regex(" ").replace(passwordField!!.text.toString(), "")

        if (newEmailText.isEmpty()) {
            Toast.makeText(activity, getString(R.string.type_new_email), Toast.LENGTH_SHORT).show()
            return
        }

        if (passwordText.isEmpty()) {
            Toast.makeText(activity, getString(R.string.type_password), Toast.LENGTH_SHORT).show()
            return
        }

        val isEmailValid = AppUtils.isValidEmail(newEmailText)
        val isPasswordValid = AppUtils.isValidTextLength(passwordText)

        // Branches are checked in order, so when both values are invalid only the e-mail toast
        // appears. The password toast shows only when the e-mail passed and the password failed.
        when {
            isEmailValid && isPasswordValid -> {
                progressBar!!.visibility = View.VISIBLE
                sendChangeRequest(passwordText)
            }
            isEmailValid == false ->
                Toast.makeText(activity, getString(R.string.invalid_mail), Toast.LENGTH_SHORT).show()
            isPasswordValid == false ->
                Toast.makeText(activity, getString(R.string.invalid_password), Toast.LENGTH_SHORT).show()
        }
    }

    private fun bindViews(view: View) {
        newEmailField = ViewBinder.findAndApply<ClearableEditText>(view, R.id.new_email) {
            typeface = AssetsLoader.getLightTypeface()
        }

        emailLabel = ViewBinder.findAndApply<TextView>(view, R.id.change_email_label) {
            typeface = AssetsLoader.getRegularTypeface()
            // The label shows the address currently stored under "email", the same key that onList
            // overwrites on success.
            val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val email = sharedPrefs.getString("email", "")
            text = getString(R.string.change_email_label, email)
        }

        passwordField = ViewBinder.findAndApply<ClearableEditText>(view, R.id.password) {
            typeface = AssetsLoader.getLightTypeface()
        }

        cancelButton = ViewBinder.findAndApply<Button>(view, R.id.cancel) {
            typeface = AssetsLoader.getRegularTypeface()
        }

        saveButton = ViewBinder.findAndApply<Button>(view, R.id.save) {
            typeface = AssetsLoader.getRegularTypeface()
        }

        progressBar = view.findViewById(R.id.progress_bar)
    }

    /**
     * Does nothing once the fragment is detached and activity is null. Every field's window token
     * is passed in turn, so the keyboard is hidden whichever field had focus.
     */
    private fun hideKeyboard(fields: List<ClearableEditText?>) {
        activity?.let {
            val inputMethodManager: InputMethodManager = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            fields.forEach {
                inputMethodManager.hideSoftInputFromWindow(it?.windowToken, 0)
            }
        }
    }

    private fun sendChangeRequest(password: String) {
        val fields = Arrays.asList(newEmailField, passwordField)
        hideKeyboard(fields)
        // The orientation stays locked until onError or onList resets it to unspecified.
        AppUtils.lockCurrentOrientation(activity)
        val repository = ApiRepository(activity, MessageParser())
        val shared: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Reads newEmail, which submitChange sets before it calls here, so the request carries the
        // same address that onList later saves.
        val params = RequestParams.build(shared, password, newEmail)
        // The fragment is given as both the list callback and the error callback, so the result
        // comes back through onList and a failure through onError.
        repository.fetch("User", "ChangeEmail", params, this, this)
    }

    override fun onError(error: ApiError) {
        // If the fragment is no longer attached, nothing is done: the spinner and orientation are
        // left as they were.
        activity?.let {
            progressBar!!.visibility = View.GONE
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            Toast.makeText(it.applicationContext, error.message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onList(result: ArrayList<Message>?, tag: Any?) {
        activity?.let { activity ->
            progressBar!!.visibility = View.GONE
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            // Only the first message is shown. A null or empty result shows no toast, but the
            // address is still saved and the activity closed.
            result?.getOrNull(0)?.let {
                Toast.makeText(activity.applicationContext, it.message, Toast.LENGTH_LONG).show()
            }
            val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val prefEditor: SharedPreferences.Editor = sharedPrefs.edit()
            // commit writes the value synchronously, so it is stored before finish runs.
            prefEditor.putString("email", newEmail).commit()
            activity.finish()
        }
    }
}
