/*
 * Stand-in for Google sign-in (not rebuilt): hands the app the account that the run names with
 * -Dgoogle.id and -Dgoogle.email.
 */
package stubs;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    /** The signed-in account's id, or null when the run names none. */
    public static String id() {
        return System.getProperty("google.id");
    }

    public static String email() {
        return System.getProperty("google.email");
    }
}
