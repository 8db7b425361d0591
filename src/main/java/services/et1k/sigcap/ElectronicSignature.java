/*
 * Holds the raw bytes from a signature capture, guesses their encoding from the leading bytes, and
 * decodes them into strokes of points where (-1,-1) marks a pen lift. Callers store the bytes,
 * call setSignatureType() to detect the type, call setId() for types that carry an id byte, then
 * call vMakePointArray(), which runs the matching decoder and shifts the points toward zero. The
 * decoders read the shared rawData, sigType and id fields and write Points, which getPoints()
 * returns. Two decoders skip three header bytes when id is positive, so id must be set before
 * decoding.
 */
package services.et1k.sigcap;

import java.awt.Point;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;

/**
 * Implementing JposConst lets JPOS_E_FAILURE be used unqualified.
 */
public class ElectronicSignature implements JposConst {
    
    /**
     * Codes held in sigType; detection can yield ES_CM_4BYTE_RAW or ES_CM_5BYTE_ASCII, but
     * vMakePointArray throws for both.
     */
    public static final int ES_UNKNOWN = 100;
    public static final int ES_CM_4BYTE_RAW = 242;
    public static final int ES_CM_5BYTE_ASCII = 101;
    public static final int ES_CM_3BYTE_ASCII = 241;
    public static final int ES_CM_2BYTE_BINARY = 240;
    public static final int ES_NCR5991 = 102;
    
    public static final byte ES_NCR_64 = 0;
    public static final byte ES_NCR_128 = 1;
    public static final byte ES_NCR_256 = 2;
    public static final byte ES_NCR_512 = 3;
    public static final String ES_NCR64 = "64dpi";
    public static final String ES_NCR128 = "128dpi";
    public static final String ES_NCR256 = "256dpi";
    public static final String ES_NCR512 = "512dpi";
    
    public static final String ES_3BYTE = "3Byte";
    public static final String ES_2BYTE = "2Byte";
    public static final String ES_4BYTE = "4Byte";

    
    /**
     * Stored by reference by the constructor and setter; detection, setId and every decoder index
     * into it.
     */
    private byte[ ] rawData;
    /**
     * Null until a decoder has run.
     */
    private Point[ ] Points;
    /**
     * id defaults to -1; a positive id makes two decoders skip three header bytes.
     */
    private int id,sigType;
    
    public ElectronicSignature(byte[] raw, int id, int sigType ) {
        rawData=raw;
        this.id=id;
        this.sigType = sigType;
    }
    
    public ElectronicSignature() {
        this (null, -1, ElectronicSignature.ES_UNKNOWN);
    }
    
    public ElectronicSignature(byte[] raw ) {
        this (raw, -1, ElectronicSignature.ES_UNKNOWN);
    }
    
    public ElectronicSignature(byte[] raw, int id ) {
        this (raw, id, ElectronicSignature.ES_UNKNOWN);
    }
    
    public void setSignatureType(int type) {
        sigType = type;
    }
    
    public Point[] getPoints() {
        return Points;
    }
    
    /**
     * Tests run in order and the first match wins; at least two bytes are needed because indexes 0
     * and 1 are read before any length check.
     */
    public void setSignatureType() {
        sigType = ES_UNKNOWN;

        if (rawData == null)
            return;
        
        // $$$ This is not a definitive test of signature mode
        int ndx = 0;
        // An "NF" prefix moves the byte checked by the compact tests to index 3; the NCR test
        // still looks at index 0.
        if (rawData[0] == 'N' &&  rawData[1] == 'F')
            ndx = 3;
        
        if (rawData.length > 6 && rawData[0] == 0x01 && rawData[1] == 0x11) {
            sigType = ES_NCR5991;
            
        } else if (rawData[ndx] == '1' && rawData[1+ndx] == '0') {  // Binary Compact
          sigType = ES_CM_2BYTE_BINARY;
        
        } else if (rawData[ndx] >= '`' && rawData[ndx] <= 'p') {  // ASCII Compact1/COMPACT2
          sigType = ES_CM_3BYTE_ASCII;
          
        } else if (rawData.length > 5 && ( (rawData[0] >= 'a' && rawData[0] <= 'z') || rawData[0] == '.' || (rawData[0] >= '0' && rawData[0] <= '3') ) ) { // maybe ASCII RAW signature mode
            //Check 5 first characters
            int i = 1;
            while (i < 5 &&((rawData[i] >= 'A' && rawData[i] <= 'Z') ||(rawData[i] >= '4' && rawData[i] <= '9')) )
                i++; 
            if ( i == 5 )
                sigType = ES_CM_5BYTE_ASCII; //Is ASCII RAW signature mode
            return;
        } else if (rawData.length > 4) {
            sigType = ES_CM_4BYTE_RAW; // $$$  probably 4 Byte Raw
        }
    }
    
    public int getSignatureType() {
        return sigType;
    }
    
    public void setRawData(byte[] raw) {
        rawData = raw;
    }
    
    public byte[] getRawData() {
        return rawData;
    }
    
    /**
     * Only these three types take the third byte as an unsigned id, so a byte of 0xFF gives 255;
     * other types keep the current id.
     */
    public void setId() {
        switch (sigType) {
            case ES_NCR5991:
            case ES_CM_2BYTE_BINARY:
            case ES_CM_3BYTE_ASCII:
                id = rawData[2]&0xff;
            default:
        }
    }
    
    public int getId() {
        return id;
    }
    
    /**
     * The low nibble of byte 3 sets shift = 3 - nibble: nibble 1 gives shift 2 and dpiAdjust 2,
     * nibble 3 gives shift 0 and no adjustment. The strokes follow from byte 4.
     */
    public void vRaw2NCR( ) throws JposException {
        int len=0;
        int shift=0;
        int dpiAdjust = 0;
        int iNumPoints=1;
        int x=0,y=0;
        int offset=0;
        Vector vPoints = new Vector();

        len=rawData.length;

        //subtract 3 because 3 is default dpi loss
        shift=3-(rawData[3]&0x0f);   // $$$ rawData[3] is unsigned?
        dpiAdjust=0;
        if ( shift > 0 )
            dpiAdjust = 1<<(shift-1);
        
        // Each pass decodes one stroke: a 12-bit point count, a little-endian 16-bit y, then x,
        // then packed deltas; the loop's own increment steps past the stroke's last byte.
        for (offset=4;offset<len;offset++) {
            // The high nibble comes from the first byte, so bytes 0x01,0x05 give 261 points.
            iNumPoints=rawData[offset+1]&0xff;   
            int tmp=rawData[offset]&0xf;
            tmp<<=8;
            iNumPoints|=tmp;

            offset+=2;
            y=((rawData[offset+1]&0xff)*256)+(rawData[offset]&0xff);

            offset+=2;
            x=((rawData[offset+1]&0xff)*256)+(rawData[offset]&0xff);

            offset++;

            // Each stroke starts with a pen-up marker followed by its start point
            vPoints.addElement(new Point(-1, -1));
            vPoints.addElement(new Point(x, y));
            
            int  deltaX=0,deltaY=0;
            // Case 0 reads two new bytes and cases 1 to 3 read one each, so four deltas span five
            // bytes and i%4 picks the bit alignment within them.
            for (int i=0;i<iNumPoints-1;i++) {
                switch (i%4) {
                    case 0:
                        //xxxxxxx0 0aaaaa1b-bbbbbccd-dddddddd
                        offset++;
                        deltaY=rawData[offset]&~7;      // $$$ carefull this probably should be an unsigned or of absolute value
                        deltaY >>= 3;
                        deltaX=(byte)(rawData[offset]<<5);
                        offset++;
                        deltaX|=(((byte)(rawData[offset]&~63) >> 3)&63);
                        break;
                    case 1:
                        //xxxxxx01 bbbbbccd-dddddddd-ccddeeee-eeeeeeef
                        deltaY= (rawData[offset] &~1) << 2;
                        deltaY= ((byte)deltaY) >> 3;
                        deltaX = (byte)(rawData[offset]<<7);
                        offset++;
                        deltaX |= (((byte)(rawData[offset] &~15) >> 1)&127);
                        break;
                    case 2:
                        //xxxxxx10 ccddeeee-eeeeeeff-fffgghhh-hhhhhhii
                        deltaY=(byte)(rawData[offset]<<4);
                        offset++;
                        deltaY |= (rawData[offset]>>4)&8;
                        deltaY>>=3;
                        deltaX=(byte)((rawData[offset]&126) << 1);
                        break;
                    case 3:
                        //xxxxxx11 eeeeeeff-fffggghh-hhhhhiij-jjjjjjkk
                        deltaY=(byte)(rawData[offset]<<6);
                        offset++;
                        deltaY|=((byte)(rawData[offset]&(~31))>>2)&63;
                        deltaY>>=3;
                        deltaX=(byte)(rawData[offset]<<3);
                        break;
                    default:
                }

                // X was built above bit 3; the arithmetic shift drops those bits and keeps the
                // sign.
                deltaX>>=3;

                // With shift 2 and dpiAdjust 2, a delta of -2 becomes -8 | 2 = -6.
                deltaX=(deltaX << shift) | dpiAdjust;  /* Set point according to dpi setting */
                deltaY=(deltaY << shift) | dpiAdjust;  /* Set point according to dpi setting */

                x+=deltaX;
                y+=deltaY;
                vPoints.addElement(new Point(x, y));
            }
        }
        len=vPoints.size();
        Points = new Point[len];

        for(int i=0;i<len;i++) {
            Points[i] = (Point) vPoints.elementAt(i);
        }
    }
    
    /**
     * Only three types are decodable; the shift toward zero runs only after a decoder has filled
     * Points.
     */
    public void vMakePointArray() throws JposException {
        switch (sigType) {
            case ES_NCR5991:       // NCR5991
                vRaw2NCR();
                break;
            case ES_CM_2BYTE_BINARY:  // CryptoMate Binary
                vRaw2_2ByteBinary();
                break;
            case ES_CM_3BYTE_ASCII:  // CryptoMate Compact 3-byte ascii mode
                vRaw2_3ByteASCII();
                break;
            default:
                throw new JposException (JPOS_E_FAILURE, "Invalid Signature Type");
        }
        vScalePoints();
    }
    
    /**
     * Finds the smallest x and y from index 1 on, skipping pen-up markers, then subtracts them so
     * the drawing starts at zero; with minx 120 a point at x 130 moves to 10. Index 0 is left as
     * is.
     */
    private void vScalePoints() {
        int len = Points.length;
        if (len < 2)
            return;
        int minx = Points[1].x;
        int miny = Points[1].y;
        
        for (int i = 2; i<len; i++) {
            if (Points[i].x==-1 && Points[i].y==-1)
                continue;
            if (Points[i].x < minx) minx = Points[i].x;
            if (Points[i].y < miny) miny = Points[i].y;
        }
        
        for (int i = 1; i<len; i++) {
            if (Points[i].x==-1 && Points[i].y==-1)
                continue;
            Points[i].x -= minx;
            Points[i].y -= miny;
        }
    }
    
    /**
     * The header starts at byte 2, or byte 5 with an id: a 10-bit count, 11-bit top-left x and y,
     * then X and Y scales as whole byte plus fraction byte, so 0x01,0x80 gives 1.5.
     */
    public void vRaw2_2ByteBinary( ) throws JposException {
        
        int xPoint;
        int yPoint;
        int numCoords;
        float xScale;
        float yScale;
        int xMin;
        int yMin;
        int cnt = 0;
        int ndx = 2;
        
        if (id > 0)
            ndx += 3;
        
        numCoords = (rawData[ndx++] & 0x03) * 256 + (rawData[ndx++] & 0xff);   // Number of coordinates
        xMin = (rawData[ndx++] & 0x07) * 256 + (rawData[ndx++] & 0xff);        // Top left x
        yMin = (rawData[ndx++] & 0x07) * 256 + (rawData[ndx++] & 0xff);        // Top left y
        xScale = (rawData[ndx++] & 0xff) + (float)((rawData[ndx++] & 0xff) / 256.0);  // X scaling
        yScale = (rawData[ndx++] & 0xff) + (float)((rawData[ndx++] & 0xff) / 256.0);  // Y scaling
        
        // One extra slot holds the leading pen-up marker.
        Points = new Point[numCoords+1];
        Points[cnt++] = new Point(-1,-1);
        
        while (cnt <= numCoords) {       // Now data points for signature
            // Because the signature returned from the host might be scaled we have
            // to scale it back to what we assume the applcaition requrested.
            xPoint = (int)( ( (rawData[ndx++] & 0xff) + ((rawData[ndx] &0x80) << 1) ) * xScale);
            
            // Y is the low seven bits of the second byte, so 0x85 gives 5.
            yPoint = (int)( (rawData[ndx++] & 0x7f) * yScale);

            // A decoded (0,0) is treated as a pen lift.
            if (xPoint == 0 && yPoint == 0) {
                xPoint = -1;
                yPoint = -1;
            }
            
            Points[cnt++] = new Point(xPoint,yPoint);
        }
    }
        
    /**
     * Bytes carry printable-offset data: 'p' lifts the pen, '`' to 'o' open a stroke with an
     * absolute point over four bytes, and any other byte starts a three-byte relative point.
     */
    public void vRaw2_3ByteASCII() {
        int xPoint,yPoint;
        int ndx;
        Vector vP = new Vector(30);
        
        xPoint = 0;
        yPoint = 0;
        
        ndx = 0;
        
        if (id > 0)  // had id bytes
            ndx += 3;
        
        vP.addElement(new Point(-1,-1));
        for ( ; ndx < rawData.length; ndx++) {
            if (rawData[ndx] == 'p') {  // pen up, a new stroke follows
                vP.addElement(new Point(-1, -1));
                // The next point must be absolute, so the running position restarts at zero.
                xPoint = yPoint = 0;
                continue;
            }
            
            if (rawData[ndx] >= '`' && rawData[ndx] <= 'o') {  // New first point
                // The lead byte minus 96 gives two high bits each of x and y: 'a' yields 1, adding
                // 512 to y and nothing to x; the next bytes add six middle bits each, and the
                // fourth byte holds three low bits of each.
                xPoint = (((rawData[ndx] - 96) & 0x0c) << 7) + ((rawData[ndx+1] - 32) << 3) + (((rawData[ndx+3] - 32) & 0x38) >> 3);
                yPoint = (((rawData[ndx] - 96) & 0x03) << 9) + ((rawData[ndx+2] - 32) << 3) + ((rawData[ndx+3] - 32) & 0x07);
                ndx += 3;   // Extra 3 bytes for the new point coordinates
            } else {
                // Relative points
                short deltaX = (short)(((rawData[ndx] - 32) << 3) + (((rawData[ndx+2] - 32) & 0x38) >> 3));
                // Deltas are nine bits, so shifting a 16-bit short left 7 then right 7 copies bit
                // 8 upward: 504 becomes -8.
                deltaX = (short) ((short) (deltaX << 7) >> 7); // Sign extend delta
                ndx++;
                short deltaY = (short)(((rawData[ndx] - 32)    << 3) + ((rawData[ndx+1] - 32) & 0x07));
                deltaY = (short) ((short) (deltaY << 7) >> 7);  // Sign extend delta
                ndx++;   // Next point
                
                xPoint += deltaX;
                yPoint += deltaY;
            }
            
            vP.addElement (new Point(xPoint, yPoint));  // Add in the next point
            continue;
        }

        // Copies the collected points, leading marker included, into the array getPoints returns.
        Points = new Point[vP.size()];
        for (ndx = 0; ndx < vP.size(); ndx++)
            Points[ndx]=(Point) vP.elementAt(ndx);
        return;
    }
}
