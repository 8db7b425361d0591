/*
 * Drives a serial form terminal as a JavaPOS form service. open sets up the port and the
 * capability values, claim sends the signature configuration, and setDeviceEnabled(true) starts
 * two threads that both execute run(). startForm reads a form description from the file named in
 * the configuration, downloads any image and the form messages, and the event thread then polls
 * the terminal for button or keyed input, steered by iSOState. endForm, or a form ended by the
 * user, gathers button, signature, script and survey data into fields that the getters return.
 * Results reach the application through vEventQueue, which the queue thread drains into data,
 * direct I/O and error callbacks.
 */
package services.et1k.form;

import form.icf5992.ICForm;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import jpos.FormControlConstant;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.FormService15;

import services.BaseServiceObject;
import services.comm.SerialConnection;
import services.et1k.CommStates5992;
import services.et1k.Commands5992;
import services.et1k.sigcap.ElectronicSignature;

//---------------------------------------------------------------------------

public class FormService
extends BaseServiceObject
implements
FormService15, 
FormControlConstant,
Commands5992,
CommStates5992,
JposConst,
Runnable
{
  /**
   * Read only by toString.
   */
  private String sVersionInfo = "Form Service Object EnTouch 1000 v1.5";

  private String sDeviceServiceDescription = null;
  private int iDeviceServiceVersion = 0;

  private String sPhysicalDeviceDescription;
  private String sPhysicalDeviceName;
  private boolean bCapDisplay;
  private boolean bCapRealTimeData;
  private boolean bCapUserTerminated;
  private int iMaximumX;
  private int iMaximumY;
  private boolean bRealTimeDataEnabled;
  private int iMaxRows;
  private int iMaxCols;
  /**
   * Payload bytes copied out of a device reply, with the 4-byte header and the CRC removed. The
   * value is null until data is read, and startForm and clearFormInput set it back to null.
   */
  private byte[] baSurveyData;
  /**
   * Same layout as the survey data. bUserTerminatedForm reads this buffer as pairs of bytes.
   */
  private byte[] baButtonData;
  private int iFont;
  private int iStyle;
  private String sKeyboardPrompt;
  /**
   * Two prompt lines for displayKeypad, joined there with a NUL separator. The value is null until
   * setKeypadPrompts is called.
   */
  private String[] saKeypadPrompts;
  /**
   * Text typed on the keypad or keyboard. An empty string means the entry was cancelled, and
   * startForm sets it back to null.
   */
  private String sKeyedData;
  /**
   * Running number used as the event number of each DirectIOEvent that run fires.
   */
  private int iDirectIOCount;
  /**
   * Index of the next row of vFormData to send. It is set back to 0 when the device asks for the
   * first message again.
   */
  private int iFormMsgsSent;
  /**
   * Outgoing form messages, one framed message per row. The send loops stop at the first row whose
   * byte 0 is 0, so the list must end with such a row.
   */
  private byte[][] vFormData;
  private boolean bStoredForm;
  /**
   * Form slot used for the image and stored-form commands. Values outside 0..40 are replaced by 1.
   */
  private int iStoredFormNumber;
  /**
   * Raw reply messages collected block by block for signature or script data. baMakeRawDataArray
   * concatenates their payloads.
   */
  private Vector vRawPointData;
  /**
   * One ElectronicSignature per script record parsed by vGetScriptData. getPointArray(id) searches
   * this list by id.
   */
  private Vector vScriptPointVector = new Vector();

  /**
   * Signature result of the current form, with id 0. It is replaced with an empty object at form
   * start and when input is cleared.
   */
  private ElectronicSignature Signature = new ElectronicSignature();

  /**
   * Display grid in text cells. displayTextAt truncates text at MAX_COLS.
   */
  private final static int MAX_ROWS = 30;
  private final static int MAX_COLS = 40;

  private ICForm oRawForm; // stores form data read from file

  private EventCallbacks myCallbacks = null;
  /**
   * These two flags tell clearFormInput whether a form or keypad entry must be aborted on the
   * device.
   */
  private boolean bFormRunning;
  private boolean bKeypadRunning;
  /**
   * Name passed to startForm. It is queued as the data event when the user ends the form.
   */
  private String sFormName;

  //---------------------------------------------------------------------------
  // constructor
  //---------------------------------------------------------------------------
  public FormService(JposEntry entry,String logicalName)
  {
    // The base class needs the configuration entry before the fields below are set, because later
    // calls read properties from bcEntry.
    super(entry,logicalName);

    sDeviceServiceDescription = new String("ET1K JForm Service Module, Acme 2001");
    iDeviceServiceVersion = 1004000; // version 1.4.000

    // create raw form class
    oRawForm = new ICForm();
    
    // The queue exists from construction onward so events can be queued. close sets it to null
    // again.
    vEventQueue = new Vector();
    setState(JPOS_S_CLOSED);
    iSOState = SO_COMM_IDLE;
  }
  //---------------------------------------------------------------------------
  // getCapDisplay
  //---------------------------------------------------------------------------
  public boolean getCapDisplay() throws JposException
  {
    // Capability values are filled in by open, so reads are refused while the device is closed.
    if (getState() == JPOS_S_CLOSED) 
      throw new JposException(JPOS_E_ILLEGAL, "Device is not opened");
    return bCapDisplay;
  }
  //---------------------------------------------------------------------------
  // getCapRealTimeData
  //---------------------------------------------------------------------------
  public boolean getCapRealTimeData() throws JposException
  {
    if (getState() == JPOS_S_CLOSED) 
      throw new JposException(JPOS_E_ILLEGAL, "Device is not opened");
    return bCapRealTimeData;
  } 
  //---------------------------------------------------------------------------
  // getCapUserTerminated
  //---------------------------------------------------------------------------
  public boolean getCapUserTerminated() throws JposException
  {
    if (getState() == JPOS_S_CLOSED) 
      throw new JposException(JPOS_E_ILLEGAL, "Device is not opened");
    return bCapUserTerminated;
  }  
  //---------------------------------------------------------------------------
  // getRealTimeDataEnabled
  //---------------------------------------------------------------------------
  public boolean getRealTimeDataEnabled() throws JposException
  {
    if (getState() == JPOS_S_CLOSED) 
      throw new JposException(JPOS_E_ILLEGAL, "Device is not opened");
    return bRealTimeDataEnabled;
  } 
  //---------------------------------------------------------------------------
  // setRealTimeDataEnabled
  //---------------------------------------------------------------------------
  public void setRealTimeDataEnabled(boolean realTimeDataEnabled) throws JposException
  {
    // Real-time data is reported as unsupported (bCapRealTimeData is false), so any attempt to
    // change it fails.
    throw new JposException(JPOS_E_ILLEGAL, "Real time not supported");
  }
  //---------------------------------------------------------------------------
  // getButtonData
  //---------------------------------------------------------------------------
  public byte[] getButtonData() throws JposException
  {
    // Holds whatever bGetButtonData or bWaitOnButtonData last stored, or null if no button reply
    // was read.
    if (!getDeviceEnabled()) throw new JposException(JPOS_E_ILLEGAL, "Device is not enabled");
    return baButtonData;
  }
  //---------------------------------------------------------------------------
  // getSurveyData
  //---------------------------------------------------------------------------
  public byte[] getSurveyData() throws JposException
  {
    if (!getDeviceEnabled()) throw new JposException(JPOS_E_ILLEGAL, "Device is not enabled");
    return baSurveyData;
  }
  //---------------------------------------------------------------------------
  // getPointArray
  //---------------------------------------------------------------------------
  public Point[] getPointArray(int id) throws JposException
  {
    // Id 0 selects the signature, -1 selects the first script, and any other value selects the
    // script whose own id matches.
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    if (id == 0)
    {
      return Signature.getPoints();
    }
    else if ((id == -1) && (vScriptPointVector.size() > 0))
    {
      return ((ElectronicSignature)vScriptPointVector.elementAt(0)).getPoints();
    }
    else
    {
      // Linear search by the id that setId read from each script record. The first match wins.
      for (int i = 0; i < vScriptPointVector.size(); i++)
      {
        if (((ElectronicSignature)vScriptPointVector.elementAt(i)).getId() == id)
        {
          return ((ElectronicSignature)vScriptPointVector.elementAt(i)).getPoints();
        }
      }
    }
    // Null means no signature or script with that id has been collected.
    return null;

  } 
  //---------------------------------------------------------------------------
  // getPointArray
  // returns signature data points or, if no sig data then script data points
  //---------------------------------------------------------------------------
  public Point[] getPointArray() throws JposException
  {
    // Chooses by the current form description: the signature if the form has one, otherwise the
    // first script. The claim check happens in the overload.
    if (oRawForm.bFormHasSignature())
    {
      return getPointArray(0);
    }
    else
    {
      return getPointArray(-1);
    }
  }
  //---------------------------------------------------------------------------
  // getRawData
  // returns script data if avail else signature data
  //---------------------------------------------------------------------------
  public byte[] getRawData() throws JposException
  {
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    // Prefers raw bytes of the first script record, and falls back to the signature's raw bytes
    // when there is no script or it has no raw data.
    if ((vScriptPointVector.size() > 0) && (((ElectronicSignature)vScriptPointVector.elementAt(0)).getRawData() != null))
    {
      return ((ElectronicSignature)vScriptPointVector.elementAt(0)).getRawData();
    }
    else
    {
      return Signature.getRawData();
    }
  }  
  //---------------------------------------------------------------------------
  // getRawSigData
  //---------------------------------------------------------------------------
  public byte[] getRawSigData() throws JposException
  {
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    return Signature.getRawData();
  }
  //---------------------------------------------------------------------------
  // getRawScriptData
  //---------------------------------------------------------------------------
  public byte[] getRawScriptData() throws JposException
  {
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    // Expects at least one script record, as collected by vGetScriptData. Vector.elementAt raises
    // ArrayIndexOutOfBoundsException on an empty list.
    return ((ElectronicSignature)vScriptPointVector.elementAt(0)).getRawData();
  }  
  //---------------------------------------------------------------------------
  // setFont
  //---------------------------------------------------------------------------
  public void setFont(int font, int style) throws JposException
  {
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    // Stores the values only; no message is sent to the device here.
    iFont = font;
    iStyle = style;
  }
  //---------------------------------------------------------------------------
  // getKeyedData
  //---------------------------------------------------------------------------
  public String getKeyedData() throws JposException
  {
    if (!getDeviceEnabled()) throw new JposException(JPOS_E_ILLEGAL, "Device is not enabled");
    return sKeyedData;
  }
  //---------------------------------------------------------------------------
  // getRows 
  //---------------------------------------------------------------------------
  public int getRows() throws JposException
  {
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    return iMaxRows;
  }
  //---------------------------------------------------------------------------
  // getCols
  //---------------------------------------------------------------------------
  public int getCols() throws JposException
  {
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    return iMaxCols;
  }  
  //---------------------------------------------------------------------------
  // setKeypadPrompts
  //---------------------------------------------------------------------------
  public void setKeypadPrompts(String line1, String line2) throws JposException
  {
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    // A new two-element array each call, so a null line is kept as null and displayKeypad skips
    // it.
    saKeypadPrompts = new String[2];
    saKeypadPrompts[0] = line1;
    saKeypadPrompts[1] = line2;
  }
  //---------------------------------------------------------------------------
  // setKeyboardPrompt
  //---------------------------------------------------------------------------
  public void setKeyboardPrompt(String line) throws JposException
  {
    if (!getClaimed()) throw new JposException(JPOS_E_ILLEGAL, "Device is not claimed");
    sKeyboardPrompt = line;
  }
  //---------------------------------------------------------------------------
  // setDeviceEnabled
  //---------------------------------------------------------------------------
  public synchronized void setDeviceEnabled(boolean deviceEnabled) throws JposException
  {
    // The base class validates and records the enable state before the threads below start
    // depending on it.
    super.setDeviceEnabled(deviceEnabled);
    iSOState = SO_COMM_IDLE;

    if (deviceEnabled)
    {
      // Clearing the fields makes any earlier threads leave their run loops, because run keeps
      // looping only while the current thread is tQueue or tIO.
      if (tQueue != null)
      {
        tQueue = null;
        tIO = null;
      }
      
      // Both threads execute this object's run(). It tells them apart by comparing
      // Thread.currentThread() with these two fields.
      tQueue = new Thread(this, "Form");
      tQueue.start();
      
      tIO = new Thread(this, "events");
      tIO.start();
    }
    else
    {
      // Setting the fields to null stops both run loops after their current 300 ms sleep.
      tQueue = null;
      tIO = null;
    }
  }  
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public String getDeviceServiceDescription() throws JposException
  {
    if (sDeviceServiceDescription != null)
      return sDeviceServiceDescription;
    throw new JposException(JPOS_E_FAILURE, "Service Description not available");
  }
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  public int getDeviceServiceVersion() throws JposException
  {
    // Availability is judged from the description field, which the constructor sets together with
    // the version.
    if (sDeviceServiceDescription != null)
      return iDeviceServiceVersion;
    throw new JposException(JPOS_E_FAILURE, "Device service version not available");
  }
  //---------------------------------------------------------------------------
  // getPhysicalDeviceDescription
  //---------------------------------------------------------------------------
  public String getPhysicalDeviceDescription() throws JposException
  {
    if (sPhysicalDeviceDescription != null)
      return sPhysicalDeviceDescription;
    throw new JposException(JPOS_E_FAILURE, "Physical Description not available");
  }
  //---------------------------------------------------------------------------
  // getPhysicalDeviceName
  //---------------------------------------------------------------------------
  public String getPhysicalDeviceName() throws JposException
  {
    if (sPhysicalDeviceName != null)
      return sPhysicalDeviceName;
    throw new JposException(JPOS_E_FAILURE, "Physical device name not available");
  }
  //---------------------------------------------------------------------------
  // getMaximumX
  //---------------------------------------------------------------------------
  public int getMaximumX() throws JposException
  {
    if (getState() == JPOS_S_CLOSED) 
      throw new JposException(JPOS_E_ILLEGAL, "Device is not opened");
    return iMaximumX;
  }
  //---------------------------------------------------------------------------
  // getMaximumY 
  //---------------------------------------------------------------------------
  public int getMaximumY() throws JposException
  {
    if (getState() == JPOS_S_CLOSED) 
      throw new JposException(JPOS_E_ILLEGAL, "Device is not opened");
    return iMaximumY;
  }
  //---------------------------------------------------------------------------
  // close
  //---------------------------------------------------------------------------
  public synchronized void close() throws JposException
  {
    // Releasing first clears the queue and thread fields before the port is shut down.
    if (getClaimed())
      release();
    try
    {
      iSOState = SO_COMM_IDLE;
      myPort.closeConnection(false);
      // Any failure in this block, including from closing the connection, is reported as one
      // JPOS_E_FAILURE.
      super.terminateService("SerialPort");
      tQueue = null;
      tIO = null;
      vEventQueue = null;
      setState(JPOS_S_CLOSED);
    } 
    catch (Exception e)
    {
      throw new JposException(JPOS_E_FAILURE, "Can not close port", e);
    }
  }
  //---------------------------------------------------------------------------
  // checkHealth
  //---------------------------------------------------------------------------
  public void checkHealth(int level) throws JposException
  {
    // Only records health text; no message goes to the device for any level.
    switch (level)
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
        throw new JposException(JPOS_E_ILLEGAL, "Invalid check value");
    }
  }
  //---------------------------------------------------------------------------
  // claim
  //---------------------------------------------------------------------------
  public void claim(int timeout) throws JposException
  {
    // The property SigCompression must be present. Without it the claim is undone and fails, so
    // the default assigned here is never sent.
    String comp = "64dpi";
    super.claim(timeout);
    if (bcEntry.hasPropertyWithName("SigCompression"))
    {
      comp = (String)bcEntry.getPropertyValue("SigCompression");
      
      // command 11 is the configure command
      byte[] input = new byte[2];
      input[0] = FX_SET_SIG_TYPE; // sets signature setup 
      
      // Any value not listed, including "64dpi", sends 0 as the setting byte.
      if (comp.equals("128dpi"))
        input[1] = 1;
      else if (comp.equals("256dpi"))
        input[1] = 2;
      else if (comp.equals("512dpi"))
        input[1] = 3;
      else if (comp.equals("3Byte"))
        input[1] = (byte)241;
      else if (comp.equals("2Byte"))
        input[1] = (byte)240;
      else
        input[1] = 0;
      
      // Replies in this class are framed as byte 0 STX, byte 1 total length including the CRC,
      // byte 2 command, byte 3 status, and the CRC as the last byte.
      try 
      {
        sendET1KMsg(FX_CONFIGURE, input, 2);
        myPort.vWaitOnMsg();
        input = myPort.baReceiveMessage();
        // The length byte is unsigned. For example, 0x0A gives 10: the CRC is computed over bytes
        // 0..8 and compared with byte 9.
        int length = input[1] & 0xff; // account for signed byte
        int crc = SerialConnection.calcCRC(input, length - 1);
        // The CRC over the first length-1 bytes must match the last byte, otherwise the reply is
        // rejected.
        if (crc != input[length - 1])
        {
          throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        }
        // Status byte 0 means the terminal accepted the configuration.
        if (input[3] != 0)
        {
          throw new JposException(JPOS_E_FAILURE, "Claim failed to configure device");
        }
      } 
      catch (Exception e)
      {
        // Any failure, including the two exceptions thrown above, undoes the base claim, so the
        // device is not left half-claimed.
        super.release();
        throw new JposException(JPOS_E_FAILURE, "Device can not be claimed", e);
      }
      finally
      {
        // Runs after success or failure, once this exchange with the port has finished.
        myPort.setSurrender(true);
      }
    }
    else
    {
      // The claim taken by super.claim is given back before the error is raised.
      super.release();
      throw new JposException(JPOS_E_FAILURE, "Error collecting SigCompression value in FormService.claim()");
    }
  }
  //---------------------------------------------------------------------------
  // directIO
  //---------------------------------------------------------------------------
  public void directIO(int command, int[] data, Object payload) throws JposException
  {
    int length = 0;
    
    if (!getDeviceEnabled()) throw new JposException(JPOS_E_FAILURE, "Device is not enabled");
    // The payload must be a byte array, and data must hold exactly one int, which becomes the
    // first byte of the message body.
    if ((!(payload instanceof byte[])) || (data.length != 1)) throw new JposException(JPOS_E_FAILURE, "Invalid command type");
    
    // For example, data {7} with a 3-byte payload gives a 4-byte body: 7 followed by the payload
    // bytes. command is sent as the message command byte.
    length = 1 + ((byte[])payload).length;
    byte[] msg = new byte[length];
    msg[0] = (byte)data[0];
    for (int i = 1; i < length; i++)  msg[i] = ((byte[])payload)[i - 1];
    sendET1KMsg((byte)command, msg, length);
    myPort.vWaitOnMsg();
    msg = myPort.baReceiveMessage();
    myPort.setSurrender(true);
    
    // The reply is checked the same way as the others: unsigned length byte, then the CRC over all
    // but the last byte.
    length = msg[1] & 0xff; // account for signed byte
    int crc = SerialConnection.calcCRC(msg, length - 1);
    if (crc != msg[length - 1]) throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
    
    // The whole reply is queued as a byte array at the head of the queue. run delivers it as a
    // DirectIOEvent whose data count is the array length.
    vEnqueueEvent(msg, false);     
  }
  //---------------------------------------------------------------------------
  // open
  //---------------------------------------------------------------------------
  public synchronized void open(String controlDescription, EventCallbacks cb) throws JposException
  {
    // The base open runs first. The serial parameters are then set, the port service requested and
    // the port pinged, and any failure becomes one JPOS_E_FAILURE.
    super.open(controlDescription, cb);
    try
    {
      initSerialParameters();
      super.requestRNIService("SerialPort");
      super.pingPort();
    } 
    catch (Exception e)
    {
      throw new JposException(JPOS_E_FAILURE, "Port Can Not Be Opened", e);
    }
    // The callbacks and capability values are set only after the port opened successfully.
    myCallbacks = cb;

    // initialize data
    sPhysicalDeviceDescription = new String("EnTouch 1000 OPOS Ready");
    sPhysicalDeviceName = new String("EnTouch 1000");
    bCapDisplay = true;
    bCapRealTimeData = false;
    bRealTimeDataEnabled = false;
    bCapUserTerminated = true;
    // Coordinate range reported through getMaximumX and getMaximumY.
    iMaximumX = 2317;
    iMaximumY = 1738;
    iMaxRows = MAX_ROWS;
    iMaxCols = MAX_COLS;
    iFont = 0;
    iStyle = 0;
  }
  //---------------------------------------------------------------------------
  // release
  //---------------------------------------------------------------------------
  public void release() throws JposException
  {
    // Polling stops before the claim is dropped, so the event thread does not start another
    // exchange.
    iSOState = SO_COMM_IDLE;
    super.release();
    myPort.setSurrender(true);
    // Undelivered events and the data count are discarded. The thread fields are then cleared,
    // which ends both run loops.
    vEmptyEventQueue();
    tQueue = null;
    tIO = null;
    setState(JPOS_S_IDLE);
  }
  //---------------------------------------------------------------------------
  // clearFormInput
  //---------------------------------------------------------------------------
  public void clearFormInput() throws JposException
  { 
    if (!getClaimed()) throw new JposException(JPOS_E_FAILURE, "Device is not claimed");
    // Fresh empty containers replace the collected results, so getters return empty points or null
    // raw data.
    Signature = new ElectronicSignature();
    vScriptPointVector = new Vector();
    baSurveyData = null;
    baButtonData = null;
    
    // An abort is sent only while a form or keypad entry is active on the device. The running
    // flags themselves are left as they are.
    if (bFormRunning || bKeypadRunning)
      vAbortForm();
    return;
  }
  //---------------------------------------------------------------------------
  // vAbortForm
  //---------------------------------------------------------------------------
  private void vAbortForm() throws JposException
  {
    try
    {
      // The abort message has no body. The reply must pass the CRC check and carry status 0.
      sendET1KMsg(FX_ABORT, null, 0); // abort form
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "Abort Form Failed");
      }
    }
    finally
    {
      myPort.setSurrender(true);
    }
  }
  //---------------------------------------------------------------------------
  // vSendImage
  //--------------------------------------------------------------------------- 
  private void vSendImage() throws JposException
  {
    String sImg = oRawForm.sGetPCXFileName();
    int iNum = oRawForm.iGetFormNumber();
    byte bSeq = 0;
    FileInputStream in = null;
    
    // An out-of-range form number is replaced by slot 1, the same rule startForm applies.
    if ((iNum < 0) || (iNum > 40)) iNum = 1;
    
    try
    {
      if (bcEntry.hasPropertyWithName("ConfigPath"))
      {
        // The image file name from the form description is appended directly to ConfigPath, so
        // ConfigPath must end with a path separator.
        String fyl = ((String)bcEntry.getPropertyValue("ConfigPath")) + sImg;
        in = new FileInputStream(fyl);
      }
      else
      {
        throw new JposException(JPOS_E_FAILURE, "Error collecting config path in FormService.vSendImage()");
      }
        
      int ndx = 0;
      byte[] baPcx = new byte[230];
      
      baPcx[ndx++] = FX_STX; // header
      // 0x86 is 134: 128 data bytes plus six framing bytes (STX, length, command, sequence, form
      // number, CRC).
      baPcx[ndx++] = (byte)0x86; // length of message (each block holds 128 bytes)
      baPcx[ndx++] = 0x51; // download PCX command
      // The sequence byte starts at 0 and goes up by one per block, so each acknowledgement can be
      // tied to a block number.
      baPcx[ndx++] = bSeq++;
      baPcx[ndx++] = (byte)iNum;  // form number
      
      // send first record
      int length = in.read(baPcx, 5, 128);
      // The CRC covers the header and the data read, and is placed right after the data.
      baPcx[5 + length] = SerialConnection.calcCRC(baPcx, 5 + length);
      // Total bytes on the wire are the data length plus 6.
      myPort.vSendMsg(baPcx, length + 6, this);
      
      // wait for response
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      // The length of the reply replaces the block length here. The next block's length comes from
      // the next read.
      length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      if (input[3] != 0)
      { 
        throw new JposException(JPOS_E_FAILURE, "Image download failed (Block 0)");
      }
      
      // send image
      byte[] intmp = new byte[128 + 95];
      // The remaining file is sent in blocks of up to 223 bytes, with each block acknowledged
      // before the next one.
      while (true)
      {
        length = in.read(intmp);
        // The length byte is the data size plus 6. For example, a full 223-byte block gives 229.
        baPcx[1] = (byte)(length + 6);
        // End of file (-1) leaves the loop before anything is sent.
        if ((length < 0) || (length > (intmp.length)))
        {
          break;
        }
        // Only the sequence byte changes. The STX, command and form number bytes stay from the
        // first block.
        baPcx[3] = bSeq++;
        for (int i = 0; i < length; i++)
        {
          baPcx[5 + i] = intmp[i];
        }
        // The CRC is placed directly after this block's data.
        baPcx[length + 5] = SerialConnection.calcCRC(baPcx, length + 5);
        myPort.vSendMsg(baPcx, length + 6, this);

        // wait for response
        myPort.vWaitOnMsg();
        input = myPort.baReceiveMessage();
        length = input[1] & 0xff; // account for signed byte
        crc = SerialConnection.calcCRC(input, length - 1);
        if (crc != input[length - 1])
        {
          throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        }
        if (input[3] != 0)
        {
          throw new JposException(JPOS_E_FAILURE, "Image download failed (Block " + (bSeq - 1) + ")");
        }

        // A block shorter than a full 223 bytes is the last one. For example, a file of 128 + 223
        // + 50 bytes sends blocks 0, 1 and 2, and the end message then goes out with sequence 3.
        if ((baPcx[1] & 0xff) < (128 + 95))
        {
          break;
        }
      }
      
      // end transmission
      baPcx[1] = 6;
      // The end message carries no data: a 6-byte frame with the next sequence number.
      baPcx[3] = bSeq;
      baPcx[5] = SerialConnection.calcCRC(baPcx, 5);
      myPort.vSendMsg(baPcx, 6, this);
      myPort.vWaitOnMsg();
      input = myPort.baReceiveMessage();
      length = input[1] & 0xff; // account for signed byte
      crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      if (input[3] != 0)
      {
        throw new JposException(JPOS_E_FAILURE, "Image download failed (Block " + (bSeq - 1) + ")");
      }
    }
    catch (Exception e)
    {
      // Every failure in the download, including a CRC or status failure, is reported as this
      // single message.
      throw new JposException(JPOS_E_FAILURE, "Image file could not be processed");
    }
    finally
    {
      myPort.setSurrender(true);
      // The file stream is closed whether or not the download succeeded. A failure while closing
      // is ignored.
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
        }
      }
    }  
  }  
  //---------------------------------------------------------------------------
  // storeForm
  //--------------------------------------------------------------------------- 
   public void storeForm(String formName) throws JposException
  {
    // The form file is ConfigPath followed by the value of the configuration property whose name
    // is formName.
    iFormMsgsSent = 0;  
    System.out.println("fyl = " + ((String)bcEntry.getPropertyValue("ConfigPath")) + ((String)bcEntry.getPropertyValue(formName))); 
     
    if (bcEntry.hasPropertyWithName("ConfigPath"))
    {
      // Both values come from the configuration entry, and their concatenation is the path handed
      // to the form reader.
      String fyl = ((String)bcEntry.getPropertyValue("ConfigPath")) + ((String)bcEntry.getPropertyValue(formName));
      try
      {
        // create raw form class
        oRawForm = new ICForm();
        oRawForm.vReadData(fyl); // read data as raw form
        
        // makeDownloadData yields the framed messages, ending with a row whose first byte is 0.
        vFormData = oRawForm.makeDownloadData(); // main form prep for download
        vFormData[0] = oRawForm.baConvertToStored(vFormData[0]); // transform first form msg (index 0) to handle storing instead of starting
        
      } 
      catch (Exception e)
      {
        throw new JposException(JPOS_E_FAILURE, formName + " does not specify an actual file");
      }
      
        // first download image (if it exists on the target system)
      if (oRawForm.bFormHasBitmap())
      {
        // The image goes first, so the form slot already holds it when the form messages arrive.
        vSendImage();
      }
        
      // Forms with none of these controls download only the image, if there is one.
      if (oRawForm.bFormHasScript() ||
          oRawForm.bFormHasSignature() ||
          oRawForm.bFormHasButtons() ||
          oRawForm.bFormHasText() ||
          oRawForm.bFormHasSurvey())
      {
        iFormMsgsSent = 0;
        try
        {
          // The counter moves forward before the reply is read, so it counts messages already
          // sent.
          while (vFormData[iFormMsgsSent][0] != 0)
          {
            // The send length is taken from the message's own unsigned length byte.
            myPort.vSendMsg(vFormData[iFormMsgsSent], vFormData[iFormMsgsSent][1] & 0xff, this);
            iFormMsgsSent++;
            myPort.vWaitOnMsg();
            byte[] input = myPort.baReceiveMessage();
            int length = input[1] & 0xff; // account for signed byte
            int crc = SerialConnection.calcCRC(input, length - 1);

            if (crc != input[length - 1])
            {
              throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
            }
            // A reply with command byte 0 to the first message sets the counter back, so the first
            // message is sent again. Any other reply must carry status 0.
            if (input[2] == 0 && iFormMsgsSent == 1)
            {
              iFormMsgsSent = 0;
            }
            else
            {
              if (input[3] != 0)
              {
                throw new JposException(JPOS_E_FAILURE, "Store Form Failed"); // final message should also response
              }
            }
          }
        }
        finally
        {
          myPort.setSurrender(true);
        }
      }
      return;
    }
    else
    {
      throw new JposException(JPOS_E_FAILURE, "Error collecting form name in FormService.storeForm()");
    }
  }
  //---------------------------------------------------------------------------
  // clearScreen
  //--------------------------------------------------------------------------- 
  public void clearScreen() throws JposException
  {
    // Up to two attempts are made. If both replies carry a nonzero status, the method returns
    // without raising an error.
    for (int i = 0; i < 2; i++)
    {
      sendET1KMsg(FX_CLEAR_SCREEN, null, 0); // clear screen
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      myPort.setSurrender(true);
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      // Status 0 means the screen was cleared, and no second attempt is sent.
      if (input[3] == 0) break;
    }
  }
  //---------------------------------------------------------------------------
  // startForm
  //---------------------------------------------------------------------------
  public void startForm(String formName, boolean isStored) throws JposException
  {
    // Collected results are cleared first, then vTerminateForm(false) ends any earlier form and
    // fetches its data while oRawForm still describes that form. The new description is then read.
    // Keyboard and keypad forms branch off. Other forms have their image and messages downloaded,
    // and polling is set up.
    String fyl = "";
    bStoredForm = isStored;
    sFormName = formName;
    
    // A fresh list for signature blocks, because vGetSignatureData appends to it without clearing.
    vRawPointData = new Vector();
    vScriptPointVector = new Vector();
    Signature = new ElectronicSignature();
    baSurveyData = null;
    baButtonData = null;

    // terminate any existing forms
    vTerminateForm(false);
    
  // build a raw form using our raw form class
    try
    {
      // create a form class
      oRawForm = new ICForm();
      
      // Both ConfigPath and a property named after the form must exist. Otherwise the error raised
      // here is replaced by the "does not specify an actual file" message below.
      if (bcEntry.hasPropertyWithName("ConfigPath") && bcEntry.hasPropertyWithName(formName))
      {
        fyl = ((String)bcEntry.getPropertyValue("ConfigPath")) + ((String)bcEntry.getPropertyValue(formName));       
        
        // can we find this script?
        File f = new File(fyl);
        // A missing file is detected before reading, though this exception is also caught and
        // replaced below.
        if(!f.exists()) throw new JposException(JPOS_E_FAILURE, formName + " is not a valid form name");
        
        // read data as raw form
        oRawForm.vReadData(fyl);
       
        // main form prep for download
        vFormData = oRawForm.makeDownloadData(); 
      }
      else
      {
        throw new JposException(JPOS_E_FAILURE, "Error collecting formName in startForm()");
      }
    } 
    catch (Exception e)
    {
      // Every failure to locate or parse the form ends with this one message.
      throw new JposException(JPOS_E_FAILURE, formName + " does not specify an actual file");
    }
    
    // make a valid form number
    iStoredFormNumber = oRawForm.iGetFormNumber();
    // For example, a form number of 45 or -3 becomes 1.
    if ((iStoredFormNumber < 0) || (iStoredFormNumber > 40)) iStoredFormNumber = 1;
    
    // special processing for keyboard and keypad
    if (oRawForm.bFormHasKeyboard())
    {
      // Keyboard and keypad forms skip the download and polling setup below. Their display methods
      // set iSOState for keyed input.
      displayKeyboard();
      return;
    }
    else if (oRawForm.bFormHasKeypad())
    {
      displayKeypad();
      return;
    }
    
    // A form that is not stored needs its image downloaded each time it is started.
    if (!isStored)
    {
      // handle a normal form
      // first download image (if it exists on the target system)
      if (oRawForm.bFormHasBitmap())
      {
         vSendImage();
      }
    }
    else
    {
      // handle a stored form
      // put the special form header in vFormData[0]
      vFormData = new byte[3][20];
      // A stored form is started with one 6-byte message that names its slot, instead of the full
      // download list.
      vFormData[0][0] = FX_STX;
      vFormData[0][1] = 6;
      vFormData[0][2] = FX_DISPLAY_STORED_FORM;
      vFormData[0][3] = 0;
      vFormData[0][4] = (byte)iStoredFormNumber;
      vFormData[0][5] = SerialConnection.calcCRC(vFormData[0], 5); 
      // A 0 in byte 0 of the second row ends the send loop after the single header message.
      vFormData[1][0] = 0; // ensure a next message not sent
    }
    
    try
    {
      // The screen is cleared before the image or controls are shown.
      clearScreen();
      byte[] input;
      int length;
      int crc;
      
      // For forms with a bitmap, a 5-byte display-stored-form message for the slot is sent. Only
      // its CRC is checked, not its status.
      if (oRawForm.bFormHasBitmap())
      {
        // flash image and wait for response
        byte[] baPcx = new byte[5];
        baPcx[0] = FX_STX;
        baPcx[1] = 5;
        baPcx[2] = FX_DISPLAY_STORED_FORM;
        baPcx[3] = (byte)iStoredFormNumber;
        baPcx[4] = SerialConnection.calcCRC(baPcx, 4);
        myPort.vSendMsg(baPcx, 5, this);
        myPort.vWaitOnMsg();
        input = myPort.baReceiveMessage();
        length = input[1] & 0xff; // account for signed byte
        crc = SerialConnection.calcCRC(input, length - 1);
        if (crc != input[length - 1])
        {
          throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        } 
      }
           
      iFormMsgsSent = 0;
      // Controls are sent only if the form has at least one kind. A stored form sends just the
      // header built above.
      if (oRawForm.bFormHasScript() ||
          oRawForm.bFormHasSignature() ||
          oRawForm.bFormHasButtons() ||
          oRawForm.bFormHasText() ||
          oRawForm.bFormHasSurvey())
      {
        // Same send-and-acknowledge loop as storeForm, with the length taken from each message's
        // byte 1.
        while (vFormData[iFormMsgsSent][0] != 0)
        {
          myPort.vSendMsg(vFormData[iFormMsgsSent], vFormData[iFormMsgsSent][1] & 0xff, this);
          myPort.vWaitOnMsg();
          iFormMsgsSent++;
          input = myPort.baReceiveMessage();
          length = input[1] & 0xff; // account for signed byte
          crc = SerialConnection.calcCRC(input, length - 1);
          if (crc != input[length - 1])
          {
            throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
          }
          // A reply with command byte 0 to the first message causes that message to be sent again.
          // Otherwise a nonzero status aborts with the code in the message.
          if (input[2] == 0 && iFormMsgsSent == 1)
          {
            iFormMsgsSent = 0;
          }
          else
          {
            if (input[3] != 0)
            {
              throw new JposException(JPOS_E_FAILURE, "Start Form Failed Code: " + input[3]);
            }
          }
        }
      }
    }
    finally
    {
      myPort.setSurrender(true);
    } 
    
    // The flags and state are set only after every message has been acknowledged, so a failure
    // above leaves them unchanged.
    bFormRunning = true;
    bKeypadRunning = false;
    sKeyedData = null;
    setState(JPOS_S_BUSY); // busy = form operation in progress
    // Only forms with buttons make the event thread poll. Other forms wait for endForm.
    if (oRawForm.bFormHasButtons())
      iSOState = SO_COMM_POLL_DATA;
    else
      iSOState = SO_COMM_IDLE;
    return;
  }
  
  //---------------------------------------------------------------------------
  // displayTextAt
  //---------------------------------------------------------------------------
  public void displayTextAt(int row, int col, String text) throws JposException
  {
    // Ensure that the text string fits on the display
    if ((text.length() + col) > MAX_COLS)
    {
      // For example, col 35 with a 10-character text gives 45 > 40, so the text is cut to its
      // first 5 characters.
      text = text.substring(0, MAX_COLS - col);
    }
        
    // Reserve four header bytes for length, row, col and option
    String placeHolder = "X";
    // Inserting "X" at positions 0 through 3 puts four placeholder bytes in front of the text,
    // which are overwritten as the header below.
    StringBuffer sb = new StringBuffer(text);
    for (int i = 0; i < 4; i++)
    {
      sb.insert(i, placeHolder);
    }
    // The platform default charset turns the text into bytes, so the length below counts bytes.
    byte[] input = sb.toString().getBytes();
    
    // Set display data
    input[0] = (byte)(input.length - 4); // length of display string
    // Row and column go as single bytes. The fourth header byte, the option, is 0.
    input[1] = (byte)row;  // row
    input[2] = (byte)col;  // col
    input[3] = 0; // option
    try
    {
      sendET1KMsg(FX_DISPLAY_TEXT_AT, input, input.length); // display text
      myPort.vWaitOnMsg();
      input = myPort.baReceiveMessage();

      // The status byte must be 0. The error message includes the reply's command byte.
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "[" + input[2] + "] Display text failed");
      }
    }
    finally
    {
      myPort.setSurrender(true);
    } 
  }
  //---------------------------------------------------------------------------
  // endForm
  //---------------------------------------------------------------------------
  public void endForm() throws JposException
  {
    // With userTermed false, vTerminateForm also fetches button data before signature, script and
    // survey data.
    if (!getDeviceEnabled()) throw new JposException(JPOS_E_ILLEGAL, "Device is not enabled");
    vTerminateForm(false);
  }
  //---------------------------------------------------------------------------
  // displayKeyboard
  // Display a keyboard for entry.
  //---------------------------------------------------------------------------
  public void displayKeyboard() throws JposException
  {
    if (!getDeviceEnabled()) throw new JposException(JPOS_E_ILLEGAL, "Device is not enabled");
    
    // An empty or missing prompt is replaced by two spaces, so the keyboard message always has a
    // body.
    if ((sKeyboardPrompt == null) || (sKeyboardPrompt.length() < 1))
    {
      sKeyboardPrompt = new String("  ");
    }
    
    try
    {
      // The length passed is the character count of the prompt.
      sendET1KMsg(FX_DISPLAY_ALPHA_KEYBOARD, sKeyboardPrompt.getBytes(), sKeyboardPrompt.length()); // display keyboard
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "Display Keyboard Failed");
      }

      // This state makes the event thread poll for keyed data through bWaitOnKeypadData.
      iSOState = SO_COMM_GET_KEYED_INPUT;
      bKeypadRunning = true;
      bFormRunning = false;
    }
    finally
    {
      myPort.setSurrender(true);
    }
    return;   
  }
  //---------------------------------------------------------------------------
  // displayKeypad
  // Display a numeric keypad for entry. The two prompt lines set by
  // setKeypadPrompts() are separated by a single nul, hex '00', character.
  //---------------------------------------------------------------------------
  public void displayKeypad() throws JposException
  {
    if (!getDeviceEnabled()) throw new JposException(JPOS_E_ILLEGAL, "Device is not enabled");
    
    byte[] bytes = new byte[] {0};
    String prompt = new String();
    String nullChar;
    
    // Without prompts the body is an empty string.
    if (saKeypadPrompts != null)
    {
      if (saKeypadPrompts[0] != null)
      {
        prompt = prompt + saKeypadPrompts[0];
      }
      if (prompt.length() > 0)
      {
        nullChar = new String(bytes);
        prompt = prompt + nullChar;
      }
      if (saKeypadPrompts[1] != null)
      {
        prompt = prompt + saKeypadPrompts[1];
      } 
    }
    // The bytes use the platform default charset, while the length below is the character count of
    // the prompt.
    bytes = prompt.getBytes();
    
    try
    {
      sendET1KMsg(FX_DISPLAY_NUM_KEYBOARD, bytes, prompt.length()); // display keypad
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "Display Keypad Failed");
      }
      
      // Keyed-input state starts the event thread's keypad polling. The form-running flag is
      // cleared because keyed entry replaces the form.
      iSOState = SO_COMM_GET_KEYED_INPUT;
      bKeypadRunning = true;
      bFormRunning = false;
    }
    finally
    {
      myPort.setSurrender(true);
    }
    return;
  }
  //---------------------------------------------------------------------------
  // vMakeButtonData
  //---------------------------------------------------------------------------
  private void vMakeButtonData(byte[] in)
  {
    // The payload length is the total length minus 4 header bytes and 1 CRC byte. For example, a
    // length byte of 9 copies bytes 4 through 7.
    baButtonData = new byte[(in[1] & 0xff) - 5]; // get the length of data
    for (int i = 0; i < baButtonData.length; i++)
    {
      baButtonData[i] = in[i + 4];
    }
  }
  //---------------------------------------------------------------------------
  // vMakeSurveyData
  //---------------------------------------------------------------------------
  private void vMakeSurveyData(byte[] in)
  {
    // Same layout as button data: bytes from index 4, excluding the trailing CRC.
    baSurveyData = new byte[(in[1] & 0xff) - 5]; // get the length of data
    for (int i = 0; i < baSurveyData.length; i++)
    {
      baSurveyData[i] = in[i + 4];
    }
  }
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  private byte[] baMakeRawDataArray() throws JposException
  {
    // Concatenates the data of every block in vRawPointData. Each block has 5 header bytes and a
    // CRC, so it contributes its length minus 6. For example, blocks of length 20 and 12 yield 14
    // + 6 = 20 bytes.
    int len = 0;
    int offset = 0;
    byte[] msg;
    // The first pass only sizes the result array.
    for (int i = 0; i < vRawPointData.size(); i++)
    {
     msg = (byte[])vRawPointData.elementAt(i);
     len += (msg[1] & 0xff) - 6;
    } 
    byte[] tmp = new byte[len];
    int i = 0;
    int x;
    while (i < vRawPointData.size())
    {
      msg = (byte[])vRawPointData.elementAt(i);
      try
      {
        // The second pass copies each block's data from index 5 into consecutive positions of the
        // result.
        len = (msg[1] & 0xff) - 6;
        for (x = 0; x < len; x++)
        {
          tmp[offset + x] = msg[5 + x];
        }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid Point Data Read");
      }
      offset += len;
      i++;
    }
    return tmp;
  }
  //---------------------------------------------------------------------------
  // vGetSignatureData
  //---------------------------------------------------------------------------
  private void vGetSignatureData() throws JposException
  {
    // Requests the signature in blocks. The first reply may say no control is shown or no data is
    // ready, in which case the current Signature object is left unchanged.
    try
    {
      sendET1KMsg(FX_GET_COMPRESSED_SIG, null, 0); // get signature
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      
      // Both statuses mean there is nothing to collect, and no exception is raised.
      if (input[3] == FX_CONTROL_NOT_DISPLAYED || input[3] == FX_NO_DATA_READY)
      {
        return;
      }
      
      // Each accepted reply, including its framing, is stored whole. baMakeRawDataArray removes
      // the framing later.
      vRawPointData.addElement(input); // store the message

      // The terminal signals further data with this status, and each further block must be asked
      // for with a separate request.
      while (input[3] == FX_MORE_DATA_READY) // wait for response indicating more data
      {
        sendET1KMsg(FX_SEND_NEXT_DATA_BLOCK, null, 0); // request next block
        myPort.vWaitOnMsg();
        input = myPort.baReceiveMessage();
        length = input[1] & 0xff; // account for signed byte
        crc = SerialConnection.calcCRC(input, length - 1);
        if (crc != input[length - 1])
        {
          throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        }
        vRawPointData.addElement(input); // store the message      
      }
      
      // The last block's status must be 0, otherwise the collected data is discarded with an
      // error.
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "Error retrieving script/signature data");
      }
      
      // The concatenated data becomes the signature with id 0, which getPointArray(0) returns.
      Signature = new ElectronicSignature(baMakeRawDataArray(), 0);
      Signature.setSignatureType();
      Signature.vMakePointArray();
    }
    finally
    {
      myPort.setSurrender(true);
    }
  }
  //---------------------------------------------------------------------------
  // vGetScriptData
  //---------------------------------------------------------------------------
  private void vGetScriptData() throws JposException
  {
    try
    {
      // Reset here, unlike the signature path, so blocks from an earlier read in vTerminateForm
      // are not mixed in.
      vRawPointData = new Vector();
      sendET1KMsg(FX_GET_SCRIPTBOX_DATA, null, 0); // get scripts
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      
      if (input[3] == FX_CONTROL_NOT_DISPLAYED || input[3] == FX_NO_DATA_READY)
      {
        return;
      }
     
      
      vRawPointData.addElement(input); // store the message

      while (input[3] == FX_MORE_DATA_READY) // wait for response indicating more data
      {
        sendET1KMsg(FX_SEND_NEXT_DATA_BLOCK, null, 0); // request next block
        myPort.vWaitOnMsg();
        input = myPort.baReceiveMessage();
        length = input[1] & 0xff; // account for signed byte
        crc = SerialConnection.calcCRC(input, length - 1);
        if (crc != input[length - 1])
        {
          throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
        }
        vRawPointData.addElement(input); // store the message      
      }
      
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "Error retrieving script/signature data");
      }
      
      // The concatenated data holds script records one after another, each starting with a 2-byte
      // length.
      input = baMakeRawDataArray(); // this is the main data block
      int ndx = 0;
      // The length is little-endian and counts its own two bytes. For example, bytes 0x0A 0x00
      // give 10: 8 record bytes follow, and the index advances by 2 + 8 = 10.
      while (ndx < input.length)
      {
        // get the length. Note plus 2 gives the length of this ID and length data
        length = (input[ndx] & 0xff) + ((input[ndx+1] & 0xff) * 0x100);
        ndx += 2; // skip length data
        // Only the record bytes after the length field go into the ElectronicSignature.
        byte[] tmp = new byte[length - 2]; // -2 to ignore left over length data
        for (int i = 0; i < (length - 2); i++)
        {
          tmp[i] = input[i + ndx];
        }
        // Each record gets its type and its own id before the points are built. getPointArray(id)
        // matches on that id.
        ElectronicSignature oScript = new ElectronicSignature(tmp, 0);
        oScript.setSignatureType();
        oScript.setId();
        oScript.vMakePointArray();
        vScriptPointVector.addElement(oScript);
        // The index moves past this record to the next length field. The loop ends when the data
        // is used up.
        ndx += (length - 2); // reset the index and do another if needed
      }
    }
    finally
    {
      myPort.setSurrender(true);
    }
  }
  //---------------------------------------------------------------------------
  // vGetSurveyData
  //---------------------------------------------------------------------------
  private void vGetSurveyData() throws JposException
  {
    // A single request. Survey data is not sent in blocks here.
    sendET1KMsg(FX_GET_SURVEYBOX_DATA, null, 0); // get survey data
    myPort.vWaitOnMsg();
    byte[] input = myPort.baReceiveMessage();
    int length = input[1] & 0xff; // account for signed byte
    int crc = SerialConnection.calcCRC(input, length - 1);
    if (crc != input[length - 1])
    {
      throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
    }
      
    // A survey not shown or not ready leaves baSurveyData as it is, which startForm has set to
    // null.
    if (input[3] == FX_CONTROL_NOT_DISPLAYED || input[3] == FX_NO_DATA_READY)
    {
      return;
    }
    if (input[3] != 0) // check status
    {
      throw new JposException(JPOS_E_FAILURE, "Retrieve Survey Data Failed");
    }
    // The survey payload is copied out of this reply.
    vMakeSurveyData(input);
  }
  //---------------------------------------------------------------------------
  // bGetButtonData
  //---------------------------------------------------------------------------
  private byte bGetButtonData() throws JposException
  {
    // Reads the button state once, for endForm. Returns the status when there is nothing to read,
    // and 0 after storing the data.
    try
    {
      sendET1KMsg(FX_GET_CONTROLBOX_DATA, null, 0); // get button data
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      
      // These two statuses are returned as they are, without raising an error.
      if (input[3] == FX_CONTROL_NOT_DISPLAYED || input[3] == FX_NO_DATA_READY)
      {
        return input[3];
      }
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "Retrieve Survey Data Failed");
      }
      vMakeButtonData(input);
    }
    finally
    {
      myPort.setSurrender(true);
    }
  
    // 0 here means baButtonData now holds the reply payload.
    return 0;
  }
  //---------------------------------------------------------------------------
  // vTerminateForm
  //---------------------------------------------------------------------------
  private void vTerminateForm(boolean userTermed)
  {
    // Clearing the state first stops the event thread from polling while the data is fetched
    // below.
    bFormRunning = false;
    bKeypadRunning = false;
    iSOState = SO_COMM_IDLE;
    
    try
    {
      // A form ended by the user already has its button data from bWaitOnButtonData, so it is not
      // read again.
      if (!userTermed && oRawForm.bFormHasButtons()) // not terminated by the user
        bGetButtonData();
      // Signature is read before script data. vGetScriptData resets vRawPointData, and the
      // signature path relies on the list that startForm created.
      if (oRawForm.bFormHasSignature())
        vGetSignatureData();
      if (oRawForm.bFormHasScript())
        vGetScriptData();
      if (oRawForm.bFormHasSurvey())
        vGetSurveyData();
    } 
    catch (JposException e)
    {
      // Any failure becomes a queued ErrorEvent. With data events pending, it goes to the delivery
      // end of the queue with locus INPUT_DATA, otherwise to the other end with locus INPUT.
      vEnqueueEvent(new ErrorEvent(this, JPOS_E_FAILURE, 0, (iDataCount <= 0) ? JPOS_EL_INPUT : JPOS_EL_INPUT_DATA, JPOS_ER_CLEAR), (iDataCount > 0)); 
    }
    
    finally
    {
      // Runs after the catch, so the state ends as IDLE even though vEnqueueEvent set ERROR.
      setState(JPOS_S_IDLE);
    }
    
    // A form ended by the user is reported by queuing its name as a data event.
    if (userTermed)
      vEnqueueEvent(sFormName, false);
  }
  //---------------------------------------------------------------------------
  // bWaitOnKeypadData()
  // This method was developed to read keypad and keyboard data only.
  //---------------------------------------------------------------------------
  private byte bWaitOnKeypadData() throws JposException
  {
    try
    {
      // Polled by the event thread. NO_DATA_READY keeps polling, and 0 means keyed input (or a
      // cancel) is now in sKeyedData.
      sendET1KMsg(FX_GET_KEYPAD_DATA, null, 0); // get keyed data
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      // Nothing has been typed yet. The caller keeps polling.
      if (input[3] == FX_NO_DATA_READY)
      {
        return input[3];
      }
      // status 0xed: no keyed data
      else if (input[3] == FX_KEYPAD_CANCELED)
      {
        // A cancelled entry is reported like completed input, with an empty string as the keyed
        // data.
        sKeyedData = new String();
        return 0;
      }
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "Retrieve Button Data Failed");
      }
      
      // The text is the bytes between the 4-byte header and the CRC. For example, a length of 9
      // yields 4 characters.
      sKeyedData = new String(input, 4, length - 5); // skip the 4 byte header and the CRC
    }
    finally
    {
      myPort.setSurrender(true);
    }
    return 0;
  }
  //---------------------------------------------------------------------------
  // bWaitOnButtonData()
  // bGetButtonData() reads once, bWaitOnButtonData() is polled by the event thread
  //---------------------------------------------------------------------------
  private byte bWaitOnButtonData() throws JposException
  {
    try
    {
      // Polled every 300 ms while a form with buttons is running.
      sendET1KMsg(FX_GET_CONTROLBOX_DATA, null, 0); // get button data
      myPort.vWaitOnMsg();
      byte[] input = myPort.baReceiveMessage();
      int length = input[1] & 0xff; // account for signed byte
      int crc = SerialConnection.calcCRC(input, length - 1);
      if (crc != input[length - 1])
      {
        throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
      }
      
      // Not ready means poll again. Not displayed makes run stop polling.
      if (input[3] == FX_NO_DATA_READY || input[3] == FX_CONTROL_NOT_DISPLAYED)
      {
        return input[3];
      }
      if (input[3] != 0) // check status
      {
        throw new JposException(JPOS_E_FAILURE, "Retrieve Button Data Failed");
      }
      vMakeButtonData(input);
      // Only a button that ends the form stops the polling. Other presses return NO_DATA_READY so
      // polling goes on.
      if (bUserTerminatedForm())
      {
        vTerminateForm(true);
        return 0;
      }
    }
    finally
    {
      myPort.setSurrender(true);
    }
  
    // Returned after a button reply that did not end the form, so run keeps iSOState unchanged.
    return FX_NO_DATA_READY;
  }
  //---------------------------------------------------------------------------
  // bUserTerminatedForm
  //---------------------------------------------------------------------------
  private boolean bUserTerminatedForm()
  {
    // Scans baButtonData as pairs of bytes. Pairs whose first byte is 2 are skipped, and any other
    // pair whose second byte is 1 ends the form.
    if (baButtonData != null)
    {
      for (int i = 0; i < baButtonData.length; i += 2)
      {
        // A pair starting with 2 never ends the form, whatever its second byte.
        if (baButtonData[i] == 2) continue;
        if (baButtonData[i + 1] == 1  ) return true;
      }
    }
    else
    {
      return false;
    }
    return false;
   }
  //---------------------------------------------------------------------------
  // vEnqueueEvent
  //---------------------------------------------------------------------------  
  private void vEnqueueEvent(Object obj, boolean bIsError)
  {
    // Data events are added at index 0, and oDequeueEvent removes from the end, so data is
    // delivered in arrival order.
    if (obj instanceof String)
    {
      vEventQueue.insertElementAt(obj, 0); // leave error data alone
      vSetDataCount(1);
    }
    else // error or direct IO event
    {
      // Errors flagged true go to the end and are delivered before queued data. Other objects,
      // such as direct I/O replies, go to the front.
      vEventQueue.insertElementAt(obj, (bIsError) ? vEventQueue.size() : 0);
      setState(JPOS_S_ERROR);
    }
    // Queuing any event stops the event thread's polling.
    iSOState = SO_COMM_IDLE;
  }
  //---------------------------------------------------------------------------
  // oGetLastDataEvent
  //---------------------------------------------------------------------------
  private Object oGetLastDataEvent()
  {
    // Searching from the end finds the data event that oDequeueEvent would deliver first.
    for (int i = vEventQueue.size() - 1; i >= 0; i--)
    {
      if (vEventQueue.elementAt(i) instanceof String)
        return vEventQueue.elementAt(i);
    }
    return null;
  }   
  //---------------------------------------------------------------------------
  // oDequeueEvent
  //---------------------------------------------------------------------------
  private Object oDequeueEvent() throws JposException
  {
    // Takes the element at the end of the queue, which is the delivery end, and lowers the data
    // count when that element is data.
    Object last = null;
    if (vEventQueue.size() > 0)
    {
      synchronized (vEventQueue)
      {
        // Reading and removing are done together under the queue lock, so the element read is the
        // one removed.
        last = vEventQueue.elementAt(vEventQueue.size() - 1);
        vEventQueue.removeElementAt(vEventQueue.size() - 1);
      }
      // Only String entries count as data, matching the increment in vEnqueueEvent.
      if (last instanceof String)
        vSetDataCount(-1);
      return last;
    }
    else
      throw new JposException(JPOS_E_ILLEGAL, "Empty queue"); 
  }
  //---------------------------------------------------------------------------
  // vEmptyEventQueue
  //---------------------------------------------------------------------------
  private void vEmptyEventQueue()
  {
    // Also sets the data count back, so it stays in step with the empty queue.
    vEventQueue.setSize(0);
    resetDataCount();
  }
  //---------------------------------------------------------------------------
  // run 
  //---------------------------------------------------------------------------
  public void run()
  {
    // Both threads run this method. Each keeps looping only while it is still the thread stored in
    // tQueue or tIO, so clearing or replacing those fields ends it.
    Thread mT = Thread.currentThread();
    Object evnt = null;

    // Replacing a field with a new thread also ends the old thread's loop, since the old thread no
    // longer matches either field.
    while(mT == tQueue || mT == tIO)
    {
      if (mT == tQueue)
      {
        try
        {
          // Events are delivered only while data events are enabled and not frozen, one per pass.
          if (getDataEventEnabled() && !getFreezeEvents())
          {
            evnt = oDequeueEvent();
            // Data events are disabled after each delivery, so the application must enable them
            // again to receive the next event.
            setDataEventEnabled(false);
            if (evnt instanceof String)
              myCallbacks.fireDataEvent(new DataEvent(this, 1));
            else if (evnt instanceof byte[])
            {
              // Each direct I/O reply gets the next running number. The event data is the reply
              // array.
              iDirectIOCount++;
              myCallbacks.fireDirectIOEvent(
              new DirectIOEvent(this, iDirectIOCount, ((byte[])evnt).length, evnt));
            }
            else
              myCallbacks.fireErrorEvent((ErrorEvent)evnt);
          }
        }
        catch (JposException e)
        {
          //Just ignore it ....
        }
      }
      else if (mT == tIO)
      {
        try
        {
          byte code;
          // The polling mode comes from iSOState, which startForm, displayKeyboard and
          // displayKeypad set.
          if (iSOState == SO_COMM_GET_KEYED_INPUT) // waiting on keypad/keyboard
          {
            code = bWaitOnKeypadData();
            // 0 means keyed data or a cancel arrived. It is queued as a data event, and keypad
            // polling stops.
            if (code == 0)
            {
              myPort.setSurrender(true);
              vEnqueueEvent("Keypad/Keyboard", false);
              iSOState = SO_COMM_IDLE;
              bKeypadRunning = false;
            }
          }
          else if (iSOState == SO_COMM_POLL_DATA) // waiting on buttons
          {
            // This call may end the form itself through vTerminateForm(true) when the user pressed
            // an ending button.
            code = bWaitOnButtonData();
            // When the controls are no longer shown, polling stops without any event being queued.
            if (code == FX_CONTROL_NOT_DISPLAYED)
              iSOState = SO_COMM_IDLE;
            else if (code == 0)
            {
              // The user ended the form. The data event with the form name is already queued, so
              // only the polling flags are cleared here.
              myPort.setSurrender(true);
              iSOState = SO_COMM_IDLE;
              bFormRunning = false;
            }
          }
        }
        catch (JposException e)
        {
          // A failed poll becomes a queued ErrorEvent, using the same placement rule as in
          // vTerminateForm, and queuing it also stops polling.
          myPort.setSurrender(true);
          vEnqueueEvent(new ErrorEvent(this, JPOS_E_FAILURE, 0, (iDataCount <= 0) ? JPOS_EL_INPUT : JPOS_EL_INPUT_DATA, JPOS_ER_CLEAR), (iDataCount > 0));
        }
      }
      try
      {
        // Each pass of either thread waits 300 ms, which sets both the polling and the delivery
        // rate.
        Thread.sleep(300);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }
  //---------------------------------------------------------------------------
  // toString
  //---------------------------------------------------------------------------
  public String toString()
  {
    // Combines the version text with the service description and numeric version set in the
    // constructor.
    return sVersionInfo+ "\nDevice Service: " + sDeviceServiceDescription + "\nDevice Service Version: " + iDeviceServiceVersion;
  }
}
//---------------------------------------------------------------------------
