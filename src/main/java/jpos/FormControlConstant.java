/*
 * Named integer values for the font and attributes arguments of setFont.
 */
package jpos;

public interface FormControlConstant {

    //Font supported by service
    public static final int FORM_FONT_DEFAULT = 0;
    public static final int FORM_FONT_WIDE_TALL = 1;
    public static final int FORM_FONT_TALL = 2;
    /**
     * The font values are distinct codes and are not spaced as bits.
     */
    public static final int FORM_FONT_WIDE = 6;

    //Character attributes supported by service
    public static final int FORM_ATTR_DEFAULT = 0;
    /**
     * Each attribute value is a separate single bit, so OR-ing several of them gives a value from
     * which each one can be tested, and 0 has none set.
     */
    public static final int FORM_ATTR_ITALICS = 1;
    public static final int FORM_ATTR_UNDERLINE = 2;
    public static final int FORM_ATTR_REVERSE = 4;
}
