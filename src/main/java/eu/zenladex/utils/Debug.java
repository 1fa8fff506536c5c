package eu.zenladex.utils;

/**
 * Debug logging. It is explicitly enabled by the system property {@value #PROPERTY} set to
 * {@code true}, and also enabled, though not explicitly, when Java assertions are on.
 * Logs go to standard error.
 */
public final class Debug {

    /** The system property that explicitly enables debug logging. */
    public static final String PROPERTY = "eu.zenladex.debug";

    private Debug() {
    }

    /**
     * @return true when the system property {@value #PROPERTY} is {@code true}
     */
    public static boolean isEnabledExplicitly() {
        // True only for the value "true" in any case; unset or any other value gives false.
        return Boolean.getBoolean(PROPERTY);
    }

    /**
     * @return true when debug logging is enabled explicitly or Java assertions are on
     */
    public static boolean isEnabled() {
        boolean assertions = false;
        // This assignment runs only when assertions are enabled for this class, so it records
        // whether they are on.
        assert assertions = true;
        return assertions || isEnabledExplicitly();
    }

    /**
     * Writes a debug message to standard error.
     * @param message the message
     */
    public static void log(String message) {
        System.err.println(new StringBuilder("[debug] ").append(message).toString());
    }
}
