/*
 * Runs one JavaPOS control from the command line. The first argument picks the control class and
 * is also the logical name it is opened under, the second picks the action, and the rest are that
 * action's parameters. The three listener methods put every event the control delivers into one
 * Vector and call notifyAll. oWaitForEvent, synchronized on the same object, sleeps until that
 * Vector holds something and then takes the oldest entry. The run methods call the control, block
 * in oWaitForEvent or on standard input, and read results through the control's getters before
 * main releases and closes it.
 */
package example;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

import jpos.BaseControl;
import jpos.Form;
import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.MSR;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

/**
 * The POS application's part, and no more: opens an eN-Touch 1000 control by its logical
 * name in jpos.xml, claims and enables it, runs one action and prints what it hands back.
 *
 * <pre>
 *   Form show &lt;form&gt; | store &lt;form&gt; | keypad &lt;line1&gt; &lt;line2&gt; | keyboard &lt;prompt&gt;
 *        | text &lt;row&gt; &lt;col&gt; &lt;text&gt; | end &lt;form&gt; | clear &lt;form&gt;
 *        | directio &lt;fx&gt; &lt;data&gt; [&lt;byte&gt; ...] | health
 *   LineDisplay text &lt;text&gt; | textat &lt;row&gt; &lt;col&gt; &lt;text&gt; | clear | refresh &lt;text&gt;
 *        | scroll &lt;up|down|left|right&gt; &lt;units&gt; &lt;text&gt;
 *   MSR swipe
 *   SignatureCapture capture &lt;form&gt;
 * </pre>
 */
public class PosExample implements DataListener, ErrorListener, DirectIOListener {
    /**
     * Events in arrival order; every read and write of it happens inside a synchronized method of
     * this object, so the listeners and the waiting thread share it under one monitor.
     */
    private Vector vEvents = new Vector();

    /**
     * Queues the event and wakes oWaitForEvent; an event that arrives before the wait begins stays
     * queued, so it is not lost.
     */
    public synchronized void dataOccurred(DataEvent e) {
        vEvents.addElement(e);
        notifyAll();
    }

    /**
     * Error events share the queue, so a wait for data can return an error instead, and the
     * callers' instanceof checks then skip reading data.
     */
    public synchronized void errorOccurred(ErrorEvent e) {
        vEvents.addElement(e);
        notifyAll();
    }

    public synchronized void directIOOccurred(DirectIOEvent e) {
        vEvents.addElement(e);
        notifyAll();
    }

    /**
     * Waits for the next event; prints an error event's codes.
     */
    private synchronized Object oWaitForEvent() throws InterruptedException {
        System.out.println("waiting for the customer on the terminal ...");
        // A loop rather than a single check, so a wakeup with the queue still empty goes back to
        // waiting.
        while (vEvents.isEmpty()) {
            wait();
        }
        // Takes only the oldest event; later ones stay for the next call.
        Object oEvent = vEvents.remove(0);
        if (oEvent instanceof ErrorEvent) {
            ErrorEvent e = (ErrorEvent) oEvent;
            System.out.println("error event: code " + e.getErrorCode() + ", extended " + e.getErrorCodeExtended());
        }
        // The error event is returned too, after its codes are printed, so each caller decides
        // what to do with it.
        return oEvent;
    }

    /**
     * Joins args[from] onward with single spaces, so text need not be quoted: for LineDisplay text
     * Hello world and from 2 it gives "Hello world"; with from at or past the end it gives an
     * empty string.
     */
    private static String sText(String[] args, int from) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < args.length; i++) {
            sb.append(i > from ? " " : "").append(args[i]);
        }
        return sb.toString();
    }

    private static void vPrintBytes(String sName, byte[] baData) {
        if (baData != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < baData.length; i++) {
                // Masking with 0xff prints each byte unsigned, so the byte -32 prints as 224.
                sb.append(' ').append(baData[i] & 0xff);
            }
            System.out.println(sName + ":" + sb);
        }
    }

    private static void vPrintPoints(String sName, Point[] points) {
        if (points != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < points.length; i++) {
                // A point at -1,-1 is printed as a bar between strokes, any other point as x,y.
                sb.append(points[i].x == -1 && points[i].y == -1 ? " |" : " " + points[i].x + "," + points[i].y);
            }
            System.out.println(sName + ":" + sb);
        }
    }

    /**
     * Each print helper skips null, so only the kinds of data the form produced appear.
     */
    private static void vPrintFormData(Form f) throws JposException {
        vPrintBytes("button data", f.getButtonData());
        vPrintPoints("signature points", f.getPointArray(0));
        vPrintPoints("script points", f.getPointArray(-1));
        vPrintBytes("survey data", f.getSurveyData());
        if (f.getKeyedData() != null) {
            System.out.println("keyed data: " + f.getKeyedData());
        }
    }

    private static void vWaitForEnter(String sWhat) throws Exception {
        System.out.println("form running; press Enter here to " + sWhat + " it");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
    }

    /**
     * args[1] picks the action and args[2] onward are its parameters; an action not listed here
     * does nothing, and a missing parameter throws, which main reports with a stack trace and exit
     * code 1.
     */
    private void vRunForm(Form f, String[] args) throws Exception {
        String sAction = args[1];
        if (sAction.equals("show") || sAction.equals("store")) {
            if (sAction.equals("store")) {
                // store downloads the form first, and the start call below is then told to show
                // the stored copy; show passes false instead.
                f.storeForm(args[2]);
            }
            f.startForm(args[2], sAction.equals("store"));
            // Only a DataEvent means the customer finished the form; an error event has already
            // been printed and no data is read.
            if (oWaitForEvent() instanceof DataEvent) {
                vPrintFormData(f);
            }
        } else if (sAction.equals("keypad") || sAction.equals("keyboard")) {
            if (sAction.equals("keypad")) {
                // The keypad takes exactly two one-word prompts, while the keyboard prompt joins
                // all remaining words.
                f.setKeypadPrompts(args[2], args[3]);
                f.displayKeypad();
            } else {
                f.setKeyboardPrompt(sText(args, 2));
                f.displayKeyboard();
            }
            if (oWaitForEvent() instanceof DataEvent) {
                System.out.println("keyed data: " + f.getKeyedData());
            }
        } else if (sAction.equals("text")) {
            f.displayTextAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]), sText(args, 4));
        } else if (sAction.equals("end")) {
            // The form is ended from this side instead of by the customer, and whatever had been
            // entered by then is printed.
            f.startForm(args[2], false);
            vWaitForEnter("end");
            f.endForm();
            vPrintFormData(f);
        } else if (sAction.equals("clear")) {
            f.startForm(args[2], false);
            vWaitForEnter("clear");
            f.clearFormInput();
            System.out.println("form input cleared");
        } else if (sAction.equals("directio")) {
            // Each argument after the data value becomes one payload byte keeping its low 8 bits,
            // so 255 becomes -1 and 256 becomes 0; with exactly four arguments the payload is
            // empty.
            byte[] baPayload = new byte[args.length - 4];
            for (int i = 0; i < baPayload.length; i++) {
                baPayload[i] = (byte) Integer.parseInt(args[i + 4]);
            }
            f.directIO(Integer.parseInt(args[2]), new int[] {Integer.parseInt(args[3])}, baPayload);
            Object oEvent = oWaitForEvent();
            if (oEvent instanceof DirectIOEvent) {
                byte[] baAnswer = (byte[]) ((DirectIOEvent) oEvent).getObject();
                // The answer's byte at index 1 holds its length, so only that many bytes are
                // printed: an answer starting 0, 5, 0x77, 0, 0x72 prints those five.
                vPrintBytes("direct IO answer", Arrays.copyOf(baAnswer, baAnswer[1] & 0xff));
            }
        } else if (sAction.equals("health")) {
            f.checkHealth(JposConst.JPOS_CH_INTERNAL);
            System.out.println(f.getCheckHealthText());
        }
    }

    private static void vRunLineDisplay(LineDisplay d, String[] args) throws JposException {
        String sAction = args[1];
        if (sAction.equals("text")) {
            d.displayText(sText(args, 2), LineDisplayConst.DISP_DT_NORMAL);
        } else if (sAction.equals("textat")) {
            d.displayTextAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]), sText(args, 4), LineDisplayConst.DISP_DT_NORMAL);
        } else if (sAction.equals("clear")) {
            d.clearText();
        } else if (sAction.equals("refresh")) {
            // Writes the text at row 0, column 0 and then refreshes window 0.
            d.displayTextAt(0, 0, sText(args, 2), LineDisplayConst.DISP_DT_NORMAL);
            d.refreshWindow(0);
        } else if (sAction.equals("scroll")) {
            // The text is written first so there is something to scroll; args[3] is the amount and
            // args[4] onward the text.
            d.displayTextAt(0, 0, sText(args, 4), LineDisplayConst.DISP_DT_NORMAL);
            // The word's position in this string picks the direction: up 0, down 3, left 8, right
            // 13; any other result, including -1 for a word not found or 4 for "own", falls to
            // DISP_ST_RIGHT.
            int iDirection = "up down left right".indexOf(args[2]);
            d.scrollText(iDirection == 0 ? LineDisplayConst.DISP_ST_UP : iDirection == 3 ? LineDisplayConst.DISP_ST_DOWN
                    : iDirection == 8 ? LineDisplayConst.DISP_ST_LEFT : LineDisplayConst.DISP_ST_RIGHT, Integer.parseInt(args[3]));
        }
        System.out.println("done: " + sAction);
    }

    private void vRunMSR(MSR m) throws Exception {
        // Set before the swipe so the MSR fills the account, name, expiration and service code
        // properties from the track data, as the JavaPOS ParseDecodeData property specifies.
        m.setParseDecodeData(true);
        if (oWaitForEvent() instanceof DataEvent) {
            System.out.println("track 1: " + new String(m.getTrack1Data()));
            System.out.println("track 2: " + new String(m.getTrack2Data()));
            System.out.println("track 3: " + new String(m.getTrack3Data()));
            System.out.println("account number: " + m.getAccountNumber());
            System.out.println("name: " + m.getFirstName() + " " + m.getSurname());
            System.out.println("expiration date: " + m.getExpirationDate());
            System.out.println("service code: " + m.getServiceCode());
        }
    }

    private void vRunSignatureCapture(SignatureCapture s, String[] args) throws Exception {
        s.beginCapture(args[2]);
        if (oWaitForEvent() instanceof DataEvent) {
            vPrintPoints("signature points", s.getPointArray());
        }
        // Capture is ended whether the wait returned data or an error.
        s.endCapture();
    }

    public static void main(String[] args) {
        PosExample oPos = new PosExample();
        BaseControl oControl = null;
        try {
            // Any first argument other than Form, LineDisplay or MSR selects SignatureCapture, and
            // open then looks that argument up as the logical name.
            if (args[0].equals("Form")) {
                Form f = new Form();
                // Listeners are registered before open, so they are in place once data events are
                // enabled.
                f.addDataListener(oPos);
                f.addErrorListener(oPos);
                f.addDirectIOListener(oPos);
                oControl = f;
            } else if (args[0].equals("LineDisplay")) {
                LineDisplay d = new LineDisplay();
                d.addDirectIOListener(oPos);
                oControl = d;
            } else if (args[0].equals("MSR")) {
                MSR m = new MSR();
                m.addDataListener(oPos);
                m.addErrorListener(oPos);
                m.addDirectIOListener(oPos);
                oControl = m;
            } else {
                SignatureCapture s = new SignatureCapture();
                s.addDataListener(oPos);
                s.addErrorListener(oPos);
                s.addDirectIOListener(oPos);
                oControl = s;
            }
            // JavaPOS requires this order: open by logical name, claim with a 1000 ms timeout,
            // then enable; data events are enabled per control below.
            oControl.open(args[0]);
            oControl.claim(1000);
            oControl.setDeviceEnabled(true);
            // Data events are enabled only for the three controls whose actions wait for a
            // DataEvent, not for the LineDisplay.
            if (oControl instanceof Form) {
                ((Form) oControl).setDataEventEnabled(true);
                oPos.vRunForm((Form) oControl, args);
            } else if (oControl instanceof LineDisplay) {
                vRunLineDisplay((LineDisplay) oControl, args);
            } else if (oControl instanceof MSR) {
                ((MSR) oControl).setDataEventEnabled(true);
                oPos.vRunMSR((MSR) oControl);
            } else {
                ((SignatureCapture) oControl).setDataEventEnabled(true);
                oPos.vRunSignatureCapture((SignatureCapture) oControl, args);
            }
            // Reached only when the action ends without an exception; both catch branches exit
            // directly.
            oControl.release();
            oControl.close();
        } catch (JposException e) {
            // Prints the JavaPOS error code and message, plus the message of any wrapped
            // exception.
            System.out.println("JposException " + e.getErrorCode() + ": " + e.getMessage()
                    + (e.getOrigException() != null ? " (" + e.getOrigException().getMessage() + ")" : ""));
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0); // a port that a late poll opened again can keep its reader thread running
    }
}
