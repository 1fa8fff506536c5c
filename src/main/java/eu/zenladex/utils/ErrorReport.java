package eu.zenladex.utils;

/**
 * Reports errors that are not thrown to the caller, on standard error.
 */
public final class ErrorReport {

    private ErrorReport() {
    }

    /**
     * Reports an error message.
     * @param message the message
     */
    public static void report(String message) {
        System.err.println(new StringBuilder("[error] ").append(message).toString());
    }

    /**
     * Reports an exception with its stack trace.
     * @param exc the exception
     */
    public static void report(Exception exc) {
        System.err.print("[error] ");
        // printStackTrace writes to standard error, so the trace follows the prefix on the same
        // line.
        exc.printStackTrace();
    }

    /**
     * Reports an error message with the stack of the caller.
     * @param message the message
     */
    public static void reportWithStack(String message) {
        StringBuilder sb = new StringBuilder("[error] ").append(message);
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Starts at 1 to skip this method's own frame, so the listed stack begins at the caller.
        for (int i = 1; i < stack.length; i++) {
            sb.append("\n\tat ").append(stack[i]);
        }
        System.err.println(sb.toString());
    }
}
