package eu.zenladex.utils;

/**
 * Small helpers about Java objects.
 */
public final class JavaUtils {

    private JavaUtils() {
    }

    /**
     * Gives a short id of an object from its class name and identity hash, without calling the
     * object's own {@code hashCode()} or {@code toString()}.
     * @param obj any object, or null
     * @return for example {@code EventBus@1b6d3586}, or {@code "null"}
     */
    public static String getObjectID(Object obj) {
        if (obj == null) {
            return "null";
        }
        final String name = obj.getClass().getName();
        // lastIndexOf gives -1 for a class in no package, so the +1 keeps the whole name; a nested
        // class keeps its $ part, as Example$Text.
        return new StringBuilder(name.substring(name.lastIndexOf('.') + 1))
                .append('@')
                .append(Integer.toHexString(System.identityHashCode(obj)))
                .toString();
    }
}
