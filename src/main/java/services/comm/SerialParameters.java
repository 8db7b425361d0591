package services.comm;

/**
 * Holds the settings of a serial port: its name, baud rate, data bits,
 * stop bits and parity.
 */
public class SerialParameters {
    private String portName;
    private int baudRate;
    private int databits;
    private int stopbits;
    private int parity;

    public SerialParameters(String portName, int baudRate, int databits, int stopbits, int parity) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.databits = databits;
        this.stopbits = stopbits;
        this.parity = parity;
    }

    public String getPortName() {
        return portName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDatabits() {
        return databits;
    }

    public int getStopbits() {
        return stopbits;
    }

    public int getParity() {
        return parity;
    }
}
