/*
 * Shows a comment's picture full screen in a WebView under an overlaid, semi-transparent action
 * bar. The comment arrives as the "KEY_COMMENT" parcelable, and its picture URL is wrapped in a
 * small centered HTML page loaded with no base URL. The WebView is created in code on the
 * application context and inserted behind the layout's other children. It stays hidden until
 * loading reaches 100 percent, when it replaces the progress bar.
 */
package pl.taltalia.android.app.comments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.comments.Comment;
import pl.taltalia.android.R;
import pl.taltalia.android.utlis.views.TapAwareRelativeLayout;

public class CommentPhotoFulscreenActivity extends AppCompatActivity {

    private WebView webView;

    private TapAwareRelativeLayout rootLayout;

    private LinearLayout iconsBackground;

    private RelativeLayout iconsRoot;

    private ProgressBar progressBar;

    /**
     * Builds a dark page in which a table cell centers the image vertically at full width.
     * htmlEncode escapes the URL so quotes or ampersands stay inside the src attribute; "a&b"
     * becomes "a&amp;b", which the parser reads back as "a&b". A null URL becomes the text "null".
     */
    private String getHtmlData(final String photoLink) {
        return "<html style=\"height: 100%; background-color:#222222\"><body style=\"height: 100%;\"><table align=\"center\" style=\"height: 100%; width: 100%\">"
                        + "<tbody><tr><td style=\"vertical-align:middle\"><img style=\"margin:0 0;\" src=\""
                        + TextUtils.htmlEncode(String.valueOf(photoLink))
                        + "\" width=\"100%\" ></td></tr></tbody></table></body></html>";
    }

    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay feature is requested before setContentView so the action bar floats above
        // the picture instead of pushing it down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.webview_activity);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.light_grey_semi_transparent)));
        getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.light_grey_semi_transparent)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(null);
        // Assumes the launching intent carries extras with a Comment under KEY_COMMENT.
        final Comment comment = getIntent()
                .getExtras().getParcelable("KEY_COMMENT");
        webView = new WebView(getApplicationContext());
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(getResources().getColor(R.color.very_dark_grey));
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        rootLayout = findViewById(R.id.root);
        // Index 0 places the WebView beneath the progress bar and the icon views in the layout.
        rootLayout.addView(webView, 0);
        iconsBackground = findViewById(R.id.icons_background);
        iconsRoot = findViewById(R.id.icons_root);
        progressBar = findViewById(R.id.progressBar);
        // The icon overlay from the shared layout stays hidden on this screen.
        iconsRoot.setVisibility(View.GONE);
        iconsBackground.setVisibility(View.GONE);
        configureWebView();
        webView.loadDataWithBaseURL(null, getHtmlData(comment.getPictureUrl()),
                "text/html", "UTF-8", null);
    }

    // The WebView is built on the application context, so it is released here with the screen.
    @Override
    protected void onDestroy() {
        rootLayout.removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    private void configureWebView() {
        final WebSettings settings = webView.getSettings();
        // Zoom together with a wide viewport and overview mode lets the page open fitted to the
        // screen and then be pinch-zoomed.
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int progress) {
                // Reveals the page only once it is fully loaded, so no partial render is shown.
                if (progress == 100) {
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }
}
