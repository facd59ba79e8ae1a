/*
 * Shows a login prompt dialog with an optional custom message. newInstance stores the message in
 * the arguments. onCreateDialog inflates the layout and binds the views, which also applies the
 * message, and onActivityCreated then wires the buttons. onStart dims the content behind the
 * dialog and lets a tap outside cancel it. Login opens StartActivity and dismisses the dialog,
 * while cancel just cancels it.
 */
package app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.browser.AssetsLoader;

import pl.taltalia.android.R;
import pl.taltalia.android.start.StartActivity;

public class LoginAlertFragment extends DialogFragment {
    private Button cancelButton;
    private TextView alertText;
    private Button loginButton;

    // The message travels in the arguments, so the framework can recreate the dialog.
    public static LoginAlertFragment newInstance(String message) {
        LoginAlertFragment fragment = new LoginAlertFragment();
        Bundle args = new Bundle();
        args.putString("KEY_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    private void onLoginClicked(View view) {
        Intent intent = new Intent(getActivity(), StartActivity.class);
        // These extras tell StartActivity to show its login content and that it was opened from
        // this alert.
        intent.putExtra("StartActivity.KEY_CONTENT", "LOGIN");
        intent.putExtra("StartActivity.KEY_SOURCE", "ALERT");
        startActivity(intent);
        // dismiss, unlike cancel, does not notify a cancel listener, so only the cancel button and
        // outside taps count as a cancel.
        getDialog().dismiss();
    }

    private void onCancelClicked(View view) {
        // Same outcome as tapping outside the dialog, which onStart enables.
        getDialog().cancel();
    }

    // Buttons are bound in onCreateDialog, so listeners are attached afterwards
    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupListeners();
    }

    private void setupListeners() {
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                LoginAlertFragment.this.onCancelClicked(view);
            }
        });
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                LoginAlertFragment.this.onLoginClicked(view);
            }
        });
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null parent is needed because AlertDialog supplies its own container for the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.login_register_alert_fragment, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
        bindViews(view);
        return builder.create();
    }

    @Override // androidx.fragment.app.DialogFragment, androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        // No dialog exists when the fragment is shown as a plain fragment, so the window setup is
        // skipped.
        if (getDialog() == null) {
            return;
        }
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        attributes.dimAmount = 0.75f;
        // Without FLAG_DIM_BEHIND the 0.75 dimAmount has no effect.
        attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void bindViews(View view) {
        this.alertText = view.findViewById(R.id.alert_text);
        this.alertText.setTypeface(AssetsLoader.getRegularTypeface());
        String message = getArguments().getString("KEY_MESSAGE");
        // A null or empty message keeps the default text from the layout.
        if (message != null && !message.isEmpty()) {
            this.alertText.setText(message);
        }
        this.loginButton = view.findViewById(R.id.login_alert);
        this.loginButton.setTypeface(AssetsLoader.getRegularTypeface());
        this.cancelButton = view.findViewById(R.id.cancel_alert);
        this.cancelButton.setTypeface(AssetsLoader.getRegularTypeface());
    }
}
