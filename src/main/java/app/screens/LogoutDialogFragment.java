/*
 * Shows a logout confirmation dialog with Logout and Cancel buttons and reports a confirmed logout
 * through LogoutListener. onCreateDialog inflates the layout into an AlertDialog and binds the
 * buttons, onActivityCreated attaches their click handlers, and onStart dims the screen behind and
 * lets an outside touch dismiss it. The instance is retained, so the listener set by the caller
 * stays across configuration changes.
 */
package app.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.browser.AssetsLoader;

public class LogoutDialogFragment extends DialogFragment {

    private Button logoutButton;
    private Button cancelButton;

    private LogoutListener listener;

    private void setClickListeners() {
        // Cancel only dismisses. Logout dismisses and then notifies the listener.
        cancelButton.setOnClickListener(v -> dismissDialog(v));
        logoutButton.setOnClickListener(v -> onLogoutClicked(v));
    }

    private void bindViews(View view) {
        logoutButton = view.findViewById(pl.taltalia.android.R.id.logout_button);
        logoutButton.setTypeface(AssetsLoader.getRegularTypeface());
        cancelButton = view.findViewById(pl.taltalia.android.R.id.cancel_logout_button);
        cancelButton.setTypeface(AssetsLoader.getRegularTypeface());
    }

    private void dismissDialog(View v) {
        getDialog().dismiss();
    }

    /**
     * With no listener set, the dialog simply closes.
     */
    private void onLogoutClicked(View v) {
        if (getDialog() != null)
            getDialog().dismiss();
        if (listener != null)
            listener.onLogout();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // A retained dialog drops its dismiss message before the view goes away
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {

            return;
        }
        // 0.75 dims most of the screen behind the dialog.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.75f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View newView = inflater.inflate(pl.taltalia.android.R.layout.logout_alert_fragment, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setStyle(STYLE_NO_TITLE, 0);

        // The buttons are looked up in the inflated layout before the dialog is built, so the
        // click handlers can be attached later.
        builder.setView(newView);
        bindViews(newView);
        return builder.create();
    }

    public void setListener(LogoutListener listener) {
        this.listener = listener;
    }

    public interface LogoutListener {
        void onLogout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on bindViews having run in onCreateDialog, or the button fields are still null.
        setClickListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the listener field across configuration changes.
        setRetainInstance(true);
    }
}
