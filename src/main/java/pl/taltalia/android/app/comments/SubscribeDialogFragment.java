/*
 * Shows a subscribe confirmation dialog in a retained DialogFragment and notifies one
 * SubscribeListener on confirmation. The calls run in lifecycle order: onCreate retains the
 * instance, onCreateDialog inflates the layout and binds the two buttons, and onActivityCreated
 * attaches the click handlers once the buttons are bound. onStart dims what lies behind the
 * dialog, and confirming closes the dialog before the listener is called.
 */
package pl.taltalia.android.app.comments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.browser.AssetsLoader;
import pl.taltalia.android.R;

public class SubscribeDialogFragment extends DialogFragment {
    private Button subscribeButton;
    private Button cancelButton;

    /**
     * Lives only in this field; retaining the instance in onCreate keeps it across activity
     * recreation without a Bundle.
     */
    private SubscribeListener subscribeListener;

    /**
     * Both button fields must already be set by bindViews; onActivityCreated calls this only after
     * onCreateDialog.
     */
    private void setUpClickListeners() {
        cancelButton.setOnClickListener(this::onCancelClick);
        subscribeButton.setOnClickListener(this::onConfirmClick);
    }

    private void bindViews(View view) {

        subscribeButton = view.findViewById(R.id.subscribe_button);
        subscribeButton.setTypeface(AssetsLoader.getRegularTypeface());

        cancelButton = view.findViewById(R.id.cancel_subscribe_button);
        cancelButton.setTypeface(AssetsLoader.getRegularTypeface());

    }

    private void onCancelClick(View v) {

        getDialog().dismiss();

    }

    /**
     * Closes the dialog, then notifies; when no listener is set the click just dismisses.
     */
    private void onConfirmClick(View v) {

        if (getDialog() != null) {
            getDialog().dismiss();
        }
        if (subscribeListener != null) {
            subscribeListener.onConfirm();
        }

    }

    @Override
    public void onDestroyView() {
        // A null dismiss message stops Dialog from sending one on dismissal. This applies only
        // with a dialog present and getRetainInstance() true, before super.onDestroyView().
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) return;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // A dimAmount of 0.75, on a range from 0 for none to 1 for black, darkens the background
        // strongly, and it works only with FLAG_DIM_BEHIND set below.
        params.dimAmount = 0.75f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        getDialog().getWindow().setAttributes(params);
        // A tap outside the dialog cancels it without calling the listener.
        getDialog().setCanceledOnTouchOutside(true);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is given here; setView on the builder places the view inside the dialog.
        View view = inflater.inflate(R.layout.subscribe_alert_fragment, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Passing 0 as the theme keeps DialogFragment's default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        builder.setView(view);

        bindViews(view);

        return builder.create();
    }


    /**
     * Interfaces
     */
    public interface SubscribeListener {
        void onConfirm();
    }

    /**
     * Setters
     */
    public void setSubscribeListener(SubscribeListener subscribeListener) {
        this.subscribeListener = subscribeListener;
    }

    /**
     * LifeCycle
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpClickListeners();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and subscribeListener when the activity is recreated; onDestroyView
        // checks this flag.
        setRetainInstance(true);
    }

}
