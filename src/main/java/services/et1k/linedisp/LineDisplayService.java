/*
 * Implements a JavaPOS line display service that keeps up to 30 lines of at most 40 characters in
 * a local buffer and sends text to the terminal over a serial port obtained through the base
 * class. open must run first: it sets up the serial port service, checks that the device echoes a
 * test byte, and sets fixed capabilities and default window values. The text methods store text in
 * the line buffer and send it only while the marquee type is none; with marquee type init they
 * only fill the buffer, and scrollText later uploads that buffer and starts scrolling. Each device
 * exchange sends a frame, waits for the reply, checks its status byte and calls setSurrender(true)
 * in a finally block. Property accessors are gated on the claimed or enabled state of the base
 * class.
 */
package services.et1k.linedisp;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService15;

import services.BaseServiceObject;
import services.et1k.CommStates5992;
import services.et1k.Commands5992;

/*************************************************************************
 *
 * Line display service for the eNTouch 1000, driven through the
 * RNI serial port service of BaseServiceObject.
 *
 *****************************************************************************
 */

public class LineDisplayService extends BaseServiceObject implements LineDisplayService15, LineDisplayConst, Commands5992, CommStates5992, JposConst
{
  private String    sVersionInfo = "Line Display Service Object EnTouch 1000 v1.5";
  private String    sDeviceServiceDescription;
  private int       iDeviceServiceVersion;
  protected String  sPhysicalDeviceDescription;
  protected String  sPhysicalDeviceName;

  private int       iCapBlink;
  private boolean   bCapBrightness;
  private int       iCapCharacterSet;
  private boolean   bCapDescriptors;
  private boolean   bCapHMarquee;
  private boolean   bCapICharWait;
  private boolean   bCapVMarquee;

  private int       iDeviceWindows = 0;
  private int       iDeviceRows    = MAX_ROWS;
  private int       iDeviceColumns = MAX_COLS;
  private int       iDeviceDescriptors = 0;
  private int       iDeviceBrightness;

  private int       iCharacterSet;
  private String    sCharacterSetList;
  private int       iCurrentWindow;
  private int       iRows;
  private int       iColumns;
  private int       iCursorRow, iCursorColumn;
  private boolean   bCursorUpdate;
  private int       iMarqueeType, iMarqueeFormat, iMarqueeUnitWait, iMarqueeRepeatWait, iInterCharacterWait;

  /**
   * MAX_COLS is also the wrap width in displayText and the truncation limit in vMakeLines,
   * displayTextAt, refreshWindow and both scrollText branches; MAX_ROWS bounds the line buffer and
   * every loop over it.
   */
  private static final int MAX_ROWS = 30;
  private static final int MAX_COLS = 40;
  /**
   * Local copy of the text, one string per row, kept so refreshWindow and scrollText can resend
   * it; vClearLines refills it with empty strings, so length() on any entry never meets null.
   */
  private String[]  saLines = new String[MAX_ROWS];
  private int       iLastBlink = -1;
  /**
   * Row and column of the last displayTextAt call; refreshWindow redraws entry 0 of saLines at
   * this position.
   */
  private int       iLastStartCol;
  private int       iLastStartRow;

  /**
   * Units of the last scrollText call that passed its checks, in the range 0 to 255.
   */
  private int       iUnits;

  /**
   * Event callbacks, stored by open only after the port check has passed.
   */
  private EventCallbacks   myCallbacks = null;
  private int       iDirectIOCount;

  /**
   * Clears the line buffer at construction so its entries are non-null even before open is called.
   */
  public LineDisplayService(JposEntry entry,String logicalName)
  {
    super(entry,logicalName);
    sDeviceServiceDescription = new String("JLineDisplay Service Module, Ingenico 2001");
    iDeviceServiceVersion     = 1005000;
    setState(JPOS_S_CLOSED);
    vClearLines();
  }
	
  public synchronized void open(String logicalName,EventCallbacks cb) throws JposException
  {
	super.open(logicalName,cb);
    try
    {
	  // The port must be configured and the RNI service obtained before pingPort runs, because
	  // pingPort throws JPOS_E_NOHARDWARE while myPort is null. Any failure is rethrown as
	  // JPOS_E_FAILURE, and the capability and window fields below then keep their earlier values.
	  initSerialParameters();
	  requestRNIService("SerialPort");

	  pingPort();  // verify that the device responds
    }
    catch(Exception e)
    {
      e.printStackTrace();
    	throw new JposException(JPOS_E_FAILURE,"Port Can Not Be Opened",e);
    }
    sPhysicalDeviceDescription = new String("eNTouch 1000 POS Ready");
    sPhysicalDeviceName        = new String("eNTouch 1000");
    myCallbacks = cb;
    // Fixed capabilities: no blinking, no brightness control and no descriptors, while horizontal
    // and vertical marquees and inter-character wait are reported as supported.
    iCapBlink                  =  DISP_CB_NOBLINK;
    bCapBrightness             =  false;
    iCapCharacterSet           =  DISP_CCS_ALPHA;
    bCapDescriptors            =  false;
    bCapHMarquee               =  true;
    bCapICharWait              =  true;
    bCapVMarquee               =  true;
    iDeviceBrightness          =  0;
    iCharacterSet              =  DISP_CS_ASCII;
    sCharacterSetList          =  new String("850");
    iCurrentWindow             =  0;
    iRows                      =  iDeviceRows;
    iColumns                   =  iDeviceColumns;
    iCursorColumn              =  0;
    iCursorRow                 =  0;
    bCursorUpdate              =  false;
    iInterCharacterWait        =  0;
    iMarqueeFormat             =  DISP_MF_WALK;
    iMarqueeRepeatWait         =  0;
    iMarqueeType               =  DISP_MT_NONE;
    iMarqueeUnitWait           =  0;
    iSOState = SO_COMM_IDLE;
    // createWindow always throws JPOS_E_ILLEGAL, which is ignored here; its assignments run before
    // the throw, so the cursor goes to 0,0, rows and columns become 30 and 40, and the line buffer
    // is cleared.
    try
    {
       //            iTop,iLeft,iHeight,iWidth,iVirtHeight,iVirtWidth
       createWindow(0,0,iDeviceRows, iDeviceColumns, MAX_ROWS, MAX_COLS);
    }
    catch(Exception e){}
  }

  public String getDeviceServiceDescription() throws JposException
  {
    if( sDeviceServiceDescription == null )
      throw new JposException( JPOS_E_FAILURE, "Service Description not available" );
    return sDeviceServiceDescription;
  }
  public int getDeviceServiceVersion() throws JposException
  {
    if( sDeviceServiceDescription == null )
      throw new JposException( JPOS_E_FAILURE, "Device service version not available");
    return iDeviceServiceVersion;
  }
  /**
   * The physical description and name stay null until open succeeds, so these two getters throw
   * JPOS_E_FAILURE before that.
   */
  public String getPhysicalDeviceDescription() throws JposException
  {
    if( sPhysicalDeviceDescription == null )
      throw new JposException( JPOS_E_FAILURE, "Physical Description not available" );
    return sPhysicalDeviceDescription;
  }
  public String getPhysicalDeviceName() throws JposException
  {
    if( sPhysicalDeviceName == null )
      throw new JposException( JPOS_E_FAILURE, "Physical device name not available" );
    return sPhysicalDeviceName;
  }
  
  /**
   * Releases first when claimed, then closes the connection and ends the serial port service; an
   * exception from these steps becomes JPOS_E_FAILURE and the state is left unchanged.
   */
  public synchronized void close() throws JposException
  {
    if(getClaimed())release();
    try
    {
      myPort.closeConnection(false);  
      terminateService("SerialPort");
      setState(JPOS_S_CLOSED);
    }
    catch(Exception e){throw new JposException (JPOS_E_FAILURE,"Can not close port",e);}
  }

  /**
   * Only sets the health text; no message is sent to the device. Any level other than the three
   * standard ones gives JPOS_E_ILLEGAL.
   */
  public void checkHealth(int level) throws JposException
  {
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
      default: throw new JposException(JPOS_E_ILLEGAL, "Invalid check value");
    }
  }

  public void directIO(int command, int[] data, Object string) throws JposException
  {
    throw new JposException(JPOS_E_ILLEGAL,"DirectIO not supported by this device");
  }

  public void clearDescriptors() throws JposException 
  { 
    throw new JposException(JPOS_E_ILLEGAL, "Device does not support descriptors");
  }
  
  /**
   * setSurrender(true) and the idle state follow only if the base release returns without
   * throwing.
   */
  public void release() throws JposException
  {
    super.release();
    myPort.setSurrender(true);
    setState(JPOS_S_IDLE);
  }

  /**
   * Only checks the claim; a claimed device returns with nothing done.
   */
  public void clearInput() throws JposException
  {
    if(getClaimed())
    {
    }
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }

  public synchronized void setDeviceEnabled(boolean deviceEnabled) throws JposException
  {
    super.setDeviceEnabled(deviceEnabled);
    if(deviceEnabled) setState(JPOS_S_IDLE);
    else setState(JPOS_S_IDLE);
  }
  /**
   * Replaces all 30 entries, so text from a longer earlier call does not survive into the next
   * one.
   */
  private void vClearLines()
  {
    for(int i=0;i<MAX_ROWS;i++) saLines[i] = new String("");
  }

  /**
   * With marquee type init only the buffer is cleared and nothing is sent; any other active
   * marquee type gives JPOS_E_ILLEGAL.
   */
  public void clearText() throws JposException
  {
    if((iMarqueeType == DISP_MT_NONE) || (iMarqueeType == DISP_MT_INIT))
    {
      vClearLines();
      if(iMarqueeType == DISP_MT_NONE) // only update the display when no marquee is set up
      {                         
        try
        {
          byte[] input = null;
          // Passes a null payload with a length of 0 for the clear command.
          sendET1KMsg(FX_CLEAR_DISPLAY,input,0); // clear display
          myPort.vWaitOnMsg();
          input = myPort.baReceiveMessage();
          // Reply byte 3 is the status, and the byte at status plus 4 is compared with a fixed
          // value; masking with 0xFF keeps that index in 0 to 255 when the status byte is
          // negative. With status 0 this tests index 4.
          if(input[(input[3] & 0xFF)+4] != 52)throw new JposException(JPOS_E_FAILURE,"Invalid CRC");
          if(input[3] != 0)throw new JposException(JPOS_E_FAILURE,"["+input[3]+"] Could not clear display");
        }
        finally
        {
         	myPort.setSurrender(true);
        }
      }
    }
    else throw new JposException (JPOS_E_ILLEGAL,"Device Marquee not inactive");
  }

  /**
   * Sets the cursor to the viewport origin and the row and column counts to the window height and
   * width, clears the buffer, and then always throws JPOS_E_ILLEGAL; the assignments remain after
   * the exception.
   */
  public void createWindow(int vpRow, int vpCol, int vpH, int vpW, int wH, int wW) throws JposException
  {
    iCursorRow    = vpRow;
    iCursorColumn = vpCol;
    iRows         = wH;
    iColumns      = wW;
    vClearLines();
    throw new JposException (JPOS_E_ILLEGAL,"May not create new windows");
  }

  public void destroyWindow() throws JposException
  {
    throw new JposException(JPOS_E_ILLEGAL,"May not destroy windows");
  }

  /**
   * The attribute argument is not read. vMakeLines fills the buffer before the marquee test, so
   * the text is kept even when the marquee type blocks sending.
   */
  public void displayText(String data,int attribute) throws JposException
	{
		byte[] input;
		// every 40th byte becomes a carriage return to wrap to the next line
		String placeHolder = "X";
		StringBuffer sb = new StringBuffer(data);
		// Each insert shifts later text, so every row carries 39 characters before its break. For
		// 85 characters, inserts land at 39 and 79, giving 87 bytes, and those two positions
		// become carriage returns below.
		for(int i=MAX_COLS-1;i<sb.length();i+=MAX_COLS) sb.insert(i,placeHolder);
		input = sb.toString().getBytes();
		for(int i=MAX_COLS-1;i<input.length;i+=MAX_COLS)input[i] = '\r';
		// The buffer is built from the unwrapped data, split on its own line breaks rather than
		// the carriage returns inserted above.
		vMakeLines(data);

		if(iMarqueeType == DISP_MT_NONE)
		{		
		  try
		  {
		    sendET1KMsg(FX_DISPLAY_TEXT,input, input.length); // display characters
		    myPort.vWaitOnMsg();
		    input = myPort.baReceiveMessage();
		    // Same reply check as clearText with a different expected value; the failure message
		    // shows reply byte 2.
		    if(input[(input[3] & 0xFF)+4] != 55)throw new JposException(JPOS_E_FAILURE,"Invalid CRC");
		    if(input[3] != 0)throw new JposException(JPOS_E_FAILURE,"["+input[2]+"] Display text failed");
		  }
		  finally
		  {
		  	myPort.setSurrender(true);
		  }
		}
  }

  
  /**
   * Accepts only DISP_DT_NORMAL and rejects any active marquee other than init. Unlike
   * displayText, the buffer is reduced to a single entry, and saLines[0] keeps data before
   * truncation.
   */
  public void displayTextAt(int row, int col, String data, int attribute) throws JposException
  {
  	byte[] input;
    if(attribute != DISP_DT_NORMAL)throw new JposException(JPOS_E_ILLEGAL,"Invalid text blink attribute");
    else if((iMarqueeType != DISP_MT_NONE) && (iMarqueeType != DISP_MT_INIT))throw new JposException (JPOS_E_ILLEGAL,"Device Marquee not inactive");
    else
    {
      vClearLines();
			
  	  saLines[0] = data;
			iLastStartCol = col;
			iLastStartRow = row;
			// Cuts the text so it ends by column 40: column 30 with 15 characters keeps the first
			// 10.
			if(data.length()+col > MAX_COLS)data = data.substring(0,MAX_COLS-col);
			
			// reserve four header bytes: length, row, column, flags
			String placeHolder = "X";

			StringBuffer sb = new StringBuffer(data);
			// The four placeholders at indexes 0 to 3 only make room; their bytes are overwritten
			// right after getBytes.
			for(int i=0;i<4;i++)sb.insert(i,placeHolder); 


			input = sb.toString().getBytes();

			// Header bytes are the payload length (total minus the four header bytes), row, column
			// and a zero flag. For 10 characters at row 1, column 30 the frame is 14 bytes
			// starting 10, 1, 30, 0.
			input[0] = (byte)(input.length-4);
			input[1] = (byte)row;
			input[2] = (byte)col;
			input[3] = 0;

      // With marquee type init the frame is built and then dropped; only the buffer and the stored
      // position remain for refreshWindow or scrollText.
      if(iMarqueeType == DISP_MT_NONE)
      {
				try
				{
					sendET1KMsg(FX_DISPLAY_TEXT_AT,input, input.length); // display string at position
					myPort.vWaitOnMsg();
					input = myPort.baReceiveMessage();
					// Only the status byte is tested on this reply; no check-byte comparison is
					// made.
					if(input[3] != 0)throw new JposException(JPOS_E_FAILURE,"["+input[2]+"] Display text failed");
				}
				finally
				{
				  myPort.setSurrender(true);
				}
      }
    }
  }
  /**
   * Splits text into the line buffer on a newline, or on a carriage return when no newline is
   * found, and cuts each line to 40 characters. The loop ends when substring(end+1) runs past the
   * end and the empty catch absorbs it: for AB, newline, CD, entry 0 is AB, the rest is CD, entry
   * 1 is CD, then substring(3) throws.
   */
  private void vMakeLines(String in)
  {
    int end=0;
    vClearLines();
    try
    {
      for(int i=0;i<MAX_ROWS;i++)
      {
        int tmpEnd = in.indexOf('\n',end);
        if(tmpEnd < 0)tmpEnd = in.indexOf('\r',end);
      	end = (tmpEnd > 0) ? tmpEnd : in.length();
        saLines[i] = in.substring(0,(end <= MAX_COLS) ? end : MAX_COLS);
        in = in.substring(end+1);
      }
    }
    catch(StringIndexOutOfBoundsException sioobe){}
  }
 
  /**
   * Redraws saLines[0] at the position stored by displayTextAt, with the same 4-byte header and
   * the same cut at column 40. Only window 0 is accepted, and an active marquee other than init is
   * rejected.
   */
  public void refreshWindow(int window) throws JposException
  {
  	// The array is sized before the window check: 15 stored characters at start column 30 give 4 +
  	// 10 = 14 bytes.
  	byte[] input = new byte[4 + Math.min(saLines[0].length(), MAX_COLS-iLastStartCol)];
    if(window != 0)throw new JposException(JPOS_E_ILLEGAL,"Invalid window number");
    else if((iMarqueeType != DISP_MT_NONE) && (iMarqueeType != DISP_MT_INIT))throw new JposException (JPOS_E_ILLEGAL,"Device Marquee not inactive");
    else
    {
    	input[0] = (byte)(input.length-4);
    	input[1] = (byte)iLastStartRow;
    	input[2] = (byte)iLastStartCol;
    	input[3] = 0;
    	byte[] tmp = saLines[0].getBytes();
      for(int i=0;(i < saLines[0].length()) && (i < MAX_COLS-iLastStartCol);i++)input[i+4] = tmp[i];
  	  try
   	  {
        sendET1KMsg(FX_DISPLAY_TEXT_AT,input, input.length); // display string at position
        myPort.vWaitOnMsg();
        input = myPort.baReceiveMessage();
        // Both the check byte at status plus 4 and the status itself are verified on this reply.
        if(input[(input[3] & 0xFF)+4] != 49)throw new JposException(JPOS_E_FAILURE,"Invalid CRC");
        if(input[3] != 0)throw new JposException(JPOS_E_FAILURE,"["+input[3]+"] Display text failed");
      }
      finally
      {
        myPort.setSurrender(true);
      }
    }
  }

  public void setDescriptor(int descriptor, int attribute) throws JposException
  {
    throw new JposException(JPOS_E_ILLEGAL,"Descriptors not supported");
  }

  /**
   * Capability getters, getCharacterSet and setCharacterSet require the device to be claimed; the
   * other property accessors below require it to be enabled, and otherwise throw JPOS_E_FAILURE.
   */
  public int getCapBlink() throws JposException
  {
    if(getClaimed())return iCapBlink;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  public boolean getCapBrightness() throws JposException
  {
    if(getClaimed())return bCapBrightness;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  public int getCharacterSet() throws JposException
  {
    if(getClaimed())return iCharacterSet;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  public boolean getCapDescriptors() throws JposException
  {
    if(getClaimed())return bCapDescriptors;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  public boolean getCapHMarquee() throws JposException
  {  
    if(getClaimed())return bCapHMarquee;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  public boolean getCapICharWait() throws JposException
  {
    if(getClaimed())return bCapICharWait;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  public boolean getCapVMarquee() throws JposException
  {
    if(getClaimed())return bCapVMarquee;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  public String getCharacterSetList() throws JposException
  {
    if(getDeviceEnabled())return sCharacterSetList;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getColumns() throws JposException
  {
    if(getDeviceEnabled())return iColumns;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getCurrentWindow() throws JposException
  {
    if(getDeviceEnabled())return iCurrentWindow;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getCursorColumn() throws JposException
  {
    if(getDeviceEnabled())return iCursorColumn;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getCursorRow() throws JposException
  {
    if(getDeviceEnabled())return iCursorRow;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public boolean getCursorUpdate() throws JposException
  {
    if(getDeviceEnabled())return bCursorUpdate;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getDeviceBrightness() throws JposException
  {
    if(getDeviceEnabled())return iDeviceBrightness;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getDeviceColumns() throws JposException
  {
    if(getDeviceEnabled())return iDeviceColumns;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getDeviceRows() throws JposException
  {
    if(getDeviceEnabled())return iDeviceRows;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getDeviceDescriptors() throws JposException
  {
    if(getDeviceEnabled())return iDeviceDescriptors;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getDeviceWindows() throws JposException
  {
    if(getDeviceEnabled())return iDeviceWindows;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getInterCharacterWait() throws JposException
  {  
    if(getDeviceEnabled())return iInterCharacterWait;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getMarqueeFormat() throws JposException
  {
    if(getDeviceEnabled())return iMarqueeFormat;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getMarqueeRepeatWait() throws JposException
  {
    if(getDeviceEnabled())return iMarqueeRepeatWait;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getMarqueeType() throws JposException
  {
    if(getDeviceEnabled())return iMarqueeType;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getMarqueeUnitWait() throws JposException
  {
    if(getDeviceEnabled())return iMarqueeUnitWait;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public int getRows() throws JposException
  {
    if(getDeviceEnabled())return iRows;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  /**
   * The setters store values without range checks; the marquee type stored by setMarqueeType is
   * the one every text method tests.
   */
  public void setCurrentWindow(int cw) throws JposException
  {
    if(getDeviceEnabled())iCurrentWindow = cw;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public void setCursorColumn(int cc) throws JposException
  {
    if(getDeviceEnabled())iCursorColumn = cc;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public void setCursorRow(int cr) throws JposException
  {
    if(getDeviceEnabled())iCursorRow = cr;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public void setCursorUpdate(boolean cu) throws JposException
  {
    if(getDeviceEnabled())bCursorUpdate = cu;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  /**
   * Always throws, matching the false brightness capability set in open.
   */
  public void setDeviceBrightness(int db) throws JposException
  {
    throw new JposException(JPOS_E_ILLEGAL,"Brightness may not be modified");
  }
  public void setInterCharacterWait(int ic) throws JposException
  {  
    if(getDeviceEnabled())iInterCharacterWait = ic;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public void setMarqueeFormat(int format) throws JposException
  {
    if(getDeviceEnabled())iMarqueeFormat = format;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public void setMarqueeRepeatWait(int repeatWait) throws JposException
  {
    if(getDeviceEnabled())iMarqueeRepeatWait = repeatWait;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  /**
   * A type other than none or init blocks clearText, displayTextAt, refreshWindow and scrollText;
   * init makes displayText and displayTextAt fill the buffer without sending.
   */
  public void setMarqueeType(int type) throws JposException
  {
    if(getDeviceEnabled())iMarqueeType = type;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public void setMarqueeUnitWait(int unitWait) throws JposException
  {
    if(getDeviceEnabled())iMarqueeUnitWait = unitWait;
    else throw new JposException (JPOS_E_FAILURE,"Device is not enabled");
  }
  public void setCharacterSet(int i) throws JposException
  {
    if(getClaimed())iCharacterSet = i;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  public int getCapCharacterSet() throws JposException
  {
    if(getClaimed())return iCapCharacterSet;
    else throw new JposException (JPOS_E_FAILURE,"Device is not claimed");
  }
  /**
   * Sends one test byte with the test command and expects it echoed at reply index 3, trying twice
   * before giving up. The retry covers only a wrong reply; an exception from the first exchange
   * leaves at once, and the finally block runs either way.
   */
  public void pingPort() throws JposException
  {
		byte[] test = new byte[1];
		byte[] input = new byte[4];
    if(myPort != null)
    {
      test[0] = 0x62;
			try
			{
	      // one retry if the device does not answer the first time
	      for(int i=0;i<2;i++)
	      {
			    sendET1KMsg(FX_COMM_TEST,test, 1);
      		myPort.vWaitOnMsg();
      		input = myPort.baReceiveMessage();
      		if(input[3] == 0x62)break;
	      }
        if(input[3] != 0x62)throw new JposException(JPOS_E_FAILURE,"Device Not Responding");
			}
			finally
			{
	      myPort.setSurrender(true);
			}
	  }
    else throw new JposException(JPOS_E_NOHARDWARE,"No Port Available");
  }
  public String toString()
  {
    return sVersionInfo+"\nDevice Service: "+sDeviceServiceDescription+"\nDevice Service Version: "+iDeviceServiceVersion;
  }
        
  /**
   * Uploads the buffered text, then sends the scroll parameters and records the scroll as the
   * active marquee type. Rejected while a marquee other than none or init is active, for an
   * unknown direction, or for units outside 0 to 255, which must fit in one byte.
   */
  public void scrollText(int direction, int units) throws JposException
  {
    byte[] input=null;
  	int length;
    int ndx = 0;
    int iScrollType;
    if((iMarqueeType != DISP_MT_NONE) && (iMarqueeType != DISP_MT_INIT))throw new JposException (JPOS_E_ILLEGAL,"DeviceMarqueeNotInactive");
    else
    {
      switch(direction)
	  {
	  	case DISP_ST_UP:   iScrollType = DISP_MT_UP;break;
	  	case DISP_ST_DOWN: iScrollType = DISP_MT_DOWN;break;
	  	case DISP_ST_LEFT: iScrollType = DISP_MT_LEFT;break;
	  	case DISP_ST_RIGHT:iScrollType = DISP_MT_RIGHT;break;
        default: throw new JposException(JPOS_E_ILLEGAL,"Invalid scroll direction");
	  }
      if(units < 0 || units > 255)throw new JposException(JPOS_E_ILLEGAL,"Units are not valid");
      iUnits =  units;
      // Up and down take the multi-line branch; left and right scroll only entry 0.
      if((direction != DISP_ST_RIGHT) && (direction != DISP_ST_LEFT))
      {
        // vertical scroll: all lines, newline separated, with a 4 digit hex length in front
        length = 1235;
        // 1235 bytes hold the 4-byte length prefix, 30 lines of at most 40 characters with a
        // newline each (1234 bytes), and the last byte, which receives 3 before sending.
        input = new byte[length];
        ndx = 4;
        byte[] tmpA;
        for(int j=0;j<MAX_ROWS;j++)
        {
          String tmp = new String(saLines[j]);
          if(tmp.length() > MAX_COLS)tmp = tmp.substring(0,MAX_COLS);
          tmpA = tmp.getBytes();
          for(int i=0;i<tmp.length();i++) input[ndx++] = tmpA[i];
          input[ndx++] = '\n';
          // The loop stops after the first empty entry, whose newline is still written; for
          // entries AB and then an empty one, ndx goes 4, 7, 8.
          if(saLines[j].length() < 1)break;
        }
        // Pads the hex count to at least four digits and keeps the last four: ndx 8 gives 0008 and
        // 300 gives 012c. The count includes the four prefix bytes.
        String tmpStr = "000" + Integer.toHexString(ndx);
        tmpStr = tmpStr.substring(tmpStr.length()-4);
        tmpA = tmpStr.getBytes();
        for(int i=0;i<4;i++) input[i] = tmpA[i];
      }
      else   
      {
        // horizontal scroll: first line only
        length = 45;
        input = new byte[length];
        ndx = 0;
        // This frame is built by hand: FX_STX, FX_SET_SCROLL_TEXT and two zero bytes, then the
        // text of entry 0 and a newline.
        input[ndx++] = FX_STX;
        input[ndx++] = FX_SET_SCROLL_TEXT;
        input[ndx++] = (byte)0;
        input[ndx++] = (byte)0;
        String tmp = new String(saLines[0]);
        if(tmp.length() > MAX_COLS)tmp = tmp.substring(0,MAX_COLS);
        byte[] tmpA = tmp.getBytes();
        for(int i=0;i<tmp.length();i++) input[ndx++] = tmpA[i];
        input[ndx] = '\n';
	  }
	  try
	  {
	  	// Both branches are sent raw through vSendMsg rather than sendET1KMsg, after the last
	  	// buffer byte is set to 3.
	  	input[length-1] = (byte)3;
        myPort.vSendMsg(input,length,this);
        myPort.vWaitOnMsg();
        input = myPort.baReceiveMessage();
        if(input[(input[3] & 0xFF)+4] != 37)throw new JposException(JPOS_E_FAILURE,"Invalid CRC");
        if(input[3] != 0)throw new JposException(JPOS_E_FAILURE,"["+input[2]+"] Set scroll text failed");
        // The reply array is reused for the four parameter bytes: direction minus 1, units,
        // marquee format and repeat wait, each cut to a byte.
        input[0] = (byte)(direction-1);
        input[1] = (byte)units;
        input[2] = (byte)iMarqueeFormat;
        input[3] = (byte)iMarqueeRepeatWait;
        sendET1KMsg(FX_SET_SCROLL_TEXT,input,4); // start scrolling
        myPort.vWaitOnMsg();
        input = myPort.baReceiveMessage();
        if(input[(input[3] & 0xFF)+4] != 37)throw new JposException(JPOS_E_FAILURE,"Invalid CRC");
        if(input[3] != 0)throw new JposException(JPOS_E_FAILURE,"["+input[2]+"] Start scroll text failed");
        // Set only after both replies pass; from then on clearText, displayTextAt, refreshWindow
        // and scrollText throw JPOS_E_ILLEGAL until setMarqueeType sets none or init again.
        iMarqueeType = iScrollType;
      }
      finally
      {
      	myPort.setSurrender(true);
      }
    }
  }
}
