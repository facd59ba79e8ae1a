/*
 * Shows a message with a single OK button in a dialog that dims its background and closes on an
 * outside touch. newInstance stores the text in the arguments under "KEY_MESSAGE". onCreateDialog
 * inflates the layout and binds the views; onActivityCreated runs afterwards, attaching the OK
 * listener and setting the text. The fragment is retained across configuration changes.
 */
package app.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import pl.taltalia.android.R;

public class MessageDialog extends DialogFragment {

    private Button okButton;
    private TextView messageView;

    private void bindListeners() {
        okButton.setOnClickListener(this::onOkClicked);
    }

    /**
     * Uses AssetsLoader typefaces, so AssetsLoader.init must have run, or IllegalStateException is
     * thrown here.
     */
    private void bindViews(View layout) {
        messageView = layout.findViewById(R.id.message_text_view);
        messageView.setTypeface(AssetsLoader.getRegularTypeface());
        okButton = layout.findViewById(R.id.message_ok_button);
        okButton.setTypeface(AssetsLoader.getRegularTypeface());
    }

    private void onOkClicked(final View v) {
        getDialog().dismiss();
    }

    public static MessageDialog newInstance(String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("KEY_MESSAGE", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message before delegating, but only when a dialog exists and the
        // instance is retained.
        if (!Objects.isNull(getDialog()) && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(Objects.isNull(getDialog())) {
            return;
        }

        // dimAmount 0.75 darkens what lies behind the dialog, and FLAG_DIM_BEHIND makes that value
        // take effect.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.dimAmount = 0.75f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        getDialog().getWindow().setAttributes(params);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.message_alert_fragment, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setStyle(STYLE_NO_TITLE, 0);
        builder.setView(layout);

        bindViews(layout);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindListeners();
        // newInstance(null) stores a null value, for which getString returns the empty default.
        messageView.setText(getArguments().getString("KEY_MESSAGE", ""));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment instance, and with it the message arguments, across
        // configuration changes.
        setRetainInstance(true);
    }
}
