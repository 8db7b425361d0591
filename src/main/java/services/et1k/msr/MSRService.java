/*
 * Provides a JavaPOS magnetic stripe reader service over a serial link, and turns each card swipe
 * into track data, parsed fields and JavaPOS events. open sets up the port and default properties,
 * and enabling the device sends the track-enable command through vStartReader and starts two
 * threads that both run run(). The "events" thread polls for a swipe with bWaitOnCardData and
 * queues the raw reply or an ErrorEvent. The "MSR" thread takes the oldest queued item and, while
 * data events are enabled and not frozen, splits it into tracks and fires it. The threads share
 * vEventQueue, iSOState, baTrackErrs and the track fields, so open, claim and enable must come
 * before the card-data getters.
 */
package services.et1k.msr;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService15;

import services.BaseServiceObject;
import services.comm.SerialConnection;
import services.et1k.CommStates5992;
import services.et1k.Commands5992;

public class MSRService extends BaseServiceObject implements
		MSRService15, MSRConst, CommStates5992, Commands5992, JposConst, Runnable
{

	private String sVersionInfo      			= "MSR Service Object EnTouch 1000 v1.5";
	private String sDeviceServiceDescription 	= null;
	private int    iDeviceServiceVersion		= 0;

	private String sPhysicalDeviceDescription;
	private String sPhysicalDeviceName;
	private boolean bCapISO;
	private boolean bCapJISOne;
	private boolean bCapJISTwo; 
	private int iTracksToRead;
	private boolean bDecodeData;
	private boolean bParseDecodeData;
	private int  iErrorReportingType;
	private byte[] baTrack1Data; 
	private byte[] baTrack2Data;
	private byte[] baTrack3Data;
	private String sAccountNumber;
	private String sExpirationDate;
	private String sTitle;
	private String sFirstName;
	private String sMiddleInitial;
	private String sSurname;
	private String sSuffix;
	private String sServiceCode; 
	private byte[] baTrack1DiscretionaryData;
	private byte[] baTrack2DiscretionaryData;

	private EventCallbacks myCallbacks       	= null;

	private boolean dataReady = false;

	private int iTrack1Length;
	private int iTrack2Length;
	private int iTrack3Length;

	private int iDirectIOCount;
	private byte[] baTrackErrs;
	private String sRawData;

	private int iLastTrackSetting;

	/**
	 * Starts closed with an empty event queue and three zeroed per-track error slots; open must
	 * follow before any device traffic.
	 */
	public MSRService(JposEntry jpe, String sLN)
	{
		super(jpe, sLN);

		// Get description.
		sDeviceServiceDescription = new String("5991 JMSR Service Module, Ingenico 2001");
		// Get version;
		iDeviceServiceVersion = 1005000;
		vEventQueue = new Vector<Object>();
		// Holds one error code per track, index 0 to 2 for tracks 1 to 3; bWaitOnCardData fills it
		// and run's error handler reads it.
		baTrackErrs = new byte [3];
		iSOState = SO_COMM_IDLE;
		// Service starts closed
		setState(JPOS_S_CLOSED);
	}

	public String getDeviceServiceDescription() throws JposException {
		if (sDeviceServiceDescription != null )
		{ 			return sDeviceServiceDescription; 		} 
		else 		{ throw new JposException(JPOS_E_FAILURE,"Service Description not available");	}

	}

	/**
	 * Uses the description field as the availability test, so the version throws exactly when the
	 * description is missing.
	 */
	public int getDeviceServiceVersion() throws JposException {
		if (sDeviceServiceDescription != null )
		{ 			return iDeviceServiceVersion;		} 
		else 		{ throw new JposException(JPOS_E_FAILURE,"Device service version not available"); }
	}

	public String getPhysicalDeviceDescription() throws JposException {
		if (sPhysicalDeviceDescription != null )
		{ 			return sPhysicalDeviceDescription;		} 
		else 		{ throw new JposException(JPOS_E_FAILURE,"Physical Description not available");	}

	}

	public String getPhysicalDeviceName() throws JposException {
		if (sPhysicalDeviceName != null )
		{ return sPhysicalDeviceName;		} 
		else 		{ throw new JposException(JPOS_E_FAILURE,"Physical device name not available");	}

	}

	/**
	 * Releases the device if claimed, then closes the port and stops the service.
	 */
	public synchronized void close() throws JposException {
		// Release comes first so the queue is emptied and the port surrendered before the
		// connection closes.
		if(super.getClaimed()) this.release();
		try
		{
			myPort.closeConnection(false);
			terminateService("SerialPort");
			iSOState = SO_COMM_IDLE;	
			// Clearing both thread references ends the loops in run, which only continue while the
			// current thread equals tQueue or tIO.
			tQueue = null;
			tIO = null;
		vEventQueue = null;
		setState(JPOS_S_CLOSED);
		} catch(Exception e){ throw new JposException (JPOS_E_FAILURE,"Can not close port",e); }
	}

	@Override
	public void checkHealth(int level) throws JposException
	{
		// Only sets the health text; no message is exchanged with the device at any level.
		switch(level)
		{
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
			{ throw new JposException (JPOS_E_ILLEGAL,"Invalid check value"); }
		} // end of Switch(level)
	} // end of checkHealth( )

	@Override
	public void directIO(int command, int[] data, Object object) throws JposException
	{
		System.out.println("qw186");
		int length = 0;
		if(!getDeviceEnabled()) throw new JposException(JPOS_E_FAILURE,"Device is not enabled");
		// The reply to the command is matched by waiting on the port, and is then queued as a
		// byte[] so the dispatch thread fires it as a DirectIOEvent.
		if ((object instanceof byte[]) && (data.length==1))
		{
			// The outgoing message is data[0] followed by the object's bytes; for a 3-byte object,
			// length is 4 and msg is data[0], b0, b1, b2.
			length=((byte [])object).length+1;
			byte[] msg = new byte [length];
			msg[0]=(byte)data[0];
			for(int i=1;i<length;i++)
				msg[i]=((byte []) object)[i-1];
			sendET1KMsg((byte)command, msg, length);
			myPort.vWaitOnMsg();
			msg=myPort.baReceiveMessage();
			// The reply's second byte holds the total message length, and its last byte is the CRC
			// computed over all bytes before it.
			length= (msg[1] &  0xff);
	
			if(SerialConnection.calcCRC(msg, length-1)!=msg[length-1])
				throw new JposException (JPOS_E_FAILURE,"Invalid CRC");
			vEnqueueEvent(msg,false);
		}
		else
			throw new JposException (JPOS_E_FAILURE,"Invalid command type");
	}


	/**
	 * Opens the port and sets the default properties.
	 */
	public synchronized void open(String logicalDeviceName, EventCallbacks eventCB) throws JposException
	{
		// The base open runs first; if the serial setup or ping fails the service is left unopened
		// and the cause is wrapped in the JposException.
		super.open(logicalDeviceName,eventCB);
		try
		{
			initSerialParameters();
			requestRNIService("SerialPort");
			pingPort();
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			throw new JposException (JPOS_E_FAILURE,"Port Can Not Be Opened",e);
		}
		this.myCallbacks=eventCB;
		// Set Physical description and name.
		sPhysicalDeviceDescription = new String("EnTouch 1000 OPOS Ready");
		sPhysicalDeviceName = new String("EnTouch 1000");
		// Set Handler's awareness of capabilities.
		bCapISO = true;
		bCapJISOne = false;
		bCapJISTwo = false;
		// Report errors per card
		iErrorReportingType = 0; 
		// Read tracks 1 and 2
		iTracksToRead = 3;
		iSOState = SO_COMM_IDLE; 
		// DecodeData
		bParseDecodeData = bDecodeData;
	}
	
	public void release() throws JposException {
		super.release();
		iSOState = SO_COMM_IDLE;
		setState(JPOS_S_IDLE);
		// Surrendering the port and emptying the queue drops any swipe or event not yet delivered;
		// nulling the threads stops both loops in run.
		myPort.setSurrender(true);
		vEmptyEventQueue();
		tQueue = null;
		tIO = null;
	}
	
	public boolean getCapISO() throws JposException {
		if (!getClaimed()) 	{			throw new JposException(JPOS_E_FAILURE,"Device is not claimed");		}	
		return bCapISO; 
	}

	public boolean getCapJISOne() throws JposException {
		if (!getClaimed()) 	{			throw new JposException(JPOS_E_FAILURE,"Device is not claimed");		}	
		return bCapJISOne; 
	}

	public boolean getCapJISTwo() throws JposException {
		if (!getClaimed()) 	{			throw new JposException(JPOS_E_FAILURE,"Device is not claimed");		}	
		return bCapJISTwo; 
	}

	public String getAccountNumber() throws JposException {
		if (!getDeviceEnabled()) 	{			throw new JposException(JPOS_E_FAILURE,"Device is not enabled");		}	
		return sAccountNumber;
	}

	public boolean getDecodeData() throws JposException {
		if (!getClaimed()) 	{			throw new JposException(JPOS_E_FAILURE,"Device is not claimed");		}	
		return bDecodeData;
	}

	public void setDecodeData(boolean decodeData) throws JposException
	{
		if (getState() == JPOS_S_CLOSED)
		{ throw new JposException(JPOS_E_FAILURE, "Device is not opened"); }
		// Turning decoding off also turns parsing off, since parsed fields depend on decoded data;
		// turning it on leaves parsing unchanged.
		bDecodeData = decodeData;
		if (!bDecodeData)
		{
			bParseDecodeData = decodeData;
		}
	}

	public int getErrorReportingType() throws JposException {
		if (!getClaimed()) 	{			throw new JposException(JPOS_E_FAILURE,"Device is not claimed");		}	
		return iErrorReportingType;
	}

	public void setErrorReportingType(int errorReportingType) throws JposException
	{
		if (!getClaimed()) 	{			throw new JposException(JPOS_E_FAILURE,"Device is not claimed");		}	
		// Only values 0 and 1 are accepted; run's error handling treats 0 as one combined track
		// error and 1 as per-track codes.
		if (errorReportingType == 0 | errorReportingType == 1)
		{	iErrorReportingType = errorReportingType;		}
		else 		{	throw new JposException(JPOS_E_ILLEGAL,"Invalid reporting type");		}
	}

	public String getExpirationDate() throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return sExpirationDate;
	}

	public String getFirstName() throws JposException
	{
		if (!getDeviceEnabled())
			{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return sFirstName;
	}

	public String getMiddleInitial() throws JposException
	{
		if (!getDeviceEnabled())
			{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return sMiddleInitial;
	}

	public boolean getParseDecodeData() throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return bParseDecodeData;
	}

	@Override
	public void setParseDecodeData(boolean parseDecodeData) throws JposException
	{
		if (!getClaimed())
			{	throw new JposException(JPOS_E_FAILURE, "Device is not claimed");			}
		bParseDecodeData = parseDecodeData;
		// Turning parsing on forces decoding on as well, the mirror of setDecodeData.
		if (bParseDecodeData)
		{
			bDecodeData = parseDecodeData;
		}
	}

	public String getServiceCode() throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return sServiceCode;
	}

	public String getSuffix() throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return sSuffix;
	}

	public String getSurname() throws JposException
	{
		if (!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not enabled");
		}
		return sSurname;
	}

	public String getTitle() throws JposException
	{
		if (!getDeviceEnabled())
		{
			throw new JposException(JPOS_E_FAILURE, "Device is not enabled");
		}
		return sTitle;
	}

	public byte[] getTrack1Data() throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return baTrack1Data;
	}

	public byte[] getTrack1DiscretionaryData() throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return baTrack1DiscretionaryData;
	}

	public byte[] getTrack2Data() throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return baTrack2Data;
	}

	public byte[] getTrack2DiscretionaryData() throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		return baTrack2DiscretionaryData;
	}

	public byte[] getTrack3Data() throws JposException
	{
		if (!getDeviceEnabled())
		{ throw new JposException(JPOS_E_FAILURE, "Device is not enabled");		}
		return baTrack3Data;
	}

	public int getTracksToRead() throws JposException
	{
		if (!getDeviceEnabled())
		{ throw new JposException(JPOS_E_FAILURE, "Device is not enabled");		}
		return iTracksToRead;
	}

	public void setTracksToRead(int tracksToRead) throws JposException
	{
		if (!getDeviceEnabled())
		{throw new JposException(JPOS_E_FAILURE, "Device is not enabled");}
		// Accepts any combination of the three track bits, 1 to 7; the new mask is sent to the
		// device on the next poll, when bWaitOnCardData sees it differ from iLastTrackSetting.
		if (tracksToRead < 1 || tracksToRead > 7)
			{ throw new JposException(JPOS_E_ILLEGAL, "Tracks out of bounds.");		}
		else
			{iTracksToRead = tracksToRead;}
	}

	public void clearInput() throws JposException
	{
		if (!getClaimed())
		{ throw new JposException(JPOS_E_FAILURE, "Device is not claimed"); }
		// Pending data and error events are discarded, then the reader is re-enabled and polling
		// resumes, which also restarts polling after an error event has set the state to idle.
		vEmptyEventQueue();
		vStartReader();
                    iSOState = SO_COMM_POLL_DATA;
	}

	/**
	 * Splits track 1 on '^' into account number, name and the fields after the second caret; with
	 * "1234^DOE/JOHN A^2512101XYZ" it yields account 1234, surname DOE, first name JOHN, middle
	 * initial A, expiry 2512, service code 101 and discretionary XYZ. Fields it cannot find keep
	 * the empty values set by vMakeTrackData.
	 */
	private void vParseTrack1(byte[] track)
	{
		if (iTracksToRead == 2)
		{ return; }
		String sTrack = new String(track);
		if (sTrack.length() == 0)
		{
			return;
		}
		int iSeparator;
		int itmp;
		int iCaret1 = sTrack.indexOf('^');
		if (iCaret1 > 0)
		{
			sAccountNumber = sTrack.substring(0, iCaret1);
			int iCaret2 = sTrack.indexOf('^', (iCaret1 > 0) ? iCaret1 + 1 : 0);
			// With fewer than four characters after the second caret, the expiry takes whatever
			// remains instead of a fixed four.
			if (((sTrack.length() - 1) > (iCaret2 + 4)))
			{
				sExpirationDate = sTrack.substring(iCaret2 + 1, iCaret2 + 5);
			}
			else
			{
				sExpirationDate = sTrack.substring(iCaret2 + 1);
			}
			if (((sTrack.length() - 1) > (iCaret2 + 7)))
			{
				sServiceCode = sTrack.substring(iCaret2 + 5, iCaret2 + 8);
				baTrack1DiscretionaryData = sTrack.substring(iCaret2 + 8)
						.getBytes();
			}
			else
			{
				sServiceCode = sTrack.substring(Math.min(iCaret2 + 5, sTrack.length()));
			}
			// A missing '/' makes the second caret the separator, so no first name is taken and
			// the whole name becomes the surname.
			iSeparator = sTrack.indexOf('/', (iCaret1 > 0) ? iCaret1 : 0);
			if (iSeparator < 0)
			{
				iSeparator = iCaret2;
			}
			if (iSeparator < iCaret2)
			{
				itmp = sTrack.indexOf(' ', iSeparator);
				if (itmp < 0 || itmp > iCaret2)
				{
					itmp = iCaret2;
				}
				sFirstName = sTrack.substring(iSeparator + 1, itmp);
				if (itmp < iCaret2)
				{
					while ((sTrack.charAt(itmp) == ' ')
							& (sTrack.charAt(itmp) != '^'))
					{
						++itmp;
					}
				}
				if (itmp < iCaret2)
				{
					sMiddleInitial = sTrack.substring(itmp, iCaret2);
				}
			}
			// A space before the '/' splits the name part into surname, then suffix, then title,
			// each separated by spaces.
			itmp = sTrack.indexOf(' ', iCaret1 + 1);
			if (itmp < 0 || itmp > iSeparator)
			{
				sSurname = sTrack.substring(iCaret1 + 1, iSeparator);
			}
			else
			{
				sSurname = sTrack.substring(iCaret1 + 1, itmp);
				while ((sTrack.charAt(itmp) == ' ') && itmp < iSeparator)
					{++itmp;}
				if (itmp < iSeparator)
				{
					int t = itmp + 1;
					while ((!(sTrack.charAt(t) == ' ')) && t < iSeparator)
					{++t;}
					sSuffix = sTrack.substring(itmp, t);
					if (t < iSeparator)
					{
						sTitle = sTrack.substring(t + 1, iSeparator);
					}
				}
			}
		}
	}

	/**
	 * Accepts track 1 only when two '^' appear with the second after the first; a caret at index 0
	 * or an out-of-range slice gives false.
	 */
	private boolean bTrack1OK(int start, int end, String inpt)
	{
		String sTrack;
		int iCaret1;
		int iCaret2;
		try
		{
			sTrack = inpt.substring(start, end);
			iCaret1 = sTrack.indexOf('^');
			iCaret2 = sTrack.indexOf('^', (iCaret1 > 0) ? iCaret1 + 1 : 0);
			if (iCaret1 <= -1 | iCaret2 <= iCaret1)
				{return false;}
			else
				{return true;}
		}
		catch (Exception e)
		{return false;}
	}

	/**
	 * Splits track 2 on '=' into account, four-character expiry, three-character service code and
	 * discretionary data; run calls it after track 1, so on a two-track card these values replace
	 * track 1's.
	 */
	private void vParseTrack2(byte[] track)
	{
		
		if (iTracksToRead == 1)
			{ return; }
		String sTrack = new String(track);
		if (sTrack.length() == 0)
			{ return;}
		int iCaret1 = sTrack.indexOf('=');
		if (iCaret1 > 0)
		{
			sAccountNumber = sTrack.substring(0, iCaret1);
			if (((sTrack.length() - 1) > (iCaret1 + 4)))
			{sExpirationDate = sTrack.substring(iCaret1 + 1, iCaret1 + 5);				}
			else
			{sExpirationDate = sTrack.substring(iCaret1 + 1);}
			if (((sTrack.length() - 1) > (iCaret1 + 7)))
			{
				sServiceCode = sTrack.substring(iCaret1 + 5, iCaret1 + 8);
				baTrack2DiscretionaryData = sTrack.substring(iCaret1 + 8)
						.getBytes();
			}
			else
			{sServiceCode = sTrack.substring(Math.min(iCaret1 + 5, sTrack.length()));}
		}
	}	

    /**
     * Reports a track 2 slice valid when it contains '=', and invalid when the bounds are out of
     * range.
     */
    private boolean bTrack2OK(int start, int end, String inpt)
    {
    	try
    	{if(!(inpt.substring(start, end).indexOf('=') <= -1))
        	return true;}
    	catch(Exception e)
    	{return false;}
        return false;
    }	

	/**
	 * Maps the stored error codes to JavaPOS extended MSR codes; flag -1 checks tracks 1, 2, 3 in
	 * that order and returns the first nonzero result, while 1, 2 or 4 checks one track. Zero
	 * means no error, and an unknown code gives JPOS_E_FAILURE.
	 */
	private int iReportTrackErr(byte[] tr, int flag)
	{
		if (flag == -1 | flag == 1)
		{
			switch (tr[0])
			{
				case 0:
					break;
				case MSR_ERR_NO_START:
					return JPOS_EMSR_START;
				case MSR_ERR_BAD_PARITY:
					return JPOS_EMSR_PARITY;
				case MSR_ERR_NO_END:
					return JPOS_EMSR_END;
				case MSR_ERR_BAD_LRC:
					return JPOS_EMSR_LRC;
				default:
					return JposConst.JPOS_E_FAILURE;
			}
		}
		if (flag == -1 | flag == 2)
		{
			switch (tr[1])
			{
				case 0:
					break;
				case MSR_ERR_NO_START:
					return JPOS_EMSR_START;
				case MSR_ERR_BAD_PARITY:
					return JPOS_EMSR_PARITY;
				case MSR_ERR_NO_END:
					return JPOS_EMSR_END;
				case MSR_ERR_BAD_LRC:
					return JPOS_EMSR_LRC;
				default:
					return JposConst.JPOS_E_FAILURE;
			}
		}
		if (flag == -1 | flag == 4)
		{
			switch (tr[2])
			{
				case 0:
					break;
				case MSR_ERR_NO_START:
					return JPOS_EMSR_START;
				case MSR_ERR_BAD_PARITY:
					return JPOS_EMSR_PARITY;
				case MSR_ERR_NO_END:
					return JPOS_EMSR_END;
				case MSR_ERR_BAD_LRC:
					return JPOS_EMSR_LRC;
				default:
					return JposConst.JPOS_E_FAILURE;
			}
		}
		return 0;
	}

	/**
	 * Resets every track and parsed field, then scans the raw reply from index 5 up to the
	 * terminator 'o', taking each track's marker position and counting characters until the next
	 * marker.
	 */
	private void vMakeTrackData(String input)
	{

		int iTrack1 = 0;
		int iTrack2 = 0;
		int iTrack3 = 0;
		int iCnt = 5;
		baTrack1Data = new byte[1];
		baTrack2Data = new byte[1];
		baTrack3Data = new byte[1];
		iTrack1Length = 0;
		iTrack2Length = 0;
		iTrack3Length = 0;
		sAccountNumber = new String();
		sExpirationDate = new String();
		sTitle = new String();
		sFirstName = new String();
		sMiddleInitial = new String();
		sSurname = new String();
		sSuffix = new String();
		sServiceCode = new String();
		baTrack1DiscretionaryData = new byte[1];
		baTrack2DiscretionaryData = new byte[1];
		
		// Bit 0x8000 marks the track currently being counted
		while (iCnt < input.length() && 'o' != input.charAt(iCnt))
		{
			if ('a' == input.charAt(iCnt) || '\u00f1' == input.charAt(iCnt))
			{
				iTrack1 = iCnt;
				iTrack1Length = 0x8000;
				iTrack2Length &= 0x7FFF;
				iTrack3Length &= 0x7FFF;
			} else if ('b' == input.charAt(iCnt) || '\u00f2' == input.charAt(iCnt))
			{
				iTrack2 = iCnt;
				iTrack1Length &= 0x7FFF;
				iTrack2Length = 0x8000;
				iTrack3Length &= 0x7FFF;
			} else if ('c' == input.charAt(iCnt) || 's' == input.charAt(iCnt))
			{
				iTrack3 = iCnt;
				iTrack1Length &= 0x7FFF;
				iTrack2Length &= 0x7FFF;
				iTrack3Length = 0x8000;
			}
			if ((iTrack1Length & 0x8000) == 0x8000)
			{
				++iTrack1Length;
			}
			if ((iTrack2Length & 0x8000) == 0x8000)
			{
				++iTrack2Length;
			}
			if ((iTrack3Length & 0x8000) == 0x8000)
			{
				++iTrack3Length;
			}
			++iCnt;
		}
		iTrack1Length &= 0x7FFF;
		iTrack2Length &= 0x7FFF;
		iTrack3Length &= 0x7FFF;
		// The alternate markers leave that track as its one-byte empty array. Track 1 skips two
		// characters after its marker and tracks 2 and 3 skip one; with 'a' at 5, 'b' at 20 and
		// 'o' at 30, track 1 counts 15 and gets substring(7, 20), and track 2 counts 10 and gets
		// substring(21, 30).
		if (iTrack1 > 0 && input.charAt(iTrack1)!='\u00f1')
		{
			baTrack1Data = input.substring(iTrack1 + 2, iTrack1 +iTrack1Length).getBytes();
		}
		if (iTrack2 > 0 && input.charAt(iTrack2)!='\u00f2') 
		{
			baTrack2Data = input.substring(iTrack2 + 1, iTrack2 +iTrack2Length).getBytes();
		}
		if (iTrack3 > 0 && input.charAt(iTrack3)!='s')
		{
			baTrack3Data = input.substring(iTrack3 + 1, iTrack3 +iTrack3Length).getBytes();
		}
	}

	public synchronized void setDeviceEnabled(boolean deviceEnabled) throws JposException
	{
		super.setDeviceEnabled(deviceEnabled);

		if(deviceEnabled) {
			// The device is sent the track-enable command before the threads start, so polling
			// never begins on a reader that was not enabled.
			vStartReader();
		}

		if (deviceEnabled)
		{
            // Nulling old references before creating new threads makes any earlier pair leave its
            // loop in run.
            if(tQueue!=null) 
	        {				tQueue=null;				tIO=null;			}
            tQueue = new Thread(this,"MSR");
            tQueue.start();
            tIO = new Thread(this,"events");
            tIO.start();
            setState(JPOS_S_IDLE);
            iSOState = SO_COMM_POLL_DATA;			
        }
		else  // Turn Off Device and Shutdown Processing.
		{
			tIO=null;
			tQueue=null;
			iSOState = SO_COMM_IDLE;
			setState(JPOS_S_IDLE);
		}
	}

	/**
	 * Repeats the enable command chosen by the TracksToRead mask until the reply's third byte is
	 * nonzero, then fails if the status byte at index 3 is nonzero. iLastTrackSetting records the
	 * mask sent so a later change can be detected.
	 */
	private synchronized void vStartReader() throws JposException
	{
		byte[] input = {0,0,0};
		while(input[2] == 0)
		{
		try
		{
			switch (iTracksToRead)
			{
				case 1:
					sendET1KMsg(FX_ENABLE_MSR, DATA_FX_ENABLE_1,2);
					this.iLastTrackSetting = 1;
					break;
				case 2:
					sendET1KMsg(FX_ENABLE_MSR, DATA_FX_ENABLE_2,2);
					this.iLastTrackSetting = 2;
					break;
				case 3:
					sendET1KMsg(FX_ENABLE_MSR, DATA_FX_ENABLE_1_2,2);
					this.iLastTrackSetting = 3;
					break;
				case 4:
					sendET1KMsg(FX_ENABLE_MSR, DATA_FX_ENABLE_3,2);
					this.iLastTrackSetting = 4;
					break;
				case 5:
					sendET1KMsg(FX_ENABLE_MSR, DATA_FX_ENABLE_1_3,2);
					this.iLastTrackSetting = 5;
					break;
				case 6:
					sendET1KMsg(FX_ENABLE_MSR, DATA_FX_ENABLE_2_3,2);
					this.iLastTrackSetting = 6;
					break;
				case 7:
					sendET1KMsg(FX_ENABLE_MSR, DATA_FX_ENABLE_1_2_3,2);
					this.iLastTrackSetting = 7;
					break;
				default:
				{ throw new JposException(JPOS_E_ILLEGAL, "Invalid Track Read Settings");				}
			}
				myPort.vWaitOnMsg();
				input = myPort.baReceiveMessage();
				// The finally block also surrenders the port when the CRC check or the send
				// throws, so another exchange can take the port.
				myPort.setSurrender(true);
				int length = (input[1] &  0xff);
				if(SerialConnection.calcCRC(input, length-1)!=input[length-1])
					throw new JposException (JPOS_E_FAILURE,"Invalid CRC");
		} finally {myPort.setSurrender(true);}
		}
		if (input[3] != 0) 
		throw new JposException(JPOS_E_FAILURE, "Device failed to enable");					
	}//end vStartReader
	
	/**
	 * Returns false when no card has been swiped, true when card data arrived and passed the
	 * checks, and throws on any read or track error, leaving the codes in baTrackErrs and the
	 * reply in sRawData for run.
	 */
	private synchronized boolean bWaitOnCardData() throws JposException 
	{
		byte[] input;
		int itmp = 0;
		baTrackErrs[0] = 0;
		baTrackErrs[1] = 0;
		baTrackErrs[2] = 0;
		sRawData = null;
		if(iLastTrackSetting!=this.iTracksToRead)
				vStartReader();
		try {
			while (true) {

				sendET1KMsg(FX_POLL_MSR_DATA, null,0);
				myPort.vWaitOnMsg();
				input = myPort.baReceiveMessage();
				itmp = (input[1] &  0xff);
	
				if(SerialConnection.calcCRC(input, itmp-1)!=input[itmp-1])
					throw new JposException (JPOS_E_FAILURE,"Invalid CRC");
				// No card swiped yet
				if (input[3] == FX_NO_DATA_READY) return false;
				if (input[3] != 0) {System.out.println("FX_notSUCCESS");throw new JposException (JPOS_E_FAILURE,"Failure Reading Card Data");}
				break;
			}
		} finally{	myPort.setSurrender(true);	}
		sRawData = new String(input);
		
		// A reply whose 'b' sits at index 7 is accepted at once and skips all track checks.
		if (sRawData.indexOf('b') == 7) return true;

		if (sRawData.indexOf('\u00c7') > -1) throw new JposException (JPOS_E_FAILURE,"Card Data Unreadable");
		// A marker found in the reply makes the next character the error code for that track, but
		// only when the track's bit is set in TracksToRead.
		itmp = sRawData.indexOf('\u00f1');
		if (itmp > -1) {
			if ((iTracksToRead & 1) > 0) {
				baTrackErrs[0] = (byte) sRawData.charAt(itmp + 1);
			}
		}
		itmp = sRawData.indexOf('\u00f2');
		if (itmp > -1) {if ((iTracksToRead & 2) > 0) {baTrackErrs[1] = (byte) sRawData.charAt(itmp + 1);}}
		itmp = sRawData.indexOf('\u00f3');
		if (itmp > -1) {if ((iTracksToRead & 4) > 0) {baTrackErrs[2] = (byte) sRawData.charAt(itmp + 1);}}

			
		int iTrack1 = sRawData.indexOf('a', 5);
		int iTrack2 = sRawData.indexOf('b', 5);
		int iTrack3 = sRawData.indexOf('c', 5);
		int iTerminate = sRawData.indexOf('o', 5);
		
		// Error code 5 marks a track that failed validation
		if ((iTracksToRead & 1) > 0)
			{if(iTrack1>0) {
				// Track 1 ends where the next later marker begins, or at the terminator when none
				// follows.
				if (iTrack2 > iTrack1) {itmp = iTrack2;}
				else if (iTrack3 > iTrack1) {itmp = iTrack3;}
				else itmp = iTerminate;
				if (!bTrack1OK(iTrack1 + 2, itmp, sRawData))
					{						baTrackErrs[0] = 0x05;}
		}	}
		if ((iTracksToRead & 2) > 0)
		{if(iTrack2>0) {
			if (iTrack3 > iTrack2) {itmp = iTrack3;}
			else {itmp = iTerminate;}
			if (!bTrack2OK(iTrack2 + 1, itmp, sRawData))
			{baTrackErrs[1] = 0x05;}
		}	}
		if ((iTracksToRead & 4) > 0)
		{
			if (iTrack3 > 0)
			{
				// Track 3 is copied here directly from the raw reply; vMakeTrackData later
				// replaces it when the event is dispatched.
				baTrack3Data = sRawData.substring(iTrack3 + 1, iTerminate).getBytes();
			} else {
				baTrack3Data = null;
				baTrackErrs[2] = 0x05;
			}
		}
		if (iErrorReportingType == 0
				& (baTrackErrs[0] > 0 | baTrackErrs[1] > 0 | baTrackErrs[2] > 0))
			{throw new JposException(JPOS_E_FAILURE, "At Least One Track Failed");		}
		if (iErrorReportingType == 1
				& (baTrackErrs[0] > 0 | baTrackErrs[1] > 0 | baTrackErrs[2] > 0))
			{throw new JposException(JPOS_E_FAILURE, "At Least One Track Failed");		}
		// The length check runs after the track checks, so a short reply with a track error
		// reports the track failure.
		if (sRawData.length() < 8)
			{throw new JposException(JPOS_E_FAILURE,"Not Enough Data Read From Card");		}
		return true;
	}

	/**
	 * New data, DirectIO replies and non-priority errors go to the front and are taken last; an
	 * error with bIsError true goes to the back and is dispatched next. Any error sets the idle
	 * state, which stops polling in run until clearInput or enabling sets it back.
	 */
	private void vEnqueueEvent(Object obj, boolean bIsError)
	{
		if((obj instanceof String) || (obj instanceof byte[]))
		{
			vEventQueue.insertElementAt(obj, 0);
			// Only raw swipe strings count toward the data count; DirectIO replies and errors do
			// not.
			if(obj instanceof String) vSetDataCount(1);
			iSOState = SO_COMM_POLL_DATA;
		}
		else if(!bIsError) 
		{
			vEventQueue.insertElementAt(obj, 0);
			setState(JPOS_S_ERROR);
			iSOState = SO_COMM_IDLE;
		}
		else {
			vEventQueue.insertElementAt(obj,vEventQueue.size());
			setState(JPOS_S_ERROR);
			iSOState = SO_COMM_IDLE;
			}
	}

	/**
	 * Searches from the back, the oldest end, so it returns the oldest queued swipe string, or
	 * null if none.
	 */
	private Object oGetLastDataEvent()
	{
		Object last = null;
		for (int i = vEventQueue.size()-1;i>=0;i--)
		{
			if(vEventQueue.elementAt(i) instanceof String) {last = vEventQueue.elementAt(i); break;}
		}
		return last;
	}

	/**
	 * Takes the element at the back, the oldest unless an error was placed there, and throws when
	 * empty; the dispatch loop relies on that exception when nothing is queued.
	 */
	private Object oDequeueEvent() throws JposException
	{
		Object last = null;
		if(vEventQueue.size()>0){
			synchronized(vEventQueue) {
				last = vEventQueue.elementAt(vEventQueue.size()-1);
				vEventQueue.removeElementAt(vEventQueue.size()-1);
			}
			if(last instanceof String)vSetDataCount(-1);
			return last;}
		else
		throw new JposException(JPOS_E_ILLEGAL, "Empty queue");
	}

	private void vEmptyEventQueue()
	{
		vEventQueue.setSize(0);
		resetDataCount();
	} 

	/**
	 * Both threads share this loop and branch on which field the current thread matches. Each pass
	 * sleeps 300 ms, and a thread exits once its field no longer refers to it.
	 */
	public void run()
	{
		Thread mT = Thread.currentThread();
		Object evnt=null;
		while (mT == tQueue || mT == tIO)
		{
			if (mT == tQueue)
			{
				try
				{
					if (getDataEventEnabled() && !getFreezeEvents())
					{
						evnt = oDequeueEvent();
						// Data events are disabled after every dispatch, including errors and
						// DirectIO, so the application must re-enable them to receive the next
						// one.
						setDataEventEnabled(false);
						if (evnt instanceof String)
						{
							
							vMakeTrackData((String) evnt);
							if (bParseDecodeData)
							{
								vParseTrack1(baTrack1Data);
								vParseTrack2(baTrack2Data);
							}
							// Packs the track lengths one byte each into the DataEvent status;
							// lengths 15, 10 and 0 for tracks 1, 2 and 3 give 0x0A0F.
							int tmp = (iTrack3Length << 0x10) | (iTrack2Length << 0x08)| iTrack1Length;

							myCallbacks.fireDataEvent(new DataEvent(this,tmp));
						}
						else if(evnt instanceof byte[]) {
						iDirectIOCount++;
						myCallbacks.fireDirectIOEvent(new DirectIOEvent(this,iDirectIOCount,((byte[])evnt).length,evnt));
						}
						else
						{myCallbacks.fireErrorEvent((ErrorEvent) evnt);}
					}
				}/////end of try block
				catch (JposException e)	{	}
			}
			else if(mT==tIO && this.iSOState == SO_COMM_POLL_DATA)
			{
				try
				{
					boolean swiped = bWaitOnCardData();
					if(swiped)
					{
						vEnqueueEvent(sRawData,false);
						// The reader is re-enabled after every successful swipe before the next
						// poll.
						vStartReader();
					}
				}
				catch (JposException e)
				{
					if (iErrorReportingType == 0
							& (baTrackErrs[0] > 0 | baTrackErrs[1] > 0
									| baTrackErrs[2] > 0))
					{
						// With reporting type 0 the first track with an error decides the event:
						// an unknown code becomes a plain failure with extended code 0, and a
						// known one becomes an extended error carrying the MSR code.
						int itmp = iReportTrackErr(baTrackErrs, -1);
						vEnqueueEvent(new ErrorEvent(this, (itmp == JposConst.JPOS_E_FAILURE) ? JposConst.JPOS_E_FAILURE : JposConst.JPOS_E_EXTENDED, (itmp == JposConst.JPOS_E_FAILURE) ? 0 : itmp, (iDataCount <= 0) ? JPOS_EL_INPUT : JPOS_EL_INPUT_DATA, JPOS_ER_CLEAR), (iDataCount > 0) );
					}
					else if (iErrorReportingType == 1
						&& (baTrackErrs[0] > 0 | baTrackErrs[1] > 0 | baTrackErrs[2] > 0)) 
					{
						// With reporting type 1 each track gets its own byte: track 3 in bits 16
						// to 23, track 2 in bits 8 to 15 and track 1 in bits 0 to 7.
						int itmp = (( (iReportTrackErr(baTrackErrs,4)) << 0x10)
								| ( (iReportTrackErr(baTrackErrs, 2)) << 0x08) | (iReportTrackErr(
								baTrackErrs, 1)));
						if (itmp > 0) 
						{
							vEnqueueEvent(new ErrorEvent(this, (itmp <= 0) ? JposConst.JPOS_E_FAILURE : JposConst.JPOS_E_EXTENDED, itmp, (iDataCount <= 0) ? JPOS_EL_INPUT : JPOS_EL_INPUT_DATA, JPOS_ER_CLEAR), (iDataCount > 0) );
						}
					} 
					else 
					{
						// Failures with no stored track error, such as a CRC or status failure,
						// become a plain failure with extended code 0. The locus is input data
						// whenever swipes are still queued.
						vEnqueueEvent(
							new ErrorEvent( this, JposConst.JPOS_E_FAILURE, 0, ((iDataCount <= 0) ? JPOS_EL_INPUT : JPOS_EL_INPUT_DATA), JPOS_ER_CLEAR ), 
								(iDataCount > 0) );
					}
				}
			} /// End for thread tIO 
			try {java.lang.Thread.sleep(300);} catch (InterruptedException e) {	}
		}
	}
	/**
	 * Prints the first len bytes as hex.
	 */			
	private void printBytes(byte[] in,int len)	
	{
            StringBuffer b;
            for(int i=0;i<len;i++)
		{
			// Pads to at least three characters, then keeps the last two, so 5 prints "05" and -1,
			// whose hex is ffffffff, prints "ff".
			b = new StringBuffer(Integer.toHexString(in[i]));
			while(b.length()<3)
				{b.insert(0, '0');}
                        System.out.print(new String(b).substring(b.length()-2, b.length())+" ");
		}
		System.out.println("");
	}	
	public String toString()
	{ return "MSR"; }

	/**
	 * Sentinel transmission and track 4 are not offered: the getters return fixed values and the
	 * setter ignores its argument.
	 */
	@Override
	public boolean getCapTransmitSentinels() throws JposException {
		return false;
	}

	@Override
	public byte[] getTrack4Data() throws JposException {
		return null;
	}

	@Override
	public boolean getTransmitSentinels() throws JposException {
		return false;
	}

	@Override
	public void setTransmitSentinels(boolean transmitSentinels) throws JposException {
	}

}
