/*
 * Shows a two-button dialog from an inflated layout and reports a confirm to a listener that the
 * host sets. The steps run in lifecycle order: onCreate keeps the instance across configuration
 * changes, and onCreateDialog inflates the view and binds the buttons. onActivityCreated then
 * attaches their click handlers, and onStart dims the screen behind the window and lets an outside
 * tap cancel it. The buttons must be bound before their handlers are attached.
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

/**
 * Confirmation dialog: confirm dismisses and then calls the listener, cancel only dismisses.
 */
public class DownloadPictureDialogFragment extends DialogFragment {

    private Button downloadButton;
    private Button cancelButton;

    /**
     * Held in a field, not in the arguments; the retained instance is what keeps it through a
     * configuration change.
     */
    private DownloadListener downloadListener;

    /**
     * Needs both buttons already bound, otherwise a NullPointerException is thrown here.
     */
    private void setUpClickListeners() {
        cancelButton.setOnClickListener(this::onCancelClick);
        downloadButton.setOnClickListener(this::onConfirmClick);
    }

    /**
     * findViewById returns null if an id is absent from the inflated layout, and setTypeface would
     * then throw.
     */
    private void bindViews(View view) {

        downloadButton = view.findViewById(R.id.logout_button);
        downloadButton.setTypeface(AssetsLoader.getRegularTypeface());

        cancelButton = view.findViewById(R.id.cancel_logout_button);
        cancelButton.setTypeface(AssetsLoader.getRegularTypeface());

    }

    private void onCancelClick(View v) {

        getDialog().dismiss();

    }

    /**
     * The dialog closes first, then the listener runs. A null listener leaves only the dismiss.
     */
    private void onConfirmClick(View v) {

        if (getDialog() != null) {
            getDialog().dismiss();
        }
        if (downloadListener != null) {
            downloadListener.onConfirm();
        }

    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message so no dismiss callback message is sent, only while a dialog
        // exists and getRetainInstance() holds.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();

        // A DialogFragment shown embedded rather than as a dialog has no dialog, and so no window
        // to style.
        if (getDialog() == null) return;

        // Modified params take effect only once passed back through setAttributes.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // 0.75 darkens the content behind to a quarter of its brightness. It needs FLAG_DIM_BEHIND
        // to apply.
        params.dimAmount = 0.75f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        getDialog().getWindow().setAttributes(params);
        // A tap outside the window cancels the dialog, which closes it without calling the
        // listener.
        getDialog().setCanceledOnTouchOutside(true);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog, not a container, will hold the
        // view.
        View view = inflater.inflate(R.layout.donwload_comments_picture_alert_fragment, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        builder.setView(view);

        // Buttons are bound from the inflated view before the dialog is created.
        bindViews(view);

        return builder.create();
    }

    /**
     * Interfaces
     */
    public interface DownloadListener {
        void onConfirm();
    }

    /**
     * Setters
     */
    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * LifeCycle
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // DialogFragment creates its dialog, and so runs bindViews, before this callback, so both
        // buttons are set here.
        setUpClickListeners();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the listener field through a recreation; onDestroyView
        // checks this flag.
        setRetainInstance(true);
    }

}
