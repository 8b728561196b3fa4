/*
 * Stand-in for the native tun-to-SOCKS tunnel, which moves the tun's packets to a SOCKS5 server.
 * It reads and checks the tunnel's settings file and keeps which descriptor it runs on, but moves
 * no packets.
 */
package org.amnezia.awg.hevtunnel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class TProxyService {
    private static volatile int runningFd = -1;

    /** Fails when the settings file is missing or its socks5 section names no port. */
    public static void TProxyStartService(String configPath, int fd) {
        String section = "";
        boolean hasPort = false;
        try {
            for (String line : Files.readAllLines(Paths.get(configPath))) {
                if (!line.startsWith(" ")) {
                    section = line.trim();
                } else if (section.equals("socks5:") && line.trim().matches("port: *\\d+")) {
                    hasPort = true;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("no tunnel settings at " + configPath, e);
        }
        if (!hasPort) {
            throw new IllegalStateException("the tunnel settings name no socks5 port");
        }
        runningFd = fd;
    }

    public static void TProxyStopService() {
        runningFd = -1;
    }

    /** The descriptor the tunnel runs on, or -1 when it is stopped. */
    public static int runningFd() {
        return runningFd;
    }
}
