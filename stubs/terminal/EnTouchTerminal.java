/*
 * Stand-in for the Ingenico eN-Touch 1000 (5992) signature terminal: not the device,
 * a plain replacement that lets the services run without one. It listens on TCP (the
 * javax.comm replacement reaches it as port "localhost:<port>"), answers each request
 * as the services read the protocol, shows on its console what the POS puts on the
 * terminal, and takes the customer's actions as lines typed on that console:
 *
 *   swipe <track1> [<track2> [<track3>]]       a card swipe
 *   sign <x>,<y> <x>,<y> ... [| <x>,<y> ...]   a signature, | between strokes
 *   script <box id> <x>,<y> ...                 writing in a script box
 *   survey <question> <box>                     a marked survey box
 *   press <button id>                           a form button (1 Complete, 2 Clear)
 *   key <text>, cancel                          keypad or keyboard entry, or its cancel key
 *
 * Each action is kept until the next poll of its kind answers it, then it is gone.
 */
package terminal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class EnTouchTerminal implements Runnable {
    private static final String sUsage = "usage: swipe <track1> [<track2> [<track3>]] | sign <x>,<y> ... [| <x>,<y> ...]"
            + " | script <box id> <x>,<y> ... | survey <question> <box> | press <button id> | key <text> | cancel";

    // the tracks read for each track mask of the enable reader request (bit 0 track 1 ... bit 2 track 3)
    private static final int[] iaMaskTracks = {0, 1, 2, 4, 3, 6, 5, 7};

    private ServerSocket oServer;
    private PrintStream oConsole;

    // the customer's actions, kept until polled
    private Vector vSwipes = new Vector();
    private Vector vSigns = new Vector();
    private Vector vScripts = new Vector();
    private Vector vSurveys = new Vector();
    private Vector vPresses = new Vector();
    private Vector vKeys = new Vector();

    private Vector vBlocks = new Vector(); // answers left for the next block requests
    private ByteArrayOutputStream oForm = new ByteArrayOutputStream();
    private boolean bFormBitmap;
    private boolean bScrollTextSet;
    private int iTrackMask;
    private int iImageForm;
    private int iImageBytes;

    public EnTouchTerminal(int port, PrintStream console) throws IOException {
        oServer = new ServerSocket(port);
        oConsole = console;
    }

    public int getPort() {
        return oServer.getLocalPort();
    }

    /**
     * Serves the POS in the background.
     */
    public void start() {
        Thread t = new Thread(this, "terminal");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Accepts each connection of the POS, an old one still open or not.
     */
    public void run() {
        while (true) {
            try {
                final Socket s = oServer.accept();
                Thread t = new Thread("terminal connection") {
                    public void run() {
                        vServe(s);
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void vServe(Socket s) {
        oConsole.println("POS connected");
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] baRequest;
            while ((baRequest = baReadRequest(s, in)) != null) {
                out.write(baAnswer(baRequest));
                out.flush();
            }
            s.close();
        } catch (IOException e) {
        }
        oConsole.println("POS disconnected");
    }

    /**
     * A request is the bytes that arrive together: it is read until the line is quiet.
     */
    private byte[] baReadRequest(Socket s, InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        s.setSoTimeout(0);
        int iByte = in.read();
        if (iByte == -1) {
            return null;
        }
        o.write(iByte);
        s.setSoTimeout(15);
        byte[] baBuf = new byte[2048];
        try {
            int iLen;
            while ((iLen = in.read(baBuf)) != -1) {
                o.write(baBuf, 0, iLen);
            }
        } catch (SocketTimeoutException e) {
        }
        return o.toByteArray();
    }

    // ============================================================================
    // The answers

    private static byte[] baReply(int code, int status, byte[] data) {
        byte[] baMsg = new byte[data.length + 5];
        baMsg[1] = (byte) baMsg.length;
        baMsg[2] = (byte) code;
        baMsg[3] = (byte) status;
        System.arraycopy(data, 0, baMsg, 4, data.length);
        for (int i = 0; i < baMsg.length - 1; i++) {
            baMsg[baMsg.length - 1] ^= baMsg[i];
        }
        return baMsg;
    }

    private static byte[] baReply(int code, int status) {
        return baReply(code, status, new byte[0]);
    }

    /**
     * Answers one request: [0x05, length, fx, data..., CRC], or the set-scroll-text block.
     */
    synchronized byte[] baAnswer(byte[] req) {
        int n = req.length;
        if (req[0] != 5 || req[2] == 0) {
            bScrollTextSet = true;
            oConsole.println("scroll text set: " + sPrintable(req, 4, n));
            return baReply(0x20, 0);
        }
        int fx = req[2] & 0xff;
        switch (fx) {
            case 0x71:
                return baReply(fx, req[3]);
            case 0x31:
                oConsole.println("screen cleared");
                break;
            case 0x32:
                oConsole.println("display text: " + sPrintable(req, 3, n - 1));
                break;
            case 0x34:
                oConsole.println("display text at row " + req[4] + ", col " + req[5] + ": " + sPrintable(req, 7, n - 1));
                break;
            case 0x11:
                vFormMessage(req);
                break;
            case 0x21:
                oConsole.println("stored form #" + (n == 6 ? req[4] : req[3]) + " shown");
                break;
            case 0x51:
                vImageBlock(req);
                break;
            case 0x0A:
                oConsole.println("form aborted");
                break;
            case 0x15:
                if (bScrollTextSet) {
                    bScrollTextSet = false;
                    String[] saDirection = {"up", "down", "left", "right"};
                    oConsole.println("scrolling " + saDirection[req[3] & 3] + " by " + (req[4] & 0xff) + " units");
                } else {
                    String sPrompts = new String(req, 3, n - 4).replace('\0', '/');
                    oConsole.println("keypad shown: " + sPrompts + " (answer with: key <digits> or cancel)");
                }
                return baReply(0x20, 0);
            case 0x17:
                oConsole.println("keyboard shown: " + new String(req, 3, n - 4) + " (answer with: key <text> or cancel)");
                break;
            case 0x16:
                if (vKeys.isEmpty()) {
                    return baReply(fx, 0xF0);
                }
                String sKeys = (String) vKeys.remove(0);
                oConsole.println(sKeys == null ? "cancel key sent" : "keyed data sent: " + sKeys);
                return sKeys == null ? baReply(fx, 0xED) : baReply(fx, 0, sKeys.getBytes());
            case 0x12:
                if (vPresses.isEmpty()) {
                    return baReply(fx, 0xF0);
                }
                int iButton = ((Integer) vPresses.remove(0)).intValue();
                oConsole.println("button " + iButton + " press sent");
                return baReply(fx, 0, new byte[] {(byte) iButton, 1});
            case 0x02:
                return vSigns.isEmpty() ? baReply(fx, 0xF0) : baBlocks(fx, baTake(vSigns, false, "signature"));
            case 0x14:
                return vScripts.isEmpty() ? baReply(fx, 0xF0) : baBlocks(fx, baTake(vScripts, true, "script data"));
            case 0x13:
                return vSurveys.isEmpty() ? baReply(fx, 0xF0) : baReply(fx, 0, baTake(vSurveys, true, "survey data"));
            case 0x05:
                return vBlocks.isEmpty() ? baReply(fx, 0xF0) : (byte[]) vBlocks.remove(0);
            case 0x41:
                iTrackMask = iaMaskTracks[req[3] & 7];
                oConsole.println("card reader enabled for tracks" + ((iTrackMask & 1) > 0 ? " 1" : "")
                        + ((iTrackMask & 2) > 0 ? " 2" : "") + ((iTrackMask & 4) > 0 ? " 3" : ""));
                break;
            case 0x42:
                if (vSwipes.isEmpty()) {
                    return baReply(fx, 0xF0);
                }
                String[] saTracks = (String[]) vSwipes.remove(0);
                StringBuffer sb = new StringBuffer("\0");
                for (int i = 0; i < saTracks.length; i++) {
                    if ((iTrackMask & (1 << i)) > 0) {
                        sb.append((char) ('a' + i)).append(saTracks[i]);
                    }
                }
                sb.append('o');
                oConsole.println("card data sent");
                return baReply(fx, 0, sb.toString().getBytes());
            case 0x0B:
                break;
            default:
                StringBuffer sbHex = new StringBuffer();
                for (int i = 3; i < n - 1; i++) {
                    sbHex.append(String.format(" %02X", req[i]));
                }
                oConsole.println("direct IO fx " + String.format("0x%02X", fx) + ", data:" + sbHex);
        }
        return baReply(fx, 0);
    }

    /**
     * Takes the first kept action of a kind, or all of them, as one piece of data.
     */
    private byte[] baTake(Vector v, boolean bAll, String sWhat) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        do {
            byte[] b = (byte[]) v.remove(0);
            o.write(b, 0, b.length);
        } while (bAll && !v.isEmpty());
        oConsole.println(sWhat + " sent");
        return o.toByteArray();
    }

    /**
     * Signature and script data go out in blocks of at most 231 bytes: each but the last
     * says that more data follows, fetched with the next block request.
     */
    private byte[] baBlocks(int fx, byte[] data) {
        int iBlocks = (data.length + 224) / 225;
        for (int i = 0; i < iBlocks; i++) {
            int iFrom = i * 225;
            int iLen = Math.min(225, data.length - iFrom);
            byte[] baBlock = new byte[iLen + 1];
            baBlock[0] = (byte) i;
            System.arraycopy(data, iFrom, baBlock, 1, iLen);
            vBlocks.addElement(baReply(i == 0 ? fx : 0x05, (i == iBlocks - 1) ? 0 : 0x80, baBlock));
        }
        return (byte[]) vBlocks.remove(0);
    }

    private void vFormMessage(byte[] req) {
        int n = req.length;
        if (req[3] == 0) {
            oForm.reset();
            bFormBitmap = false;
        }
        if (n == 5) {
            oConsole.println(sDescribeForm(oForm.toByteArray()));
        } else if (req[4] == 1) {
            bFormBitmap = true;
        } else {
            oForm.write(req, 5, n - 6);
        }
    }

    /**
     * Tells what a downloaded form holds: [3 or 4 (stored), number, 0...], the signature
     * box, then script boxes, texts, buttons and survey questions.
     */
    private String sDescribeForm(byte[] d) {
        StringBuffer sb = new StringBuffer(d[0] == 4 ? "form #" + d[1] + " stored" : "form shown");
        int p = (d[0] == 4) ? 5 : 1;
        sb.append(bFormBitmap ? " on its background image:" : ":");
        if (d[p + 2] != 0 && d[p + 3] != 0) {
            sb.append(" signature box;");
        }
        for (p += 4; p + 3 < d.length;) {
            if (d[p + 3] == 5) {
                sb.append(" script box " + d[p] + ";");
                p += 6;
            } else if (d[p + 3] == 4) {
                sb.append(" buttons");
                for (int i = 0; i < d[p]; i++) {
                    sb.append(" " + d[p + 4 + 4 * i]);
                }
                sb.append(";");
                p += 4 + 4 * d[p];
            } else if (d[p + 3] == 3) {
                sb.append(" survey question " + d[p] + " with " + d[p + 1] + " boxes;");
                p += 4 + 3 * d[p + 1];
            } else {
                sb.append(" text \"" + new String(d, p + 4, d[p]) + "\" at row " + d[p + 1] + ", col " + d[p + 2] + ";");
                p += 4 + d[p];
            }
        }
        return sb.toString();
    }

    private void vImageBlock(byte[] req) {
        if (req[3] == 0) {
            iImageForm = req[4];
            iImageBytes = 0;
        }
        if (req.length == 6 && req[3] != 0) {
            oConsole.println("image received for form #" + iImageForm + " (" + iImageBytes + " bytes)");
        } else if (req.length > 6) {
            iImageBytes += req.length - 6;
        }
    }

    /**
     * The text of the bytes, line breaks shown as " | ", other control bytes left out.
     */
    private static String sPrintable(byte[] b, int from, int to) {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < to; i++) {
            if (b[i] == '\r' || b[i] == '\n') {
                sb.append(" | ");
            } else if ((b[i] & 0xff) >= 0x20) {
                sb.append((char) (b[i] & 0xff));
            }
        }
        String s = sb.toString().trim();
        while (s.endsWith("|")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    // ============================================================================
    // The customer's actions

    /**
     * Takes one action line; returns the one-line answer for the console.
     */
    public synchronized String action(String line) {
        String[] sa = line.trim().split("\\s+");
        try {
            if (sa[0].equals("swipe") && sa.length >= 2 && sa.length <= 4) {
                String[] saTracks = new String[sa.length - 1];
                System.arraycopy(sa, 1, saTracks, 0, saTracks.length);
                vSwipes.addElement(saTracks);
            } else if (sa[0].equals("sign") && sa.length >= 2) {
                vSigns.addElement(baEncodePoints(sa, 1));
            } else if (sa[0].equals("script") && sa.length >= 3) {
                byte[] baPoints = baEncodePoints(sa, 2);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                int iLength = baPoints.length + 5;
                o.write(iLength & 0xff);
                o.write(iLength >> 8);
                o.write('N');
                o.write('F');
                o.write(Integer.parseInt(sa[1]));
                o.write(baPoints, 0, baPoints.length);
                vScripts.addElement(o.toByteArray());
            } else if (sa[0].equals("survey") && sa.length == 3) {
                vSurveys.addElement(new byte[] {(byte) Integer.parseInt(sa[1]), (byte) Integer.parseInt(sa[2])});
            } else if (sa[0].equals("press") && sa.length == 2) {
                vPresses.addElement(Integer.valueOf(sa[1]));
            } else if (sa[0].equals("key") && sa.length >= 2) {
                vKeys.addElement(line.trim().substring(3).trim());
            } else if (sa[0].equals("cancel") && sa.length == 1) {
                vKeys.addElement(null);
            } else {
                return sUsage;
            }
        } catch (RuntimeException e) {
            return sUsage + " (numbers; points x,y from 0 to 2047, next point within 255)";
        }
        return "kept: " + sa[0] + " (handed over at the next poll)";
    }

    /**
     * 3-byte ASCII compact points: 4 bytes start a stroke, 3 bytes of 9-bit deltas each
     * next point, 'p' lifts the pen between strokes.
     */
    private static byte[] baEncodePoints(String[] sa, int from) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        boolean bNewStroke = true;
        int x0 = 0;
        int y0 = 0;
        for (int i = from; i < sa.length; i++) {
            if (sa[i].equals("|")) {
                bNewStroke = true;
                continue;
            }
            int iComma = sa[i].indexOf(',');
            int x = Integer.parseInt(sa[i].substring(0, iComma));
            int y = Integer.parseInt(sa[i].substring(iComma + 1));
            int dx = x - x0;
            int dy = y - y0;
            if (x < 0 || y < 0 || x > 2047 || y > 2047 || (!bNewStroke && (dx < -256 || dx > 255 || dy < -256 || dy > 255))) {
                throw new IllegalArgumentException(sa[i]);
            }
            if (bNewStroke) {
                if (o.size() > 0) {
                    o.write('p');
                }
                o.write(0x60 + ((x >> 9) << 2) + (y >> 9));
                o.write(0x20 + ((x >> 3) & 0x3F));
                o.write(0x20 + ((y >> 3) & 0x3F));
                o.write(0x20 + ((x & 7) << 3) + (y & 7));
            } else {
                o.write(0x20 + ((dx >> 3) & 0x3F));
                o.write(0x20 + ((dy >> 3) & 0x3F));
                o.write(0x20 + ((dx & 7) << 3) + (dy & 7));
            }
            bNewStroke = false;
            x0 = x;
            y0 = y;
        }
        if (o.size() == 0) {
            throw new IllegalArgumentException("no points");
        }
        return o.toByteArray();
    }

    /**
     * Starts the stand-in on a port (5992 unless given) and reads actions from the console.
     */
    public static void main(String[] args) throws IOException {
        final EnTouchTerminal oTerminal = new EnTouchTerminal(args.length > 0 ? Integer.parseInt(args[0]) : 5992, System.out);
        System.out.println("eN-Touch 1000 stand-in listening on port " + oTerminal.getPort());
        System.out.println(sUsage);
        Thread t = new Thread("console") {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    String sLine;
                    while ((sLine = in.readLine()) != null) {
                        if (sLine.trim().length() > 0) {
                            System.out.println(oTerminal.action(sLine));
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        oTerminal.run();
    }
}
