/*
 * Holds the signed-in user's identity, session token and profile details as parsed from those
 * replies. Every field is set once in the constructor and there are no setters, so an instance
 * never changes after parsing.
 */
package app.account;

/**
 * The signed-in user as User/Login, User/Register and User/GetInitialData return it.
 */
public class UserInfo {
    /**
     * A long, unlike the string ids other replies use.
     */
    private long userId;
    private String externalId;
    /**
     * Session token that, together with the user id, authenticates later requests.
     */
    private String token;
    private String login;
    private String avatarUrl;
    private String gender;
    private String timeAvatarChange;
    private String email;
    private boolean gifAutostart;
    private int notificationCount;
    /**
     * Whether the user has an avatar, kept apart from avatarUrl and read through hasAvatar.
     */
    private boolean avatar;

    public UserInfo(long userId, String externalId, String token, String login, String avatarUrl, String gender,
                    String timeAvatarChange, String email, boolean gifAutostart, int notificationCount, boolean avatar) {
        this.userId = userId;
        this.externalId = externalId;
        this.token = token;
        this.login = login;
        this.avatarUrl = avatarUrl;
        this.gender = gender;
        this.timeAvatarChange = timeAvatarChange;
        this.email = email;
        this.gifAutostart = gifAutostart;
        this.notificationCount = notificationCount;
        this.avatar = avatar;
    }

    public long getUserId() {
        return userId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getToken() {
        return token;
    }

    public String getLogin() {
        return login;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getGender() {
        return gender;
    }

    public String getTimeAvatarChange() {
        return timeAvatarChange;
    }

    public String getEmail() {
        return email;
    }

    public boolean isGifAutostart() {
        return gifAutostart;
    }

    public boolean hasAvatar() {
        return avatar;
    }
}
