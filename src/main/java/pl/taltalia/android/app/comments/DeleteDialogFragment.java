/*
 * Shows a two-button delete confirmation in a retained DialogFragment and passes a confirmation on
 * to a single DeleteListener. onCreate retains the instance, onCreateDialog inflates the layout
 * and binds both buttons, and onActivityCreated then attaches their click handlers, so binding
 * must happen before the handlers are set. onStart dims the screen behind the dialog, and the
 * confirm handler closes the dialog before it calls the listener.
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
import androidx.fragment.app.FragmentManager;

import app.browser.AssetsLoader;
import pl.taltalia.android.R;

public class DeleteDialogFragment extends DialogFragment {
    private Button deleteButton;
    private Button cancelButton;

    /**
     * Held only in this field, not in a Bundle; the retained instance set up in onCreate is what
     * keeps it across activity recreation.
     */
    private DeleteListener deleteListener;

    /**
     * Needs bindViews to have filled both button fields first; onActivityCreated calls this after
     * onCreateDialog has run.
     */
    private void setUpClickListeners() {
        cancelButton.setOnClickListener(this::onCancelClick);
        deleteButton.setOnClickListener(this::onConfirmClick);
    }

    private void bindViews(View view) {
        deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setTypeface(AssetsLoader.getRegularTypeface());

        cancelButton = view.findViewById(R.id.cancel_delete_button);
        cancelButton.setTypeface(AssetsLoader.getRegularTypeface());

    }

    private void onCancelClick(View v) {

        getDialog().dismiss();

    }

    /**
     * Dismisses first, then notifies; if no listener was set, confirming only closes the dialog.
     */
    private void onConfirmClick(View v) {

        if (getDialog() != null) {
            getDialog().dismiss();
        }
        if (deleteListener != null) {
            deleteListener.onConfirm();
        }

    }

    @Override
    public void onDestroyView() {
        // A null dismiss message means Dialog sends nothing when dismissed. This is cleared before
        // super.onDestroyView() runs.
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
        // dimAmount runs from 0 (no dimming) to 1 (fully dark), and it takes effect only because
        // FLAG_DIM_BEHIND is added next.
        params.dimAmount = 0.75f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        getDialog().getWindow().setAttributes(params);
        // A tap outside cancels the dialog without calling the listener.
        getDialog().setCanceledOnTouchOutside(true);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent; the AlertDialog attaches the view when setView is applied.
        View view = inflater.inflate(R.layout.delete_alert_fragment, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Theme 0 leaves the theme to DialogFragment's default.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        builder.setView(view);

        bindViews(view);

        return builder.create();
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
    }


    /**
     * Interfaces
     */
    public interface DeleteListener {
        void onConfirm();
    }

    /**
     * Setters
     */
    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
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
        // Keeps this instance, including deleteListener, across activity recreation; onDestroyView
        // checks this flag.
        setRetainInstance(true);
    }

}
