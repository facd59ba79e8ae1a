/*
 * Every session-bound builder starts from the map that session returns, holding id_user and token,
 * and then adds its own keys. Builders that need the stored session read it through
 * fromPreferences, while login and register start empty. Builders also reuse each other, so voting
 * extends favourites and register extends create, and shared keys follow one rule.
 */
package app.network;

import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Builds the parameter maps sent through ApiRepository. Each map is mutable, because fetch adds
 * the signature, and holds no null value, because Volley rejects one: a missing value is sent as
 * an empty string. The session comes from the "userId" and "token" preferences.
 */
public class RequestParams {

    /**
     * Turns a missing value into an empty string: text(null) gives "" and text(5) gives "5".
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Base of every session-bound map, so each one carries id_user and token.
     */
    private static HashMap<String, String> session(String userId, String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id_user", text(userId));
        params.put("token", text(token));
        return params;
    }

    /**
     * A preference that is not stored comes back as "", so a signed-out user still produces both
     * keys.
     */
    public static HashMap<String, String> fromPreferences(SharedPreferences prefs) {
        return session(prefs.getString("userId", ""), prefs.getString("token", ""));
    }

    /**
     * Same two keys as unreadCountParams, built from explicit values instead of preferences.
     */
    public static HashMap<String, String> logoutParams(String userId, String token) {
        return session(userId, token);
    }

    public static HashMap<String, String> unreadCountParams(String userId, String token) {
        return session(userId, token);
    }

    /**
     * The id is written in decimal, for example 42 becomes "42".
     */
    public static HashMap<String, String> build(SharedPreferences prefs, long contentId) {
        HashMap<String, String> params = fromPreferences(prefs);
        params.put("id_content", Long.toString(contentId));
        return params;
    }

    public static HashMap<String, String> build(SharedPreferences prefs, String password, String newEmail) {
        HashMap<String, String> params = fromPreferences(prefs);
        params.put("password", text(password));
        params.put("email", text(newEmail));
        return params;
    }

    /**
     * A null id is sent as 0.
     */
    public static HashMap<String, String> getParamsForFavourites(SharedPreferences prefs, Number contentId) {
        HashMap<String, String> params = fromPreferences(prefs);
        params.put("id_content", contentId == null ? "0" : Long.toString(contentId.longValue()));
        return params;
    }

    public static HashMap<String, String> getParamsForVoting(SharedPreferences prefs, Number contentId, boolean up) {
        // Builds on the favourites map, so id_content follows the same null rule, plus "vote" as
        // "up" or "down".
        HashMap<String, String> params = getParamsForFavourites(prefs, contentId);
        params.put("vote", up ? "up" : "down");
        return params;
    }

    public static HashMap<String, String> getParamsForImages(SharedPreferences prefs, String userId, String sortType,
            String searchQuery, int offset, String deviceModel, boolean favourites) {
        // The id_user comes from the argument, but the token still comes from preferences.
        HashMap<String, String> params = session(userId, prefs.getString("token", ""));
        params.put("sort_type", text(sortType));
        params.put("search_query", text(searchQuery));
        params.put("offset", Integer.toString(offset));
        params.put("device_model", text(deviceModel));
        // Boolean.toString sends "true" or "false".
        params.put("favorites", Boolean.toString(favourites));
        return params;
    }

    public static HashMap<String, String> getParamsForGames(SharedPreferences prefs, String userId, String sortType,
            String searchQuery, int offset, String deviceModel, boolean favoritesOnly) {
        // Same keys as images; favoritesOnly ends up under "favorites".
        return getParamsForImages(prefs, userId, sortType, searchQuery, offset, deviceModel, favoritesOnly);
    }

    public static HashMap<String, String> changePasswordParams(SharedPreferences prefs, String oldPassword,
            String newPassword, String repeatPassword) {
        HashMap<String, String> params = fromPreferences(prefs);
        params.put("old_password", text(oldPassword));
        params.put("new_password", text(newPassword));
        params.put("repeat_password", text(repeatPassword));
        return params;
    }

    /**
     * No session keys, since the caller is not signed in yet.
     */
    public static HashMap<String, String> create(String login, String password, String deviceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("login", text(login));
        params.put("password", text(password));
        params.put("android_id", text(deviceId));
        return params;
    }

    public static HashMap<String, String> register(String login, String email, String password, String sex,
            String androidId, boolean newsletter, boolean terms) {
        // Extends create's map, so a registration carries login, password and android_id as well.
        HashMap<String, String> params = create(login, password, androidId);
        params.put("email", text(email));
        params.put("gender", text(sex));
        params.put("newsletter", Boolean.toString(newsletter));
        params.put("terms", Boolean.toString(terms));
        return params;
    }
}
