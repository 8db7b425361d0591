/*
 * Holds one form's controls in memory and moves them between a line-based text file, read by
 * vReadData and written by vSaveFile, and the byte packets built by makeDownloadData and
 * baConvertToStored. Buttons and survey boxes share vBoxes, script boxes and the signature share
 * vScripts, and text sits in vText; vReadData fills each capped vector with at most eight entries.
 * vSaveFile first renumbers duplicate script ids and reorders vBoxes, and makeDownloadData finds
 * survey groups as contiguous runs in that order. Keyboard and keypad flags shut out every other
 * control when saving.
 */
package form.icf5992;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

          /**#9&&
          * Class containing methods for reading, saving, etc. form information.
          **/

public final class ICForm
     {

     /**
      * Payload bytes in each full download packet; with five header bytes and one check byte a
      * full packet is 224 bytes, which is the 0xe0 written as its length.
      */
     private static final int MAX_PACKET = 218;
     /**
      * Cap on vScripts when read from file; vRenumberScriptBoxes sizes its scratch array of
      * duplicates by it.
      */
     private static final int MAX_SIG_AREAS = 8;
     /**
      * Cap on vBoxes, shared by buttons and surveys; vSortButtonVector and makeDownloadData hold
      * these in arrays of this size, so more than eight entries would overflow them.
      */
     private static final int MAX_BOX_AREAS = 8;

     /**
      * Starts an empty form with no form number; the control vectors come from their field
      * initializers.
      */
     public ICForm()
          {
          bHasKeypad = false;
          bHasKeyboard = false;
          bHasSig = false;
          sCurrFile = "";
          sCurrDir = "";
          sBitMapName = null;
          sStoredFileName = null;
          }

     /*@#**************************************************************************************************/

     public Vector vBoxes = new Vector(MAX_BOX_AREAS);    //Holds Button and Survey CMBaseControls
     public Vector vText = new Vector();     //Holds CMTextControls
     public Vector vScripts = new Vector(MAX_SIG_AREAS);  //Holds Script and Signature CMBaseControls;

     /**
      * Keyboard and keypad exclude each other: vReadData clears the other flag on each such line,
      * and vSaveFile writes only the keyboard line if both are set.
      */
     public boolean bHasKeypad;
     public boolean bHasKeyboard;
     private boolean bHasSig;

     /**
      * sBitMapName is the path written after "[file:"; sStoredFileName is the bare name used for
      * download, either derived from that path or given after "[dwnld:".
      */
     public String sBitMapName;
     public String sStoredFileName;
     /**
      * -1 means no FormNumber line was read; vSaveFile then omits the line and iGetFormNumber
      * reports 1.
      */
     public int iCurrFormNumber = -1;
     public String sCurrFile;
     public String sCurrDir;

     /**
      * Tag values stored in each control and tested through getTag to tell control kinds apart
      * inside the shared vectors.
      */
     public static final int CTRL_TEXT = 0;
     public static final int CTRL_SURVEY = 1;
     public static final int CTRL_SCRIPT = 2;
     public static final int CTRL_SIGNATURE = 3;
     public static final int CTRL_BUTTON = 4;
     public static final int CTRL_KEYBOARD = 5;
     public static final int CTRL_KEYPAD = 6;
     public static final int CTRL_BITMAP = 7;

     public static final int FORM_CHARGE = 1;
     public static final int FORM_SURVEY = 2;
     public static final int FORM_FORM = 3;
     public static final int FORM_STORED = 4;

     /*#Reads the form data into the vectors***************************************************************@*/

     public void vReadData(String fyl) throws ICFormException
          {
          BufferedReader in = null;
          String ln, s;
          int t;
          boolean bDiscards = false;
          boolean bDiscardSig = false;
          boolean bDiscardScript = false;
          boolean bOldVersion = false;

          // Local flag limits the file to one signature per read; it starts false on every call.
          boolean bHasSig = false;
          // Every read starts from an empty form, so a read that fails partway leaves a partly
          // filled form rather than the previous one.
          vBoxes = new Vector(MAX_BOX_AREAS);
          vText = new Vector();
          vScripts = new Vector(MAX_SIG_AREAS);
          iCurrFormNumber = -1;
          bHasKeyboard = false;
          bHasKeypad = false;

          try
               {
               in = new BufferedReader(new FileReader(fyl));

               // An empty file gives null here; the resulting NullPointerException is reported as
               // "Form file could not be read".
               ln = in.readLine();
               // The old layout is recognised only when "Version 1.0 (Java)" appears after the
               // start of the header line, and only that layout accepts a "[dwnld:" stored name on
               // Bitmap lines.
               bOldVersion = (ln.indexOf("Version 1.0 (Java)") > 0);
               // Both accepted versions use the same line format; any other header throws before
               // the rest is read.
               if ((ln.indexOf("Version 1.1") >= 0) || (ln.indexOf("Version 1.0") >= 0))
                    {
                    while ((ln = in.readLine()) != null)
                         {
                         // Lines are matched by prefix in this order and anything unmatched is
                         // skipped; a FormNumber value that is not an integer throws
                         // NumberFormatException, caught below as an unreadable file.
                         if (ln.startsWith("FormNumber"))
                              {
                              s = CMBaseControl.getField(ln, "formnumber");
                              if (s != null)
                                   iCurrFormNumber = Integer.parseInt(s);
                              }
                         else
                         if (ln.startsWith("Keypad"))
                              {
                              // Clearing the bitmap names means a Bitmap line survives only if it
                              // comes after the last Keypad or Keyboard line.
                              bHasKeypad = true;
                              bHasKeyboard = false;
                              sBitMapName = null;
                              sStoredFileName = null;
                              }
                         else
                         if (ln.startsWith("Keyboard"))
                              {
                              bHasKeyboard = true;
                              bHasKeypad = false;
                              sBitMapName = null;
                              sStoredFileName = null;
                              }
                         else
                         if (ln.startsWith("Bitmap"))
                              {
                              if (bOldVersion)
                                   {
                                   // Index 14 skips "Bitmap->[file:", t-1 drops the "]" before
                                   // "[dwnld:", t+7 skips that seven-character marker, and the
                                   // final "]" is cut off.
                                   t = ln.indexOf("[dwnld:");
                                   if (t > 0)
                                        {
                                        sBitMapName = ln.substring(14, t-1);
                                        sStoredFileName = ln.substring(t + 7, ln.length() - 1);
                                        }
                                   else
                                        {
                                        sBitMapName = ln.substring(14, ln.length() - 1);
                                        // The stored name runs from after the last platform
                                        // separator to the first dot after it: "C:\forms\logo.pcx"
                                        // with separator "\" gives "logo". With no separator s1 is
                                        // -1 and the search starts at 0; a name with no dot makes
                                        // substring throw, reported as an unreadable file.
                                        int s1 = sBitMapName.lastIndexOf(System.getProperty("file.separator"));
                                        t = sBitMapName.indexOf('.', s1);
                                        sStoredFileName = sBitMapName.substring(s1 + 1, t);
                                        }
                                   continue;
                                   }
                              sBitMapName = ln.substring(14, ln.length() - 1);
                              // Same derivation as the old-layout branch above.
                              int s1 = sBitMapName.lastIndexOf(System.getProperty("file.separator"));
                              t = sBitMapName.indexOf('.', s1);
                              sStoredFileName = sBitMapName.substring(s1 + 1, t);
                              }
                         else
                         if (ln.startsWith("Text"))
                              vText.addElement(new CMTextControl(CTRL_TEXT, ln.substring(7)));
                         else
                         if (ln.startsWith("Survey"))
                              {
                              // Surveys and buttons share the eight slots of vBoxes in file order;
                              // lines past the cap are dropped.
                              if (vBoxes.size() < MAX_BOX_AREAS)
                                   vBoxes.addElement(new CMSurveyControl(CTRL_SURVEY, ln.substring(9)));
                                   else
                                   bDiscards = true;
                              }
                         else
                         if (ln.startsWith("Script"))
                              {
                              // Scripts and the signature share the eight slots of vScripts in
                              // file order.
                              if (vScripts.size() < MAX_SIG_AREAS)
                                   vScripts.addElement(new CMBaseControl(CTRL_SCRIPT, ln.substring(9)));
                              else
                                   bDiscardScript = true;
                              }
                         else
                         if (ln.startsWith("Signature"))
                              {
                              // Only the first Signature line is kept, and only while vScripts has
                              // room.
                              if (bHasSig || (vScripts.size() >= MAX_SIG_AREAS))
                                   bDiscardSig = true;
                                   else
                                   {
                                   vScripts.addElement(new CMBaseControl(CTRL_SIGNATURE, ln.substring(9)));
                                   bHasSig = true;
                                   }
                              }
                         else
                         if (ln.startsWith("Button"))
                              {
                              if (vBoxes.size() < MAX_BOX_AREAS)
                                   vBoxes.addElement(new CMControlBoxControl(CTRL_BUTTON, ln.substring(9, ln.length())));
                                   else
                                   bDiscards = true;
                              }
                         }
                    }
               else
                    {
                    // Thrown inside the try, this is rethrown unchanged by the ICFormException
                    // catch rather than wrapped by the general one.
                    throw new ICFormException(0, "Unknown File Format");
                    }
               in.close();
               }
          catch (FileNotFoundException fnfe)
               {
               throw (new ICFormException(0, "File not found or unreadable", fnfe));
               }
          catch (ICFormException icfe)
               {
               throw icfe;
               }
          catch (Exception e)
               {
               // Any other failure, such as I/O, parse or index errors, is wrapped with the cause
               // kept for getPropagatedException.
               throw (new ICFormException(0, "Form file could not be read", e));
               }
          finally
               {
               // The reader is closed on every path; errors from close are dropped.
               if (in != null)
                    try { in.close(); } catch (IOException e) { }
               }

          }

     /*#**************************************************************************************************/
     //Sorts the button vector
     public void vSortButtonVector()
          {
          CMBaseControl bc;
          CMBaseControl tmp[];

          tmp = new CMBaseControl[MAX_BOX_AREAS];
          // vDel is vBoxes itself, so the removals below empty the live vector until it is
          // replaced at the end.
          Vector vDel = vBoxes;
          Vector vTmp = new Vector(MAX_BOX_AREAS);
          int cnt = vDel.size();
          int curr = 0;
          // Walking from the end keeps each removal index valid while buttons move into tmp.
          while (cnt > 0)
               {
               bc = (CMBaseControl) vDel.elementAt(--cnt);
               if (bc.getTag() == CTRL_BUTTON)
                    {
                    tmp[curr++] = (CMControlBoxControl) bc;
                    vDel.removeElementAt(cnt);
                    }
               }
          // Exchange sort that puts larger ids first: ids 2, 7, 4 end as 7, 4, 2. Writers that
          // walk vBoxes from the end therefore emit ascending ids.
          for (int i = 0; i < curr-1; i++)
               {
               for (int j = i + 1; j < curr; j++)
                    {
                    if (((CMControlBoxControl) tmp[i]).getId() < ((CMControlBoxControl) tmp[j]).getId())
                         {
                         bc = tmp[j];
                         tmp[j] = tmp[i];
                         tmp[i] = bc;
                         }
                    }
               }
          // Buttons go into the new vector ahead of the surveys.
          for (cnt = 0; cnt < curr; cnt++)
               vTmp.addElement(tmp[cnt]);

          /** Sort Survey sub-vector from back to front */
          cnt = vDel.size();
          curr= 0;
          // Every control left after the buttons is taken as a survey and cast to CMSurveyControl
          // below.
          while (cnt > 0)
               {
               bc = (CMBaseControl) vDel.elementAt(--cnt);
               tmp[curr++] = bc;
               vDel.removeElementAt(cnt);
               }
          for (int i = 0; i < curr-1; i++)
               {
               for (int j = i + 1; j < curr; j++)
                    {
                    // The key combines group and id so groups stay contiguous and larger keys come
                    // first: group 2 id 3 gives 203 and sorts before group 1 id 7 at 107. Ids of
                    // 100 or more would mix groups.
                    int iHi = ((CMSurveyControl) tmp[i]).getGroup() * 100 + ((CMSurveyControl) tmp[i]).getId();
                    int iLow = ((CMSurveyControl) tmp[j]).getGroup() * 100 + ((CMSurveyControl) tmp[j]).getId();
                    if (iHi < iLow)
                         {
                         bc = tmp[j];
                         tmp[j] = tmp[i];
                         tmp[i] = bc;
                         }
                    }
               }
          for (int i = 0; i < curr; i++)
               vTmp.addElement(tmp[i]);

          // vBoxes becomes buttons by descending id, then surveys by descending key.
          vBoxes = vTmp;
          return;
          }

     /*#**************************************************************************************************/

     private void vRenumberScriptBoxes()
          {
          int i, dup;
          // nums[k] marks script id k+1 as taken, covering ids 1 to 127; an id outside that range
          // throws ArrayIndexOutOfBoundsException.
          int[] nums = new int[127];
          CMBaseControl bc;
          CMBaseControl[] duplicates = new CMBaseControl[MAX_SIG_AREAS];

          dup = 0;
          for (i = 0; i < 127; i++)
               nums[i] = 0;
          i = vScripts.size();
          // Scanning from the end, the last control with a given id keeps it and earlier ones with
          // the same id are pulled out; signature controls are ignored.
          while (i > 0)
               {
               bc = (CMBaseControl) vScripts.elementAt(--i);
               //Renumber duplicate script box ids to 1st free id
               if (bc.getTag() == CTRL_SCRIPT && nums[bc.getId()-1] > 0)
                    {
                    duplicates[dup++] = bc;
                    vScripts.removeElementAt(i);
                    }
               else if (bc.getTag() == CTRL_SCRIPT)
                    nums[bc.getId()-1] = 1;
               }
           i = 0;
           // Each pulled control gets the lowest free id and is appended; i is not reset because
           // every id below it is already taken. Script ids 2, 5, 2 become 5, 2, 1 in vector
           // order.
           while (dup > 0)
               {
               dup--;
               while (i < 127)
                    {
                    if (nums[i] == 0)
                         {
                         duplicates[dup].setId(i + 1);
                         vScripts.addElement(duplicates[dup]);
                         nums[i]++;
                         break;
                         }
                    i++;
                    }
               }
           }

     /*#**************************************************************************************************/ 
     //Save out the in memory - form data to a file
     /*#**************************************************************************************************/

     public void vSaveFile(String fyl) throws ICFormException
          {
          BufferedWriter out = null;
          int i;

          // Both steps change the in-memory form before any writing, so they stay applied even if
          // the write then fails.
          vRenumberScriptBoxes();
          vSortButtonVector();
          try
               {
               out = new BufferedWriter(new FileWriter(fyl));

               // The header carries "Version 1.1", so vReadData accepts the file and does not
               // treat it as the old layout.
               out.write("Ingenico, Inc. Form Generator - Version 1.1 (Java)");
               out.newLine();
               if (iCurrFormNumber != -1)
                    {
                    out.write("FormNumber->[formnumber:" + iCurrFormNumber + "]");
                    out.newLine();
                    }
               // A keyboard form is saved as header, form number and keyboard line only, a keypad
               // form likewise with its keypad line; only other forms get their bitmap and
               // controls written.
               if (bHasKeyboard)
                    {
                    out.write("Keyboard->[keyboard:true]");
                    out.newLine();
                    }
               else if (!bHasKeypad)
                    {
                    //==============================================
                    if (sBitMapName != null && sBitMapName.length() > 0)
                         {
                         out.write("Bitmap->[file:" + sBitMapName + "]");
                         out.newLine();
                         }
                    //==============================================
                    i = vScripts.size();
                    CMBaseControl bc;
                    // Only the last signature in vScripts is written, matching the one-signature
                    // limit in vReadData.
                    while (i > 0)
                         {
                         bc = (CMBaseControl) vScripts.elementAt(--i);
                         if (bc.getTag() == CTRL_SIGNATURE)
                              {
                              out.write("Signature->" +
                                             "[x:" + bc.getX() + "]" +
                                             "[y:" + bc.getY() + "]" +
                                             "[cx:" + bc.getDeltaX() + "]" +
                                             "[cy:" + bc.getDeltaY() + "]");
                              out.newLine();
                              break;
                              }
                         }
                    //==============================================
                    i = vScripts.size();
                    while (i > 0)
                         {
                         bc = (CMBaseControl) vScripts.elementAt(--i);
                         if (bc.getTag() == CTRL_SCRIPT)
                              {
                              out.write("Script->" +
                                             "[x:" + bc.getX() + "]" +
                                             "[y:" + bc.getY() + "]" +
                                             "[cx:" + bc.getDeltaX() + "]" +
                                             "[cy:" + bc.getDeltaY() + "]" +
                                             "[id:" + bc.getId() + "]");
                              out.newLine();
                              }
                         }
                    //==============================================
                    i = vText.size();
                    // Each section walks its vector from the end while vReadData appends in file
                    // order, so a save followed by a read reverses the order of vText and
                    // vScripts.
                    while (i > 0)
                         {
                         CMTextControl tc = (CMTextControl) vText.elementAt(--i);
                         // Flags are written as 1 or 0 inside the same bracketed fields that the
                         // text control is built from on reading.
                         out.write("Text->" +
                                        "[x:" + tc.getX() + "]" +
                                        "[y:" + tc.getY() + "]" +
                                        "[font:" + tc.getFont() + "]" +
                                        "[italics:" + (tc.isItalics() ? "1" : "0") + "]" +
                                        "[underline:" + (tc.isUnderline() ? "1" : "0") + "]" +
                                        "[reverse:" + (tc.isReverse() ? "1" : "0") + "]" +
                                        "[text:" + tc.getText() + "]");
                         out.newLine();
                         }
                    //==============================================
                    i = vBoxes.size();
                    // Surveys sit after the buttons in vBoxes, and this backward walk writes them
                    // in ascending group*100+id order.
                    while (i > 0)
                         {
                         bc = (CMBaseControl) vBoxes.elementAt(--i);
                         if (bc.getTag() == CTRL_SURVEY)
                              {
                              out.write("Survey");
                              out.write("->" +
                                             "[x:" + bc.getX() + "]" +
                                             "[y:" + bc.getY() + "]" +
                                             "[cx:" + bc.getDeltaX() + "]" +
                                             "[cy:" + bc.getDeltaY() + "]" +
                                             "[group:" + ((CMSurveyControl) bc).getGroup() + "]" +
                                             "[id:" + ((CMSurveyControl) bc).getId() + "]" +
                                             "[filled:" + (((CMSurveyControl) bc).isFilled() ? "1" : "0") + "]");
                              out.newLine();
                              }
                         }
                    //==============================================
                    i = vBoxes.size();
                    // Buttons come out in ascending id, the reverse of their sorted vector order.
                    while (i > 0)
                         {
                         bc = (CMBaseControl) vBoxes.elementAt(--i);
                         if (bc.getTag() == CTRL_BUTTON)
                              {
                              out.write("Button");
                              out.write("->" +
                                             "[x:" + bc.getX() + "]" +
                                             "[y:" + bc.getY() + "]" +
                                             "[cx:" + bc.getDeltaX() + "]" +
                                             "[cy:" + bc.getDeltaY() + "]" +
                                             "[id:" + ((CMControlBoxControl) bc).getId() + "]");
                              out.newLine();
                              }
                         }
                    }
               else   //has Keypad
                    {
                    out.write("Keypad->[keypad:true]");
                    out.newLine();
                    }

               out.close();
               }
          catch (IOException ioe)
               {
               throw (new ICFormException(0, "File could not be written", ioe));
               }
          finally
               {
               // Close errors are dropped so they cannot replace an exception already being
               // thrown.
               if (out != null)
                    try { out.close(); } catch (IOException e) { }
               }
          }

     /*#**************************************************************************************************/

     private byte calcCRC(byte[] msg, int length)
          {
          // XOR of msg[0] to msg[length-1], folded from the end; length 0 gives 0. Bytes 5, 5,
          // 0x11, 2 give 0x13.
          byte crc = 0;

          while (length > 0)
               {
               length--;
               crc = (byte)(crc ^ msg[length]);
               }
          return crc;
          }

     /*#**************************************************************************************************/

     //Returns count of script boxes on form
     public int getScriptBoxCount()
          {
          // Counts only script-tagged entries; the signature shares vScripts but is left out.
          int cnt = 0;
          int i = vScripts.size();

          while (i > 0)
               if(((CMBaseControl) vScripts.elementAt(--i)).getTag() == CTRL_SCRIPT)
                    cnt++;
          return cnt;
          }

     /*#**************************************************************************************************/

     //Find if the form has a script box defined
     public boolean bFormHasScript()
          {
          if (getScriptBoxCount() <= 0)
               return false;
          return true;
          }

     /*#**************************************************************************************************/

     //Find if the form has a signature box defined
     public boolean bFormHasSignature()
          {
          int i = vScripts.size();

          while (i > 0)
               {
               if (((CMBaseControl) vScripts.elementAt(--i)).getTag() == CTRL_SIGNATURE)
                    return true;
                    }
          return false;
          }

     /*#**************************************************************************************************/

     //Find if the form has user buttons defined
     public boolean bFormHasButtons()
          {
          int i = vBoxes.size();

          while (i > 0)
               if (((CMBaseControl) vBoxes.elementAt(--i)).getTag() == CTRL_BUTTON)
                    return true;
          return false;
          }

     /*#**************************************************************************************************/

     //Find if the form has a survey box defined
     public boolean bFormHasSurvey()
          {
          int i = vBoxes.size();

          while (i > 0)
               if (((CMBaseControl) vBoxes.elementAt(--i)).getTag() == CTRL_SURVEY)
                    return true;
          return false;
          }

     /*#**************************************************************************************************/

     //Find if the form has Text defined
     public boolean bFormHasText()
          {
          if (vText.size() <= 0)
               return false;
          return true;
          }
          
     /*#**************************************************************************************************/

     //Find if the form has a Bitmap defined
     public boolean bFormHasBitmap()
          {
          // An empty name counts as no bitmap, the same test vSaveFile applies before writing the
          // Bitmap line.
          if (sBitMapName == null || sBitMapName.length() <= 0)
               return false;
          return true;
          }

     /*#**************************************************************************************************/

     //Find if the form has a keyboard defined
     public boolean bFormHasKeyboard()
          {
          return bHasKeyboard;
          }

     /*#**************************************************************************************************/

     //Find if the form has a keypad defined
     public boolean bFormHasKeypad()
          {
          return bHasKeypad;
          }

     /*#**************************************************************************************************/
     //  Form Downloading Methods
     /*#**************************************************************************************************/

     //Returns the name of the bitmap file.
     public String sGetPCXFileName()
          {
          // Appends ".pcx" to the field itself, so later calls find it and return the same string;
          // a name holding ".pcx" anywhere is left alone, and null stays null.
          if (sStoredFileName == null || sStoredFileName.indexOf(".pcx") >= 0)
               return sStoredFileName;
          sStoredFileName += ".pcx";
          return sStoredFileName;
          }

     /*#**************************************************************************************************/
     //Returns the form number to assign the form when downloading
     public int iGetFormNumber()
          {
          // -1, meaning no number was read, maps to form 1.
          if (iCurrFormNumber == -1)
               return 1;
          return iCurrFormNumber;
          }

     /*#**************************************************************************************************/
     //This method converts the Form data into a form data that can be downloaded to the myr.

     public byte[] baConvertToStored(byte[] orig)
          {
          int i, cnt;
          // orig[1] is read as an unsigned length from 0 to 255; it must be at least 6 for the
          // writes up to out[9] to fit.
          int length = (orig[1] & 0x00FF);

          // Four bytes are inserted, so out is length+4 long: length 20 gives 24 bytes with out[1]
          // set to 24.
          byte[] out = new byte[length + 4];

          for (i = 0; i < 5; i++)
               out[i] = orig[i];

	  // The cast keeps only the low 8 bits, so lengths above 251 wrap.
	  out[1] = (byte) (length + 4);

	  // orig[5] is never copied; out[5] to out[9] hold 4, the form number, the survey count and
	  // two zeros.
	  out[5] = 4;
          cnt = 0;
          i = vBoxes.size();
          while (i > 0)
               {
               if (((CMBaseControl) vBoxes.elementAt(--i)).getTag() == CTRL_SURVEY)
                    cnt++;
               }
	  // An unset form number of -1 becomes 0xFF here, unlike iGetFormNumber, which reports 1.
	  out[6] = (byte) iCurrFormNumber;
	  out[7] = (byte) cnt;
	  out[8] = 0;
	  out[9] = 0;
          // orig[6] to orig[length-2] shift to out[10] to out[length+2]; orig[length-1] is not
          // copied and the last byte gets a fresh XOR of everything before it. With length 20,
          // orig[6..18] land at out[10..22] and the check byte at out[23].
          for (i = 6; i < length - 1; i++)
	       out[i + 4] = orig[i];
	  out[length + 3] = calcCRC(out, length + 3);
	  return out;
          }

     /*#**************************************************************************************************/
     public byte[][] makeDownloadData()
          {
          // data collects the whole payload and bOut the packets cut from it; each of the five
          // rows fits five header bytes, MAX_PACKET data bytes and a check byte, and a row whose
          // first byte is 0 carries no packet.
          byte[] data = new byte[1024];
          byte[][] bOut = new byte[5][229];
          int ndx = 0;

          for (int i = 0; i < 5; i++)
               bOut[i][0] = 0;
          data[ndx++] = 3;  //Script Descriptor

          int i = vScripts.size();
          CMBaseControl cScript = null;
          // The last signature in vScripts supplies the area; without one, four zeros keep the
          // block the same size.
          while (i > 0)
               {
               if(((CMBaseControl) vScripts.elementAt(--i)).getTag() == CTRL_SIGNATURE)
                    {
                    cScript = (CMBaseControl) vScripts.elementAt(i);
                    break;
                    }
                    }
               // be sure to switch x & y when converting from screen to device signature coords...
          if (cScript != null)
               {
               data[ndx++] = (byte) cScript.getY();
               data[ndx++] = (byte) cScript.getX();
               data[ndx++] = (byte) cScript.getDeltaY();
               data[ndx++] = (byte) cScript.getDeltaX();
               }
          else
               {
               data[ndx++] = 0;
               data[ndx++] = 0;
               data[ndx++] = 0;
               data[ndx++] = 0;
               }

          i = vScripts.size();
          while (i > 0)
               {
               // Each script box becomes six bytes, id, y, x, the constant 5, height and width, in
               // reverse vector order.
               if(((CMBaseControl) vScripts.elementAt(--i)).getTag() == CTRL_SCRIPT)
                    {
                    cScript = (CMBaseControl) vScripts.elementAt(i);
                    data[ndx++] = (byte) cScript.getId();
                    data[ndx++] = (byte) cScript.getY();
                    data[ndx++] = (byte) cScript.getX();
                    data[ndx++] = (byte) 5;
                    data[ndx++] = (byte) cScript.getDeltaY();
                    data[ndx++] = (byte) cScript.getDeltaX();
                    }
                    }

          i = vText.size();
          int cnt;
          while (i > 0)
               {
               CMTextControl ct = (CMTextControl) vText.elementAt(--i);
               // Each text entry is a length byte, y, x and an attribute byte, then one byte per
               // character keeping only the low 8 bits of each char.
               data[ndx++] = (byte) ct.getText().length();
               data[ndx++] = (byte) ct.getY();
               data[ndx++] = (byte) ct.getX();
               // Style bits italics 1, underline 2 and reverse 4 go in the high nibble above the
               // font, with font 3 sent as 6: italics plus underline with font 3 gives 0x30+6 =
               // 0x36.
               cnt = 0;
               if (ct.isReverse())
                    cnt += 4;
               if (ct.isItalics())
                    cnt++;
               if (ct.isUnderline())
                    cnt += 2;
               int tmp = ct.getFont();
               if (tmp == 3)
                    tmp = 6;
               data[ndx++] = (byte) ((byte) (cnt << 4) + tmp);
               String s = ct.getText();
               for (cnt = 0; cnt < s.length(); cnt++)
                    data[ndx++] = (byte) s.charAt(cnt);
               }

          // Buttons form one block, a count, two zeros and 4, then id, y, x and a size byte per
          // button; nothing is written when there are no buttons.
          i = vBoxes.size();
          cnt = 0;
          while (i > 0)
               {
               if (((CMBaseControl)vBoxes.elementAt(--i)).getTag() == CTRL_BUTTON)
                    cnt++;
               }
          if (cnt > 0)
               {
               data[ndx++] = (byte) cnt;
               data[ndx++] = (byte) 0;
               data[ndx++] = (byte) 0;
               data[ndx++] = (byte) 4;

               cnt = vBoxes.size();
               for (i = 0; i < cnt; i++)
                    {
                    if (((CMBaseControl) vBoxes.elementAt(i)).getTag() == CTRL_BUTTON)
                         {
                         CMControlBoxControl cb = (CMControlBoxControl) vBoxes.elementAt(i);
                         data[ndx++]= (byte) cb.getId();
                         data[ndx++]= (byte) cb.getY();
                         data[ndx++]= (byte) cb.getX();
                         // Width and height are stored minus one in the high and low nibble, so
                         // each must be 1 to 16: 3 by 2 gives 0x21. Buttons follow vBoxes order,
                         // which after vSortButtonVector is descending id.
                         int size = ((cb.getDeltaX() - 1) << 4);
                         size += (cb.getDeltaY() - 1);
                         data[ndx++] = (byte) size;
                         }
                    }
               }

          int offset;
          // collect the survey fields in vector order
          CMSurveyControl[] survey = new CMSurveyControl[MAX_BOX_AREAS];
          int currNum;
          cnt = 0;
          for (i = 0; i < vBoxes.size(); i++)
               {
               if (((CMBaseControl) vBoxes.elementAt(i)).getTag() == CTRL_SURVEY)
                    survey[cnt++] = (CMSurveyControl) vBoxes.elementAt(i);
               }

          if (cnt > 0)
               {
               offset = 0;
               i = 0;
               // Each run of consecutive surveys with the same group becomes one record of group,
               // box count, fill and 3, then y, x and size per box; a group split across two runs
               // would yield two records, and vSortButtonVector keeps each group together.
               while (offset < cnt)
                    {
                    currNum = survey[offset].getGroup();
                    i = 0;
                    int fill = 0;
                    while (i < cnt - offset)
                         {
                         if (currNum != survey[i + offset].getGroup())
                              break;
                         // fill ends as the 1-based position in the run of the last filled box, or
                         // 0: a run of three with its second box filled gives 2.
                         if (survey[i + offset].isFilled())
                              fill = i + 1;
                         i++;
                         }
                    data[ndx++] = (byte) currNum;
                    data[ndx++] = (byte) i;
                    data[ndx++] = (byte) fill;
                    data[ndx++] = (byte) 3;

                    for (int j = offset; j < i + offset; j++)
                         {
                         data[ndx++] = (byte) survey[j].getY();
                         data[ndx++] = (byte) survey[j].getX();
                         int size = ((survey[j].getDeltaX() - 1) << 4);
                         size += (survey[j].getDeltaY() - 1);
                         data[ndx++] = (byte) size;
                         }

                    offset += i;
                    }
               }
          cnt = 0;

          // Payload beyond MAX_PACKET bytes is cut into full packets numbered from 0: 300 bytes
          // give one full packet of 218 and a final one of 82 whose length byte is 88.
          while (ndx > MAX_PACKET)
               {
               i = 0;
               bOut[cnt][i++] = (byte) 5;                 //MESSAGE-Descriptor
               bOut[cnt][i++] = (byte) 0xe0;              //Length
               bOut[cnt][i++] = (byte) 0x11;              //MESSAGE-Code
               bOut[cnt][i++] = (byte) cnt;               //Message #
               bOut[cnt][i++] = 0;
	      while (i < MAX_PACKET + 5)
                    {
                    bOut[cnt][i] = data[cnt * MAX_PACKET + i - 5];
                    i++;
                    }
               // The check byte lands at index 223, right after the data, and covers the header as
               // well.
               bOut[cnt][i] = calcCRC(bOut[cnt], i);
               ndx -= MAX_PACKET;
               cnt++;
               }
          i = 0;
          bOut[cnt][i++] = (byte) 5;
          // Length counts header, data and check byte, the same ndx+6 rule that gives 0xe0 for a
          // full packet.
          bOut[cnt][i++] = (byte) (ndx + 6);
          bOut[cnt][i++] = (byte) 0x11;
          bOut[cnt][i++] = (byte) cnt;
          bOut[cnt][i++] = 0;
          while (i < ndx+5)
               {
               bOut[cnt][i] = data[cnt * MAX_PACKET + i - 5];
               i++;
               }
          bOut[cnt][i] = calcCRC(bOut[cnt], i);

          // A form with a bitmap gets one extra fixed packet before the closing one.
          if (bFormHasBitmap())
               {
               i = 0;
               cnt++;
               bOut[cnt][i++] = (byte) 5;
               // The length 9 counts the eight bytes before the check byte, just as 5 does for the
               // four in the closing packet.
               bOut[cnt][i++] = (byte) 9;
               bOut[cnt][i++] = (byte) 0x11;
               bOut[cnt][i++] = (byte) cnt;
               bOut[cnt][i++] = (byte) 01;
               bOut[cnt][i++] = (byte) 00;
               bOut[cnt][i++] = (byte) 00;
               bOut[cnt][i++] = (byte) -1;
               bOut[cnt][i] = calcCRC(bOut[cnt], i);
               }

          i = 0;
          // The closing packet carries only the header and its number and always comes last.
          cnt++;
          bOut[cnt][i++] = (byte) 5;
          bOut[cnt][i++] = (byte) 5;
          bOut[cnt][i++] = (byte) 0x11;
          bOut[cnt][i++] = (byte) cnt;
          bOut[cnt][i] = calcCRC(bOut[cnt], i);

          return bOut;
          }
     }


/**  end  class   **/
/**************************************************************************************************/
