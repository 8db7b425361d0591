/*
 * Replacement for the Java Communications API (javax.comm), which no package
 * registry serves. A port named "host:port" is a TCP connection to that address,
 * as a serial-over-TCP terminal server gives one. Only what the services call.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.TooManyListenersException;

/**
 * javax.comm declares SerialPort abstract, but this stub is concrete, and only code in its own
 * package can construct it.
 */
public class SerialPort extends CommPort implements Runnable {
    private Socket oSocket;
    private PushbackInputStream isData;
    private SerialPortEventListener oListener;
    private boolean bNotifyData;
    private boolean bOpen;

    SerialPort(String host, int port, int timeout) throws IOException {
        oSocket = new Socket();
        oSocket.connect(new InetSocketAddress(host, port), timeout);
        isData = new PushbackInputStream(oSocket.getInputStream());
        bOpen = true;
    }

    /**
     * A TCP connection has no line settings: any are taken.
     */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
    }

    public OutputStream getOutputStream() throws IOException {
        return oSocket.getOutputStream();
    }

    /**
     * read() returns -1 once the receive timeout passes with no byte.
     */
    public InputStream getInputStream() throws IOException {
        return new InputStream() {
            public int read() throws IOException {
                try {
                    return isData.read();
                } catch (SocketTimeoutException e) {
                    return -1;
                }
            }

            public void close() {
                SerialPort.this.close();
            }
        };
    }

    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
        try {
            oSocket.setSoTimeout(ms);
        } catch (IOException e) {
            throw new UnsupportedCommOperationException(e.getMessage());
        }
    }

    public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        if (oListener != null) {
            throw new TooManyListenersException();
        }
        oListener = l;
        new Thread(this, "serial reader " + oSocket.getRemoteSocketAddress()).start();
    }

    public void notifyOnDataAvailable(boolean enable) {
        bNotifyData = enable;
    }

    /**
     * Reader thread: waits for a byte, hands it back to the stream and tells the
     * listener that data is available; ends when the port closes.
     */
    public void run() {
        while (bOpen) {
            try {
                if (!bNotifyData) {
                    Thread.sleep(10);
                    continue;
                }
                int iByte = isData.read();
                if (iByte == -1) {
                    break;
                }
                isData.unread(iByte);
                oListener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
            } catch (SocketTimeoutException e) {
                // nothing arrived: go on waiting
            } catch (IOException e) {
                break;
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void close() {
        bOpen = false;
        try {
            oSocket.close();
        } catch (IOException e) {
        }
    }
}
