/*
 * Replacement for the Java Communications API (javax.comm), which no package
 * registry serves. A port named "host:port" is a TCP connection to that address,
 * as a serial-over-TCP terminal server gives one. Only what the services call.
 */
package javax.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private String sName;
    private String sHost;
    private int iPort;

    private CommPortIdentifier(String name, String host, int port) {
        sName = name;
        sHost = host;
        iPort = port;
    }

    /**
     * Lists the ports found on this machine: TCP ports are not found, only named.
     */
    public static Enumeration getPortIdentifiers() {
        return new Vector().elements();
    }

    /**
     * Returns the identifier of a port named "host:port".
     */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        int iColon = portName.lastIndexOf(':');
        try {
            return new CommPortIdentifier(portName, portName.substring(0, iColon),
                    Integer.parseInt(portName.substring(iColon + 1)));
        } catch (RuntimeException e) {
            throw new NoSuchPortException("No such port: " + portName + " (expected host:port)");
        }
    }

    public String getName() {
        return sName;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /**
     * Opens the port: connects to host:port within timeout milliseconds.
     */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        try {
            return new SerialPort(sHost, iPort, timeout);
        } catch (IOException e) {
            throw new PortInUseException(sName + ": " + e.getMessage());
        }
    }
}
