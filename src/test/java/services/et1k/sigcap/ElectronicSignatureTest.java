package services.et1k.sigcap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import services.TerminalFixture;

public class ElectronicSignatureTest {

    private static String sDecode(int[] iaRaw, int iType) throws Exception {
        byte[] baRaw = new byte[iaRaw.length];
        for (int i = 0; i < iaRaw.length; i++) {
            // Narrowing to byte lets the arrays be written as unsigned values, e.g. 0x85 becomes
            // -123.
            baRaw[i] = (byte) iaRaw[i];
        }
        ElectronicSignature oSignature = new ElectronicSignature(baRaw, 0);
        oSignature.setSignatureType();
        assertEquals(iType, oSignature.getSignatureType());
        oSignature.vMakePointArray();
        return TerminalFixture.points(oSignature.getPoints());
    }

    @Test
    public void twoByteBinary() throws Exception {
        // '1' '0', 3 coordinates, top left 0,0, x and y scale 2.0, then x,y pairs: 0,0 lifts the pen
        int[] iaRaw = {'1', '0', 0, 3, 0, 0, 0, 0, 2, 0, 2, 0, 10, 20, 0, 0, 30, 5};
        // Scaled by 2 the points are 20,40 and 60,10; shifting by the smallest x 20 and y 10 gives
        // 0,30 and 40,0.
        assertEquals("| 0,30 | 40,0", sDecode(iaRaw, ElectronicSignature.ES_CM_2BYTE_BINARY));
        // scale 1.0; the y byte's top bit is x's ninth bit: x 10 and 44 + 256
        int[] iaWide = {'1', '0', 0, 2, 0, 0, 0, 0, 1, 0, 1, 0, 10, 5, 44, 0x85};
        // 300 - 10 = 290, and 0x85 without its top bit is 5, the same y as the first point, so y
        // is 0.
        assertEquals("| 0,0 290,0", sDecode(iaWide, ElectronicSignature.ES_CM_2BYTE_BINARY));
    }

    @Test
    public void ncr5991() throws Exception {
        // 01 11, ?, 3 = 512 dpi (no shift); stroke: 2 points from x 300, y 100, delta 1,5; stroke: 1 point at 500,400
        int[] iaRaw = {0x01, 0x11, 0, 3, 0, 2, 100, 0, 0x2C, 1, 0x28, 0x40, 0, 1, 0x90, 1, 0xF4, 1};
        // Shifted by the smallest x 300 and y 100, 500,400 becomes 200,300.
        assertEquals("| 0,0 1,5 | 200,300", sDecode(iaRaw, ElectronicSignature.ES_NCR5991));
    }
}
