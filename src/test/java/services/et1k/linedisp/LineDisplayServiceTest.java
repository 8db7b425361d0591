/*
 * Drives the LineDisplay device service through the JavaPOS control. For each display call it
 * checks the text the fixture reports the terminal showed, or, for arguments the service rejects,
 * the JposException error code. Each test gets a fresh fixture and a display that is opened,
 * claimed and enabled, and the display is released and closed afterwards.
 */
package services.et1k.linedisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import services.TerminalFixture;

public class LineDisplayServiceTest {
    private TerminalFixture oTerminal;
    private LineDisplay oDisplay;

    @Before
    public void open() throws Exception {
        oTerminal = new TerminalFixture();
        oDisplay = new LineDisplay();
        oDisplay.open("LineDisplay");
        // LineDisplay is an exclusive-use device in JavaPOS, so the claim, which waits at most
        // 1000 ms, has to come before setDeviceEnabled.
        oDisplay.claim(1000);
        oDisplay.setDeviceEnabled(true);
    }

    @After
    public void close() throws Exception {
        oDisplay.release();
        oDisplay.close();
    }

    @Test
    public void displayText() throws Exception {
        oDisplay.displayText("Hello there", LineDisplayConst.DISP_DT_NORMAL);
        oTerminal.assertShown("display text: Hello there");
    }

    @Test
    public void displayTextAt() throws Exception {
        oDisplay.displayTextAt(2, 5, "Total 9.99", LineDisplayConst.DISP_DT_NORMAL);
        oTerminal.assertShown("display text at row 2, col 5: Total 9.99");
    }

    @Test
    public void clearText() throws Exception {
        oDisplay.clearText();
        oTerminal.assertShown("screen cleared");
    }

    @Test
    public void refreshWindowSendsTheLineAgain() throws Exception {
        oDisplay.displayTextAt(2, 5, "Refreshed line", LineDisplayConst.DISP_DT_NORMAL);
        oDisplay.refreshWindow(0);
        // split with limit -1 keeps empty pieces, so a line that occurs n times yields n + 1
        // pieces. The expected 3 means the line was shown exactly twice: once by displayTextAt and
        // once more by refreshWindow.
        assertEquals(3, oTerminal.console().split("display text at row 2, col 5: Refreshed line\n", -1).length);
    }

    @Test
    public void scrollTextVerticallyAndHorizontally() throws Exception {
        oDisplay.displayTextAt(0, 0, "Moving text", LineDisplayConst.DISP_DT_NORMAL);
        // The text placed at row 0 becomes the scroll text and is reported before the scroll
        // itself, so the expected output holds both lines in that order.
        oDisplay.scrollText(LineDisplayConst.DISP_ST_UP, 1);
        oTerminal.assertShown("scroll text set: Moving text\nscrolling up by 1 units");
        // In marquee init mode the next displayText builds the marquee text instead of showing it,
        // so the left scroll that follows carries "Marquee text".
        oDisplay.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
        oDisplay.displayText("Marquee text", LineDisplayConst.DISP_DT_NORMAL);
        oDisplay.scrollText(LineDisplayConst.DISP_ST_LEFT, 2);
        oTerminal.assertShown("scroll text set: Marquee text\nscrolling left by 2 units");
    }

    @Test
    public void scrollWithInvalidUnitsLeavesTheMarqueeInactive() throws Exception {
        try {
            // A count of 256 units is refused as JPOS_E_ILLEGAL, and the refusal must come before
            // any marquee starts, which is why the type is still NONE afterwards.
            oDisplay.scrollText(LineDisplayConst.DISP_ST_LEFT, 256);
            fail();
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
        assertEquals(LineDisplayConst.DISP_MT_NONE, oDisplay.getMarqueeType());
    }

    @Test
    public void refreshOtherWindowIsIllegal() throws Exception {
        try {
            // Only window 0, the display's own window, exists here, so refreshing window 1 must
            // fail as illegal.
            oDisplay.refreshWindow(1);
            fail();
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
    }
}
