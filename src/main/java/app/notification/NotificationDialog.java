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

/**
 * Asks whether to open the URL given to newInstance; the URL is kept in a bundle under "url".
 */
public class NotificationDialog extends DialogFragment {

    private Button cancelButton;
    private Button gotoButton;

    /**
     * Needs findViews to have run first; until then both button fields are null.
     */
    private void bindButtons() {
        cancelButton.setOnClickListener((v) -> onCancelClick(v));
        gotoButton.setOnClickListener((v) -> onGotoClick(v));
    }

    private void findViews(View v) {
        TextView textView = (TextView) v.findViewById(R.id.go_to_www);
        textView.setTypeface(AssetsLoader.getLightTypeface());

        cancelButton = (Button) v.findViewById(R.id.cancel_goto_www);
        cancelButton.setTypeface(AssetsLoader.getMediumTypeface());

        gotoButton = (Button) v.findViewById(R.id.goto_www);
        gotoButton.setTypeface(AssetsLoader.getMediumTypeface());
    }

    private void openUrl(String url) {
        // A null or empty URL is ignored, so no ACTION_VIEW intent is built for it.
        if (url == null || url.length() <= 0) return;
        U1(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void onCancelClick(View v) {
        c2().dismiss();
    }

    private void onGotoClick(View v) {
        openUrl(w().getString("url"));
        if (c2() != null) {
            c2().dismiss();
        }
    }

    public static NotificationDialog newInstance(String url) {
        NotificationDialog fragment = new NotificationDialog();

        Bundle bundle = new Bundle();
        // Key must match the "url" lookup in onGotoClick.
        bundle.putString("url", url);
        fragment.K1(bundle);

        return fragment;
    }

    @Override
    public void G0() {
        // Keeps a retained dialog from being dismissed along with its view
        if (c2() != null && U()) {
            c2().setDismissMessage(null);
        }

        super.G0();
    }

    @Override
    public void W0() {
        super.W0();

        if (c2() == null) {
            return;
        }

        WindowManager.LayoutParams lp = c2().getWindow().getAttributes();
        // 0.75 dims what lies behind the window by three quarters; the dim only shows with
        // FLAG_DIM_BEHIND set.
        lp.dimAmount = 0.75f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        c2().getWindow().setAttributes(lp);

        // A tap outside the window cancels the dialog, just as the cancel button does.
        c2().setCanceledOnTouchOutside(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = r().getLayoutInflater().inflate(R.layout.dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(r());
        j2(1, 0);
        builder.setView(view);

        findViews(view);

        return builder.create();
    }

    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);

        bindButtons();
    }

    @Override
    public void z0(Bundle savedInstanceState) {
        super.z0(savedInstanceState);
        S1(true);
    }
}
