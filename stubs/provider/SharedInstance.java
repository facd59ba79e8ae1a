// Stand-in for Firebase's FirebaseApp, which can't be had here: one shared instance per process.
package provider;

public final class SharedInstance {

    private static SharedInstance instance;

    private SharedInstance() {}

    /**
     * Creates lazily; FirebaseApp.getInstance throws when uninitialized.
     */
    public static synchronized SharedInstance getInstance() {
        if (instance == null) {
            instance = new SharedInstance();
        }
        return instance;
    }
}
