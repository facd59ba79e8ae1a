// Stand-in for Firebase Crashlytics' UserMetadata, which can't be had here; the rollouts code only
// hands it on.
package metadata;

/**
 * Has no members, unlike Crashlytics' UserMetadata.
 */
public class UserMetadata {
}
