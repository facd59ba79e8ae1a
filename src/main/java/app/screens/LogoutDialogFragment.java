package app.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.d_2;

import app.browser.AssetsLoader;

public class LogoutDialogFragment extends d_2 {

    private Button logoutButton;
    private Button cancelButton;

    private LogoutListener listener;

    private void setClickListeners() {
        // Both buttons must already be bound by bindViews, or setOnClickListener throws on a null
        // field.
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
        c2().dismiss();
    }

    private void onLogoutClicked(View v) {
        // The dialog is dismissed before the listener is told. With no listener set, a click only
        // closes the dialog.
        if (c2() != null)
            c2().dismiss();
        if (listener != null)
            listener.onLogout();
    }

    @Override
    public void G0() {
        Dialog dialog = c2();
        // A retained dialog drops its dismiss message before the view goes away
        if (dialog != null && U())
            dialog.setDismissMessage(null);

        super.G0();
    }

    @Override
    public void W0() {
        super.W0();
        Dialog dialog = c2();
        if (dialog == null) {

            return;
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Dims the content behind the dialog at 0.75. FLAG_DIM_BEHIND is what makes dimAmount take
        // effect.
        params.dimAmount = 0.75f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public Dialog e2(Bundle savedInstanceState) {
        LayoutInflater inflater = r().getLayoutInflater();
        // Inflated without a parent because the builder attaches it through setView.
        View newView = inflater.inflate(pl.taltalia.android.R.layout.logout_alert_fragment, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(r());
        j2(1, 0);

        builder.setView(newView);
        bindViews(newView);
        return builder.create();
    }

    public void setListener(LogoutListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to act on a confirmed logout. It runs after the dialog is dismissed.
     */
    public interface LogoutListener {
        void onLogout();
    }

    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);
        setClickListeners();
    }

    @Override
    public void z0(Bundle savedInstanceState) {
        super.z0(savedInstanceState);
        S1(true);
    }
}
