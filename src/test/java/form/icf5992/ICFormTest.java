/*
 * Checks ICForm's file and download formats. A form built in code is saved to a .icf file and read
 * back, and the re-read form must save to identical text. Files lacking the header line, holding a
 * bad value or empty, and saves into a missing folder, must raise ICFormException with a set
 * description. makeDownloadData must split a long form into several messages, each with its length
 * at index 1 and ending in an XOR checksum, and baConvertToStored must lengthen a message by four
 * bytes while keeping its body.
 */
package form.icf5992;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ICFormTest {

    /**
     * Saves form to a fresh temporary file, reads that file into into, and returns the saved text
     * so a second round trip can be compared with the first.
     */
    private static String sSaveAndRead(ICForm form, ICForm into) throws Exception {
        File f = File.createTempFile("form", ".icf");
        form.vSaveFile(f.getPath());
        into.vReadData(f.getPath());
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void saveThenOpenGivesTheSameControls() throws Exception {
        ICForm oForm = new ICForm();
        oForm.iCurrFormNumber = 7;
        oForm.sBitMapName = "logo.gif";
        // The assertion below reads these values back as x 2, y 3, font 2, italics and reverse,
        // without underline.
        oForm.vText.addElement(new CMTextControl(0, 2, 3, "Hello", 2, true, false, true, 0));
        oForm.vScripts.addElement(new CMBaseControl(ICForm.CTRL_SIGNATURE, 1, 10, 30, 8, 3));
        oForm.vScripts.addElement(new CMBaseControl(ICForm.CTRL_SCRIPT, 1, 20, 20, 4, 2));
        oForm.vBoxes.addElement(new CMSurveyControl(ICForm.CTRL_SURVEY, 1, 4, true, 5, 6, 2, 2));
        oForm.vBoxes.addElement(new CMControlBoxControl(ICForm.CTRL_BUTTON, 30, 25, 8, 4, 1));

        ICForm oRead = new ICForm();
        String sSaved = sSaveAndRead(oForm, oRead);
        assertEquals(7, oRead.iCurrFormNumber);
        // The bitmap named logo.gif is read back under a .pcx extension.
        assertEquals("logo.pcx", oRead.sGetPCXFileName());
        CMTextControl oText = (CMTextControl) oRead.vText.elementAt(0);
        assertEquals("Hello 2 3 font 2 italics reverse", oText.getText() + " " + oText.getX() + " " + oText.getY()
                + " font " + oText.getFont() + (oText.isItalics() ? " italics" : "") + (oText.isUnderline() ? " underline" : "")
                + (oText.isReverse() ? " reverse" : ""));
        assertTrue(oRead.bFormHasSignature());
        assertEquals(2, ((CMBaseControl) oRead.vScripts.elementAt(1)).getId());
        CMSurveyControl oSurvey = (CMSurveyControl) oRead.vBoxes.elementAt(0);
        assertEquals("group 4 box 1 filled true", "group " + oSurvey.getGroup() + " box " + oSurvey.getId() + " filled " + oSurvey.isFilled());
        assertEquals(1, ((CMBaseControl) oRead.vBoxes.elementAt(1)).getId());

        // opened, then saved again: the same file
        assertEquals(sSaved, sSaveAndRead(oRead, new ICForm()));
    }

    @Test
    public void keypadAndKeyboardFormsReadBack() throws Exception {
        ICForm oForm = new ICForm();
        oForm.bHasKeypad = true;
        ICForm oRead = new ICForm();
        // oRead is reused, so after the second read the assertion also shows that the keypad flag
        // set by the first read was cleared.
        sSaveAndRead(oForm, oRead);
        assertTrue(oRead.bFormHasKeypad() && !oRead.bFormHasKeyboard());
        oForm.bHasKeypad = false;
        oForm.bHasKeyboard = true;
        sSaveAndRead(oForm, oRead);
        assertTrue(oRead.bFormHasKeyboard() && !oRead.bFormHasKeypad());
    }

    @Test
    public void fileWithoutFormHeaderIsRefused() throws Exception {
        // Holds a Text line but no header line, which is refused as an unknown format.
        File f = File.createTempFile("notaform", ".icf");
        Files.write(f.toPath(), "Text->[x:1][y:1][text:Hi]\n".getBytes());
        try {
            new ICForm().vReadData(f.getPath());
            fail();
        } catch (ICFormException e) {
            assertEquals("Unknown File Format", e.getDescription());
        }
    }

    @Test
    public void malformedOrEmptyFileIsRefused() throws Exception {
        // The first file has the header but a non-numeric form number; the second is empty and
        // gets the same description, not the unknown format one.
        String[] saFiles = {"Ingenico, Inc. Form Generator - Version 1.1 (Java)\nFormNumber->[formnumber:x]\n", ""};
        for (int i = 0; i < saFiles.length; i++) {
            File f = File.createTempFile("badform", ".icf");
            Files.write(f.toPath(), saFiles[i].getBytes());
            try {
                new ICForm().vReadData(f.getPath());
                fail(saFiles[i]);
            } catch (ICFormException e) {
                assertEquals("Form file could not be read", e.getDescription());
            }
        }
    }

    @Test
    public void bitmapInAFolderWithADotInItsName() throws Exception {
        File f = File.createTempFile("form", ".icf");
        // The folder name v1.2 contains a dot, yet the .pcx name is built from logo.gif alone, and
        // the Text line after it is still read.
        Files.write(f.toPath(), ("Ingenico, Inc. Form Generator - Version 1.1 (Java)\n"
                + "Bitmap->[file:/forms/v1.2/logo.gif]\nText->[x:1][y:2][font:0][italics:0][underline:0][reverse:0][text:Hi]\n").getBytes());
        ICForm oForm = new ICForm();
        oForm.vReadData(f.getPath());
        assertEquals("logo.pcx", oForm.sGetPCXFileName());
        assertEquals(1, oForm.vText.size());
    }

    @Test
    public void saveToAFolderThatIsNotThereFails() throws Exception {
        try {
            new ICForm().vSaveFile("target/no/such/folder/form.icf");
            fail();
        } catch (ICFormException e) {
            assertEquals("File could not be written", e.getDescription());
        }
    }

    /**
     * Byte 1 holds the message length, and the last byte must equal the XOR of all bytes before
     * it; for 5, 5, 0x11, 2 the checksum is 0x13.
     */
    private static void vAssertCRC(byte[] baMsg) {
        int iLength = baMsg[1] & 0xff;
        byte bCRC = 0;
        for (int i = 0; i < iLength - 1; i++) {
            bCRC ^= baMsg[i];
        }
        assertEquals(bCRC, baMsg[iLength - 1]);
    }

    @Test
    public void downloadDataSpansTwoMessages() throws Exception {
        ICForm oForm = new ICForm();
        for (int i = 0; i < 10; i++) {
            oForm.vText.addElement(new CMTextControl(0, 1, i, "Text line number " + i + " of the form", 0, false, false, false, 0));
        }
        byte[][] baMsgs = oForm.makeDownloadData();
        // 5 bytes of header data, then 10 texts of 4 + 30 bytes: 345 bytes in 218 + 127
        assertArrayEquals(new byte[] {5, (byte) 224, 0x11, 0, 0, 3, 0, 0, 0, 0, 30, 9, 1, 0, 'T'}, java.util.Arrays.copyOf(baMsgs[0], 15));
        assertArrayEquals(new byte[] {5, (byte) 133, 0x11, 1, 0}, java.util.Arrays.copyOf(baMsgs[1], 5));
        assertEquals(new String(baMsgs[1], 132 - 30, 30), "Text line number 0 of the form");
        // A third message of length 5 follows, numbered 2, with no data and a checksum over its
        // four bytes.
        assertArrayEquals(new byte[] {5, 5, 0x11, 2, 5 ^ 5 ^ 0x11 ^ 2}, java.util.Arrays.copyOf(baMsgs[2], 5));
        assertEquals(0, baMsgs[3][0]);
        vAssertCRC(baMsgs[0]);
        vAssertCRC(baMsgs[1]);
    }

    @Test
    public void convertToStored() throws Exception {
        ICForm oForm = new ICForm();
        oForm.iCurrFormNumber = 6;
        oForm.vBoxes.addElement(new CMSurveyControl(ICForm.CTRL_SURVEY, 1, 1, false, 5, 6, 2, 2));
        oForm.vBoxes.addElement(new CMSurveyControl(ICForm.CTRL_SURVEY, 2, 1, false, 9, 6, 2, 2));
        byte[] baOrig = oForm.makeDownloadData()[0];
        // The stored message is four bytes longer: bytes 5 to 9 become 4, 6, 2, 0, 0, the original
        // bytes from index 6 up to its checksum move four places to start at index 10, and a new
        // checksum ends the message.
        byte[] baStored = oForm.baConvertToStored(baOrig);
        int iLength = baOrig[1] & 0xff;
        assertEquals(iLength + 4, baStored.length);
        assertArrayEquals(new byte[] {5, (byte) (iLength + 4), 0x11, 0, 0, 4, 6, 2, 0, 0}, java.util.Arrays.copyOf(baStored, 10));
        assertArrayEquals(java.util.Arrays.copyOfRange(baOrig, 6, iLength - 1), java.util.Arrays.copyOfRange(baStored, 10, iLength + 3));
        vAssertCRC(baStored);
    }
}
