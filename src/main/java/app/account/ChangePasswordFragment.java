/*
 * Collects the old, new and repeated password, checks them locally and sends a change request
 * through ApiRepository, with this fragment receiving both the success and the error callback.
 * onCreateView inflates and binds the views, and onActivityCreated attaches the click listeners
 * afterwards. Save runs the checks and then sendChangePassword, which hides the keyboard, locks
 * the orientation and fetches "User"/"ChangePassword". onList and onError each hide the spinner
 * and unlock the orientation. Success shows the first returned message and finishes the activity,
 * while an error only shows a toast, so the user can try again.
 */
package app.account;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.browser.AppUtils;
import app.browser.AssetsLoader;
import app.network.ApiError;
import app.network.ApiRepository;
import app.network.RequestParams;
import app.screens.Message;
import app.screens.MessageParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.taltalia.android.R;
import pl.taltalia.android.utlis.views.ClearableEditText;

/**
 * Passing this as both callbacks routes every request result back into onList or onError on this
 * same instance.
 */
public class ChangePasswordFragment extends Fragment implements ApiRepository.ListCallback<ArrayList<Message>>, ApiRepository.ErrorCallback {
    private Button cancelButton;
    private TextView labelText;
    private ProgressBar progressBar;
    private Button saveButton;
    private ClearableEditText oldPasswordField;
    private ClearableEditText newPasswordField;
    private ClearableEditText repeatPasswordField;

    /**
     * Shows the spinner and then finishes the host activity; nothing on this path hides the
     * spinner again.
     */
    private void onCancelClicked(View view) {
        progressBar.setVisibility(View.VISIBLE);
        getActivity().finish();
    }

    private void onSaveClicked(View view) {
        submitPasswordChange();
    }

    private void setupListeners() {
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
        saveButton.setOnClickListener(v -> onSaveClicked(v));
    }

    private void submitPasswordChange() {
        // Every space character is removed, not only leading or trailing ones, so "ab cd" becomes
        // "abcd" and a field of only spaces counts as empty.
        String oldPassword = this.oldPasswordField.getText().toString().replaceAll(" ", "");
        String newPassword = this.newPasswordField.getText().toString().replaceAll(" ", "");
        String repeatPassword = this.repeatPasswordField.getText().toString().replaceAll(" ", "");
        // The checks run in field order and each returns early, so only the first empty field is
        // reported; with both old and new empty, only type_old_password is shown.
        if (oldPassword.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.type_old_password), Toast.LENGTH_SHORT).show();
            return;
        } else if (newPassword.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.type_new_password), Toast.LENGTH_SHORT).show();
            return;
        } else if (repeatPassword.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.confirm_new_password), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The length check covers all three values before the match is looked at, so a
            // too-short value is reported as invalid_password even when new and repeat also
            // differ.
            boolean lengthsValid = AppUtils.isValidTextLength(oldPassword) && AppUtils.isValidTextLength(newPassword) && AppUtils.isValidTextLength(repeatPassword);
            boolean passwordsMatch = newPassword.equals(repeatPassword);
            if (!lengthsValid) {
                Toast.makeText(getActivity(), getString(R.string.invalid_password), Toast.LENGTH_SHORT).show();
            } else if (passwordsMatch) {
                // The spinner stays visible until onList or onError hides it.
                this.progressBar.setVisibility(View.VISIBLE);
                sendChangePassword(oldPassword, newPassword, repeatPassword);
            } else {
                Toast.makeText(getActivity(), getString(R.string.passwords_not_identical), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each findViewById result is used at once, so the layout must contain every one of these ids.
     * The inputs get the light typeface and the buttons and label get the regular one.
     */
    private void bindViews(View view) {
        this.oldPasswordField = view.findViewById(R.id.old_password);
        this.oldPasswordField.setTypeface(AssetsLoader.getLightTypeface());
        this.newPasswordField = view.findViewById(R.id.new_password);
        this.newPasswordField.setTypeface(AssetsLoader.getLightTypeface());
        this.repeatPasswordField = view.findViewById(R.id.repeat_new_password);
        this.repeatPasswordField.setTypeface(AssetsLoader.getLightTypeface());
        this.cancelButton = view.findViewById(R.id.cancel);
        this.cancelButton.setTypeface(AssetsLoader.getRegularTypeface());
        this.saveButton = view.findViewById(R.id.save);
        this.saveButton.setTypeface(AssetsLoader.getRegularTypeface());
        this.labelText = view.findViewById(R.id.change_password_label);
        this.labelText.setTypeface(AssetsLoader.getRegularTypeface());
        this.progressBar = view.findViewById(R.id.progress_bar);
    }

    /**
     * Calls hideSoftInputFromWindow with flags 0 once for each given field's window token.
     */
    private void hideKeyboard(List<ClearableEditText> inputs) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        for (ClearableEditText et : inputs) {
            inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_change_password, container, false);
        bindViews(view);
        return view;
    }

    private void sendChangePassword(String oldPassword, String newPassword, String repeatPassword) {
        // The keyboard is hidden and the orientation locked before the request starts.
        hideKeyboard(Arrays.asList(this.newPasswordField, this.oldPasswordField, this.repeatPasswordField));
        // The orientation stays locked until onList or onError resets it to
        // SCREEN_ORIENTATION_UNSPECIFIED.
        AppUtils.lockCurrentOrientation(getActivity());
        // Request parameters come from the default shared preferences plus the three cleaned
        // passwords.
        new ApiRepository(getActivity(), new MessageParser()).fetch("User", "ChangePassword", RequestParams.changePasswordParams(PreferenceManager.getDefaultSharedPreferences(getActivity()), oldPassword, newPassword, repeatPassword), this, this);
    }

    @Override
    public void onList(ArrayList<Message> data, Object tag) {
        // When the fragment is no longer attached, the result is dropped without touching views or
        // orientation.
        if (getActivity() == null) {
            return;
        }
        this.progressBar.setVisibility(View.GONE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Only the first message is shown, so the parsed list must hold at least one item. The
        // application context lets the toast outlive the activity that finish closes next.
        Toast.makeText(getActivity().getApplicationContext(), data.get(0).getMessage(), Toast.LENGTH_LONG).show();
        getActivity().finish();
    }

    @Override
    public void onError(ApiError error) {
        if (getActivity() == null) {
            return;
        }
        this.progressBar.setVisibility(View.GONE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The activity stays open and the fields keep their text, so the user can correct the
        // input and save again.
        Toast.makeText(getActivity().getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    // Views are bound in onCreateView, so listeners are attached afterwards
    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupListeners();
    }
}
