/*
 * Stand-in for kotlin.Result, whose constructor kotlin-stdlib publishes only under a name Java
 * can't call: constructor_impl gives back its value, a failure wraps its Throwable.
 */
package kotlin;

public final class Result {
    public static Object constructor_impl(Object value) {
        return value;
    }

    public static final class Failure {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
