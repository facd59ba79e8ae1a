// Stand-in for Firebase Crashlytics' remote-config rollouts listener, which can't be had here: it
// only keeps the user metadata it was made for.
package app.rollouts;

import metadata.UserMetadata;

public class RolloutsSubscriber {

    private final UserMetadata userMetadata;

    public RolloutsSubscriber(UserMetadata userMetadata) {
        this.userMetadata = userMetadata;
    }
}
