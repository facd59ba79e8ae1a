/*
 * Shows a confirm-or-cancel report dialog in a retained DialogFragment and tells one
 * ReportListener when the user confirms. onCreate retains the instance, onCreateDialog inflates
 * the layout into dialogView and binds the buttons, and onActivityCreated attaches the click
 * handlers afterwards, which needs the buttons already bound. onStart darkens the window behind
 * the dialog; confirming dismisses the dialog and then calls the listener.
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

public class ReportDialogFragment extends DialogFragment {
    private Button reportButton;
    private Button cancelButton;

    /**
     * Stored only here; because the instance is retained, this value survives a configuration
     * change without being saved to a Bundle.
     */
    private ReportListener reportListener;

    /**
     * Holds the inflated report layout, visible to subclasses; it stays null until onCreateDialog
     * runs.
     */
    protected View dialogView;

    /**
     * Runs from onActivityCreated, after onCreateDialog has assigned both buttons through
     * bindViews.
     */
    private void setUpClickListeners() {
        cancelButton.setOnClickListener(this::onCancelClick);
        reportButton.setOnClickListener(this::onConfirmClick);
    }

    private void bindViews(View view) {
        reportButton = view.findViewById(R.id.report_button);
        reportButton.setTypeface(AssetsLoader.getRegularTypeface());

        cancelButton = view.findViewById(R.id.cancel_report_button);
        cancelButton.setTypeface(AssetsLoader.getRegularTypeface());

    }

    private void onCancelClick(View v) {

        getDialog().dismiss();

    }

    /**
     * The dialog closes before the listener runs; with a null listener the click only dismisses.
     */
    private void onConfirmClick(View v) {

        if (getDialog() != null) {
            getDialog().dismiss();
        }
        if (reportListener != null) {
            reportListener.onConfirm();
        }

    }

    @Override
    public void onDestroyView() {
        // With a null dismiss message, Dialog sends no message on dismissal. Set only when a
        // dialog exists and getRetainInstance() is true.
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
        // At 0.75 on a scale from 0 to 1 the background is mostly darkened; FLAG_DIM_BEHIND on the
        // next line enables the dimming.
        params.dimAmount = 0.75f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        getDialog().getWindow().setAttributes(params);
        // Touching outside cancels the dialog, and the listener is not called.
        getDialog().setCanceledOnTouchOutside(true);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.report_alert_fragment, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A theme of 0 keeps DialogFragment's default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        builder.setView(dialogView);

        bindViews(dialogView);

        return builder.create();
    }


    /**
     * Interfaces
     */
    public interface ReportListener {
        void onConfirm();
    }

    /**
     * Setters
     */
    public void setReportListener(ReportListener reportListener) {
        this.reportListener = reportListener;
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
        // Retains this instance, and so reportListener, when the activity is recreated;
        // onDestroyView depends on this flag.
        setRetainInstance(true);
    }

}
