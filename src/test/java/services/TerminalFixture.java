/*
 * The first fixture built in the JVM starts one EnTouchTerminal, shared by every test through
 * static fields, with its console captured in a buffer, and rewrites the portName of four jpos.xml
 * entries to reach it. Every construction clears that buffer, so console and assertShown see only
 * what the current test caused. Each fixture is also a listener whose events go into its own
 * queue, drained by nextEvent.
 */
package services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.loader.JposServiceLoader;

import terminal.EnTouchTerminal;

/**
 * Starts the terminal stand-in once, points the jpos.xml entries at it, and
 * collects the events of the control under test.
 */
public class TerminalFixture implements DataListener, ErrorListener, DirectIOListener {
    private static EnTouchTerminal oTerminal;
    private static ByteArrayOutputStream oConsole = new ByteArrayOutputStream();
    private LinkedBlockingQueue<Object> qEvents = new LinkedBlockingQueue<Object>();

    public TerminalFixture() throws Exception {
        // Locking the class makes concurrent constructors start the terminal only once.
        synchronized (TerminalFixture.class) {
            if (oTerminal == null) {
                // The port is passed as 0, and the one in use is read back with getPort after
                // start.
                oTerminal = new EnTouchTerminal(0, new PrintStream(oConsole, true));
                oTerminal.start();
                for (String sName : new String[] {"Form", "LineDisplay", "MSR", "SignatureCapture"}) {
                    // Changes the loaded registry entries, so controls opened afterwards by these
                    // logical names connect to localhost at that port.
                    entry(sName).modifyPropertyValue("portName", "localhost:" + oTerminal.getPort());
                }
            }
        }
        oConsole.reset();
    }

    public static JposEntry entry(String logicalName) {
        return JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
    }

    /** A customer's action typed on the stand-in's console. */
    public void action(String line) {
        String sAnswer = oTerminal.action(line);
        // Any answer not starting with kept fails the test, with the answer as the message.
        assertTrue(sAnswer, sAnswer.startsWith("kept"));
    }

    /** What the stand-in's console shows. */
    public String console() {
        return oConsole.toString();
    }

    public void assertShown(String text) {
        assertTrue(console(), console().contains(text));
    }

    /**
     * The queue is thread-safe, so the listener methods need no locking.
     */
    public void dataOccurred(DataEvent e) {
        qEvents.add(e);
    }

    public void errorOccurred(ErrorEvent e) {
        qEvents.add(e);
    }

    public void directIOOccurred(DirectIOEvent e) {
        qEvents.add(e);
    }

    public Object nextEvent() throws InterruptedException {
        // Waits up to 30 seconds; a null from poll means no event arrived and fails the test.
        Object oEvent = qEvents.poll(30, TimeUnit.SECONDS);
        assertNotNull("no event", oEvent);
        return oEvent;
    }

    /** How many threads of this name run, once stopped ones have had time to end. */
    public static int threads(String name) throws InterruptedException {
        Thread.sleep(1000);
        int iCount = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) {
                iCount++;
            }
        }
        return iCount;
    }

    /** Points as the example prints them: "|" for pen up, else "x,y". */
    public static String points(Point[] points) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < points.length; i++) {
            // For -1,-1 then 0,0 this builds " | 0,0", which trim turns into "| 0,0".
            sb.append(points[i].x == -1 && points[i].y == -1 ? " |" : " " + points[i].x + "," + points[i].y);
        }
        return sb.toString().trim();
    }
}
