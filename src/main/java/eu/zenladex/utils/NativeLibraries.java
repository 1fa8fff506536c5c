package eu.zenladex.utils;

/**
 * Tells of the loading of native libraries.
 */
public final class NativeLibraries {

    private NativeLibraries() {
    }

    /**
     * Logs, when debugging, that a native library was loaded for a class.
     * @param library the library name
     * @param user the class that loaded it
     */
    public static void loaded(String library, Class<?> user) {
        // Checked first so the message is built only when debug logging is on.
        if (Debug.isEnabled())
            Debug.log(new StringBuilder("Loaded native library ")
                .append(library)
                .append(" for ")
                .append(user.getName())
                .toString());
    }

    /**
     * Reports that a native library could not be loaded for a class.
     * @param library the library name
     * @param user the class that tried to load it
     * @param error the error of the load
     */
    public static void error(String library, Class<?> user, Error error) {
        // Reported whatever the debug setting; the error is only reported here, not rethrown.
        ErrorReport.report(new StringBuilder("Cannot load native library ")
            .append(library)
            .append(" for ")
            .append(user.getName())
            .append(": ")
            .append(error)
            .toString());
    }
}
