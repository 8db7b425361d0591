/*
 * Opens two LineDisplayService instances on the same LineDisplay entry and, while the first holds
 * the port after sending message 0x71, expects the second's send of 0x31 to fail with
 * JPOS_E_FAILURE; both are closed in finally whatever the outcome.
 */
package services.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;
import services.TerminalFixture;
import services.et1k.linedisp.LineDisplayService;

public class SerialConnectionTest {

    @Test
    public void sendWhileAnotherServiceHoldsThePortFails() throws Exception {
        // Built only to start the terminal and point the LineDisplay entry at it.
        new TerminalFixture();
        LineDisplayService oHolder = new LineDisplayService(TerminalFixture.entry("LineDisplay"), "LineDisplay");
        LineDisplayService oOther = new LineDisplayService(TerminalFixture.entry("LineDisplay"), "LineDisplay");
        oHolder.open("LineDisplay", null);
        oOther.open("LineDisplay", null);
        oHolder.sendET1KMsg((byte) 0x71, new byte[] {'b'}, 1); // holds the port until it surrenders
        try {
            oOther.sendET1KMsg((byte) 0x31, null, 0);
            fail("sent while another service holds the port");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
        } finally {
            oHolder.close();
            oOther.close();
        }
    }
}
