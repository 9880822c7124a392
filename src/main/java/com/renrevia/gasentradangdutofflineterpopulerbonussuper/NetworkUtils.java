package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether a network is up: some network interface other than loopback is up.
     */
    static boolean isOnline() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
