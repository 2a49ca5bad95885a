/*
 * Three access policies: allow, prevent only when empty, or always prevent.
 */
package unnamed;

public enum AccessPolicy {
    ALLOW,
    PREVENT_WHEN_EMPTY,
    PREVENT;

    private AccessPolicy() {
    }
}
