/*
 * Picks the first screen fragment from a string extra in the launching intent and shows it in a
 * single container, with the action bar hidden. onCreate makes the choice, and showFragment swaps
 * the chosen fragment in.
 */
package pl.taltalia.android.start;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.browser.AssetsLoader;

import account.changepassword.LoginFragment;
import register.RegisterFragment;
import app.screens.HomeFragment;

import pl.taltalia.android.R;

public class StartActivity extends AppCompatActivity {

  public ImageView logoView;

  public boolean initialized;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AssetsLoader.init(getApplicationContext());
    setContentView(R.layout.start_activity);
    logoView = findViewById(R.id.logo_iv);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    // This runs only on first creation. After recreation the fragment manager restores the
    // fragment it already held, so nothing is added again.
    if (savedInstanceState == null) {
      if (getIntent().getExtras() != null) {
        String startContent = getIntent().getExtras().getString("StartActivity.KEY_CONTENT");
        if (startContent != null) {
          // LOGIN and REGISTER pick their own fragments. Any other value, a missing key, or no
          // extras at all falls back to HomeFragment.
          switch (startContent) {
            case "LOGIN":
              showFragment(new LoginFragment());
              break;
            case "REGISTER":
              showFragment(new RegisterFragment());
              break;
            default:
              showFragment(new HomeFragment());
              break;
          }
        } else {
          showFragment(new HomeFragment());
        }
      } else {
        showFragment(new HomeFragment());
      }
    }
    getSupportActionBar().hide();
  }

  /**
   * replace removes whatever fragments the container already holds, so one screen fragment lives
   * there at a time.
   */
  private void showFragment(Fragment fragment) {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_container, fragment)
        .commit();
  }
}
