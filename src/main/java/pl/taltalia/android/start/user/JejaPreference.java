/*
 * A plain settings row whose title and summary text views get the app's regular and light
 * typefaces each time the row's view is bound, after the base class has filled in their text.
 */
package pl.taltalia.android.start.user;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.browser.AssetsLoader;

public class JejaPreference extends Preference {

  public JejaPreference(Context context) {
    super(context);
  }

  public JejaPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public JejaPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);

    ((TextView) view.findViewById(android.R.id.title)).setTypeface(AssetsLoader.getRegularTypeface());
    ((TextView) view.findViewById(android.R.id.summary)).setTypeface(AssetsLoader.getLightTypeface());
  }
}
