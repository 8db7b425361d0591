/*
 * Shares one physical serial port among several service objects, only one of which may send at a
 * time. vSendMsg holds a lock on the static tSynch thread while it claims ownership, reopens the
 * port if the caller's SerialParameters differ from the current ones, and writes the packet. The
 * port's event thread then fills rcvMsg in serialEvent, and the caller takes the reply with
 * vWaitOnMsg followed by baReceiveMessage. The owner must release the port through setSurrender or
 * closeConnection before another object can send, and attach and detach keep the user list that
 * decides whether closeConnection really closes the port.
 */
package services.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import jpos.JposConst;
import jpos.JposException;

import services.BaseServiceObject;

/**
 * Provides low-level serial communication functions.
 */
@SuppressWarnings("unchecked")
public class SerialConnection implements SerialPortEventListener, JposConst {
    private String sVersionInfo = "Serial Connection v1.21";
    private String portName;
    /**
     * Attached users, compared by identity; closeConnection uses the size of this list to decide
     * whether to close the port physically.
     */
    private Vector connectedObjects;
    /**
     * The service object currently allowed to write; null means the next sender may claim the
     * port.
     */
    private BaseServiceObject portOwner;
    private static Thread tSynch;
    private OutputStream os;
    private InputStream is;
    /**
     * Reply buffer written by the port's event thread and read by the caller's thread, hence
     * volatile; null means there is no unread reply.
     */
    private volatile byte[] rcvMsg;
    private CommPortIdentifier portId;
    private SerialPort spPort;
    private SerialParameters currParms;
    /**
     * True while serialEvent is still copying bytes, so vWaitOnMsg does not return a half-filled
     * reply.
     */
    private volatile boolean bReceiving;
    private boolean isPhysicallyOpen;

    // one lock for every connection, made once: a new connection must not replace it
    static {
        tSynch = new Thread("synchron");
        tSynch.start();
    }

    public SerialConnection(String name) {
        portName = name;
        connectedObjects = new Vector();
        portOwner = null;
        isPhysicallyOpen = false;
    }

    /**
     * Return the port name associated with this SerialConnection.
     */
    public String getPortName() {
        return portName;
    }

    /**
     * Compares by identity, so two equal but distinct objects are both kept.
     */
    public void attach(Object so) {
        int i = 0;

        while (i < connectedObjects.size() && so != connectedObjects.elementAt(i)) {
            i++;
        }
        if (i >= connectedObjects.size()) {
            connectedObjects.add(so); // prevent duplicates
        }
    }

    public void detach(Object so) {
        for (int i = 0; i < connectedObjects.size(); i++) {
            if (so == connectedObjects.elementAt(i)) {
                connectedObjects.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Respond to serial port events; specifically, receive message.
     */
    public void serialEvent(SerialPortEvent e) {
        int newData = 0;
        int ndx = 0;

        try {
            switch (e.getEventType()) {
                // Reads until read() returns -1, which with the 30 ms receive timeout set in
                // openConnection happens once the line goes quiet. Bytes are stored from index 0
                // of a fresh 231-byte array, so the reply always has that length and its unused
                // tail stays zero.
                case SerialPortEvent.DATA_AVAILABLE:
                    bReceiving = true;
                    rcvMsg = new byte[231];

                    while (newData != -1) {
                        newData = is.read();
                        if (newData == -1) {
                            break;
                        }
                        rcvMsg[ndx++] = (byte) newData;
                    }
                    bReceiving = false;
                    break;
            }
        } catch (Exception ex) {
            bReceiving = false;
            rcvMsg[1] = -1;
        }
    }

    /**
     * Polls every 20 ms for up to 201 rounds, about 4 seconds, until a reply exists and is no
     * longer being filled, and throws once the counter reaches zero.
     */
    public void vWaitOnMsg() throws JposException {
        int i = 201;

        while (i > 0 && (rcvMsg == null || bReceiving)) {
            i--;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        if (i == 0) {
            throw new JposException(JPOS_E_FAILURE, "Timeout On Read Data");
        }
    }

    /**
     * Hands the reply over once: the buffer is cleared before returning or throwing, so a second
     * call with no new data throws No data to read.
     */
    public byte[] baReceiveMessage() throws JposException {
        if (rcvMsg == null) {
            throw new JposException(JPOS_E_FAILURE, "No data to read");
        }
        if (rcvMsg[1] == -1)
        {
            rcvMsg = null;
            throw new JposException(JPOS_E_FAILURE, "Error Reading Port");
        }
        byte[] tmp = rcvMsg;
        rcvMsg = null;
        return tmp;
    }

    /**
     * Ownership is always given up, but the port is closed only when forced or when fewer than two
     * objects are attached. If closing a stream fails, the port is still closed before the
     * exception is thrown.
     */
    public void closeConnection(boolean always) throws JposException {
        //--- attempt to close the port
        portOwner = null;
        if (always || connectedObjects.size() < 2) {
            if (spPort != null) {
                try {
                    isPhysicallyOpen = false;
                    os.close();
                    is.close();
                } catch (IOException e) {
                    spPort.close();
                    throw new JposException(JPOS_E_FAILURE, "Serial Connection streams failed to close");
                }
                spPort.close();
            }
        }
    }

    public boolean isOpen()
    {
        return isPhysicallyOpen;
    }

    /**
     * Returns false while nothing has been opened yet, so the first send always sets the
     * parameters.
     */
    private boolean connectionParmsMatch(SerialParameters p) {
        if (currParms != null) {
            if (p.getBaudRate() == currParms.getBaudRate() && p.getParity() == currParms.getParity() && p.getStopbits()
                    == currParms.getStopbits() && p.getDatabits() == currParms.getDatabits()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes up to 10 attempts, each holding the shared lock and sleeping 100 ms. A sender blocked
     * by another owner therefore waits about one second before Port not available is thrown. A
     * failed open releases ownership and retries. Both error messages quote pckt[2].
     */
    public void vSendMsg(byte[] pckt, int len, BaseServiceObject me) throws JposException {
        int i = 0;
        for (i = 0; i < 10; i++) {
            synchronized (tSynch) {
                // Because me is the caller, this claims the port only when no one owns it; an
                // owner that has not surrendered keeps every other sender out.
                if (me != portOwner && portOwner == null) {
                    portOwner = me;
                    // open the connection the first time
                    if (!connectionParmsMatch(me.getParms())) {
                        closeConnection(true);
                        currParms = me.getParms();
                    }
                    try {
                        if (!isOpen()) {
                            openConnection();
                        }
                    } catch (Exception e) {
                        portOwner = null;
                        Sleep(100);
                        continue;
                    }
                }
                // wait if any message sends are already in effect
                Sleep(100);
                if (me == portOwner) {
                    try {
                        os.write(pckt, 0, len);
                        // Dropping any earlier reply makes vWaitOnMsg wait for the answer to this
                        // packet.
                        rcvMsg = null; // clear receive buffer
                        return;
                    } catch (Exception e) {
                        throw new JposException(JPOS_E_FAILURE, "Can't get output stream. FX: " + pckt[2]);
                    }
                }
            }
        }
        throw new JposException(JPOS_E_FAILURE, "Port not available. FX: " + pckt[2]);
    }

    /**
     * Opens the named port with a 10000 ms open timeout, applies currParms and registers this
     * object for data-available events. Any failure after the port was opened closes it again
     * before the error is thrown as a JposException.
     */
    public void openConnection() throws JposException {
        try {
            synchronized (tSynch)
            {
                portId = CommPortIdentifier.getPortIdentifier(portName);
                spPort = (SerialPort) portId.open(
                        "Universal_" + portName, 10000);
                setConnectionParameters();
                os = spPort.getOutputStream();
                is = spPort.getInputStream();
                spPort.addEventListener(this);
                spPort.notifyOnDataAvailable(true);
                spPort.enableReceiveTimeout(30);
                isPhysicallyOpen = true;
            }
        } catch (NoSuchPortException e) {
            throw new JposException(JPOS_E_FAILURE, e.getMessage());
        } catch (PortInUseException e) {
            throw new JposException(JPOS_E_FAILURE, e.getMessage());
        } catch (JposException e) {
            spPort.close();
            throw e;
        } catch (IOException e) {
            spPort.close();
            throw new JposException(JPOS_E_FAILURE, "Error opening i/o streams");
        } catch (TooManyListenersException e) {
            spPort.close();
            throw new JposException(JPOS_E_FAILURE, "Too many listners for port");
        } catch (UnsupportedCommOperationException e) {
            spPort.close();
            throw new JposException(JPOS_E_ILLEGAL, "Can not set port timeout");
        }
    }

    public void setConnectionParameters() throws JposException {
        try {
            spPort.setSerialPortParams(currParms.getBaudRate(), currParms.getDatabits(), currParms.getStopbits(),
                    currParms
                    .getParity());
        } catch (UnsupportedCommOperationException e) {
            throw new JposException(JPOS_E_ILLEGAL, "Invalid Serial Parameter");
        }
    }

    /**
     * Clears ownership so that the next vSendMsg from any attached object can claim the port.
     */
    public void setSurrender(boolean b) {
        portOwner = null;
    }

    /**
     * XORs the first length bytes, walking from the end. For example {0x01, 0x02, 0x04} with
     * length 3 gives 0x07, and length 0 gives 0x00.
     */
    public static byte calcCRC(byte[] msg, int length) {
        byte crc = 0x00;
        while (length > 0) {
            crc ^= msg[--length]; // calculate new crc
        }
        return crc;
    }

    private void Sleep(int x) {
        try {
            Thread.sleep(x);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Prints each byte as two hex digits. toHexString gives ffffff80 for the byte 0x80, and only
     * the last two characters are kept; 5 is padded to 005 and printed as 05.
     */
    private void printBytes(byte[] in, int len) {
        for (int i = 0; i < len; i++) {
            StringBuffer b = new StringBuffer(Integer.toHexString(in[i]));
            while (b.length() < 3) {
                b.insert(0, '0');
            }
            System.out.print(b.substring(b.length() - 2, b.length()) + " ");
        }
        System.out.println("");
    }

    public String toString() {
        return sVersionInfo;
    }
}
