/*
 * Runs the forgotten-password screen, where the user types a login or an email and a tap on the
 * confirm button checks it and sends one User/ForgottenPassword request. onViewCreated builds the
 * repository, binds the views and only then sets the click listener, so every field is filled
 * before a click can arrive. submitForm validates the text, disables the button, shows the
 * progress bar and calls fetch. fetch then runs either the error callback, which restores the
 * button, or the success callback, which empties the back stack and opens HomeFragment. State
 * lives in the fragment's fields and is reused across submits.
 */
package account.changepassword

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.browser.AppUtils
import app.browser.AssetsLoader
import app.browser.MessageDialog
import app.browser.SortSearchFragment
import app.network.ApiError
import app.network.ApiRepository
import app.screens.HomeFragment
import app.screens.Message
import app.screens.MessageParser
import app.views.ViewBinder
import pl.taltalia.android.R
import pl.taltalia.android.utlis.views.ClearableEditText

/**
 * Provide logic for screen that helps user to recover user's login or password.
 *
 */
class ForgottenPasswordFragment : SortSearchFragment() {

    /**
     * View references set in bindViews; they are null until onViewCreated, so every use goes
     * through a safe call.
     */
    private var changePasswordLabel: TextView? = null
    private var emailOrLoginEdit: ClearableEditText? = null
    private var confirmButton: Button? = null
    private var progressBar: ProgressBar? = null

    /**
     * Text read from the field by submitForm; buildParams sends it, so it has to be stored before
     * fetch is called.
     */
    private var loginOrEmail: String? = null
    /**
     * Results of the latest validation; each submit overwrites both.
     */
    private var loginValid = false
    private var emailValid = false
    /**
     * Drives the request; its fetch calls exactly one of the two callbacks built below.
     */
    private var passwordResetClient: ApiRepository? = null
    /**
     * Gathers every list passed to the success callback, in the order they arrive.
     */
    private var resultList: ArrayList<Message>? = null


    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(
            R.layout.fragment_change_password,
            container,
            false
    )

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the input as the view goes; the field still points at this old view until the
        // next bindViews replaces it.
        emailOrLoginEdit?.setText("")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new repository and result list are made each time the view is rebuilt.
        passwordResetClient = ApiRepository(
                activity,
                MessageParser()
        )
        resultList = ArrayList()
        // Must run before attachEvents, because the listener is set through confirmButton, and a
        // null button would skip it without any error.
        bindViews(view)
        attachEvents(view)
    }

    /**
     * Attach OnClick listener for button.
     */
    private fun attachEvents(view: View) {
        // The lambda keeps the root view from onViewCreated, and onConfirmClick takes its context
        // from that view.
        confirmButton?.setOnClickListener { onConfirmClick(view, it) }
    }


    /**
     * Validate form input value an proceed if it is valid.
     */
    private fun onConfirmClick(
            rootView: View,
            clickedView: View
    ) {
        // Reset to the normal background first, so a red error state from an earlier attempt goes
        // away; submitForm marks the field red again if it is still invalid.
        emailOrLoginEdit?.setBackgroundDrawable(ContextCompat.getDrawable(
                rootView.context,
                R.drawable.edittext_states
        ))
        // Runs before submitForm, so the keyboard is gone whichever branch submitForm takes.
        hideKeyboard(listOf(emailOrLoginEdit))
        submitForm()
    }

    /**
     * Grab view instance from inout XML file.
     */
    private fun bindViews(view: View) {
        // A hard cast, so it throws if the layout lacks this ProgressBar.
        progressBar = view.findViewById<View>(R.id.progress_bar_button_confirm) as ProgressBar
        // findAndApply asserts the lookup with !!, so a missing id throws here; the setter object
        // runs as the apply block.
        changePasswordLabel = ViewBinder.findAndApply(
                view, R.id.change_pswd,
                TextViewTypefaceSetter
        )
        emailOrLoginEdit = ViewBinder.findAndApply(
                view, R.id.email_or_login_edit,
                EditTextTypefaceSetter
        )
        confirmButton = ViewBinder.findAndApply(
                view, R.id.confirm_btn,
                ButtonTypefaceSetter
        )
    }

    /**
     * Assigns the regular typeface to a text view.
     *
     */
    private object TextViewTypefaceSetter : (TextView) -> Unit {
        /**
         * Implements the plain function type, which Kotlin accepts where findAndApply expects a
         * block with the view as receiver.
         */
        override fun invoke(view: TextView) {
            view.typeface = AssetsLoader.getRegularTypeface()
        }
    }

    /**
     * Assigns the light typeface to an EditText.
     *
     */
    private object EditTextTypefaceSetter : (ClearableEditText) -> Unit {
        override fun invoke(view: ClearableEditText) {
            // Same light typeface as the button, unlike the regular one used for the label.
            view.typeface = AssetsLoader.getLightTypeface()
        }
    }

    /**
     * Assigns the light typeface to a button.
     *
     */
    private object ButtonTypefaceSetter : (Button) -> Unit {
        override fun invoke(view: Button) {
            view.typeface = AssetsLoader.getLightTypeface()
        }
    }

    /**
     * Build params for [ApiRepository.fetch].
     *
     * @return map of key/value params passed to the request
     */
    private fun buildParams(): HashMap<String, String?> {
        // An anonymous HashMap subclass filled in its init block; the result holds exactly one
        // entry, keyed "login_email".
        return object : HashMap<String, String?>() {
            init {
                // Removes every space before sending, e.g. "jan kowalski" becomes "jankowalski"; a
                // null loginOrEmail is sent as a null value.
                put("login_email", loginOrEmail?.replace(" ".toRegex(), ""))
            }
        }
    }

    /**
     * Hide device key board.
     */
    private fun hideKeyboard(viewsList: List<ClearableEditText?>) {
        // Returns without hiding the keyboard when detached or when the service is unavailable.
        val imm: InputMethodManager = activity
                ?.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as? InputMethodManager ?: return

        // Each field's window token is passed in turn; flags 0 asks for no special hiding
        // behaviour.
        for (view in viewsList) {
            imm.hideSoftInputFromWindow(
                    view?.windowToken,
                    0
            )
        }
    }

    /**
     * Callback to handle error from response.
     */
    private fun createErrorCallback(): ApiRepository.ErrorCallback {
        // A fresh callback per request; it undoes what submitForm set before fetch, the disabled
        // button and the visible progress bar.
        return ApiRepository.ErrorCallback { error: ApiError ->
            confirmButton?.isEnabled = true
            progressBar?.visibility = View.GONE

            // A 500 is reported as a connection problem; any other code shows the server's message
            // in a dialog.
            if (error.code == 500) {
                // For example, code 500 gives a short no-connection toast, while 400 opens a
                // dialog with error.message.
                Toast.makeText(
                        activity,
                        R.string.no_connection,
                        Toast.LENGTH_SHORT
                ).show()
            } else {
                showErrorDialog(error.message)
            }
        }
    }

    /**
     * Callback to handle success data from response.
     */
    private fun createSuccessCallback(): ApiRepository.ListCallback<ArrayList<Message>?> {
        // The button is not re-enabled on success, because this screen is replaced below.
        return ApiRepository.ListCallback<ArrayList<Message>?> { list, data ->
            if (list == null) {
                return@ListCallback
            }
            resultList?.addAll(list)
            // On success, replace the whole content container with the home screen, on an emptied
            // back stack.
            activity?.supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // The replace is not added to the back stack, so pressing back from HomeFragment does
            // not return here.
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(
                            R.id.content_container,
                            HomeFragment()
                    )
                    ?.commit()
            Toast.makeText(
                    activity,
                    R.string.change_pass_info,
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Validate form fields and proceed if data is valid.
     */
    private fun submitForm() {
        // No dialog or request is made when the fragment is detached; input is validated as typed,
        // spaces included.
        val context: Context = activity ?: return
        // Read on every submit, so the request always sends the latest text, never a stale value.
        loginOrEmail = emailOrLoginEdit?.text.toString()
            // Both checks see the same text; the server receives only that text, not which check
            // passed.
            loginValid = AppUtils.isValidUsername(loginOrEmail)
            emailValid = AppUtils.isValidEmail(loginOrEmail)
        // Input is accepted if it passes either check; only when both fail is the field marked
        // red.
        if (!loginValid && !emailValid) {
                emailOrLoginEdit?.setBackgroundDrawable(
                        ContextCompat.getDrawable(context, R.drawable.input_error)
                )
            // resources needs the fragment to be attached, which the early return above ensures.
            showErrorDialog(resources.getString(R.string.invalid_login_mail))
        } else if (AppUtils.isNetworkAvailable(context)) {
            // Disabled until a callback runs, so repeated taps do not send duplicate requests.
            confirmButton?.isEnabled = false
            progressBar?.visibility = View.VISIBLE
            // buildParams runs at this call, so it reads the loginOrEmail stored just above.
            passwordResetClient?.fetch(
                    "User",
                     "ForgottenPassword",
                     buildParams(),
                     createSuccessCallback(),
                     createErrorCallback()
            )
        } else {
            // Nothing is sent and the button stays enabled, so the user can tap again once online.
            Toast.makeText(
                    context,
                    R.string.no_connection,
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Display error dialog on screen.
     */
    private fun showErrorDialog(message: String) {
        // Copied to a local val so the null check holds as a smart cast; the activity property is
        // a getter that could return a different value on each read.
        val activity = activity
        // Shows nothing when the fragment is not attached.
        if (activity != null) {
            val fragmentManager = activity.supportFragmentManager
            MessageDialog.newInstance(message).show(fragmentManager, "")
        }
    }

}
