/*
 * Looks only at local interfaces and sends no traffic, so an interface that is up does not prove a
 * server can be reached.
 */
package men.couinati.bahaoui;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to reach.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when it finds no interfaces, and that reads as no
            // network.
            while(interfaces != null && interfaces.hasMoreElements()){
                NetworkInterface anInterface = interfaces.nextElement();
                if(anInterface.isUp() && !anInterface.isLoopback()){
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
