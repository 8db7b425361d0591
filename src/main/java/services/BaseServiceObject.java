package services;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import services.comm.SerialConnection;
import services.comm.SerialParameters;
import services.et1k.Commands5992;

/**
 * Shared property handling and serial-port plumbing for the services. iState starts as
 * JPOS_S_CLOSED and open() moves it to JPOS_S_IDLE, which most accessors require.
 */
public abstract class BaseServiceObject implements BaseService,
		JposServiceInstance {
	// ============================================================================
	// Start of fields

	private String sVersionInfo; // version string returned by toString()
	private boolean bAutoDisable; // AutoDisable state
	private int iCapPowerReporting; // Power Reporting capabilities
	private String sCheckHealthText; // CheckHealth information
	private boolean bClaimed; // Claimed state
	private boolean bDataEventEnabled; // current enabled state of DataEvents
	private boolean bDeviceEnabled; // DeviceEnabled state
	private boolean bFreezeEvents; // FreezeEvents state
	private int iPowerNotify; // PowerNotify state
	private int iPowerState; // PowerState state

	private int iState = JposConst.JPOS_S_CLOSED; // current service state

	protected int	iSOState;		// internal state

	protected int iDataCount; // Data Count
	protected final String sNotOpened = "Device is not opened";
	protected final String sNotClaimed = "Device is not claimed";
	protected final String sNotEnabled = "Device is not enabled";
	protected final String sEnabled = "Device is still enabled";
	protected final String sClaimed = "Device is still claimed";
	protected final String sBusy = "Device is busy";

	protected EventCallbacks eventCallbacks = null; // our EventCallbacks
	protected SerialParameters oParms;
	protected SerialConnection myPort;
	/**
	 * Static, so every service object searches and extends one connection list, sharing a
	 * SerialConnection per port name.
	 */
	protected static CommManager commMgr = new CommManager();
	protected String logicalName = null;
	protected JposEntry bcEntry = null;
	protected Vector vEventQueue;
	protected volatile Thread tIO;
	protected volatile Thread tQueue;

	// ============================================================================
	// start of inherited Methods

	public BaseServiceObject(JposEntry entry, String logicalName) {
		this.sVersionInfo = "eN-Touch 1000 JavaPOS Services v1.5";
		this.iCapPowerReporting = JposConst.JPOS_PR_NONE; 
		this.bcEntry = entry;
		this.logicalName = logicalName;
	}

	// AutoDisable Attribute

	public boolean getAutoDisable() throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_FAILURE, sNotOpened);
		}
		return bAutoDisable;
	}

	public void setAutoDisable(boolean b) throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_FAILURE, sNotOpened);
		}
		bAutoDisable = b;
	}

	// CapPowerReporting Propery

	/**
	 * Property Defaults to JPOS_PR_NONE
	 */
	public int getCapPowerReporting() throws JposException {
		// JPOS_PR_NONE is returned even while closed; only other capabilities require an open
		// device.
		if (iCapPowerReporting == JposConst.JPOS_PR_NONE) {
			return iCapPowerReporting;
		}
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_FAILURE, sNotOpened);
		}
		return iCapPowerReporting;
	}

	// CheckHealthText Attribute

	public String getCheckHealthText() throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, sNotOpened);
		}
		return sCheckHealthText;
	}

	/**
	 * Set the Health Text
	 * 
	 * @param s
	 *            The Health Text String
	 */
	public void vSetHealthText(String s) {
		// Silently ignored while closed.
		if (iState != JposConst.JPOS_S_CLOSED) {
			sCheckHealthText = s;
		}
	}

	// Claimed Attribute

	public synchronized void claim(int timeout) throws JposException {
		// getClaimed() throws JPOS_E_CLOSED on a closed device first, so the else branch reports
		// only a device that is already claimed. The timeout is not used.
		if (!getClaimed() && iState != JposConst.JPOS_S_CLOSED) {
			bClaimed = true;
			iState = JposConst.JPOS_S_IDLE;
			return;
		} else {
			throw new JposException(JposConst.JPOS_E_CLAIMED,
					"Device already claimed");
		}
	}

	public boolean getClaimed() throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, sNotOpened);
		}
		return bClaimed;
	}

	public void release() throws JposException {
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, sNotClaimed);
		}
		// Disable before clearing the claim, because setDeviceEnabled rejects an unclaimed device.
		if (bDeviceEnabled) {
			setDeviceEnabled(false);
		}
		bClaimed = false;
	}

	// DataCount Attribute

	public void resetDataCount() {
		iDataCount = 0;
	}

	public int getDataCount() throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, sNotOpened);
		}
		return iDataCount;
	}

	/**
	 * Adds to the data count.
	 * 
	 * @param i
	 *            the amount to add
	 */
	public void vSetDataCount(int i) {
		// Adds rather than sets: a count of 3 after vSetDataCount(2) becomes 5, and a negative
		// argument lowers it.
		iDataCount += i;
		return;
	}

	// DataEventEnabled Attribute

	public boolean getDataEventEnabled() throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, sNotOpened);
		}
		return bDataEventEnabled;
	}

	public void setDataEventEnabled(boolean b) throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, sNotOpened);
		}
		bDataEventEnabled = b;
	}

	// DeviceEnabled Attribute

	public boolean getDeviceEnabled() throws JposException {
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_FAILURE, sNotClaimed);
		}
		return bDeviceEnabled;
	}

	public synchronized void setDeviceEnabled(boolean b) throws JposException {
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_FAILURE, sNotClaimed);
		}
		bDeviceEnabled = b;
		// Both enabling and disabling return the state to JPOS_S_IDLE.
		iState = JposConst.JPOS_S_IDLE;
	}

	// FreezeEvents Attribute

	public boolean getFreezeEvents() throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, sNotOpened);
		}
		return bFreezeEvents;
	}

	public synchronized void setFreezeEvents(boolean b) throws JposException {
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_CLOSED, sNotOpened);
		}
		bFreezeEvents = b;
	}

	// PowerNotify Attribute

	public int getPowerNotify() throws JposException {
		// The capability check runs before the open check; with iCapPowerReporting left at
		// JPOS_PR_NONE, JPOS_E_ILLEGAL is thrown even when closed.
		if (iCapPowerReporting == JposConst.JPOS_PR_NONE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Device does not support power reporting.");
		}
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_FAILURE, sNotOpened);
		}
		return iPowerNotify;
	}

	public void setPowerNotify(int i) throws JposException {
		if (iCapPowerReporting == JposConst.JPOS_PR_NONE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Device does not support power reporting.");
		}
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_FAILURE, sNotOpened);
		}
		iPowerNotify = i;
	}

	// PowerState Attribute

	public int getPowerState() throws JposException {
		if (iCapPowerReporting == JposConst.JPOS_PR_NONE) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Device does not support power reporting.");
		}
		if (iState == JposConst.JPOS_S_CLOSED) {
			throw new JposException(JposConst.JPOS_E_FAILURE, sNotOpened);
		}
		return iPowerState;
	}

	// State Attribute

	public int getState() throws JposException {
		// No open check, so this returns JPOS_S_CLOSED before open().
		return iState;
	}

	protected int getIState() {
		return iState;
	}

	/**
	 * No validation; any int is stored as the service state.
	 */
	public void setState(int s) {
		iState = s;
	}
	
	
	/**
	 * The generic byte to int method
	 * @param baData					The byte to convert to int
	 * @return		the unsigned integer value of the byte
	 * @throws		JposException
	 */
	public int iByteToInt(byte baData) throws JposException {
		try	{
			byte	[] baTemp = new byte[1];
			// Wrapped in a one-byte array so the array overload does the unsigned read, e.g.
			// (byte)0xF0 gives 240.
			baTemp[0] = baData;
			return iByteToInt(baTemp);
		} catch(Exception e){
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Invalid Point Data Read", e);
		}
	}
	
	/**
	 * The generic byte array to int conversion
	 * @param baData					The byte array to convert to int
	 * @return							the unsigned value of the first byte
	 * @throws JposException
	 */
	public int iByteToInt(byte baData[]) throws JposException
	{
		int iTemp = 0;
		try
		{
			DataInputStream oBin = new DataInputStream (new ByteArrayInputStream(baData));
			// Reads only the first byte; an empty array raises an EOFException, rethrown as
			// JPOS_E_NOSERVICE.
			iTemp = oBin.readUnsignedByte ();
			return (iTemp);
		}catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Invalid Point Data Read", e);
		}
		
	}

	
	
	/**
	 * The generic Service Object toString() Method
	 */
	public String toString() {
		return sVersionInfo;
	}

	/**
	 * Does nothing by default.
	 */
	public void deleteInstance() throws JposException {
	}
	
	/**
	 * Get the local logical name
	 * 
	 * @return The logical name
	 */
	public String getLogicalName() {
		return logicalName;
	}

	/**
	 * The logicalName argument is ignored and the name given to the constructor stays.
	 * CheckHealthText and PowerNotify are not reset.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		eventCallbacks = cb;
		resetDataCount();
		bClaimed = false;
		bDeviceEnabled = false;
		bFreezeEvents = false;
		bDataEventEnabled = false;
		bAutoDisable = false;
		// Opening goes straight to JPOS_S_IDLE without claiming.
		iState = JposConst.JPOS_S_IDLE;
		return;
	}

	/**
	 * Request the RNI service
	 * 
	 */
	public void requestRNIService(String rniType) throws JposException {
		if (rniType == null) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Malformed RNIService request");
		}

		if (rniType.equals("SerialPort")) {
			// oParms must already be set by initSerialParameters(), or this dereference fails.
			String portName = oParms.getPortName();
			if (portName == null) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Port name is invalid");
			}
			Vector commObjs = commMgr.getRS232Vector();
			int i;
			i = commObjs.size();
			SerialConnection sc;
			// reuse an existing connection for this port, otherwise create one
			try {
				// Searches from the end. With no match the index reaches -1, elementAt throws, and
				// the catch creates and registers a new connection. An empty list takes that path
				// at once.
				do  {	i--;
					sc = (SerialConnection) commObjs.elementAt(i);
				} while (!portName.equals(sc.getPortName()));
				sc.attach(this);
				myPort = sc;
			} catch (Exception e) {
				sc = new SerialConnection(portName);
				sc.attach(this);
				myPort = sc;
				commObjs.add(sc);
			}
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Port type not supported");
		}
	}

	protected void initSerialParameters() throws JposException {
		oParms = null;
		String portName = null;
		try {
			Enumeration allPortIds = CommPortIdentifier.getPortIdentifiers();
			while (allPortIds.hasMoreElements()) {
				CommPortIdentifier portId = (CommPortIdentifier) allPortIds
						.nextElement();
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					portName = portId.getName();
					break;
				}
			}
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Error collecting port name in initSerialPort()", e);
		}
		try {
			// The 'portName' property is required and overrides the first serial port found above;
			// without it this fails with JPOS_E_FAILURE.
			if (bcEntry.hasPropertyWithName("portName")) {
				portName = (String) bcEntry.getPropertyValue("portName");
			} else {
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"Error collecting port name in initSerialPort()");
			}
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Error collecting port name in initSerialPort()", e);
		}
		try {
			// baudRate, dataBits, stopBits and parity must be strings holding decimal integers
			// such as "9600"; anything else fails with JPOS_E_FAILURE.
			oParms = new SerialParameters(portName, Integer
					.parseInt((String) bcEntry.getPropertyValue("baudRate")), Integer
					.parseInt((String) bcEntry.getPropertyValue("dataBits")), Integer
					.parseInt((String) bcEntry.getPropertyValue("stopBits")), Integer
					.parseInt((String) bcEntry.getPropertyValue("parity")));
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Error in initSerialPort()", e);
		}
	}

	/**
	 * terminateService
	 */
	public void terminateService(String rniType) throws JposException {
		if (rniType == null) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Malformed RNIService request");
		}
		if (rniType.equals("SerialPort")) {
			String portName = oParms.getPortName();
			SerialConnection sc = null;
			if (portName == null) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Port name is invalid");
			}
			Vector commObjs = commMgr.getRS232Vector();
			int i;
			i = commObjs.size();

			try {
				// Same backward search as requestRNIService; no match ends at index -1 and reports
				// JPOS_E_ILLEGAL.
				do {	i--;
					sc = (SerialConnection) commObjs.elementAt(i);
				} while (!portName.equals(sc.getPortName()));
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Service Object was not connected");
			}
			try {
				// Cleared before detach, so myPort is null even if detach throws.
				myPort = null;
				sc.detach(this);
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Service Object did not terminate connection properly");
			}
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Port type not supported");
		}
	}

	/**
	 * Ping the device on the port
	 * 
	 * @throws JposException
	 *             the ping failed
	 */
	public void pingPort() throws JposException {
		int count = 0;
		byte test[] = new byte[1];
		byte bReturn[] = new byte[4];

		if (myPort == null) {
			throw new JposException(JposConst.JPOS_E_NOHARDWARE,
					"No Port Available");
		}
		// put something in test to ping, and set the message function
		test[0] = (byte) 'b';
		try {
			// At most two attempts; success means the device echoed the test byte at index 3 of
			// its reply.
			while (count < 2) {

				sendET1KMsg(Commands5992.FX_COMM_TEST, test, 1);
				myPort.vWaitOnMsg();
				bReturn = myPort.baReceiveMessage();
				if (bReturn[3] == test[0]) {
					break;
				}
				count++;
			}
		} finally {
			// Runs whether the exchange succeeded or threw.
			myPort.setSurrender(true);
		}
		if (bReturn[3] != test[0]) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"Device Not Responding");
		}
	}

	/**
	 * Send the formatted message to the ET1000
	 * 
	 * @param msgFx
	 *            the message code
	 * @param pckt
	 *            the message byte vector
	 * @param len
	 *            the length of the message vector
	 * @throws JposException
	 */
	public void sendET1KMsg(byte msgFx, byte[] pckt, int len)
			throws JposException {
		// Frame layout is STX, length, function code, len payload bytes, then CRC. The length byte
		// counts the whole frame: len 1 gives 5, with the CRC at index 4. len must stay at or
		// below 227 to fit the 231-byte buffer.
		byte[] msg = new byte[231];
		msg[0] = Commands5992.FX_STX;
		msg[1] = (byte) (len + 4);
		msg[2] = msgFx;
		int i = 3;

		// copy the packet until either array runs out
		while (pckt != null) {
			// A null pckt leaves the payload bytes zero. Bytes beyond len are copied, but the CRC
			// at len+3 overwrites the first of them and only len+4 bytes are sent.
			try {
				msg[i] = pckt[i - 3];
				i++;
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
		}

		// calcCRC is given the count of bytes before the CRC slot.
		msg[len + 3] = SerialConnection.calcCRC(msg, len + 3);
		myPort.vSendMsg(msg, len + 4, this);
		return;
	}

	public SerialParameters getParms() {
		return oParms;
	}

	// ============================================================================
	// Start of abstract Methods

	public abstract void close() throws JposException;

	/**
	 * Performs a health check of the given level.
	 */
	public abstract void checkHealth(int level) throws JposException;

	/*
	 * Service Object Info Methods
	 */

	/**
	 * Return the Device Service Description string
	 * 
	 * @return The description string
	 */

	public abstract String getDeviceServiceDescription() throws JposException;

	/**
	 * Returns the Device Service Version number
	 * 
	 * @return The version number
	 */
	public abstract int getDeviceServiceVersion() throws JposException;

	/**
	 * Get the physical device description
	 * 
	 * @return Device Description
	 */
	public abstract String getPhysicalDeviceDescription() throws JposException;

	/**
	 * Get the physical device name string
	 * 
	 * @return The name of the device
	 */
	public abstract String getPhysicalDeviceName() throws JposException;

	/**
	 * handle a direct IO call
	 * 
	 * @param iCmd
	 * @param iData
	 * @param oObject
	 * @throws JposException
	 */
	public abstract void directIO(int iCmd, int iData[], Object oObject)
			throws JposException;


}
