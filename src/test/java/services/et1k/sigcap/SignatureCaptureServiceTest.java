/*
 * Runs one signature capture from open to close. beginCapture shows a form with a signature box,
 * and a typed sign action of 100 points followed by a press of button 1 produces a DataEvent,
 * after which getPointArray must give back every point. Afterwards it checks that data events were
 * switched off and that repeated enables keep the event-thread count unchanged.
 */
package services.et1k.sigcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jpos.SignatureCapture;
import jpos.events.DataEvent;
import services.TerminalFixture;

public class SignatureCaptureServiceTest {

    @Test
    public void captureSignature() throws Exception {
        TerminalFixture oTerminal = new TerminalFixture();
        SignatureCapture oSigCap = new SignatureCapture();
        oSigCap.addDataListener(oTerminal);
        oSigCap.open("SignatureCapture");
        oSigCap.claim(1000);
        oSigCap.setDeviceEnabled(true);
        oSigCap.setDataEventEnabled(true);
        oSigCap.beginCapture("sign");
        oTerminal.assertShown("form shown: signature box;");
        // 100 points: 301 bytes, more than one answer holds
        StringBuffer sbSign = new StringBuffer("sign");
        StringBuffer sbPoints = new StringBuffer("|");
        for (int i = 0; i < 100; i++) {
            // Sent points run from 10,10, with y alternating between 10 and 11; each expected
            // point is 10 less in x and y, so 15,11 comes back as 5,1.
            sbSign.append(" " + (10 + i) + "," + (10 + i % 2));
            sbPoints.append(" " + i + "," + (i % 2));
        }
        oTerminal.action(sbSign.toString());
        // Button 1 is Complete; its press ends the capture, which then brings the DataEvent
        // checked next.
        oTerminal.action("press 1");
        assertTrue(oTerminal.nextEvent() instanceof DataEvent);
        assertEquals(sbPoints.toString(), TerminalFixture.points(oSigCap.getPointArray()));
        oSigCap.endCapture();
        // a delivered data event leaves data events disabled; disable and enable leave one event thread
        int iThreads = TerminalFixture.threads("SigCap");
        assertFalse(oSigCap.getDataEventEnabled());
        oSigCap.setDeviceEnabled(false);
        oSigCap.setDeviceEnabled(true);
        oSigCap.setDeviceEnabled(true);
        assertEquals(iThreads, TerminalFixture.threads("SigCap"));
        oSigCap.release();
        oSigCap.close();
    }
}
