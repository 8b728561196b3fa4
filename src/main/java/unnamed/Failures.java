/*
 * Throws for states the code never expects to reach.
 */
package unnamed;

public final class Failures {
    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void unexpected() {
        illegalState("unexpected");
    }
}
