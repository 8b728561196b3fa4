/*
 * Stand-in for the Xray core binding's DialerController (a gomobile AAR that no reachable
 * registry serves): the core calls protectFd for each socket it opens.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
