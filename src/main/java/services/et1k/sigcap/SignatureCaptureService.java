/*
 * Runs a JavaPOS signature capture service that talks to a signature pad over the serial link it
 * inherits from BaseServiceObject. open prepares the port, claim sends the configured compression,
 * and beginCapture downloads a form's messages before switching iSOState to polling.
 * setDeviceEnabled starts two threads on run(): one polls the control box and reads signature
 * blocks, the other hands queued events to the callbacks. Most exchanges send a message, wait for
 * the reply, check the CRC in its last byte and the status in byte 3, then call
 * setSurrender(true). New events enter vEventQueue at index 0 and leave from its end.
 */
package services.et1k.sigcap;

import form.icf5992.ICForm;

import java.awt.Point;
import java.io.File;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.SignatureCaptureConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.SignatureCaptureService15;

import services.BaseServiceObject;
import services.comm.SerialConnection;
import services.et1k.CommStates5992;
import services.et1k.Commands5992;

public class SignatureCaptureService extends BaseServiceObject
	implements SignatureCaptureService15, SignatureCaptureConst, JposConst, CommStates5992, Commands5992, Runnable
{
	/**
	 * Used only by toString.
	 */
	private String sVersionInfo = "Signature Capture Service Object EnTouch 1000 v1.5";

	private String sDeviceServiceDescription;  
	private int iDeviceServiceVersion;

	private String sPhysicalDeviceDescription;  
	private String sPhysicalDeviceName;  

	private boolean bCapDisplay;  
	private boolean bCapRealTimeData;  
	private boolean bCapUserTerminated;  

	private int iMaximumX;  
	private int iMaximumY;  

	private byte[] baRawData;  
	private boolean bRealTimeDataEnabled;  

	/**
	 * Latest decoded signature, read by getPointArray and getRawData; replaced by clearInput,
	 * beginCapture and each complete signature read.
	 */
	private ElectronicSignature Signature = new ElectronicSignature();
	private EventCallbacks myCallbacks = null;
	/**
	 * Incremented for each byte-array event delivered and passed as that DirectIOEvent's event
	 * number.
	 */
	private int iDirectIOCount;

	/**
	 * One device message per row, built from the form file; byte 1 of a row holds its length, and
	 * a row whose first byte is 0 ends the download.
	 */
	private byte[][] vFormData;
	private int iFormMsgsSent;

	private ICForm oRawForm;
	/**
	 * Every reply from one signature read, in arrival order; baMakeRawDataArray joins their
	 * payloads. It is created by beginCapture, so reads need a capture to have been started.
	 */
	private Vector vRawPointData;


	public SignatureCaptureService(JposEntry oEntry, String deviceName)
	{
		super(oEntry, deviceName);
		sDeviceServiceDescription = new String("ET1K JSigCap Service Module, Acme Devices 2001");
		// JavaPOS encodes versions as major*1000000 + minor*1000 + build, so 1005000 reads as
		// 1.5.0.
		iDeviceServiceVersion = 1005000;
		vEventQueue = new Vector();
		iSOState = SO_COMM_IDLE;
		oRawForm = new ICForm();
		setState(JPOS_S_CLOSED);
	}


	public synchronized void open(String deviceName, EventCallbacks oEventCB) 
					throws JposException
	{
		super.open(deviceName, oEventCB);

		// A failure in any of the three port steps is reported as JPOS_E_FAILURE with the cause
		// attached.
		try {
			initSerialParameters();
			requestRNIService("SerialPort");
			pingPort();
		}
		catch(Exception e) {
			throw new JposException(JPOS_E_FAILURE, "Port Can Not Be Opened", e);
		} 

		myCallbacks = oEventCB; 

		sPhysicalDeviceDescription = new String("EnTouch 1000 JPOS Ready");
		sPhysicalDeviceName = new String("EnTouch 1000-Sig Cap");
		bCapDisplay = true;
		bCapRealTimeData = false;
		bRealTimeDataEnabled = false;
		bCapUserTerminated = true;
		iMaximumX = 2317; 
		iMaximumY = 1738; 

	} 




	public synchronized void close() throws JposException
	{
		// Releases first so the claim state is reset while the port is still open.
		if(getClaimed())release();

		try {
			myPort.closeConnection(false); 
			terminateService("SerialPort");
			iSOState = SO_COMM_IDLE;
			// Nulling the thread fields ends both run loops at their next check, because each
			// thread keeps looping only while it matches one of these fields.
			tQueue = null;
			tIO = null;
			vEventQueue = null;
			setState(JPOS_S_CLOSED);
		}
		catch(Exception e) {
			throw new JposException(JPOS_E_FAILURE, "Can not close port", e);
	   
		} 
	} 



	public void claim(int timeout) throws JposException
	{
		byte[] baMsg;
		byte[] baResponse;
		byte bCompCrit = 0x00;
		String comp = "64dpi";
		int iLength;

		super.claim(timeout);

		try {
            // The property is optional; any failure reading it keeps the 64dpi default.
            comp = (String)bcEntry.getPropertyValue("SigCompression");
		}
		catch(Exception e) {}
			if(comp == null) comp = "64dpi";

			// Payload is the sig-type sub-command followed by a compression code. For example
			// "256dpi" gives 0x02, and an unrecognised name gives 0x00, the same as "64dpi".
			baMsg = new byte[2];  
			baMsg[0] = FX_SET_SIG_TYPE;  

			// second byte selects the signature compression
			if(comp.equals("128dpi"))bCompCrit = 0x01;
			else if(comp.equals("256dpi"))bCompCrit = 0x02;
			else if(comp.equals("512dpi"))bCompCrit = 0x03;
			else if(comp.equals("3Byte"))bCompCrit = (byte)0xF1;
			else if(comp.equals("2Byte"))bCompCrit = (byte)0xF0;
			else bCompCrit = 0x00;   
			baMsg[1] = bCompCrit;

		try {
			sendET1KMsg(FX_CONFIGURE, baMsg, baMsg.length); 

			myPort.vWaitOnMsg();    
			baResponse = myPort.baReceiveMessage();
			// Byte 1 is the whole reply length, masked to read as unsigned (0xC8 gives 200, not
			// -56). The CRC sits in the last byte and covers the length-1 bytes before it.
			iLength = baResponse[1] & 0x0ff; 

			if(SerialConnection.calcCRC(baResponse, iLength - 1) != baResponse[iLength - 1])                
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");

			// Byte 3 is the device status; any non-zero value means configuration was refused.
			if(baResponse[3] != 0)                
				throw new JposException(JPOS_E_FAILURE, "Claim failed to configure device");

		}   
		catch(Exception e) {
			// Undoes the claim for any failure, including the CRC and status exceptions, which are
			// wrapped in a new message.
			super.release();
			throw new JposException(JPOS_E_FAILURE, "Device can not be claimed", e);                 
		}     
		finally {
			myPort.setSurrender(true);
		}   
	} 



	/**
	 * Builds the payload from data[0] followed by the bytes of obj. For example data {5} with obj
	 * {1,2} sends payload {5,1,2} of length 3 under the given command byte.
	 */
	public void directIO(int command, int[] data, Object obj)
		throws JposException
	{

		int iTotalLength = 0; 
		byte baTempBuffer[];

		if(!getDeviceEnabled())
			throw new JposException(JPOS_E_FAILURE, "Device is not enabled");

		if(obj instanceof byte[] && data.length == 1) {
			iTotalLength = ((byte[])obj).length + 1;
			baTempBuffer = new byte[iTotalLength];
			baTempBuffer[0] = (byte)data[0];

			for(int i = 1; i < iTotalLength; i++)
				baTempBuffer[i] = ((byte[])obj)[i - 1];

			sendET1KMsg((byte)command, baTempBuffer, iTotalLength);

			myPort.vWaitOnMsg();  
			baTempBuffer = myPort.baReceiveMessage(); 

			// The port is surrendered before the CRC check, so a bad reply still frees it.
			myPort.setSurrender(true);  

			iTotalLength = baTempBuffer[1] & 0x0ff;

			if(SerialConnection.calcCRC(baTempBuffer, iTotalLength - 1) !=          
						baTempBuffer[iTotalLength - 1])          
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");

			// The whole reply is queued as a byte[], which the tQueue thread later delivers as a
			// DirectIOEvent.
			vEnqueueEvent(baTempBuffer, false);  
		}     
		else throw new JposException(JPOS_E_FAILURE, "Invalid command type");

	} 




	public void release() throws JposException
	{
		super.release();
		iSOState = SO_COMM_IDLE;
		myPort.setSurrender(true);
		// Drops pending events and resets the data count so nothing from the released session is
		// delivered.
		vEmptyEventQueue();
		tQueue = null;
		tIO = null;
		setState(JPOS_S_IDLE);
	} 



	/**
	 * Only sets the health text; no level exchanges any message with the device.
	 */
	public void checkHealth(int level) throws JposException
	{
		switch(level) {
			case JPOS_CH_INTERNAL:
			vSetHealthText("Internal Health Check succeeded");
			break;

			case JPOS_CH_EXTERNAL:
			vSetHealthText("External Health Check succeeded");
			break;

			case JPOS_CH_INTERACTIVE:
			vSetHealthText("Interactive Health Check not implemented");
			break;

			default:
			throw new JposException(JPOS_E_ILLEGAL, "Invalid check value");
		} 

	} 




	public String getDeviceServiceDescription() throws JposException
	{
		if(sDeviceServiceDescription != null)
			return sDeviceServiceDescription;

		throw new JposException(JPOS_E_FAILURE, "Device service description not available");

	} 




	public int getDeviceServiceVersion() throws JposException
	{
		if(sDeviceServiceDescription != null)
			return iDeviceServiceVersion;

		throw new JposException(JPOS_E_FAILURE, "Device service version not available");

	} 




	public String getPhysicalDeviceDescription() throws JposException
	{
		if(sPhysicalDeviceDescription != null)
			return sPhysicalDeviceDescription;

		throw new JposException(JPOS_E_FAILURE, "Physical Description not available");

	} 



	public String getPhysicalDeviceName() throws JposException
	{
		if(sPhysicalDeviceName != null)
			return sPhysicalDeviceName;

		throw new JposException(JPOS_E_FAILURE, "Physical device name not available");

	} 



	/**
	 * Both threads run this object's run(), which tells them apart by comparing the current thread
	 * with tQueue and tIO. Replacing or nulling the fields makes older threads exit after their
	 * current sleep of up to 200 ms.
	 */
	public synchronized void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		super.setDeviceEnabled(deviceEnabled);

		if(deviceEnabled) {
			setState(JPOS_S_IDLE);
            if (tQueue != null) {
                tQueue = null;
                tIO = null;
            }
            tQueue = new Thread(this, "SigCap");
            tQueue.start();  
            tIO = new Thread(this, "events");
            tIO.start();
		}
		else {
			tIO = null;
			tQueue = null;
			setState(JPOS_S_IDLE);
		} 

		// Enabling or disabling always stops form polling until the next beginCapture.
		iSOState = SO_COMM_IDLE;
	} 




	public int getMaximumX() throws JposException
	{
		// These getters need only an open device, not a claim.
		if(getState() == JPOS_S_CLOSED)
			throw new JposException(1, "Device is not open");

		return iMaximumX;

	} 




	public int getMaximumY() throws JposException
	{
		if(getState() == JPOS_S_CLOSED)
			throw new JposException(1, "Device is not open");

		return iMaximumY;

	} 


	public boolean getCapDisplay() throws JposException
	{
		if(getState() == JPOS_S_CLOSED)
			throw new JposException(1, "Device is not open");

		return bCapDisplay;

	} 


	public boolean getCapRealTimeData() throws JposException
	{
		if(getState() == JPOS_S_CLOSED)
			throw new JposException(1, "Device is not open");

		return bCapRealTimeData;

	} 




	public boolean getCapUserTerminated() throws JposException
	{
		if(getState() == JPOS_S_CLOSED)
			throw new JposException(1, "Device is not open");

		return bCapUserTerminated;
	} 



	public boolean getRealTimeDataEnabled() throws JposException
	{
		if(getState() == JPOS_S_CLOSED)
			throw new JposException(1, "Device is not open");

		return bRealTimeDataEnabled;

	} 



	public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL, "Real time not supported");
	} 




	public Point[] getPointArray() throws JposException
	{
		if(!getClaimed())
			throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");   

		return Signature.getPoints();
	} 



	public byte[] getRawData() throws JposException 
	{
		if(!getClaimed())
			throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");     

		return Signature.getRawData();

	} 



	public void clearInput() throws JposException
	{
		if(!getClaimed())
			throw new JposException(JPOS_E_FAILURE, "Device is not claimed");

		Signature = new ElectronicSignature();  
		vEmptyEventQueue();
	}




	/**
	 * Each reply carries a 5-byte header, then payload, then one CRC byte, so its payload length
	 * is byte 1 minus 6. For example a reply of length 20 gives 14 bytes taken from indexes 5 to
	 * 18. The first pass sums the sizes and the second copies, so an empty list yields an empty
	 * array.
	 */
	private byte[] baMakeRawDataArray() throws JposException
	{
		byte baTemp[] = null;
		byte baData[];
		int iLength = 0;
		int iTempOffset = 0;

		for(int i = 0; i < vRawPointData.size(); i++) {           
			baData = (byte[])vRawPointData.elementAt(i);
			iLength += (baData[1] & 0xff) - 6;
		}

		baTemp = new byte[iLength];

		try {
			for(int i = 0; i < vRawPointData.size(); i++) {  
				baData = (byte[])vRawPointData.elementAt(i);
				iLength = (baData[1] & 0xff) - 6;

				for(int j = 0; j < iLength; j++)            
					baTemp[iTempOffset + j] = baData[5 + j];

				iTempOffset += iLength;
			}       
		}
		catch(ArrayIndexOutOfBoundsException e) {
			// A length byte larger than the reply really holds ends up here.
			throw new JposException(JPOS_E_FAILURE, "Invalid Point Data Read");
		} 

		return baTemp;

	} 




	public void beginCapture(String formName) throws JposException
	{
		byte[] response;
		int iLength;

		iFormMsgsSent = 0;
		String fyl = "";

		try {
			// The form file path is the ConfigPath property followed by the value of the property
			// named by formName.
			fyl = String.valueOf((String)bcEntry.getPropertyValue("ConfigPath")) + (String)bcEntry.getPropertyValue(formName);
			File f = new File(fyl);

			if(!f.exists()) {
				throw new JposException(JPOS_E_FAILURE, formName + " is not a valid form name");
			}
		}
		catch(Exception e) {
			// This also catches the not-found exception above and rethrows it with the same
			// message.
			throw new JposException(JPOS_E_FAILURE, e.getMessage());
		} 

		try {
			oRawForm.vReadData(fyl); 
			vFormData = oRawForm.makeDownloadData();
		}
		catch(Exception e) {
			throw new JposException(JPOS_E_FAILURE, formName  + " does not specify an actual file");
		}  

		vRawPointData = new Vector();
		Signature = new ElectronicSignature();
		iFormMsgsSent = 0;       

		try {
			do {
				// Reaching the terminating row hands control to the tIO thread, which polls the
				// control box while iSOState is SO_COMM_POLL_DATA.
				if(vFormData[iFormMsgsSent][0] == 0) { 
					iSOState = SO_COMM_POLL_DATA;
					return;
				}

				myPort.vSendMsg(vFormData[iFormMsgsSent], vFormData[iFormMsgsSent][1] & 0xff, this);

				myPort.vWaitOnMsg();	
				// The index moves on before the reply is read, so it counts messages sent, not
				// messages acknowledged.
				iFormMsgsSent++;
				response = myPort.baReceiveMessage();

				iLength = response[1] & 0xff; 

				if(SerialConnection.calcCRC(response, iLength - 1) != response[iLength - 1])                
					throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
			}        
			while(response[3] == 0);

			// The loop ends only when a reply's status is non-zero, meaning the device rejected a
			// form message.
			throw new JposException(JPOS_E_FAILURE, "Start Form Failed");
		}               
		finally {
			myPort.setSurrender(true); 
		}  
	} 


	public void endCapture() throws JposException
	{
		// Leaving SO_COMM_POLL_DATA stops the tIO thread from polling on its next pass, and the
		// signature is then read directly on the caller's thread.
		iSOState = SO_COMM_IDLE;  
		setState(JPOS_S_IDLE);
		try {
			Thread.sleep(50);
		}
		catch(InterruptedException e) {}	  
		vGetSignatureData();
	} 



	/**
	 * Strings and byte arrays go to the front, so they are delivered after anything already
	 * queued. Any other object is treated as an error: it goes to the end, and so is delivered
	 * next, when bIsError is true, otherwise to the front, and it puts the device into the error
	 * state.
	 */
	private void vEnqueueEvent(Object obj, boolean bIsError)
	{

		if(obj instanceof String || obj instanceof byte[]) {       
			vEventQueue.insertElementAt(obj, 0);
			if(obj instanceof String) vSetDataCount(1);
		}
		else { 
			vEventQueue.insertElementAt(obj, bIsError ? vEventQueue.size() : 0);
			setState(JPOS_S_ERROR); 
		} 

		iSOState = SO_COMM_IDLE; 
	}




	private Object oGetLastDataEvent()
	{       
		for(int i = vEventQueue.size() - 1; i >= 0; i--)   
			if(vEventQueue.elementAt(i) instanceof String)                   
				return vEventQueue.elementAt(i);                            
	   
		return null;  
	} 



	/**
	 * Takes the oldest entry from the end; a String also lowers iDataCount. The size check happens
	 * outside the synchronized block.
	 */
	private Object oDequeueEvent() throws JposException
	{
		Object last = null;

		if(vEventQueue.size() > 0) {
			synchronized(vEventQueue) {
				last = vEventQueue.elementAt(vEventQueue.size() - 1);
				vEventQueue.removeElementAt(vEventQueue.size() - 1);
			}

			if(last instanceof String)
				iDataCount--;  

			return last;
		}
	    
		throw new JposException(JPOS_E_ILLEGAL, "Empty queue");  

	} 



	private void vEmptyEventQueue()
	{
		vEventQueue.setSize(0);
		iDataCount = 0;
	} 




	/**
	 * Requests the compressed signature and, while the status says more data is ready, keeps
	 * asking for the next block. A status of control-not-displayed or no-data returns with
	 * Signature unchanged. A final status of 0 decodes every collected block into a new Signature;
	 * any other status throws.
	 */
	private void vGetSignatureData() throws JposException
	{
		byte[] baResponse;
		int iLength;

		try {
			sendET1KMsg(FX_GET_COMPRESSED_SIG, null, 0);

			myPort.vWaitOnMsg();
			baResponse = myPort.baReceiveMessage();

			iLength = baResponse[1] & 0x0ff; 

			if(SerialConnection.calcCRC(baResponse, iLength - 1) != baResponse[iLength - 1])                
				throw new JposException(JPOS_E_FAILURE, "Invalid CRC");

			if(baResponse[3]==FX_CONTROL_NOT_DISPLAYED || baResponse[3]==FX_NO_DATA_READY)  {
				return;
			}

			vRawPointData.addElement(baResponse);

			// keep requesting while the device reports more data
			while(baResponse[3] == FX_MORE_DATA_READY) {
				sendET1KMsg(FX_SEND_NEXT_DATA_BLOCK, null, 0);  
				myPort.vWaitOnMsg();
				baResponse = myPort.baReceiveMessage();

				iLength = baResponse[1] & 0x0ff; 

				if(SerialConnection.calcCRC(baResponse, iLength - 1) != baResponse[iLength - 1])                
					throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
	                    
				vRawPointData.addElement(baResponse);
               }
    
			if(baResponse[3] == 0) {
				Signature = new ElectronicSignature(baMakeRawDataArray(), 0);  
				Signature.setSignatureType();
				Signature.vMakePointArray();
			}   
			else throw new JposException(JPOS_E_FAILURE, "Error retrieving script/signature data");
	     
        	}   
	        finally {
        		myPort.setSurrender(true);  
        	}  

	} 



	/**
	 * Returns the status unchanged for control-not-displayed or no-data, and 0 when any control
	 * byte is set. A non-zero byte at offsets 5, 7 and so on below the length counts as a press;
	 * for example a length of 9 checks bytes 5 and 7. With no byte set it returns
	 * FX_NO_DATA_READY.
	 */
	private byte bWaitOnButtonData() throws JposException
	{
		byte[] baMsg;
		int iLength;

		try {
			sendET1KMsg(FX_GET_CONTROLBOX_DATA, null, 0);

			myPort.vWaitOnMsg();
			baMsg = myPort.baReceiveMessage();

			iLength = baMsg[1] & 0x0ff; 

			if(SerialConnection.calcCRC(baMsg, iLength - 1) != baMsg[iLength - 1])                                 
            throw new JposException(JPOS_E_FAILURE, "Invalid CRC");

            if(baMsg[3]==FX_CONTROL_NOT_DISPLAYED || baMsg[3]==FX_NO_DATA_READY)  return baMsg[3];

            if(baMsg[3] != 0)
            	throw new JposException(JPOS_E_FAILURE, "Retrieve Button Data Failed");

            for(int i = 5; i < iLength; i+=2)
            	if(baMsg[i] != 0) return 0;
        	}
        	finally {
            myPort.setSurrender(true);            
        	} 

        return FX_NO_DATA_READY;   
	} 




	public void run()
	{
		Thread mT = Thread.currentThread();
		Object evnt = null;
		int tmp;

		while(mT == tQueue || mT == tIO) {
			if(mT == tQueue) {
				try {
					// Delivers at most one event per pass and then clears DataEventEnabled, so the
					// application must enable it again before the next one. This holds for data,
					// DirectIO and error events alike.
					if(getDataEventEnabled() && !getFreezeEvents()) {
						evnt = oDequeueEvent();
            	               
						setDataEventEnabled(false);

						if(evnt instanceof String) {                          
							myCallbacks.fireDataEvent(new DataEvent(this, 1));
						}   
						else
                   			if(evnt instanceof byte[]) {                      
                       				iDirectIOCount++;

                       				myCallbacks.fireDirectIOEvent(new DirectIOEvent(this, iDirectIOCount, ((byte[])evnt).length, evnt));
                   			}
                   			else {
                       				myCallbacks.fireErrorEvent((ErrorEvent)evnt);     
						} 
					} 
				}   
				catch(JposException e) {}
			}     
			else 
				if(mT == tIO) {    
					if(iSOState == SO_COMM_POLL_DATA) {                 
                				try {                    
                    					tmp = bWaitOnButtonData();

                    					if(tmp == 0) {
                        					// A button press ends the capture: the signature is
                        					// read, and the queued string later becomes a
                        					// DataEvent on the tQueue thread.
                        					vGetSignatureData();    
                        					vEnqueueEvent("data ready", false);
                        					setState(JPOS_S_IDLE);  
                        					iSOState = SO_COMM_IDLE;
                    					}

                    					// A no-data status leaves polling on;
                    					// control-not-displayed stops it.
                    					if(tmp == FX_CONTROL_NOT_DISPLAYED) {
                        					iSOState = SO_COMM_IDLE;
                    					} 
						}    
						catch(JposException e) { 
							// Failures become queued ErrorEvents. When data is still pending, the
							// locus is input-data and the error goes to the end of the queue,
							// ahead of that data; otherwise the locus is input and the error goes
							// to the front.
							vEnqueueEvent(new ErrorEvent(this, JPOS_E_FAILURE, 0, iDataCount <= 0 ? JPOS_EL_INPUT : JPOS_EL_INPUT_DATA, JPOS_ER_CLEAR), iDataCount > 0);   
						}  
					} 
				} 

			try {
				// Both threads pause 200 ms between passes, which also bounds how long a replaced
				// thread keeps running.
				Thread.sleep(200);
			}
			catch(InterruptedException e) {}  
		}    
	} 



	public String toString()
	{
		return sVersionInfo +"\nDevice Service: " +
			sDeviceServiceDescription + "\n" +
			"Device Service Version: " + iDeviceServiceVersion;
	}
}
