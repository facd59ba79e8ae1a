/*
 * Shows a retained dialog that asks whether to open a web address and, on confirmation, hands it
 * to whatever app views URIs. newInstance stores the address in the arguments bundle, and
 * onGotoClick reads it back. The lifecycle sets the order: onCreateDialog inflates the layout and
 * findViews stores both buttons, and only later does onActivityCreated bind their listeners.
 * onStart dims the screen behind the window and lets a touch outside close it.
 */
package app.notification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.browser.AssetsLoader;

import pl.taltalia.android.R;

public class NotificationDialog extends DialogFragment {

    private Button cancelButton;
    private Button gotoButton;

    private void bindButtons() {
        cancelButton.setOnClickListener((v) -> onCancelClick(v));
        gotoButton.setOnClickListener((v) -> onGotoClick(v));
    }

    private void findViews(View v) {
        TextView textView = v.findViewById(R.id.go_to_www);
        textView.setTypeface(AssetsLoader.getLightTypeface());

        cancelButton = v.findViewById(R.id.cancel_goto_www);
        cancelButton.setTypeface(AssetsLoader.getMediumTypeface());

        gotoButton = v.findViewById(R.id.goto_www);
        gotoButton.setTypeface(AssetsLoader.getMediumTypeface());
    }

    private void openUrl(String url) {
        // A null or empty address is skipped, so the dialog then just closes.
        if (url == null || url.length() <= 0) return;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void onCancelClick(View v) {
        getDialog().dismiss();
    }

    private void onGotoClick(View v) {
        openUrl(getArguments().getString("url"));
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    public static NotificationDialog newInstance(String url) {
        NotificationDialog fragment = new NotificationDialog();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed along with its view
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // dimAmount only takes effect with FLAG_DIM_BEHIND set; the flag is OR-ed in so the
        // window's other flags are kept.
        lp.dimAmount = 0.75f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getDialog().getWindow().setAttributes(lp);

        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is passed because the dialog builder attaches the view, not a container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setStyle(STYLE_NO_TITLE, 0);
        builder.setView(view);

        findViews(view);

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance across configuration changes, which onDestroyView relies on
        // to keep the dialog open.
        setRetainInstance(true);
    }
}
