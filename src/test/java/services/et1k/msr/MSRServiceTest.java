/*
 * Checks the MSR service end to end: a swipe typed into the fixture reaches the application either
 * as a DataEvent or, when track 1 cannot be parsed, as an ErrorEvent. After a DataEvent the raw
 * tracks and the parsed fields are read back through the control. Setup registers the fixture as
 * data and error listener before open, enables the device, data events and decoding, and expects
 * the reader to be enabled for tracks 1 and 2.
 */
package services.et1k.msr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jpos.JposConst;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import services.TerminalFixture;

public class MSRServiceTest {
    private TerminalFixture oTerminal;
    private MSR oMSR;

    @Before
    public void open() throws Exception {
        oTerminal = new TerminalFixture();
        oMSR = new MSR();
        oMSR.addDataListener(oTerminal);
        oMSR.addErrorListener(oTerminal);
        oMSR.open("MSR");
        oMSR.claim(1000);
        oMSR.setDeviceEnabled(true);
        oMSR.setDataEventEnabled(true);
        oMSR.setParseDecodeData(true);
        oTerminal.assertShown("card reader enabled for tracks 1 2");
    }

    @After
    public void close() throws Exception {
        oMSR.release();
        oMSR.close();
    }

    @Test
    public void swipeIsDecoded() throws Exception {
        // Track 1 carries its B format code, which the reported track data no longer has. Its
        // fields split at ^: the account number, DOE/JOHN as surname/first name, then 2512 as
        // expiry and 101 as service code.
        oTerminal.action("swipe B4111111111111111^DOE/JOHN^2512101 4111111111111111=2512101");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        assertEquals("4111111111111111^DOE/JOHN^2512101", new String(oMSR.getTrack1Data()));
        assertEquals("4111111111111111=2512101", new String(oMSR.getTrack2Data()));
        assertEquals("4111111111111111", oMSR.getAccountNumber());
        assertEquals("JOHN", oMSR.getFirstName());
        assertEquals("DOE", oMSR.getSurname());
        assertEquals("2512", oMSR.getExpirationDate());
        assertEquals("101", oMSR.getServiceCode());
        // a delivered data event leaves data events disabled until the application enables them
        Thread.sleep(1000);
        assertFalse(oMSR.getDataEventEnabled());
    }

    @Test
    public void tracksEndingAfterTheExpirationDate() throws Exception {
        // Both tracks end right after a two-digit expiry. The parser keeps what is there, giving
        // 25 as the expiry and an empty service code rather than failing.
        oTerminal.action("swipe B4111111111111111^DOE/JOHN^25 4111111111111111=25");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        assertEquals("25", oMSR.getExpirationDate());
        assertEquals("", oMSR.getServiceCode());
    }

    @Test
    public void disableAndEnableLeaveOneEventThread() throws Exception {
        // The fixture's count for "MSR" is taken before a disable and two enables and compared
        // afterwards. An equal count means re-enabling neither leaks nor adds an event thread, and
        // the second enable adds nothing.
        int iThreads = TerminalFixture.threads("MSR");
        oMSR.setDeviceEnabled(false);
        oMSR.setDeviceEnabled(true);
        oMSR.setDeviceEnabled(true);
        assertEquals(iThreads, TerminalFixture.threads("MSR"));
    }

    @Test
    public void track1WithoutSeparatorsGivesErrorEvent() throws Exception {
        // Track 1 without ^ separators cannot be decoded. With decoding on, this is reported as an
        // ErrorEvent with JPOS_E_FAILURE instead of a DataEvent.
        oTerminal.action("swipe B4111111111111111 4111111111111111=2512101");
        Object oEvent = oTerminal.nextEvent();
        assertTrue(oEvent instanceof ErrorEvent);
        assertEquals(JposConst.JPOS_E_FAILURE, ((ErrorEvent) oEvent).getErrorCode());
    }
}
