/*
 * A settings row that shows the user's avatar and a progress spinner, with its title and summary
 * in the app's typefaces. Each bind captures the row's image and progress views, then loadAvatar
 * picks the picture from default shared preferences. When the avatar flag is true it loads a
 * rounded remote image; otherwise it loads a bundled default drawable. Callers can reload the
 * avatar or toggle the spinner once the row has been bound.
 */
package pl.taltalia.android.start.user;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import app.browser.AssetsLoader;

import pl.taltalia.android.R;

import com.bumptech.glide.Glide;

public class JejaAvatarPreference extends Preference {

  /**
   * Both views come from the most recently bound row and stay null until onBindView runs.
   */
  private ImageView avatarView;
  private ProgressBar progressBar;

  public JejaAvatarPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public JejaAvatarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public JejaAvatarPreference(Context context) {
    super(context);
  }

  public void loadAvatar() {
    // Check if user has avatar
    if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("avatar", false)) {
      final int AVATAR_CORNER_RADIUS_DP = 10;
      // Converts 10 dp to pixels for the current screen density, truncating toward zero. At
      // density 2.0 the radius is 20 px; at 1.5 it is 15 px.
      final int AVATAR_CORNER_RADIUS_PX =
          (int) TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP,
              AVATAR_CORNER_RADIUS_DP,
              getContext().getResources().getDisplayMetrics());

      // The default avatar drawable is the placeholder shown while the stored URL loads.
      Glide.with(getContext())
          .load(
              PreferenceManager.getDefaultSharedPreferences(getContext())
                  .getString("avatarUrl", ""))
          .transform(new RoundedCorners(AVATAR_CORNER_RADIUS_PX))
          .placeholder(R.drawable.default_avatar_parent)
          .into(avatarView);
    } else {
      Glide.with(getContext())
          .load(R.drawable.default_avatar_parent)
          .into(avatarView);
    }
  }

  public void setProgressVisible(boolean visible) {
    if (progressBar == null) return;

    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    ((TextView) view.findViewById(android.R.id.title)).setTypeface(AssetsLoader.getRegularTypeface());
    ((TextView) view.findViewById(android.R.id.summary)).setTypeface(AssetsLoader.getLightTypeface());

    avatarView = view.findViewById(R.id.avatar_change_view);
    progressBar = view.findViewById(R.id.progress_bar);

    loadAvatar();
  }
}
