/*
 * The tunnel's status as GlanVpnService publishes it.
 */
package unnamed;

public enum TunnelStatus {
    IDLE, CONNECTING, CONNECTED, ERROR
}
