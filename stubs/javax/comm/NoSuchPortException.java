/*
 * Replacement for the Java Communications API (javax.comm), which no package
 * registry serves. A port named "host:port" is a TCP connection to that address,
 * as a serial-over-TCP terminal server gives one. Only what the services call.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
    public NoSuchPortException(String message) {
        super(message);
    }
}
