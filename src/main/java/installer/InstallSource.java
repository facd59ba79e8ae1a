/*
 * Maps how the app was installed to a fixed integer code, and that code's decimal text is what
 * toString returns.
 */
package installer;

public enum InstallSource {
    DEVELOPER(1),
    USER_SIDELOAD(2),
    TEST_DISTRIBUTION(3),
    APP_STORE(4),
    ;

    private final int code;

    InstallSource(int code) {
        this.code = code;
    }

    // Znany instalator -> APP_STORE, brak instalatora -> DEVELOPER
    public static InstallSource fromInstaller(String installerPackageName) {
        return installerPackageName != null ? APP_STORE : DEVELOPER;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return Integer.toString(code);
    }
}
