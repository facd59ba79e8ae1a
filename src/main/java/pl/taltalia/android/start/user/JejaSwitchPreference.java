/*
 * A switch settings row that applies the app's typefaces to its title and summary and drives the
 * switch in its layout from the stored gif_autostart flag. On every bind it captures that switch
 * and sets it from default shared preferences, defaulting to off. setSwitchChecked lets the
 * settings screen update the switch after the stored value changes.
 */
package pl.taltalia.android.start.user;

import android.content.Context;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import app.browser.AssetsLoader;

import pl.taltalia.android.R;

public class JejaSwitchPreference extends SwitchPreference {

  private Switch toggleSwitch;

  public JejaSwitchPreference(Context context) {
    super(context);
  }

  public JejaSwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public JejaSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Acts on the switch captured during the latest bind.
   */
  public void setSwitchChecked(boolean checked) {
    toggleSwitch.setChecked(checked);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    ((TextView) view.findViewById(android.R.id.title)).setTypeface(AssetsLoader.getRegularTypeface());
    ((TextView) view.findViewById(android.R.id.summary)).setTypeface(AssetsLoader.getLightTypeface());

    toggleSwitch = view.findViewById(R.id.toggle);
    setSwitchChecked(PreferenceManager.getDefaultSharedPreferences(view.getContext()).getBoolean("gif_autostart", false));
  }
}
