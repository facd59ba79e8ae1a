/*
 * Connects a RolloutsSubscriber built from UserMetadata to the remote config bridge. The bridge is
 * deferred, so registration runs whenever it becomes available. Null metadata logs a warning and
 * registers nothing.
 */
package app.rollouts;

import inject.DeferredValue;
import inject.ValueProvider;
import metadata.UserMetadata;
import remoteconfig.RemoteConfigBridge;

public class RolloutsRegistrar {
    private final DeferredValue<RemoteConfigBridge> rolloutsProvider;

    public RolloutsRegistrar(DeferredValue<RemoteConfigBridge> rolloutsProvider) {
        this.rolloutsProvider = rolloutsProvider;
    }

    private static void registerSubscriber(final RolloutsSubscriber subscriber, ValueProvider<RemoteConfigBridge> rolloutsProvider) {
        // Subscribes under the "firebase" key.
        rolloutsProvider.get().registerRolloutsSubscriber("firebase", subscriber);
        Logger.getLogger().debug("Registering RemoteConfig Rollouts subscriber");
    }

    public void register(final UserMetadata userMetadata) {
        if (userMetadata == null) {
            Logger.getLogger().warn("Didn't successfully register with UserMetadata for rollouts listener");
            return;
        }

        final RolloutsSubscriber subscriber = new RolloutsSubscriber(userMetadata);
        // The subscriber is created now, but registerSubscriber runs in the callback once the
        // bridge is available, possibly much later.
        rolloutsProvider.whenAvailable((provider) -> RolloutsRegistrar.registerSubscriber(subscriber, provider));
    }
}
