/*
 * A stateless static check; the network interfaces are listed anew on each call.
 */
package com.music.ManinderButtarSongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityChecker {

    /**
     * Only the static method is used, so no instance is made.
     */
    private ConnectivityChecker() {
    }

    /**
     * Whether the device has a network connection now: a network interface that is up and is not
     * the loopback.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface that is up counts, whether or not anything beyond it is reachable.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // No interface could be read
        }
        return false;
    }
}
