// Stand-in for Firebase's remote-config interop interface, which can't be had here.
package remoteconfig;

import app.rollouts.RolloutsSubscriber;

public interface RemoteConfigBridge {
    void registerRolloutsSubscriber(String origin, RolloutsSubscriber subscriber);
}
