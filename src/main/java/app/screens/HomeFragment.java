/*
 * Runs a start screen with three welcome cards (images, games, jokes) and login and registration
 * buttons. Tapping a card opens AppActivity for that content type, and each button swaps this
 * screen in the content container for the matching fragment. onActivityCreated builds the shared
 * state, binds the views, sets listeners, sizes the cards and, when the network is up and the user
 * is logged in, sends one initial-data request. The orientation stays locked until either callback
 * clears loadingInitialData, and onResume releases it only while no request is pending. onResume
 * then picks which panel to show from the login flag and the host's initialized flag.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import account.changepassword.LoginFragment;

import app.account.UserDetailsFragment;
import app.account.UserInfo;
import app.account.UserJsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.AssetsLoader;
import app.browser.AppUtils;

import app.network.ApiError;
import app.network.ApiRepository;
import app.network.ApiRepository.ErrorCallback;
import app.network.ApiRepository.ListCallback;

import pl.taltalia.android.R;
import pl.taltalia.android.app.AppActivity;
import pl.taltalia.android.start.StartActivity;
import pl.taltalia.android.utlis.views.TrapezoidView;

import register.RegisterFragment;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private TrapezoidView imagesDescContainer;
    private TrapezoidView gamesDescContainer;
    private TrapezoidView jokesDescContainer;
    private TextView imagesText;
    private TextView gamesText;
    private TextView jokesText;
    private TextView completeRegistrationText;
    private Button registrationButton;
    private Button loginButton;
    private StartActivity activity;

    private View imagesHover;
    private View gamesHover;
    private View jokesHover;

    private ImageView imagesButton;
    private ImageView gamesButton;
    private ImageView jokesButton;

    private LinearLayout registerButtonContainer;
    private LinearLayout completeRegistration;
    private LinearLayout userDetailsContainer;
    /**
     * Set to true when default preferences contain "login", both in onActivityCreated and on every
     * onResume.
     */
    private boolean loggedIn;
    /**
     * True from the start of loadInitialData until handleUserData or handleError runs.
     */
    private boolean loadingInitialData;
    /**
     * Collects every successful response in arrival order. Only entry 0 is saved to preferences.
     */
    private ArrayList<UserInfo> userItems;

    private ApiRepository initialDataRepository;

    /**
     * Device ANDROID_ID, read once in onActivityCreated and sent with each initial-data request.
     */
    private String androidId;

    /**
     * Needs bindViews to have run first, because every list entry is a bound field and a null one
     * throws here. Click listeners go only on the hover panels and the two buttons, not on the
     * card images, so taps reach onClick through the hovers, which layoutWelcomeCard sizes to
     * cover each card.
     */
    private void setupListeners() {
        List<View> hovers = Arrays.asList(
                imagesHover,

                gamesHover,

                jokesHover);

        for (View v : hovers) {
            v.setOnClickListener(this);
        }

        List<TextView> texts = Arrays.asList(
                imagesText,

                gamesText,

                jokesText,

                completeRegistrationText);

        for (TextView tv : texts) {
            tv.setTypeface(AssetsLoader.getRegularTypeface());
        }

        List<Button> btns = Arrays.asList(
                registrationButton,

                loginButton);

        for (Button b : btns) {
            b.setOnClickListener(this);
        }
    }

    /**
     * Needs the inflated view, so it can run only after onCreateView. The cast throws if the host
     * is not a StartActivity, and onResume later reads that host's initialized flag.
     */
    private void bindViews() {
        activity = (StartActivity) getActivity();

        // Looked up in its own view: while a new HomeFragment replaces one that a pop brought
        // back, the activity still holds the old one's views.
        registerButtonContainer = (LinearLayout) getView().findViewById(pl.taltalia.android.R.id.register_button_container);
        completeRegistration = (LinearLayout) getView().findViewById(pl.taltalia.android.R.id.complete_registration);
        userDetailsContainer = (LinearLayout) getView().findViewById(pl.taltalia.android.R.id.user_details_container);

        imagesButton = (ImageView) getView().findViewById(pl.taltalia.android.R.id.images_btn);

        gamesButton = (ImageView) getView().findViewById(pl.taltalia.android.R.id.games_btn);

        jokesButton = (ImageView) getView().findViewById(pl.taltalia.android.R.id.jokes_btn);

        imagesDescContainer = (TrapezoidView) getView().findViewById(pl.taltalia.android.R.id.images_desc_container);
        gamesDescContainer = (TrapezoidView) getView().findViewById(pl.taltalia.android.R.id.games_desc_container);
        jokesDescContainer = (TrapezoidView) getView().findViewById(pl.taltalia.android.R.id.jokes_desc_container);

        imagesText = (TextView) getView().findViewById(pl.taltalia.android.R.id.images_text);
        gamesText = (TextView) getView().findViewById(pl.taltalia.android.R.id.games_text);
        jokesText = (TextView) getView().findViewById(pl.taltalia.android.R.id.jokes_text);
        completeRegistrationText = (TextView) getView().findViewById(pl.taltalia.android.R.id.complete_registration_text);

        imagesHover = getView().findViewById(pl.taltalia.android.R.id.imagesHover);
        gamesHover = getView().findViewById(pl.taltalia.android.R.id.gamesHover);
        jokesHover = getView().findViewById(pl.taltalia.android.R.id.jokesHover);

        registrationButton = (Button) getView().findViewById(pl.taltalia.android.R.id.registration_btn_start);
        loginButton = (Button) getView().findViewById(pl.taltalia.android.R.id.login_btn_start);
    }

    /**
     * The orientation is locked before the flag is set and the request is sent, so the screen
     * cannot rotate while the request is outstanding. Only the two callbacks reset the flag and
     * unlock.
     */
    private void loadInitialData() {
        AppUtils.lockCurrentOrientation(getActivity());
        loadingInitialData = true;
        initialDataRepository.fetch("User", "GetInitialData", buildParams(), createSuccessCallback(), createErrorCallback());
    }

    /**
     * userId and token come from default preferences, and a missing key is sent as an empty
     * string. The double-brace form builds an anonymous HashMap subclass that keeps a reference to
     * this fragment.
     */
    private Map<String, String> buildParams() {
        return new HashMap<String, String>() {{
            put("id_user", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", ""));
            put("token", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("token", ""));
            put("android_id", androidId);
        }};
    }

    private void handleError(ApiError error) {
        loadingInitialData = false;
        // The callback can arrive after the host is gone, so nothing touches it when getActivity() is null.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // A 500 code shows the generic no-connection text. Any other code shows the server's
            // own message.
            if (error.getCode() == 500) {
                Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handed to the repository, which calls it on failure.
     */
    private ErrorCallback createErrorCallback() {
        return this::handleError;
    }

    /**
     * The list is raw and extra is ignored. Each element is treated as a UserInfo because
     * userItems.get(0) is passed to saveUserPrefs.
     */
    private void handleUserData(ArrayList userInfos, Object extra) {
        loadingInitialData = false;
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // userItems is created once in onActivityCreated and only grows, so entry 0 always comes from the
            // first response. An empty response makes get(0) throw.
            userItems.addAll(userInfos);
            saveUserPrefs(userItems.get(0));
        }
    }

    /**
     * Handed to the repository, which calls it with the parsed user list on success.
     */
    private ListCallback<ArrayList<UserInfo>> createSuccessCallback() {
        return this::handleUserData;
    }

    /**
     * Every card opens the newest items first. With FLAG_ACTIVITY_CLEAR_TOP, an AppActivity
     * already in the task gets the intent and the activities above it are closed.
     */
    private void openAppActivity(String contentType) {
        Intent intent = new Intent(getActivity(), AppActivity.class);
        intent.putExtra("AppActivity.KEY_CONTENT_TYPE", contentType);
        intent.putExtra("AppActivity.KEY_SORT_TYPE", "NEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
    }

    /**
     * The back stack entry lets Back bring the home screen back after login or registration.
     */
    private void showFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(pl.taltalia.android.R.id.content_container, fragment)
                .addToBackStack("")
                .commit();
    }

    /**
     * Stores the profile fields under fixed keys. commit writes them before it returns.
     */
    private void saveUserPrefs(UserInfo userInfo) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("externalId", userInfo.getExternalId());
        editor.putString("email", userInfo.getEmail());
        editor.putBoolean("avatar", userInfo.hasAvatar());
        editor.putString("avatarUrl", userInfo.getAvatarUrl());
        editor.putBoolean("gif_autostart", userInfo.isGifAutostart());
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.content_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the presence of the key matters, not its value. loggedIn is never set back to false
        // here or in onActivityCreated.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("login")) {
            loggedIn = true;
        }

        // The lock of a pending initial-data request stays until its callback releases it.
        if (!loadingInitialData) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Logged in with the host initialized shows the complete-registration panel. Logged in
        // without it embeds the user details. Logged out shows the register buttons.
        if (loggedIn) {
            if (activity.initialized) {
                registerButtonContainer.setVisibility(View.GONE);
                completeRegistration.setVisibility(View.VISIBLE);
            } else {
                registerButtonContainer.setVisibility(View.GONE);
                userDetailsContainer.setVisibility(View.VISIBLE);
                // The child manager ties UserDetailsFragment to this fragment. replace keeps
                // repeated resumes from stacking copies.
                getChildFragmentManager()
                        .beginTransaction().replace(R.id.user_details_container, new UserDetailsFragment())
                        .commit();
            }

        } else {
            registerButtonContainer.setVisibility(View.VISIBLE);
        }

    }

    // Sizes a welcome card and its overlays relative to the screen width
    public void layoutWelcomeCard(ImageView button, int drawResource, TrapezoidView descContainer, TextView descText, View hoverPanel ) {
        // inJustDecodeBounds reads only the bitmap's size into options and allocates no pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), drawResource, options);

        // For a screen width of 1000 px, the card is 380 px high and 280 px wide.
        int imageHeight = (int) (AppUtils.getScreenWidth(getActivity()) * 0.38);
        int imageWidth = (int) (AppUtils.getScreenWidth(getActivity()) * 0.28);

        button.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(imageWidth), Math.round(imageHeight)));
        // New params are copied from the ones just set, so the width and height carry over and
        // margins can be added. With the example: 14 px on each side and 76 px at the bottom.
        ViewGroup.MarginLayoutParams buttonLp = new RelativeLayout.LayoutParams(
                button.getLayoutParams());
        buttonLp.setMargins(imageWidth / 20, 0, imageWidth / 20, imageHeight / 5);
        button.setLayoutParams(buttonLp);
        // With the example, the description container is 280 × 304 px and starts 285 px down, so
        // it overlaps the lower part of the image.
        descContainer.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight * 8 / 10));
        ViewGroup.MarginLayoutParams descContainerLp = new RelativeLayout.LayoutParams(
                descContainer.getLayoutParams());
        descContainerLp.setMargins(imageWidth / 20, imageHeight * 3 / 4, imageWidth / 20, imageHeight / 5);
        descContainer.setLayoutParams(descContainerLp);

        ViewGroup.MarginLayoutParams descLp = new RelativeLayout.LayoutParams(
                descText.getLayoutParams());
        // With the example, the text starts 387 px down and sits 46 px from the right edge.
        descLp.setMargins(0, imageHeight * 102 / 100, imageWidth / 6, imageHeight / 5);
        descText.setGravity(Gravity.RIGHT);
        descText.setLayoutParams(descLp);

        // Reads the 304 px height set above, so it must run after those lines. The panel is 380 +
        // 304*7/20 = 380 + 106 = 486 px high, covering the image and part of the description.
        ViewGroup.MarginLayoutParams hoverLp = new RelativeLayout.LayoutParams(Math.round(imageWidth), Math.round(imageHeight + (descContainer.getLayoutParams().height * 7 / 20)));
        hoverLp.setMargins(imageWidth / 20, 0, imageWidth / 20, 0);
        hoverPanel.setLayoutParams(hoverLp);
    }

    /**
     * Applies the same screen-relative layout to the three cards.
     */
    public void layoutWelcomeCards(){

        layoutWelcomeCard(imagesButton, R.drawable.images_welcome, imagesDescContainer, imagesText, imagesHover);

        layoutWelcomeCard(gamesButton, R.drawable.games_welcome, gamesDescContainer, gamesText, gamesHover);

        layoutWelcomeCard(jokesButton, R.drawable.jokes_welcome, jokesDescContainer, jokesText, jokesHover);

    }

    @Override
    public void onClick(View v) {
        // Any view id not listed below falls to default and opens images.
        switch (v.getId()) {
            case R.id.imagesHover:
                openAppActivity("IMAGES");
                break;
            case R.id.gamesHover:
                openAppActivity("GAMES");
                break;
            case R.id.jokesHover:
                openAppActivity("JOKES");
                break;
            case R.id.login_btn_start:
                showFragment(new LoginFragment());
                break;
            case R.id.registration_btn_start:
                showFragment(new RegisterFragment());
                break;
            default:
                openAppActivity("IMAGES");
        }

    }

    /**
     * Order matters here: userItems and the repository must exist before loadInitialData, and
     * bindViews must run before setupListeners and layoutWelcomeCards. The lint suppression covers
     * the ANDROID_ID read.
     */
    @SuppressLint("HardwareIds")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("login")) {
            loggedIn = true;
        }

        userItems = new ArrayList<>();
        initialDataRepository = new ApiRepository(getActivity(), new UserJsonParser());
        androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        bindViews();
        setupListeners();

        layoutWelcomeCards();

        // The request is skipped when the host is gone, when there is no network, or when the user
        // is logged out.
        if (getActivity() != null && AppUtils.isNetworkAvailable(getActivity()) && loggedIn)
            loadInitialData();
    }
}
