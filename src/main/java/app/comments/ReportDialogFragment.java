/*
 * Shows a dialog where the user types a report and submits or cancels it. onCreate retains the
 * instance. onCreateDialog inflates the layout and binds the views, and onActivityCreated then
 * attaches the click handlers, so the views exist before the listeners are set. onStart dims the
 * background and lets an outside tap cancel the dialog. Submitting dismisses the dialog and hands
 * the typed text to the registered ReportListener.
 */
package app.comments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.browser.AssetsLoader;
import pl.taltalia.android.R;

public class ReportDialogFragment extends DialogFragment {

	protected View view;
	private Button reportButton;
	private Button cancelButton;
	private EditText reportText;
	/**
	 * Optional; when it is null, a submitted report is dropped after the dialog closes.
	 */
	private ReportListener listener;

	private void bindListeners() {
		cancelButton.setOnClickListener(this::onCancelClicked);
		reportButton.setOnClickListener(this::onReportClicked);
	}

	private void bindViews(View view) {
		reportButton = view.findViewById(R.id.report_button);
		reportButton.setTypeface(AssetsLoader.getRegularTypeface());
		
		cancelButton = view.findViewById(R.id.cancel_report_button);
		cancelButton.setTypeface(AssetsLoader.getRegularTypeface());

		reportText = view.findViewById(R.id.reportText);
	}

	private void onCancelClicked(View v) {
		getDialog().dismiss();
	}

	private void onReportClicked(View v) {
		// The dialog is closed before the listener runs, and the text is read afterwards from the
		// still-bound EditText.
		if (getDialog() != null)
			getDialog().dismiss();

		if (listener != null)
			listener.onReportSubmitted(reportText.getText().toString());
	}

	// Clear the dismiss message so the retained dialog is not dismissed with the view
	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// Only for retained instances: with the dismiss message cleared, tearing down the view
		// does not dismiss the dialog.
		if (dialog != null && getRetainInstance())
			getDialog().setDismissMessage(null);

		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// No dialog exists when the fragment is not shown as a dialog, so there is no window to
		// style.
		if (getDialog()==null) {
			return;
		}

		android.view.WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

		// Configure modal background transparency
		params.dimAmount = 0.75f;
		// The dim amount only takes effect with FLAG_DIM_BEHIND set. 0.75 darkens the background
		// by three quarters.
		params.flags |= android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		getDialog().getWindow().setAttributes(params);

		// Close on tap outside
		getDialog().setCanceledOnTouchOutside(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		view = getActivity().getLayoutInflater().inflate(R.layout.report_content_alert_fragment, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		setStyle(STYLE_NO_TITLE, 0);
		builder.setView(view);
		this.bindViews(view);
		return builder.create();
	}

	public void setReportListener(ReportListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The buttons are assigned in onCreateDialog, which runs before this callback, so they are
		// not null here.
		bindListeners();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, including its listener, across configuration changes instead of
		// rebuilding it.
		setRetainInstance(true);
	}

	public interface ReportListener {
		void onReportSubmitted(String reportText);
	}

}
