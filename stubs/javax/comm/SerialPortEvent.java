/*
 * Replacement for the Java Communications API (javax.comm), which no package
 * registry serves. A port named "host:port" is a TCP connection to that address,
 * as a serial-over-TCP terminal server gives one. Only what the services call.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
    public static final int DATA_AVAILABLE = 1;

    private int iEventType;

    /**
     * javax.comm's constructor also takes an old and a new value; this stub keeps only the event
     * type.
     */
    public SerialPortEvent(SerialPort source, int eventType) {
        super(source);
        iEventType = eventType;
    }

    public int getEventType() {
        return iEventType;
    }
}
