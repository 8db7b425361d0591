/*
 * Tests the Form service through jpos.Form against the EnTouchTerminal. Before each test a new
 * Form is opened, claimed, enabled with data events and given the fixture as listener; afterwards
 * it is released and closed. A test calls the control, checks the terminal's console text, types
 * the customer's actions, and reads results once the DataEvent arrives. Forms such as sign, survey
 * and keyboard are already named in the Form entry, and vAddForm saves new ones and names them
 * there. Other tests cover multi-message and stored forms, event threads, recovery from a failed
 * open, directIO, checkHealth and an unknown form name.
 */
package services.et1k.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import form.icf5992.CMBaseControl;
import form.icf5992.CMTextControl;
import form.icf5992.ICForm;
import jpos.Form;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import services.TerminalFixture;

public class FormServiceTest {
    private TerminalFixture oTerminal;
    private Form oForm;

    @Before
    public void open() throws Exception {
        // A new fixture per test clears the console buffer and receives all three kinds of event.
        oTerminal = new TerminalFixture();
        oForm = new Form();
        oForm.addDataListener(oTerminal);
        oForm.addErrorListener(oTerminal);
        oForm.addDirectIOListener(oTerminal);
        oForm.open("Form");
        oForm.claim(1000);
        oForm.setDeviceEnabled(true);
        oForm.setDataEventEnabled(true);
    }

    @After
    public void close() throws Exception {
        oForm.release();
        oForm.close();
    }

    /** Writes a form as the designer does, and names it in the Form entry. */
    private static void vAddForm(String name, ICForm form) throws Exception {
        new File("target/test-forms").mkdirs();
        form.vSaveFile("target/test-forms/" + name + ".icf");
        // Adds a property named after the form to the Form entry, so startForm can find it by that
        // name; its value is given with a leading ../.
        TerminalFixture.entry("Form").addProperty(name, "../target/test-forms/" + name + ".icf");
    }

    @Test
    public void showSignatureFormAndWaitForComplete() throws Exception {
        oForm.startForm("sign", false);
        oTerminal.assertShown("form shown: signature box; text \"Please sign below\" at row 1, col 1;");
        // Two strokes split by a bar, then button 1 ends the form.
        oTerminal.action("sign 100,100 120,110 140,100 | 100,200 200,200");
        oTerminal.action("press 1");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        assertArrayEquals(new byte[] {1, 1}, oForm.getButtonData());
        // The points come back shifted by 100,100, each stroke opened by a bar, so 120,110 reads
        // as 20,10 and 100,200 as 0,100.
        assertEquals("| 0,0 20,10 40,0 | 0,100 100,100", TerminalFixture.points(oForm.getPointArray(0)));
    }

    @Test
    public void clearButtonDoesNotEndTheForm() throws Exception {
        oForm.startForm("sign", false);
        // Button 2 is pressed first; the only event checked is the one after button 1, whose
        // button data is 1, 1.
        oTerminal.action("press 2");
        oTerminal.action("sign 10,10 20,20");
        oTerminal.action("press 1");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        assertArrayEquals(new byte[] {1, 1}, oForm.getButtonData());
    }

    @Test
    public void showSurveyFormWithBitmap() throws Exception {
        oForm.startForm("survey", false);
        // Showing the survey form sends its 608-byte background image for form #3 as well as
        // showing stored form #3.
        oTerminal.assertShown("image received for form #3 (608 bytes)");
        oTerminal.assertShown("stored form #3 shown");
        oTerminal.assertShown("form shown on its background image: script box 1;");
        oTerminal.action("survey 1 2");
        oTerminal.action("script 1 10,10 20,30");
        oTerminal.action("press 1");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        // The action survey 1 2 comes back as survey data 1, 2, and script 1's points, read
        // through index 1, are shifted by 10,10.
        assertArrayEquals(new byte[] {1, 2}, oForm.getSurveyData());
        assertEquals("| 0,0 10,20", TerminalFixture.points(oForm.getPointArray(1)));
    }

    @Test
    public void storeFormThenShowItStored() throws Exception {
        oForm.storeForm("sign");
        // storeForm stores the sign form as form #2, and startForm with true shows that stored
        // copy.
        oTerminal.assertShown("form #2 stored: signature box;");
        oForm.startForm("sign", true);
        oTerminal.assertShown("stored form #2 shown");
        oTerminal.action("press 1");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        assertArrayEquals(new byte[] {1, 1}, oForm.getButtonData());
    }

    @Test
    public void formSpanningTwoMessagesIsShown() throws Exception {
        ICForm oLong = new ICForm();
        for (int i = 0; i < 10; i++) {
            // As in the ICForm download test, ten lines of about 30 characters need more than one
            // message; the first and last line on the console show both arrived.
            oLong.vText.addElement(new CMTextControl(0, 1, i * 2, "Line " + i + " of a long form to show", 0, false, false, false, 0));
        }
        vAddForm("long", oLong);
        oForm.startForm("long", false);
        oTerminal.assertShown("text \"Line 0 of a long form to show\" at row 0, col 1;");
        oTerminal.assertShown("text \"Line 9 of a long form to show\" at row 18, col 1;");
    }

    @Test
    public void keypadEntryWithPrompts() throws Exception {
        // Prompts set before displayKeypad appear on the terminal joined by a slash.
        oForm.setKeypadPrompts("Enter PIN", "then OK");
        oForm.displayKeypad();
        oTerminal.assertShown("keypad shown: Enter PIN/then OK");
        oTerminal.action("key 1234");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        assertEquals("1234", oForm.getKeyedData());
    }

    @Test
    public void keyboardFormCancelled() throws Exception {
        // The prompt is set before the keyboard form starts; cancelling still ends the form with a
        // DataEvent, and the keyed data is then empty.
        oForm.setKeyboardPrompt("E-mail");
        oForm.startForm("keyboard", false);
        oTerminal.assertShown("keyboard shown: E-mail");
        oTerminal.action("cancel");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        assertEquals("", oForm.getKeyedData());
    }

    @Test
    public void textAtRowAndColumn() throws Exception {
        oForm.displayTextAt(3, 4, "Thank you");
        oTerminal.assertShown("display text at row 3, col 4: Thank you");
    }

    @Test
    public void endFormReadsWhatWasSigned() throws Exception {
        oForm.startForm("sign", false);
        oTerminal.action("sign 50,60 70,90");
        // No button is pressed, so no DataEvent comes; endForm ends the form from the host side
        // and the signature is read, with button data still null.
        oForm.endForm();
        assertEquals("| 0,0 20,30", TerminalFixture.points(oForm.getPointArray(0)));
        assertNull(oForm.getButtonData());
    }

    @Test
    public void clearFormInputAbortsTheForm() throws Exception {
        ICForm oSigOnly = new ICForm();
        oSigOnly.vScripts.addElement(new CMBaseControl(ICForm.CTRL_SIGNATURE, 1, 1, 38, 20, 3));
        vAddForm("sigonly", oSigOnly);
        oForm.startForm("sigonly", false);
        // Aborting leaves no raw data and no script points, and endForm can still be called
        // afterwards.
        oForm.clearFormInput();
        oTerminal.assertShown("form aborted");
        assertNull(oForm.getRawData());
        assertNull(oForm.getPointArray(-1));
        oForm.endForm();
    }

    @Test
    public void disableAndEnableLeaveOneEventThread() throws Exception {
        // Each enabled Form has one thread named Form: disabling removes it, and enabling twice in
        // a row starts only one again.
        int iThreads = TerminalFixture.threads("Form");
        oForm.setDeviceEnabled(false);
        assertEquals(iThreads - 1, TerminalFixture.threads("Form"));
        oForm.setDeviceEnabled(true);
        oForm.setDeviceEnabled(true);
        assertEquals(iThreads, TerminalFixture.threads("Form"));
    }

    @Test
    public void failedOpenFreesThePortAndOpensAgain() throws Exception {
        // A listening socket that never answers makes open fail; port 0 lets the system pick a
        // free port.
        ServerSocket oSilent = new ServerSocket(0);
        JposEntry oEntry = TerminalFixture.entry("Form");
        Object oPortName = oEntry.getPropertyValue("portName");
        oEntry.modifyPropertyValue("portName", "localhost:" + oSilent.getLocalPort());
        Form oOther = new Form();
        try {
            oOther.open("Form");
            fail();
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
        } finally {
            // The original port is restored even if the assertion fails, so later tests reach the
            // terminal.
            oEntry.modifyPropertyValue("portName", oPortName);
        }
        Socket s = oSilent.accept();
        s.setSoTimeout(5000);
        InputStream in = s.getInputStream();
        // read returns -1 only once the failed open has closed its connection; 5 seconds of
        // silence throws instead and fails the test.
        while (in.read() != -1) {
            // the pings, then the end of the connection
        }
        oSilent.close();
        // The same Form object then opens with the restored port, showing a failed open does not
        // block a later one.
        oOther.open("Form");
        oOther.close();
    }

    @Test
    public void directIOHandsBackTheAnswer() throws Exception {
        // The data value 1 reaches the terminal ahead of the payload 2, 3.
        oForm.directIO(0x77, new int[] {1}, new byte[] {2, 3});
        oTerminal.assertShown("direct IO fx 0x77, data: 01 02 03");
        byte[] baAnswer = (byte[]) ((DirectIOEvent) oTerminal.nextEvent()).getObject();
        // The answer from the DirectIOEvent starts with 0, its length 5, the function 0x77, 0 and
        // 0x72.
        assertArrayEquals(new byte[] {0, 5, 0x77, 0, 0x72}, java.util.Arrays.copyOf(baAnswer, 5));
    }

    @Test
    public void checkHealth() throws Exception {
        oForm.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal Health Check succeeded", oForm.getCheckHealthText());
    }

    @Test
    public void formNameNotInJposXml() throws Exception {
        try {
            // sign, survey and keyboard are named in the Form entry but nosuchform is not, so
            // startForm fails with JPOS_E_FAILURE.
            oForm.startForm("nosuchform", false);
            fail();
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
        }
    }
}
