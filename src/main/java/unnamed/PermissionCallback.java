/*
 * Answers a permission request once: granted is true when the user allowed it.
 */
package unnamed;

public interface PermissionCallback {
    void onResult(boolean granted);
}
