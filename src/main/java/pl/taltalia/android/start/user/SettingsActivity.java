/*
 * Picks one account form from the intent's KEY_CHANGE_TYPE and places it in
 * R.id.settings_container.
 */
package pl.taltalia.android.start.user;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.account.ChangeEmailFragment;
import app.account.ChangePasswordFragment;

import pl.taltalia.android.R;

/**
 * Hosts the form that a settings row opens: KEY_CHANGE_TYPE 1 is the e-mail change, 2 the
 * password change. Each form finishes this activity when it is done or cancelled.
 */
public class SettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // After recreation the fragment manager restores the form that was shown.
    if (savedInstanceState == null) {
      Fragment fragment;
      // Any value other than 2, or no extra at all, opens the e-mail form; for example, 3 opens
      // ChangeEmailFragment.
      if (getIntent().getIntExtra("KEY_CHANGE_TYPE", 1) == 2) {
        fragment = new ChangePasswordFragment();
      } else {
        fragment = new ChangeEmailFragment();
      }
      // Uses replace rather than add, so the container holds one form.
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.settings_container, fragment)
          .commit();
    }
  }
}
