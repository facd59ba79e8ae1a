/*
 * Shows the account settings screen, loading one of two preference resources depending on whether
 * a login is stored. For a logged-in user it wires each row to an action: picking and uploading an
 * avatar, opening the email or password change screen, or toggling GIF autostart through the API.
 * An avatar upload runs as a chain: image picker, onActivityResult, uploadAvatar, then the
 * ChangeAvatar request answered through this class's onList or onError. After that, GetInitialData
 * fetches the user's data, which is saved to preferences and redrawn in the avatar row. Screen
 * orientation is locked while each avatar request is in flight and unlocked when its callback
 * arrives.
 */
package pl.taltalia.android.start.user;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import app.account.UserInfo;
import app.account.UserJsonParser;
import app.browser.AppUtils;
import app.browser.ImageEncoder;
import app.network.ApiError;
import app.network.ApiRepository;
import app.network.RequestParams;
import app.screens.Message;
import app.screens.MessageParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.taltalia.android.App;
import pl.taltalia.android.R;

public class UserSettingsPreferenceActivity extends PreferenceActivity
    implements ApiRepository.ListCallback<ArrayList<Message>> , ApiRepository.ErrorCallback {

  /**
   * These row fields are looked up only when logged in, so they stay null otherwise. Callbacks
   * that touch avatarPreference return early in that case.
   */
  private JejaAvatarPreference avatarPreference;
  private JejaPreference passwordPreference;
  private JejaPreference emailPreference;
  private JejaSwitchPreference gifAutostartPreference;

  private boolean loggedIn;
  /**
   * Created only when logged in, which is also the only case in which the picker leading to
   * uploadAvatar is bound.
   */
  private ImageEncoder imageEncoder;

  /**
   * Error path of the ChangeAvatar request: hides the spinner, releases the orientation lock taken
   * in uploadAvatar, and shows the server's message.
   */
  @Override
  public void onError(ApiError apiError) {
    if (avatarPreference == null) return;

    avatarPreference.setProgressVisible(false);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    Toast.makeText(getApplicationContext(), apiError.getMessage(), Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 matches the chooser started in openImagePicker. A cancelled pick, or one
    // without a content Uri, changes nothing.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
      if (data.getData() != null) {
        if (avatarPreference != null) avatarPreference.setProgressVisible(true);
        uploadAvatar(data.getData());
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_settings);

    SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Login state is only whether a login key exists in default shared preferences; its value is
    // not read.
    loggedIn = userPreferences.contains("login");

    App application = (App) getApplication();
    application.trackScreen(this, "Ustawienia Konta", getClass().getSimpleName());

    if (loggedIn) {
      addPreferencesFromResource(R.xml.loggedin_preferences);
      imageEncoder = new ImageEncoder(this);
    } else {
      addPreferencesFromResource(R.xml.preferences);
    }

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setIcon(null);
    }

    // Must follow addPreferencesFromResource, since the rows exist only once the resource is
    // loaded. Binding the listeners then needs the rows found here.
    findPreferences();
    bindPreferenceListeners();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Success path of the ChangeAvatar request: releases the orientation lock and shows the first
   * returned message. loadInitialData locks orientation again and fetches user data so the new
   * avatar URL is picked up.
   */
  @Override
  public void onList(ArrayList<Message> messages, Object extra) {
    if (avatarPreference == null) return;

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    loadInitialData();
    Toast.makeText(getApplicationContext(), messages.get(0).getMessage(), Toast.LENGTH_SHORT).show();
  }

  private boolean openImagePicker(Preference preference) {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    return true;
  }

  private boolean openEmailSettings(Preference preference) {
    Intent intent = new Intent(this, SettingsActivity.class);
    // Change type 1 is paired with email here, and 2 with password in openPasswordSettings.
    intent.putExtra("KEY_CHANGE_TYPE", 1);
    startActivity(intent);
    return true;
  }

  private boolean openPasswordSettings(Preference preference) {
    Intent intent = new Intent(this, SettingsActivity.class);
    intent.putExtra("KEY_CHANGE_TYPE", 2);
    startActivity(intent);
    return true;
  }
  /**
   * Runs only after the server accepted the change. It flips the stored flag (off when absent) and
   * mirrors it on the switch, so a stored true becomes false.
   */
  private void onGifAutostartSuccess(ArrayList data, Object param) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UserSettingsPreferenceActivity.this);
    boolean currentValue = prefs.getBoolean("gif_autostart", false);
    prefs.edit().putBoolean("gif_autostart", !currentValue).apply();

    gifAutostartPreference.setSwitchChecked(!currentValue);

    Toast.makeText(UserSettingsPreferenceActivity.this, ((Message) data.get(0)).getMessage(), Toast.LENGTH_LONG).show();
  }

  private void onGifAutostartError(ApiError error) {
    Toast.makeText(UserSettingsPreferenceActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
  }

  /**
   * The request carries parameters built from stored preferences, and the stored flag changes only
   * in the success callback. Returning true reports the click as handled.
   */
  private boolean toggleGifAutostart(Preference unused) {
    new ApiRepository(this, new MessageParser())
            .fetch("User", "ChangeGifAutostart", RequestParams.fromPreferences(PreferenceManager.getDefaultSharedPreferences(this)),
                    (ApiRepository.ListCallback<ArrayList>) (data, param) -> onGifAutostartSuccess(data, param),
                    error -> onGifAutostartError(error));
    return true;
  }

  private void onAvatarRefreshError(ApiError error) {
    if (avatarPreference == null) return;

    avatarPreference.setProgressVisible(false);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    Toast.makeText(getApplicationContext(), getString(R.string.refresh_avatar_error), Toast.LENGTH_SHORT).show();
  }

  /**
   * Follow-up to a successful upload: reads the first UserInfo of the GetInitialData response and
   * stores its avatar flag and URL.
   */
  private void onAvatarRefreshSuccess(ArrayList data, Object param) {
    if (avatarPreference == null) return;

    avatarPreference.setProgressVisible(false);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    saveAvatar(((UserInfo) data.get(0)).hasAvatar(), ((UserInfo) data.get(0)).getAvatarUrl());
  }

  private ApiRepository.ListCallback<ArrayList<UserInfo>> successCallback() {
    return (data, param) -> onAvatarRefreshSuccess(data, param);
  }

  private ApiRepository.ErrorCallback errorCallback() {
    return error -> onAvatarRefreshError(error);
  }

  /**
   * The stored user id and token authenticate the request. avatarParams sends the same pair plus
   * the encoded image.
   */
  private Map<String, String> initialParams() {
    return new HashMap<String, String>() {{
      put("id_user", PreferenceManager.getDefaultSharedPreferences(UserSettingsPreferenceActivity.this).getString("userId", ""));
      put("token", PreferenceManager.getDefaultSharedPreferences(UserSettingsPreferenceActivity.this).getString("token", ""));
    }};
  }

  private Map<String, String> avatarParams(String base64Image) {
    return new HashMap<String, String>() {{
      put("id_user", PreferenceManager.getDefaultSharedPreferences(UserSettingsPreferenceActivity.this).getString("userId", ""));
      put("token", PreferenceManager.getDefaultSharedPreferences(UserSettingsPreferenceActivity.this).getString("token", ""));
      put("base64_avatar_image", base64Image);
    }};
  }

  private void findPreferences() {
    if (!loggedIn) return;

    emailPreference = (JejaPreference) findPreference(getString(R.string.email_preference));
    passwordPreference = (JejaPreference) findPreference(getString(R.string.password_preference));
    avatarPreference = (JejaAvatarPreference) findPreference(getString(R.string.avatar_preference));
    gifAutostartPreference = (JejaSwitchPreference) findPreference(getString(R.string.gif_autostart_preference));
  }

  private void bindPreferenceListeners() {
    if (!loggedIn) return;

    avatarPreference.setOnPreferenceClickListener(this::openImagePicker);
    emailPreference.setOnPreferenceClickListener(this::openEmailSettings);
    passwordPreference.setOnPreferenceClickListener(this::openPasswordSettings);
    gifAutostartPreference.setOnPreferenceClickListener(this::toggleGifAutostart);
  }

  private void loadInitialData() {
    AppUtils.lockCurrentOrientation(this);
    new ApiRepository(this, new UserJsonParser())
            .fetch("User", "GetInitialData", initialParams(), successCallback(), errorCallback());
  }

  private void uploadAvatar(Uri uri) {
    // Passes a limit of 400000 bytes to the encoder. A null result aborts before any request and
    // hides the spinner shown in onActivityResult.
    final int MAX_ENCODED_BYTES = 400000;
    String encodedImage = imageEncoder.encodeToBase64(uri, MAX_ENCODED_BYTES);
    if (encodedImage == null) {
      if (avatarPreference == null) return;

      Toast.makeText(getApplicationContext(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
      avatarPreference.setProgressVisible(false);
      return;
    }

    // The orientation stays locked until onList or onError releases it.
    AppUtils.lockCurrentOrientation(this);
    // Passing this as both callbacks routes the reply to onList and onError.
    new ApiRepository(this, new MessageParser())
            .fetch("User", "ChangeAvatar", avatarParams(encodedImage), this, this);
  }

  private void saveAvatar(boolean enabled, String avatarUrl) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    editor.putBoolean("avatar", enabled);
    editor.putString("avatarUrl", avatarUrl);
    // The new flag and URL are in place before loadAvatar reads them back from preferences.
    editor.commit();

    avatarPreference.loadAvatar();
  }
}
