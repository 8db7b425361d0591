/*
 * Extends the base control with text, a font code and italic, underline and reverse flags, and
 * derives a Java font, a character cell size and a lower-right corner from them. The string
 * constructor accepts two layouts: one with a numeric style bitmask and one with separate italics,
 * underline and reverse keys.
 */
package form.icf5992;

import java.awt.Font;
import java.awt.Point;

public class CMTextControl extends CMBaseControl
{
private String text;
private int font;
private boolean bItalics;
private boolean bUnderline;
private boolean bReverse;

// style bits for the "style" field

public static final int CMFONT_PLAIN = 0x0000;
public static final int CMFONT_REVERSE = 0x0004;
public static final int CMFONT_ITALIC = 0x0001;
public static final int CMFONT_UNDERLINE = 0x0002;


// font defs

public static final int CMFONT_8X8 = 0;
public static final int CMFONT_16X16 = 1;
public static final int CMFONT_8X16 = 2;
public static final int CMFONT_8X8_BOLD = 3;

/**
 * Width and height are fixed at 0 in the base; lowerRight measures from the text instead.
 */
public CMTextControl(int tag,int x,int y,String newText,int newFont,
                        boolean italics, boolean underline, boolean reverse,int id)
        {
        super(tag,x,y,0,0,id);
        text = newText;
        font = newFont;

        bItalics = italics;
        bReverse = reverse;
        bUnderline = underline;
        }

public CMTextControl(int tag,String data)
        {
        super(tag,data);
        String tmp;
        tmp = getField(data,"font");
        if (tmp != null)
            font = Integer.parseInt(tmp);
        else
            font = 0;
    
        tmp = getField(data,"text");
        if (tmp != null)
            text = tmp;
        else
            text = "";
 
        // When a style key is present, y moves up one row unless already 0, font code 6 becomes
        // CMFONT_8X8_BOLD, and the flags come from its bits; style 5 sets reverse (4) and italic
        // (1) but not underline (2).
        if (getField(data,"style") != null)
            {
            // data with a style field: shift up one row and map font 6 to bold
			
            if (getY() > 0)
                setY(getY() -1);
            
            if (font == 6)
                font = CMFONT_8X8_BOLD;
            
            tmp = getField(data,"style");
            if (tmp != null)
                {
                int style = Integer.parseInt(tmp);
                bReverse = (style & CMFONT_REVERSE)>0;
                bUnderline = (style & CMFONT_UNDERLINE)>0;
                bItalics = (style & CMFONT_ITALIC)>0;
                }            
            }
        else
            {
	        tmp = getField(data,"italics");
	        // A flag is set if its value contains the character '1' anywhere, so "1" and "10" both
	        // count.
	        bItalics = (tmp==null) ? false : (tmp.indexOf('1')!=-1);
	                
	        tmp = getField(data,"underline");
	        bUnderline = (tmp==null) ? false : (tmp.indexOf('1')!=-1);
	
	        tmp = getField(data,"reverse");
	        bReverse = (tmp==null) ? false : (tmp.indexOf('1')!=-1);
	        }
   }
   
public String getText()
    {
    return text;
    }
    
public int getFont()
    {
    return font;
    }

public void setText(String newText)
    {
    text=newText;
    }
    
public void setFont(int newFont)
    {
    font=newFont;
    }
    
public boolean isUnderline()
    {
    return(bUnderline);
    }
    
public boolean isReverse()
    {
    return bReverse;
    }
    
public boolean isItalics()
    {
    return(bItalics);
    }
    
public void setUnderline(boolean value)
    {
    bUnderline = value;
    }
    
public void setReverse(boolean value)
    {
    bReverse =  value;
    }
    
public void setItalics(boolean value)
    {
    bItalics =  value;
    }

/**
 * Face uses the Font style values, where bold adds 1 and italics adds 2, so CMFONT_8X8_BOLD in
 * italics gives 3 (bold italic) at 8 points; 16x16 uses 12 points and 8x16 uses 10.
 */
public Font getJavaFont()
    {
    int points = 8;
    int face = 0;

    if (font == CMFONT_16X16)
        points = 12;
    else if (font == CMFONT_8X16)
        points = 10;
    
    if (font == CMFONT_8X8_BOLD)
        face = 1;
        
    if (bItalics)
        face += 2;
        
    return new Font("Monospaced",face,points);
    }
    
// character cell size in pixels for the current font
public int getCharHeight()
{
	if( font==CMFONT_8X16 || font==CMFONT_16X16)
		return 16;
	else
		return 8;
}

public int getCharWidth()
{
	if( font==CMFONT_16X16)
		return 16;
	else
		return 8;
}
    
/**
 * Unlike the base, width comes from the text length; for example x=2, y=1 and text "abc" in
 * CMFONT_16X16 give (16+48, 8+16) = (64, 24).
 */
public Point lowerRight()
    {
    int lrX,lrY;

    lrX = getX()*8 + text.length()*getCharWidth();
    lrY = getY()*8 + getCharHeight();
    
    return new Point(lrX,lrY);
    }
}
